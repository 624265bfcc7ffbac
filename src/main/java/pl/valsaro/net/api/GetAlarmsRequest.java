/*
 * Builds the GetAlarms request body from a list of object ids, a date range and a result cap.
 */
package pl.valsaro.net.api;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.valsaro.net.JSONRequest;
import pl.valsaro.utils.TimeUtils;

public class GetAlarmsRequest implements JSONRequest<GetAlarmsResult> {

	private final List<Long> ids;
	private final long dateFrom;
	private final long dateTo;
	private final int top;
	
	public GetAlarmsRequest(final List<Long> ids, final long dateFrom, final long dateTo, final int top) {
		this.ids = ids;
		this.dateFrom = dateFrom;
		this.dateTo = dateTo;
		this.top = top;
	}
	
	@Override
	public String toJSON() throws JSONException {
		final JSONObject jo = new JSONObject();
		// Each Long in ids becomes one element of the Id array. Both dates go through
		// TimeUtils.getServerFormatDate, so their format follows that helper rather than the
		// /Date(...)/ strings built by the route and trip requests.
		final JSONArray ids = new JSONArray(this.ids);
		jo.put("Id", ids);
		jo.put("DateFrom", TimeUtils.getServerFormatDate(dateFrom));
		jo.put("DateTo", TimeUtils.getServerFormatDate(dateTo));
		jo.put("Top", top);
		return jo.toString();
	}
	
	@Override
	public String getMethodName() {
		return "GetAlarms";
	}
}
