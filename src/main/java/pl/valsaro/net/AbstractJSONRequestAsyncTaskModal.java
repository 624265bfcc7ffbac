/*
 * Runs one JSON request like AbstractJSONRequestAsyncTask, but under AbstractAsyncTaskWithDialog,
 * passing it the context and message id, with onPost as the completion hook. Every response,
 * including one built from a ResponseException, goes to onResponse when its result is OK and to
 * onError otherwise. A null response maps to CONNECTION_ERROR. Cancelling the task also calls
 * cancel on the HTTP helper.
 */
package pl.valsaro.net;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import pl.valsaro.FinderApplication;
import pl.valsaro.utils.AbstractAsyncTaskWithDialog;

public abstract class AbstractJSONRequestAsyncTaskModal <T extends JSONDeserializable> extends AbstractAsyncTaskWithDialog<Void, Void, JSONResponse<T>> {
	
	private static final String TAG = AbstractJSONRequestAsyncTaskModal.class.getSimpleName();
	private final AbstractHttpUtils httpUtils;
	private final JSONRequest<T> request;
	private final Class<T> responseClass;
	
	public AbstractJSONRequestAsyncTaskModal(String id, String pwdHash, int messageId, Context context, JSONRequest<T> request , Class<T> responseClass){
		super(context, messageId);
		this.httpUtils = new HttpUtils(id, pwdHash);
		this.request = request;
		this.responseClass = responseClass;
	}
	
	public AbstractJSONRequestAsyncTaskModal(int messageId, Context context, JSONRequest<T> request , Class<T> responseClass){
		super(context, messageId);
		// Credentials come from the session controller at construction time, not when the request
		// runs.
		String id = FinderApplication.Tools.getSessionController().getUserId();
		String pwdHash = FinderApplication.Tools.getSessionController().getPreferences().getPasswordHash();
		this.httpUtils = new HttpUtils(id, pwdHash);
		this.request = request;
		this.responseClass = responseClass;
	}
	
	@Override
	protected JSONResponse<T> doInBackground(Void... params) {
		JSONResponse<T> response = null;

		try {
			// Unlike the non-modal task, no isCancelled check is made before sending, and no
			// background preparation hook is offered.
			response = httpUtils.executeRequest(request, responseClass);
		} catch (ResponseException e) {
			Log.e(TAG, "executeRequest", e);
			// A failed request gives a response with the failure's code (e.g. -2) and text, as in
			// AbstractJSONRequestAsyncTask, so onPost passes that code to onError.
			response = new JSONResponse<T>(null);
			response.setResult(e.getErrorCode());
			response.setError(e.getMessage());
		}

		return response;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		httpUtils.cancel();
	}
	
	protected abstract void onResponse(JSONResponse<T> response);

	protected abstract void onError(int code, String message);

	@Override
	protected void onPost(JSONResponse<T> response) {		
		// The base onPost runs before dispatch, so its work is finished before onResponse or
		// onError is called.
		super.onPost(response);
		
		if (response == null){
			onError(NetworkErrors.CONNECTION_ERROR, "Connection error");
		} else if (response.getResult()==NetworkErrors.OK){
			onResponse(response);
		} else {
			onError(response.getResult(), response.getError());
		}
	}
	
	protected void showToast(int resId) {
		// Shows a long toast using the context held by the dialog base class.
		Toast.makeText(getContext(), resId, Toast.LENGTH_LONG).show();
	}

}
