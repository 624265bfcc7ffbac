package pl.valsaro.net.api;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.valsaro.map.GeoPoint;
import pl.valsaro.model.Alarm;
import pl.valsaro.net.JSONDeserializable;
import pl.valsaro.utils.TimeUtils;

/**
 * Represents the response for GetAlarms
 */
public class GetAlarmsResult implements JSONDeserializable {
	/**
	 * List of returned events
	 */
	private List<Alarm> alarms;

	@Override
	public void fromJSON(final JSONObject jsonObject) throws JSONException {
		// All fields use get, not opt, so a missing "Alarms" array or any missing field throws and
		// fails the whole result.
		final JSONArray arr = jsonObject.getJSONArray("Alarms");
		// A new list is made on each call. getAlarms returns null until fromJSON has run.
		alarms = new LinkedList<Alarm>();
		for (int i = 0; i < arr.length(); i++) {
			final JSONObject alarm = arr.getJSONObject(i);
			final long id = alarm.getLong("ObjectID");
			final long date = TimeUtils.parseServerDate(alarm.getString("Date"));
			// x is longitude and y latitude. Both are narrowed to float, and fromLonLat takes
			// longitude first.
			final double longitude = alarm.getDouble("x");
			final double latitude = alarm.getDouble("y");
			final GeoPoint geoPoint = GeoPoint.fromLonLat((float) longitude, (float) latitude);
			final String eventDescription = alarm.getString("EventDescription");
			final String address = alarm.getString("Address");
			final Alarm o = new Alarm();
			o.setId(id);
			o.setEventDescription(eventDescription);
			o.setLocation(geoPoint);
			o.setTimestamp(date);
			o.setAddress(address);
			alarms.add(o);
		}
	}

	/**
	 * Returns the list of the reported events.
	 * 
	 * @return alarms
	 */
	public List<Alarm> getAlarms() {
		return alarms;
	}

}
