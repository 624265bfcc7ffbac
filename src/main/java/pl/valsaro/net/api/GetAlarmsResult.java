/*
 * Parses a GetAlarms response by turning each element of its Alarms array into an Alarm holding an
 * id, time, position, description and address.
 */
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
		// Throws JSONException when Alarms is absent, and an element missing any key read below
		// aborts the whole parse. alarms is replaced on each call, so a second call drops the
		// earlier list.
		final JSONArray arr = jsonObject.getJSONArray("Alarms");
		alarms = new LinkedList<Alarm>();
		for (int i = 0; i < arr.length(); i++) {
			final JSONObject alarmJson = arr.getJSONObject(i);
			final long id = alarmJson.getLong("ObjectID");
			final long date = TimeUtils.parseServerDate(alarmJson.getString("Date"));
			// The server sends longitude as x and latitude as y. Both are narrowed to float for
			// GeoPoint.fromLonLat.
			final double longitude = alarmJson.getDouble("x");
			final double latitude = alarmJson.getDouble("y");
			final GeoPoint geoPoint = GeoPoint.fromLonLat((float) longitude, (float) latitude);
			final String eventDescription = alarmJson.getString("EventDescription");
			final String address = alarmJson.getString("Address");
			final Alarm alarm = new Alarm();
			alarm.setId(id);
			alarm.setEventDescription(eventDescription);
			alarm.setLocation(geoPoint);
			alarm.setTimestamp(date);
			alarm.setAddress(address);
			alarms.add(alarm);
		}
	}

	/**
	 * Returns the list of the reported events.
	 * 
	 * @return alarms
	 */
	public List<Alarm> getAlarms() {
		// Null until fromJSON has run.
		return alarms;
	}

}
