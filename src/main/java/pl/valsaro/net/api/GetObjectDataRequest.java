package pl.valsaro.net.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.valsaro.net.JSONRequest;

/**
 * Represents GetObjectData request.
 */
public class GetObjectDataRequest implements JSONRequest<GetObjectDataResult> {

	private final List<Long> ids = new ArrayList<Long>();
	private final List<String> columns = new ArrayList<String>();
	
	/**
	 * Create default request object
	 */
	public GetObjectDataRequest() {
	}
	
	/**
	 * Create request using given id list.
	 * @param ids vehicle ids
	 */
	public GetObjectDataRequest(Collection<Long> ids) {
		// The arguments are copied, so later changes to the caller's collections do not affect
		// this request.
		this.ids.clear();
		this.ids.addAll(ids);
	}
	
	/**
	 * Create request using given id list and column list.
	 * @param ids vehicle ids
	 * @param columns column names
	 */
	public GetObjectDataRequest(Collection<Long> ids, Collection<String> columns) {
		this.ids.clear();
		this.ids.addAll(ids);
		this.columns.clear();
		this.columns.addAll(columns);
	}
	
	@Override
	public String getMethodName() {
		return "GetObjectData";
	}

	/**
	 * Returns the internal list itself; changes made through it alter the JSON that is sent.
	 */
	public List<Long> getIds() {
		return ids;
	}

	public List<String> getColumns() {
		return columns;
	}

	@Override
	public String toJSON() throws JSONException {
		final JSONObject json = new JSONObject();
		// With the no-argument constructor both Columns and Objects are sent as empty arrays.
		final JSONArray columns = new JSONArray(getColumns());
		final JSONArray objects = new JSONArray();
		// Each id is wrapped in an object, e.g. ids [5, 7] give "Objects":[{"Id":5},{"Id":7}].
		for(final Long id : getIds()) {
			objects.put(new JSONObject().put("Id", id));
		}
		json.put("Columns", columns);
		json.put("Objects", objects);
		return json.toString();
	}
}
