package pl.valsaro.net.api;

import org.json.JSONException;
import org.json.JSONObject;

import pl.valsaro.net.JSONRequest;

public class WeatherRequest implements JSONRequest<WeatherResult> {

	private final float minLongitude1e6;
	private final float minLatitude1e6;
	private final float maxLongitude1e6;
	private final float maxLatitude1e6;
	private final int scale;
	
	public WeatherRequest(final int minLongitude1e6, final int minLatitude1e6, final int maxLongitude1e6,
			final int maxLatitude1e6, final int scale) {
		// Despite the 1e6 names, the fields hold degrees, e.g. 52500000 becomes 52.5f. A float
		// keeps about seven significant digits, so the last micro-degree digits may be lost.
		this.minLongitude1e6 = (float) (minLongitude1e6 / Math.pow(10,6));
		this.minLatitude1e6 = (float) (minLatitude1e6 / Math.pow(10,6));
		this.maxLongitude1e6 = (float) (maxLongitude1e6 / Math.pow(10,6));
		this.maxLatitude1e6 = (float) (maxLatitude1e6 / Math.pow(10,6));
		this.scale = scale;
	}

	@Override
	public String getMethodName() {
		return "GetWeather";
	}

	@Override
	public String toJSON() throws JSONException {
		final JSONObject jo = new JSONObject();
		// X is longitude and Y latitude, as in WeatherResult.
		jo.put("MinX", minLongitude1e6);
		jo.put("MaxX", maxLongitude1e6);
		jo.put("MinY", minLatitude1e6);
		jo.put("MaxY", maxLatitude1e6);
		jo.put("Scale", scale);
		return jo.toString();
	}

}
