/*
 * TextView styled as a plate: black bold monospace text at 48 dip, centered on the plate drawable,
 * starting with blank content.
 */
package pl.valsaro.view.gauge;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import pl.valsaro.proauto.R;

public class PlateWidget extends TextView {

	public PlateWidget(Context context, AttributeSet attrs) {
		super(context, attrs);

		setBackgroundResource(R.drawable.plate);
		setTextColor(Color.BLACK);
		setGravity(Gravity.CENTER);
		setTextSize(TypedValue.COMPLEX_UNIT_DIP, 48);
		// setPadding takes pixels, so the 20 left inset shifts the centered text right by the same
		// pixel count at any density.
		setPadding(20, 0, 0, 0);
		
		setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
		setText("        ");
	}
}
