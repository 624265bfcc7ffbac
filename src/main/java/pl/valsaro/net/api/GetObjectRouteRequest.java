/*
 * Builds the GetObjectRoute request for one object over a time range, passing the distance factor,
 * angle factor and zoom level through unchanged.
 */
package pl.valsaro.net.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.valsaro.net.JSONRequest;

public class GetObjectRouteRequest implements JSONRequest<GetObjectRouteResult>{
	
	private final long id;
	private final long dateFrom;
	private final long dateTo;
	private final float distanceFactor;
	private final float angleFactor;
	/**
	 * Zoom level from which route returned was calculated
	 */
	private final int zoomLevel;
	
	public GetObjectRouteRequest(final long id, final long dateFrom, final long dateTo,
			final float distanceFactor, final float angleFactor, final int zoomLevel) {
		this.id = id;
		this.dateFrom = dateFrom;
		this.dateTo = dateTo;
		this.distanceFactor = distanceFactor;
		this.angleFactor = angleFactor;
		this.zoomLevel = zoomLevel;
	}
	
	@Override
	public String getMethodName() {
		return "GetObjectRoute";
	}
	
	@Override
	public String toJSON() throws JSONException {
		final JSONObject jo = new JSONObject();
		final JSONArray objects = new JSONArray();
		jo.put("Objects", objects);
		jo.put("Id", id);
		// Dates are wrapped as /Date(value+0100)/ with a fixed +0100 offset, so dateFrom 1000 is
		// sent as "/Date(1000+0100)/". The Objects array is sent empty, and the object is named
		// only by Id.
		final String from = "/Date(" + dateFrom + "+0100)/";
		jo.put("From", from);
		final String to = "/Date(" + dateTo + "+0100)/";
		jo.put("To", to);
		jo.put("DistanceFactor", distanceFactor);
		jo.put("AngleFactor", angleFactor);
		jo.put("ZoomLevel", zoomLevel);
		return jo.toString();
	}
	
}
