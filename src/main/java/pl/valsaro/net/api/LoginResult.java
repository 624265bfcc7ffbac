/*
 * Reads the logged-in user's numeric id from a Login response. The id stays 0 until fromJSON
 * succeeds, and a failed read leaves it unchanged.
 */
package pl.valsaro.net.api;

import org.json.JSONException;
import org.json.JSONObject;

import pl.valsaro.net.JSONDeserializable;

/**
 * Represents Login result: the id of the logged-in user.
 */
public final class LoginResult implements JSONDeserializable {

	private int id;

	public LoginResult() {}

	public int getId() {
		return id;
	}

	@Override
	public void fromJSON(JSONObject jsonObject) throws JSONException {
		// A response without "Id" throws instead of logging in as user 0.
		id = jsonObject.getInt("Id");
	}
}
