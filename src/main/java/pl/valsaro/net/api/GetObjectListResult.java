/*
 * Parses a GetObjectList response into MonitoredObject entries, each pointing to its parent
 * through ParentID.
 */
package pl.valsaro.net.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.valsaro.model.MonitoredObject;
import pl.valsaro.net.JSONDeserializable;

public final class GetObjectListResult implements JSONDeserializable {
	
	/**
	 * Collection of monitored objects grouped in tree like structure.
	 */
	private final List<MonitoredObject> monitored = new ArrayList<MonitoredObject>();

	public List<MonitoredObject> getMonitored() {
		return monitored;
	}

	@Override
	public void fromJSON(JSONObject jsonObject) throws JSONException {
		// Only Objects is required. The opt calls give 0 for a missing ID or ParentID and an empty
		// string for missing text, so they never throw. Results are appended, so calling fromJSON
		// twice on one instance duplicates the entries.
		final JSONArray observedList = jsonObject.getJSONArray("Objects");
		for (int i = 0; i < observedList.length(); i++) {
			final JSONObject observed = observedList.getJSONObject(i);
			MonitoredObject responseMonitored = new MonitoredObject();
			responseMonitored.setId(observed.optInt("ID"));
			responseMonitored.setParentId(observed.optInt("ParentID"));
			responseMonitored.setName(observed.optString("Name"));
			responseMonitored.setType(observed.optString("Type"));
			responseMonitored.setIconUrl(observed.optString("IconUrl"));
			getMonitored().add(responseMonitored);
		}
	}
	
}
