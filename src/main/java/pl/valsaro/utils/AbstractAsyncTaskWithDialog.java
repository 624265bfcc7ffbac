/*
 * Runs an AsyncTask while a ProgressDialog is on screen. The final onPreExecute shows the dialog
 * before the onPre hook runs, and the final onPostExecute dismisses it before onPost runs. The
 * task is the dialog's cancel listener, so a user who cancels the dialog cancels the task with
 * interruption, and onCancelled then closes the dialog.
 */
package pl.valsaro.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

public abstract class AbstractAsyncTaskWithDialog<Params, Progress, Result>
		extends AsyncTask<Params, Progress, Result> implements DialogInterface.OnCancelListener {

	private final ProgressDialog dialog;

	public AbstractAsyncTaskWithDialog(final Context context) {
		this(new ProgressDialog(context));
	}
	
	/**
	 * The message can only be set after the delegating constructor has stored the dialog.
	 */
	public AbstractAsyncTaskWithDialog(final Context context, final String message) {
		this(new ProgressDialog(context));
		dialog.setMessage(message);
	}
	
	public AbstractAsyncTaskWithDialog(final Context context, final int messageResId) {
		this(new ProgressDialog(context));
		dialog.setMessage(context.getResources().getString(messageResId));
	}

	/**
	 * Every other constructor ends here, so each dialog gets this task as its cancel listener.
	 */
	public AbstractAsyncTaskWithDialog(final ProgressDialog dialog) {
		this.dialog = dialog;
		this.dialog.setOnCancelListener(this);
	}

	@Override
	protected final void onPreExecute() {
		super.onPreExecute();

		if (!dialog.isShowing()) {
			dialog.show();
		}

		onPre();
	}
	
	@Override
	protected final void onPostExecute(final Result result) {
		super.onPostExecute(result);

		if (dialog.isShowing()) {
			dialog.dismiss();
		}

		onPost(result);
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	protected Context getContext() {
		return dialog.getContext();
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		cancel(true);
	}

	protected void onPre() {
		// may be overriden by client
	}

	protected void onPost(Result result) {
		// may be overriden by client
	}

}
