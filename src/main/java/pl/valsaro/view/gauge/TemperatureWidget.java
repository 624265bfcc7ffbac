/*
 * Temperature gauge: clamps values to 60 to 120 and maps them onto angles 225 to 315, which is 90
 * degrees over 60 units, so 90 gives 225 + 30*90/60 = 270; the starting setValue(0) is clamped to
 * 60.
 */
package pl.valsaro.view.gauge;

import android.content.Context;
import android.util.AttributeSet;

import pl.valsaro.proauto.R;

public class TemperatureWidget extends AbstractAngleGauge {

	public TemperatureWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setGaugeResource(context, R.drawable.temperature_background, R.drawable.temperature_glass, 
				R.drawable.temperature_pin, R.drawable.temperature_arrow);
		setValueRange(60, 120);
		setRange(225, -45);
		
		setValue(0);
	}

}
