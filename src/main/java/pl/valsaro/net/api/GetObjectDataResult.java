package pl.valsaro.net.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.valsaro.model.Vehicle;
import pl.valsaro.net.JSONDeserializable;

public final class GetObjectDataResult implements JSONDeserializable {

	/**
	 * List of ids - identical to list of ids in request if request was valid
	 */
	private List<String> ids;
	
	/**
	 * Vehicles - values in order of requested columns
	 */
	private List<Vehicle> vehicles;

	
	public int getVehiclesCount()
	{
		return vehicles == null ? 0 : vehicles.size();
	}
	
	/**
	 * Call only after fromJSON; until then vehicles is null.
	 */
	public Vehicle getVehicle(int pos)
	{
		return vehicles.get(pos);
	}
	
	public List<Vehicle> getVehicles()
	{
		return vehicles;
	}
	
	@Override
	public void fromJSON(JSONObject json) throws JSONException {
		final JSONArray objectsArray = json.getJSONArray("Objects");
		vehicles = new ArrayList<Vehicle>();
		for(int i = 0; i < objectsArray.length(); i++) {
			final JSONObject object = objectsArray.getJSONObject(i);
			// isNull is also true for a missing key. Skipped objects make the vehicle list shorter
			// than the request, so positions do not line up with the requested ids.
			if(!object.isNull("Positions")) { 
				//if positions is null - doesn't have any monitor
				final long id = object.getLong("Id");
				// Only the first row of Positions is read, and every value is taken as a string.
				final JSONArray values = object.getJSONArray("Positions").getJSONArray(0);
				final List<String> objectColumns = new ArrayList<String>();
				for(int c = 0; c < values.length(); c++) {
					final String value = values.getString(c);
					objectColumns.add(value);
				}				
				vehicles.add(new Vehicle(id, objectColumns));
			}
		}
	}

}
