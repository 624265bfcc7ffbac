/*
 * Holds one city's forecast as a fixed value. The constructor sets the point, city name,
 * temperature range and icon key, and nothing changes them afterwards. The point is exposed
 * through GeographicalLocation, so map code can place the forecast like any other located item.
 */
package pl.valsaro.model;

import pl.valsaro.map.GeoPoint;
import pl.valsaro.map.GeographicalLocation;

/**
 * The weather forecast for one city, as returned by GetWeather.
 */
public class Weather implements GeographicalLocation {

	private final GeoPoint location;
	private final String city;
	private final float tempMin;
	private final float tempMax;
	private final String icon;

	public Weather(GeoPoint location, String city, float tempMin, float tempMax, String icon) {
		this.location = location;
		this.city = city;
		this.tempMin = tempMin;
		this.tempMax = tempMax;
		this.icon = icon;
	}

	@Override
	public GeoPoint getGeoPoint() {
		return location;
	}

	public String getCity() {
		return city;
	}

	public float getTempMin() {
		return tempMin;
	}

	public float getTempMax() {
		return tempMax;
	}

	/**
	 * The icon key, for example "d210" (day) or "n431" (night).
	 */
	public String getIcon() {
		return icon;
	}
}
