/*
 * Builds the GetObjectTrip request for a single object and date.
 */
package pl.valsaro.net.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.valsaro.net.JSONRequest;

public class GetObjectTripsRequest implements JSONRequest<GetObjectTripsResult> {

	private final long id; 
	private final long date;
	
	public GetObjectTripsRequest(final long id, final long date) {
		this.id = id;
		this.date = date;
	}
	
	@Override
	public String getMethodName() {
		return "GetObjectTrip";
	}

	@Override
	public String toJSON() throws JSONException {
		final JSONObject jo = new JSONObject();
		// Uses the same /Date(value+0100)/ wrapping as the route request. The id becomes the only
		// element of Objects, so id 7 gives [{"Id":7}].
		final String d = "/Date(" + date + "+0100)/";
		jo.put("Date", d);
		final JSONArray objects = new JSONArray();
		objects.put(new JSONObject().put("Id", id));
		jo.put("Objects", objects);
		return jo.toString();
	}
	
}
