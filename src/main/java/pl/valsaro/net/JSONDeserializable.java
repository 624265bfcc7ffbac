/*
 * Lets a response object fill its own fields from already-parsed JSON, reporting bad input as
 * JSONException.
 */
package pl.valsaro.net;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object filled in from a JSON object received from the server.
 */
public interface JSONDeserializable {

	void fromJSON(JSONObject jsonObject) throws JSONException;
}
