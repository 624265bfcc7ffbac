/*
 * Shows a weather summary of city name, minimum and maximum temperature and an icon, inflated from
 * the weather_widget layout into this LinearLayout. Callers set each part on its own through
 * setCity, setTemperature and setIcon after construction. The only shared state is the static icon
 * table, which turns an icon id string into a drawable resource. The text views are looked up once
 * in the constructor and kept, while the icon view is looked up again on every setIcon call.
 */
package pl.valsaro.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import pl.valsaro.proauto.R;

public class WeatherWidget extends LinearLayout {

	/**
	 * Static table from icon id to drawable resource, filled once when the class loads. It holds
	 * two parallel sets of 29 keys, one starting with "d" and one with "n", and each key maps to
	 * the drawable of the same name.
	 */
	private static final Map<String, Integer> MAPPING = new HashMap<String, Integer>();
	static {
		MAPPING.put("d000", R.drawable.d000);
		MAPPING.put("d100", R.drawable.d100);
		MAPPING.put("d200", R.drawable.d200);
		MAPPING.put("d210", R.drawable.d210);
		MAPPING.put("d211", R.drawable.d211);
		MAPPING.put("d212", R.drawable.d212);
		MAPPING.put("d220", R.drawable.d220);
		MAPPING.put("d221", R.drawable.d221);
		MAPPING.put("d222", R.drawable.d222);
		MAPPING.put("d240", R.drawable.d240);
		MAPPING.put("d300", R.drawable.d300);
		MAPPING.put("d310", R.drawable.d310);
		MAPPING.put("d311", R.drawable.d311);
		MAPPING.put("d312", R.drawable.d312);
		MAPPING.put("d320", R.drawable.d320);
		MAPPING.put("d321", R.drawable.d321);
		MAPPING.put("d322", R.drawable.d322);
		MAPPING.put("d340", R.drawable.d340);
		MAPPING.put("d400", R.drawable.d400);
		MAPPING.put("d410", R.drawable.d410);
		MAPPING.put("d411", R.drawable.d411);
		MAPPING.put("d412", R.drawable.d412);
		MAPPING.put("d420", R.drawable.d420);
		MAPPING.put("d421", R.drawable.d421);
		MAPPING.put("d422", R.drawable.d422);
		MAPPING.put("d430", R.drawable.d430);
		MAPPING.put("d431", R.drawable.d431);
		MAPPING.put("d432", R.drawable.d432);
		MAPPING.put("d440", R.drawable.d440);

		MAPPING.put("n000", R.drawable.n000);
		MAPPING.put("n100", R.drawable.n100);
		MAPPING.put("n200", R.drawable.n200);
		MAPPING.put("n210", R.drawable.n210);
		MAPPING.put("n211", R.drawable.n211);
		MAPPING.put("n212", R.drawable.n212);
		MAPPING.put("n220", R.drawable.n220);
		MAPPING.put("n221", R.drawable.n221);
		MAPPING.put("n222", R.drawable.n222);
		MAPPING.put("n240", R.drawable.n240);
		MAPPING.put("n300", R.drawable.n300);
		MAPPING.put("n310", R.drawable.n310);
		MAPPING.put("n311", R.drawable.n311);
		MAPPING.put("n312", R.drawable.n312);
		MAPPING.put("n320", R.drawable.n320);
		MAPPING.put("n321", R.drawable.n321);
		MAPPING.put("n322", R.drawable.n322);
		MAPPING.put("n340", R.drawable.n340);
		MAPPING.put("n400", R.drawable.n400);
		MAPPING.put("n410", R.drawable.n410);
		MAPPING.put("n411", R.drawable.n411);
		MAPPING.put("n412", R.drawable.n412);
		MAPPING.put("n420", R.drawable.n420);
		MAPPING.put("n421", R.drawable.n421);
		MAPPING.put("n422", R.drawable.n422);
		MAPPING.put("n430", R.drawable.n430);
		MAPPING.put("n431", R.drawable.n431);
		MAPPING.put("n432", R.drawable.n432);
		MAPPING.put("n440", R.drawable.n440);
	}

	private final TextView city;
	private final TextView temperatureMin;
	private final TextView temperatureMax;

	public WeatherWidget(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Inflating with attachToRoot true makes the layout's views children of this widget, so
		// the findViewById calls below must come after it.
		LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflate.inflate(R.layout.weather_widget, this, true);

		city = (TextView)findViewById(R.id.weather_city);
		temperatureMin = (TextView)findViewById(R.id.weather_temperature_min);
		temperatureMax = (TextView)findViewById(R.id.weather_temperature_max);
	}

	public void setCity(String city) {
		this.city.setText(city);
	}

	/**
	 * Both values are appended as Java floats, so a whole number still shows a decimal part: min 3
	 * gives the min label, a space, 3.0 and the degree string, and max 12.5 shows 12.5.
	 */
	public void setTemperature(float min, float max) {
		String deg = getResources().getString(R.string.celcius_degree);
		temperatureMin.setText(getResources().getString(R.string.min) + " " + min + deg);
		temperatureMax.setText(getResources().getString(R.string.max) + " " + max + deg);
	}

	/**
	 * iconId must be a key in MAPPING, because an unknown id yields a null Integer and unboxing it
	 * for decodeResource throws a NullPointerException. The decoded bitmap is wrapped in a
	 * drawable and set as the background of the weather_icon view, replacing any earlier icon.
	 */
	public void setIcon(String iconId) {
		Bitmap icon = BitmapFactory.decodeResource(getContext().getResources(), MAPPING.get(iconId));
		findViewById(R.id.weather_icon).setBackgroundDrawable(
				new BitmapDrawable(icon));
	}
}
