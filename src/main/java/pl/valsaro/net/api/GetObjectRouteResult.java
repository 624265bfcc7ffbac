/*
 * Parses a GetObjectRoute response into RouteNodes built from each element's X, Y and DF values.
 */
package pl.valsaro.net.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.valsaro.model.RouteNode;
import pl.valsaro.net.JSONDeserializable;

public final class GetObjectRouteResult implements JSONDeserializable {
	private final List<RouteNode> nodes = new ArrayList<RouteNode>();

	public List<RouteNode> getNodes() {
		return nodes;
	}
	
	@Override
	public void fromJSON(JSONObject json) throws JSONException {
		// A node missing X, Y or DF stops the parse with JSONException. nodes is only appended to,
		// so reusing one instance accumulates routes.
		final JSONArray nodesArray = json.getJSONArray("ObjectRoutes");
		for(int i = 0; i < nodesArray.length(); i++) {
			final JSONObject jsonNode = nodesArray.getJSONObject(i);

			final RouteNode node = new RouteNode((float) jsonNode.getDouble("X"), 
					(float) jsonNode.getDouble("Y"), 
					jsonNode.getInt("DF"));
			nodes.add(node);
		}
	}
}
