/*
 * Pairs a server method name with its JSON body, and the type parameter ties each request to its
 * result type.
 */
package pl.valsaro.net;

import org.json.JSONException;

/**
 * A server call: the method name goes into the URL and the JSON text is the POST body.
 * @param <T> type of the expected response
 */
public interface JSONRequest<T extends JSONDeserializable> {

	String getMethodName();

	String toJSON() throws JSONException;
}
