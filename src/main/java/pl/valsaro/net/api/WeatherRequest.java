/*
 * Builds the GetWeather request for a bounding box given in micro-degrees, plus a scale value.
 */
package pl.valsaro.net.api;

import org.json.JSONException;
import org.json.JSONObject;

import pl.valsaro.net.JSONRequest;

public class WeatherRequest implements JSONRequest<WeatherResult> {

	private final float minLongitude;
	private final float minLatitude;
	private final float maxLongitude;
	private final float maxLatitude;
	private final int scale;
	
	/**
	 * Arguments come as longitude before latitude for each corner; swapping them compiles and
	 * silently moves the box.
	 */
	public WeatherRequest(final int minLongitude1e6, final int minLatitude1e6, final int maxLongitude1e6,
			final int maxLatitude1e6, final int scale) {
		// The fields hold degrees, e.g. 52500000 becomes 52.5f. A float keeps about seven
		// significant digits, so the last micro-degree digits may be lost.
		this.minLongitude = (float) (minLongitude1e6 / Math.pow(10,6));
		this.minLatitude = (float) (minLatitude1e6 / Math.pow(10,6));
		this.maxLongitude = (float) (maxLongitude1e6 / Math.pow(10,6));
		this.maxLatitude = (float) (maxLatitude1e6 / Math.pow(10,6));
		this.scale = scale;
	}

	@Override
	public String getMethodName() {
		return "GetWeather";
	}

	@Override
	public String toJSON() throws JSONException {
		final JSONObject jo = new JSONObject();
		// X carries longitude and Y latitude, the same mapping WeatherResult uses when reading
		// cities. Values go out as numbers in degrees, and scale is passed unchanged.
		jo.put("MinX", minLongitude);
		jo.put("MaxX", maxLongitude);
		jo.put("MinY", minLatitude);
		jo.put("MaxY", maxLatitude);
		jo.put("Scale", scale);
		return jo.toString();
	}

}
