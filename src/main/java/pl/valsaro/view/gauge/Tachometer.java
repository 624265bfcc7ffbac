/*
 * Four-digit counter with the same stacking as DistanceWidget: digit views in a row over a
 * background, covered by a top image. It shows a float with one decimal place, where the last
 * digit holds tenths and is drawn in black while the other three are white.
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

public class Tachometer extends FrameLayout {

	private final TextView num[] = new TextView[4];

	public Tachometer(Context context, AttributeSet attrs) {
		super(context, attrs);

		LinearLayout ll = new LinearLayout(context);
		ll.setBackgroundResource(R.drawable.tachometer_background);
		addView(ll);
		
		ll.getLayoutParams().width = LayoutParams.FILL_PARENT;
		ll.getLayoutParams().height = LayoutParams.FILL_PARENT;

		for(int i=0; i<4; i++){
			TextView tv = new TextView(context);

			ll.addView(tv);

			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)tv.getLayoutParams();
			lp.width = LayoutParams.WRAP_CONTENT;
			lp.height = LayoutParams.FILL_PARENT;
			lp.weight = 1.0f;

			tv.setGravity(Gravity.CENTER);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 48);
			tv.setTypeface(Typeface.create(Typeface.MONOSPACE, Typeface.BOLD));
			tv.setTextColor(Color.WHITE);

			tv.setText(Integer.toString(i));
			
			// The rightmost digit, which holds tenths after setValue, gets a different color from
			// the rest.
			if (i == 3) tv.setTextColor(Color.BLACK);
			else tv.setTextColor(Color.WHITE);

			num[i] = tv;
		}

		ImageView iv = new ImageView(context);
		iv.setBackgroundResource(R.drawable.tachometer_top);
		addView(iv);
		
		iv.getLayoutParams().width = LayoutParams.FILL_PARENT;
		iv.getLayoutParams().height = LayoutParams.FILL_PARENT;

		setValue(0.0f);
	}

	public final void setValue(float value) {
		// Scales by 10 and truncates to int before keeping four digits: 123.45 becomes 1234, shown
		// as 1 2 3 4, and 1234.5 becomes 12345, kept as 2345. Values below 100 get leading zeros,
		// as 5.0 gives 0050.
		int v = ((int)(value*10)) % 10000;
		for(int i=0; i<4; i++) {
			num[3 - i].setText(Integer.toString(v % 10));
			v /= 10;
		}
	}
}
