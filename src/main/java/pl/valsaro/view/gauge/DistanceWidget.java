/*
 * Shows a six-digit odometer: six equal-width digit views sit in a row over a background image,
 * and the FrameLayout layers a top image over them. setValue writes a number's last six decimal
 * digits into the digit views, right to left.
 */
package pl.valsaro.view.gauge;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import pl.valsaro.proauto.R;

public class DistanceWidget extends FrameLayout {

	private final TextView num[] = new TextView[6];

	public DistanceWidget(Context context, AttributeSet attrs) {
		super(context, attrs);

		LinearLayout ll = new LinearLayout(context);
		ll.setBackgroundResource(R.drawable.odometer_background);
		addView(ll);
		
		ll.getLayoutParams().width = LayoutParams.FILL_PARENT;
		ll.getLayoutParams().height = LayoutParams.FILL_PARENT;

		for(int i=0; i<6; i++){
			// Passing attrs applies the widget's own XML attributes to each digit, before the
			// explicit style calls below override size, font, color and gravity.
			TextView tv = new TextView(context, attrs);

			ll.addView(tv);

			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)tv.getLayoutParams();
			lp.width = LayoutParams.WRAP_CONTENT;
			lp.height = LayoutParams.FILL_PARENT;
			lp.weight = 1.0f;

			tv.setGravity(Gravity.CENTER);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 48);
			tv.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
			tv.setTextColor(Color.WHITE);

			// Placeholder digits 0 to 5, replaced by the setValue(0) call at the end of the
			// constructor.
			tv.setText(Integer.toString(i));

			num[i] = tv;
		}

		ImageView iv = new ImageView(context);
		iv.setBackgroundResource(R.drawable.odometer_top);
		addView(iv);
		
		iv.getLayoutParams().width = LayoutParams.FILL_PARENT;
		iv.getLayoutParams().height = LayoutParams.FILL_PARENT;

		setValue(0);
	}

	public final void setValue(int value) {
		// Keeps the six lowest digits, so 1234567 becomes 234567, and num[5] gets the units digit.
		// Values under 100000 show leading zeros, as 42 gives 000042.
		int v = value % 1000000;
		for(int i=0; i<6; i++) {
			num[5 - i].setText(Integer.toString(v % 10));
			v /= 10;
		}
	}

}
