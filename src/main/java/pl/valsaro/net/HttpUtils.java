/*
 * Sends a JSON request as an HTTP POST and turns the reply into a typed JSONResponse.
 * executeRequest builds a signed URL from the method name, user id, a fresh GUID and a checksum,
 * then posts the request's JSON body. Only status 200 or 202 is accepted; readResponse then reads
 * the body as UTF-8, parses it, and fills a newly created response object through
 * JSONResponse.fromJSON. Every failure leaves as a ResponseException with a NetworkErrors code,
 * and the HTTP client is closed on every path.
 */
package pl.valsaro.net;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import pl.valsaro.utils.GUID;

public class HttpUtils extends AbstractHttpUtils {

	private static final boolean USE_GZIP = false;
	private static final String TAG = HttpUtils.class.getSimpleName();
	private static final String BASE_URL = "https://ws2.fleet-service.example/Json.ashx?";
	
	private final String userId;
	private final String passwordHash;
	
	public HttpUtils(String userId, String passwordHash) {
		this.userId = userId;
		this.passwordHash = passwordHash;
		
		Log.v(TAG, "userId: " + userId);
	}
	
	@Override
	public <T extends JSONDeserializable> JSONResponse<T> executeRequest(JSONRequest<T> request, Class<T> responseClass) throws ResponseException {
		// A new client is made per call and closed in the outer finally, so no connection state is
		// shared between requests.
		AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Android");

		String url = buildUrl(request.getMethodName());
		logUrl(url);
		HttpPost httpPost = new HttpPost(url);

		String requestJSON = null;
		try {
			requestJSON = request.toJSON();
		} catch (JSONException e) {
			// Serialization failures, here and for the entity below, are reported as WRONG_REQUEST
			// because nothing has been sent yet.
			throw new ResponseException(NetworkErrors.WRONG_REQUEST, e);
		}

		logRequestIfNeeded(requestJSON);

		StringEntity stringEntity = null;

		try {
			stringEntity = new StringEntity(requestJSON);
		} catch (UnsupportedEncodingException e) {
			throw new ResponseException(NetworkErrors.WRONG_REQUEST, e);
		}

		httpPost.setEntity(stringEntity);


		try {
			HttpResponse response = httpClient.execute(httpPost);
			int status = response.getStatusLine().getStatusCode();

			// Any other status, including other 2xx codes, becomes WRONG_RESPONSE with the code
			// and URL in the message.
			if ((status == 200) || (status == 202)) {
				InputStream instream = null;
				BufferedReader reader = null;
				
				HttpEntity entity = response.getEntity();
				
				if (entity != null) {
					
					try {						
						instream = entity.getContent();
						
						if (USE_GZIP){
							instream = prepareStreamToUseGzip(response, instream);
						}
						
						reader = new BufferedReader(new InputStreamReader(instream, "UTF-8"));

						return readResponse(responseClass, reader);

					} finally {	
						// Closes the reader, then the raw stream, then lets the entity release its
						// content, even when reading or parsing failed.
						if (reader != null){
							reader.close();
						}
						
						if (instream != null){
							instream.close();
						}
						
						if (entity != null){
							entity.consumeContent();
						}
					}
				}
			} else {
				throw new ResponseException(NetworkErrors.WRONG_RESPONSE, "Status code " + status + ", url : "+ url);
			}
		} catch (IOException e) {
			// Read and transport errors, and the reflection failures below from creating the
			// response object, are all reported as CONNECTION_ERROR. Malformed JSON becomes
			// WRONG_RESPONSE.
			throw new ResponseException(NetworkErrors.CONNECTION_ERROR, e);
		} catch (JSONException e) {
			throw new ResponseException(NetworkErrors.WRONG_RESPONSE, e);
		} catch (InvocationTargetException e) {
			throw new ResponseException(NetworkErrors.CONNECTION_ERROR, e);
		} catch (IllegalAccessException e) {
			throw new ResponseException(NetworkErrors.CONNECTION_ERROR, e);
		} catch (InstantiationException e) {
			throw new ResponseException(NetworkErrors.CONNECTION_ERROR, e);
		} catch (NoSuchMethodException e) {
			throw new ResponseException(NetworkErrors.CONNECTION_ERROR, e);
		} finally {
			if (httpClient != null) {
				httpClient.close();
			}
		}

		// Reached only when the status was accepted but the response had no entity.
		throw new ResponseException(NetworkErrors.CONNECTION_ERROR, "Unknown Http Exception");
	}

	private InputStream prepareStreamToUseGzip(HttpResponse response, InputStream instream) throws IOException {
		Header contentEncoding = response.getFirstHeader("Content-Encoding");
		if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
			instream = new GZIPInputStream(instream);
		}
		return instream;

	}

	private <T extends JSONDeserializable> JSONResponse<T> readResponse(Class<T> responseClass, BufferedReader reader)
			throws IOException, JSONException, NoSuchMethodException, InstantiationException, IllegalAccessException,
			InvocationTargetException {
		
		StringBuilder sb = new StringBuilder();
		String line = null;
		
		// readLine drops line endings, so each line gets a newline back; the JSON parse does not
		// depend on them.
		while ((line = reader.readLine()) != null) {
			sb.append(line).append("\n");
		}
		
		String responseString = sb.toString();
		
		logResponseIfNeeded(responseString);

		JSONTokener jsonTokener = new JSONTokener(responseString);
		JSONObject jsonObject = new JSONObject(jsonTokener);
		
		// The response type needs a no-argument constructor, and setAccessible lets a private one
		// be used too. A missing constructor raises NoSuchMethodException, which the caller
		// reports as CONNECTION_ERROR.
		Constructor<T> constructor = responseClass.getDeclaredConstructor();
		constructor.setAccessible(true);
		T response = constructor.newInstance();
		
		JSONResponse<T> result = new JSONResponse<T>(response);		
		result.fromJSON(jsonObject);

		return result;
	}
	private void logResponseIfNeeded(String responseString) {
		Log.v(TAG, "RESPONSE " + responseString);
		Log.v(TAG, "----------------------------");
	}

	private void logResponseIfNeeded(JSONObject jsonObject) {
		try {
			Log.v(TAG, "RESPONSE JSON " + jsonObject.toString(2));
			Log.v(TAG, "----------------------------");
		} catch (JSONException e) {
		}
	}

	private void logRequestIfNeeded(String requestJSON) {
		Log.v(TAG, "REQUEST " + requestJSON);
	}

	private void logUrl(String url) {
		Log.v(TAG, "POST: " + url);
	}

	private String buildUrl(String methodName) {
		// When the finder.server system property is set, it replaces the built-in endpoint and
		// gets the same Json.ashx path appended.
		String server = System.getProperty("finder.server");
		StringBuffer urlBuffer = new StringBuffer(server == null ? BASE_URL : server + "/Json.ashx?");
		// One GUID is used both as the guid parameter and inside the checksum. A new one is drawn
		// for every URL, so each request carries a different checksum.
		String guid = getGUID();

		urlBuffer.append("methodName=");
		urlBuffer.append(methodName);

		urlBuffer.append("&id=");
		urlBuffer.append(userId);

		urlBuffer.append("&guid=");
		urlBuffer.append(guid);

		urlBuffer.append("&checksum=");
		urlBuffer.append(getChecksum(guid, userId, passwordHash));

		return urlBuffer.toString();
	}
	
	private String getGUID(){		
		return GUID.random();
	}

	@Override
	public void cancel() {
		// do nothing
	}
}
