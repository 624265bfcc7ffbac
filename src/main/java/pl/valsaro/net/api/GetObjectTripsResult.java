/*
 * Parses a GetObjectTrip response into Trip objects. It reads the Trips array of the first Objects
 * element and converts each trip's addresses, coordinates, times and length.
 */
package pl.valsaro.net.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.valsaro.model.Trip;
import pl.valsaro.net.JSONDeserializable;

/**
 * Represents GetObjectTrips result
 */
public final class GetObjectTripsResult implements JSONDeserializable {

	private String id;
	private final List<Trip> trips = new ArrayList<Trip>();

	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public List<Trip> getTrips() {
		return trips;
	}

	@Override
	public void fromJSON(JSONObject json) throws JSONException {
		// only the first element of 'Objects' is read
		final JSONArray objects = json.optJSONArray("Objects");
		// A missing or empty Objects array leaves trips empty instead of throwing, and a missing
		// Trips array does the same.
		if(objects == null || objects.length() == 0){
			return;
		}
		final JSONArray tripsArray = objects.getJSONObject(0).optJSONArray("Trips");
		if(tripsArray != null) {
			for(int i = 0; i < tripsArray.length(); i++) {
				final JSONObject tripJson = tripsArray.getJSONObject(i);
				trips.add(tripFromJSON(tripJson));
			}
		}
	}
	
	private Trip tripFromJSON(final JSONObject json) throws JSONException {
		Trip result = new Trip();
		
		result.setStartAdress(json.getString("SAd"));
		result.setEndAdress(json.getString("EAd"));
		// Coordinates are scaled to micro-degrees and truncated toward zero, so 52.2297 becomes
		// 52229700.
		result.getStart().setLatitude1e6((int) (json.getDouble("SLat") * 1E6));
		result.getStart().setLongitude1e6((int) (json.getDouble("SLong") * 1E6));
		result.getEnd().setLatitude1e6((int) (json.getDouble("ELat") * 1E6));
		result.getEnd().setLongitude1e6((int) (json.getDouble("ELong") * 1E6));
		
		String dateField = json.getString("SDate"); //format: "/Date(THE_TIME+0100)/" we need to extract time
		// Takes the digits between '(' and '+', so "/Date(1357000000000+0100)/" yields
		// 1357000000000. A string without '+' makes indexOf return -1, and substring then throws
		// StringIndexOutOfBoundsException.
		long time = Long.parseLong(dateField.substring(dateField.indexOf('(')+1, dateField.indexOf('+')));
		result.setStartTime(time);
		
		dateField = json.getString("EDate"); 
		time = Long.parseLong(dateField.substring(dateField.indexOf('(')+1, dateField.indexOf('+')));
		result.setEndTime(time);
		
		// optDouble gives NaN when Tr is absent, so the length becomes Float.NaN rather than an
		// error.
		result.setLenghtKm((float) json.optDouble("Tr"));
		
		return result;
	}
}
