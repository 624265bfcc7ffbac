package pl.valsaro.net;

import pl.valsaro.activities.OnLineDataDemendable;

/**
 * A simple task which reports errors and successful responses
 * to the activity that started it.
 * @param <T> Type of expected result (deserialized from json)
 */
public class TaskWithRelatedActivity<T extends JSONDeserializable> extends AbstractJSONRequestAsyncTask<T>{

	private final OnLineDataDemendable parentActivity; 
	
	/**
	 * Creates new task which has an activity (that started it) as it's parent.
	 * This is usefull if task is trying to get and show data which is updated periodically 
	 * (like on-line car positions).
	 * @param id user id
	 * @param passwordHash password hash
	 * @param operation JSON request
	 * @param resultClass class of the expected result
	 * @param parentActivity activity that waits for this result
	 */
	public TaskWithRelatedActivity(String id, String passwordHash, JSONRequest<T> operation, Class<T> resultClass, OnLineDataDemendable parentActivity) {
		super(id, passwordHash, operation, resultClass);
		
		// Must not be null, since both callbacks call it without a check.
		this.parentActivity = parentActivity;
	}

	@Override
	protected void onError(int errorCode, String message) {
		// Only the code reaches the activity; the message text is dropped.
		parentActivity.showError(errorCode);
	}
	
	@Override
	protected void onResponse(JSONResponse<T> response) {
		// The response content is not passed on; the activity only gets showDefault().
		parentActivity.showDefault();
	}
}
