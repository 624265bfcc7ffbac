/*
 * Parses a GetWeather response into one Weather entry per city, holding its location, name,
 * minimum and maximum temperature and an icon string.
 */
package pl.valsaro.net.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.valsaro.map.GeoPoint;
import pl.valsaro.model.Weather;
import pl.valsaro.net.JSONDeserializable;

/**
 * Represents GetWeatherResult.
 */
public final class WeatherResult implements JSONDeserializable {
	private final List<Weather> cities = new ArrayList<Weather>();

	public List<Weather> getCities() {
		return cities;
	}
	
	@Override
	public void fromJSON(final JSONObject json) throws JSONException {
		// Cities is required, and a city missing any key read below ends the parse with
		// JSONException. Entries are appended, so reusing an instance accumulates them.
		final JSONArray citiesJson = json.getJSONArray("Cities");
		for (int i = 0; i < citiesJson.length(); i++) {
			final JSONObject city = citiesJson.getJSONObject(i);
			// X is passed as longitude and Y as latitude, both narrowed to float.
			final GeoPoint location = GeoPoint.fromLonLat((float) city.getDouble("X"), (float) city.getDouble("Y"));
			final String cityName = city.getString("Name");
			final float tempMin = (float) city.getDouble("Tmin");
			final float tempMax = (float) city.getDouble("Tmax");
			final String icon = city.getString("Icon");
			final Weather weather = new Weather(location, cityName, tempMin, tempMax, icon);
			cities.add(weather);
		}
	}
}
