/*
 * Builds the GetObjectList request, whose body is always empty Objects and Groups arrays, so the
 * request takes no parameters.
 */
package pl.valsaro.net.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.valsaro.net.JSONRequest;

public class GetObjectListRequest implements JSONRequest<GetObjectListResult> {

	@Override
	public String getMethodName() {
		return "GetObjectList";
	}

	@Override
	public String toJSON() throws JSONException {
		final JSONObject jo = new JSONObject();
		final JSONArray objects = new JSONArray();
		final JSONArray groups = new JSONArray();
		jo.put("Objects", objects);
		jo.put("Groups", groups);
		return jo.toString();
	}
	
}
