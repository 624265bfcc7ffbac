/*
 * Names the server's Login method and always sends an empty JSON body. Its type parameter binds
 * the reply to LoginResult.
 */
package pl.valsaro.net.api;

import org.json.JSONException;
import org.json.JSONObject;

import pl.valsaro.net.JSONRequest;

public class LoginRequest implements JSONRequest<LoginResult> {

	@Override
	public String getMethodName() {
		return "Login";
	}

	/**
	 * The user name and password hash travel in the URL (id and checksum), so the body is an
	 * empty object.
	 */
	@Override
	public String toJSON() throws JSONException {
		return new JSONObject().toString();
	}
}
