/*
 * Wraps a typed payload together with the server's numeric result and error text. fromJSON reads
 * Result, then Error, then either fills the preallocated payload from the Response object or drops
 * the payload when that object is absent.
 */
package pl.valsaro.net;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONResponse<T extends JSONDeserializable> implements JSONDeserializable {
	
	private int result;
	private String error;
	private T response;
	
	public JSONResponse(T response) {
		super();
		this.response = response;
	}

	public int getResult() {
		return result;
	}
	
	protected void setResult(int result) {
		this.result = result;
	}
	
	public String getError() {
		return error;
	}
	
	protected void setError(String error) {
		this.error = error;
		
		// Known server messages override the numeric result. For example, the credentials message
		// sets INVALID_CREDENTIALS whatever Result said; other texts leave the result unchanged.
		if (error!=null && error.contains("Incorect user ID, password or checksum")){
			setResult(NetworkErrors.INVALID_CREDENTIALS);
		}else if (error!=null && error.contains("User hasn't got permission")){
			setResult(NetworkErrors.APP_PERMISSION_ERROR);			
		}else if (error!=null && error.contains("User don't have access to objects")) { 			
			setResult(NetworkErrors.OBJECT_PERMISSION_ERROR);
		}
	}
	
	public T getResponse() {
		return response;
	}
	
	protected void setResponse(T response) {
		this.response = response;
	}
	
	@Override
	public void fromJSON(JSONObject jsonObject) throws JSONException {		
		// Result is required: getInt throws JSONException when it is missing, which becomes
		// WRONG_RESPONSE. Error is read afterwards, so setError's mapping has the last word.
		setResult(jsonObject.getInt("Result"));
		setError(jsonObject.isNull("Error") ? null : jsonObject.optString("Error"));
		
		JSONObject jResponse = jsonObject.optJSONObject("Response");
		
		if (jResponse == null) {
			response = null;
		} else {
			// This needs a non-null payload instance; readResponse always supplies one.
			response.fromJSON(jResponse);
		}
	}
}
