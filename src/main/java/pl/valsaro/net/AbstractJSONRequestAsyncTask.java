/*
 * Runs one JSON request on an AsyncTask and hands the outcome to subclasses on the UI thread.
 * doInBackground executes the request and lets an OK response pass through the
 * prepareResponseInBackGround hook. It turns a ResponseException into a response carrying that
 * exception's code and message. onPostExecute then calls onResponse for OK, and onError for a null
 * response or any other result.
 */
package pl.valsaro.net;

import android.os.AsyncTask;
import android.util.Log;

import pl.valsaro.FinderApplication;

public abstract class AbstractJSONRequestAsyncTask <T extends JSONDeserializable> extends AsyncTask<Void, Void, JSONResponse<T>> {
	
	private static final String TAG = AbstractJSONRequestAsyncTask.class.getSimpleName();
	private final AbstractHttpUtils httpUtils;
	private final JSONRequest<T> request;
	private final Class<T> responseClass;
	
	public AbstractJSONRequestAsyncTask(AbstractHttpUtils httpUtils, JSONRequest<T> request , Class<T> responseClass){
		this.httpUtils = httpUtils;
		this.request = request;
		this.responseClass = responseClass;
	}

	public AbstractJSONRequestAsyncTask(String id, String pwdHash, JSONRequest<T> request , Class<T> responseClass){
		this.httpUtils = new HttpUtils(id, pwdHash);
		this.request = request;
		this.responseClass = responseClass;
	}
	
	public AbstractJSONRequestAsyncTask(JSONRequest<T> request , Class<T> responseClass){
		// Reads user id and password hash from the session controller once, at construction, so
		// the task must be created after those values are set.
		String id = FinderApplication.Tools.getSessionController().getUserId();
		String pwdHash = FinderApplication.Tools.getSessionController().getPreferences().getPasswordHash();
		this.httpUtils = new HttpUtils(id, pwdHash);
		this.request = request;
		this.responseClass = responseClass;
	}
	
	@Override
	protected JSONResponse<T> doInBackground(Void... params) {
		JSONResponse<T> response = null;
		
		if (isCancelled()){ // by juz nie startowal
			return null;
		}

		try {
			response = httpUtils.executeRequest(request, responseClass);	
			
			if (response!=null && response.getResult()==NetworkErrors.OK){
			// Runs only for OK results and still off the UI thread; whatever the hook returns
			// replaces the original response.
			response = prepareResponseInBackGround(response);
			}
		} catch (ResponseException e) {
			Log.e(TAG, "executeRequest", e);
			response = new JSONResponse<T>(null);
			response.setResult(e.getErrorCode());
			response.setError(e.getMessage());
		}	
		return response;
	}

	/**
	 * The default keeps the response unchanged. Overrides run on the background thread and may
	 * return a different response object.
	 */
	protected JSONResponse<T> prepareResponseInBackGround(JSONResponse<T> response) {
		return response;
	}
	
	protected abstract void onResponse(JSONResponse<T> response);

	protected abstract void onError(int code, String message);

	@Override
	protected void onPostExecute(JSONResponse<T> response) {		
		super.onPostExecute(response);
		
		if (response == null){
			// A null response is reported as CONNECTION_ERROR with a fixed message, not passed to
			// onResponse.
			onError(NetworkErrors.CONNECTION_ERROR, "Connection error");
		} else if (response.getResult()==NetworkErrors.OK){
			onResponse(response);
		} else {
			onError(response.getResult(), response.getError());
		}
	}

	protected JSONRequest<T> getRequest() {
		return request;
	}

}
