/*
 * Shows the login form and, once both fields have content, hashes the password and sends the
 * username and hash through an asynchronous modal JSON request. onCreate wires the button to
 * onClick, which calls login. The anonymous task's onResponse or onError runs after the request
 * completes. On success it records the session and the stored credentials, then routes to vehicle
 * selection or the main tabs. On failure it opens an error screen or shows a toast, and the form
 * stays open.
 */
package pl.valsaro.activities;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.regex.Pattern;

import pl.valsaro.FinderApplication;
import pl.valsaro.net.AbstractJSONRequestAsyncTaskModal;
import pl.valsaro.net.JSONResponse;
import pl.valsaro.net.NetworkErrors;
import pl.valsaro.net.api.LoginRequest;
import pl.valsaro.net.api.LoginResult;
import pl.valsaro.proauto.R;
import pl.valsaro.tools.SessionController;
import pl.valsaro.utils.MD5;

public class LoginActivity extends LifecycleActivity implements View.OnClickListener 
{
	private static final String TAG = LoginActivity.class.getCanonicalName();

	/**
	 * Both fields are assigned in onCreate and read in login, so login depends on onCreate having
	 * run.
	 */
	private TextView usernameTextView;
	private TextView passwordTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		findViewById(R.id.login_button).setOnClickListener(this);
		// The same asset typeface is applied to the button and both input fields. Requesting focus
		// on the button keeps the cursor out of the inputs when the screen opens.
		Typeface tf = Typeface.createFromAsset(getAssets(), "TeleGroteskHal.ttf");
		((Button)findViewById(R.id.login_button)).setTypeface(tf);
		((Button)findViewById(R.id.login_button)).requestFocus();
		usernameTextView = (TextView) findViewById(R.id.login_username);
		usernameTextView.setTypeface(tf);
		passwordTextView = (TextView) findViewById(R.id.login_password);
		passwordTextView.setTypeface(tf);
		TextView serviceInfoTextView = (TextView) findViewById(R.id.login_service_info);
		// Runs of three digit groups separated by single whitespace, such as "123 456 789", in the
		// service info text become tappable links.
		Linkify.addLinks(serviceInfoTextView, Pattern.compile("\\d+\\s\\d+\\s\\d+"), "");
	}

	@Override
	public void onClick(View v) 
	{
		Log.d("login activity", "maybe login:"+v.getId());
		// Only the login button id leads anywhere; any other id falls through with no effect.
		switch (v.getId())
		{
			case R.id.login_button:
				login();
				break;
		}
	}

	private void login() 
	{
		// Both inputs are trimmed, so " bob " becomes "bob". Input made only of spaces becomes
		// empty, and the method returns without a request or any message.
		final String userName = usernameTextView.getText().toString().trim();
		final String password = passwordTextView.getText().toString().trim();

		if (userName.length() == 0 || password.length() == 0) {
			return;
		}

		// The hash computed here is both what is sent and what is later saved in preferences, so
		// the typed password itself is never stored.
		final String encodedPassword = MD5.get(password);
		// Both the username and the hash are URL-encoded before being handed to the request.
		// R.string.loading is the modal's message, and LoginResult.class is the type the JSON
		// response is read into.
		AsyncTask<Void, Void, JSONResponse<LoginResult>> task = new AbstractJSONRequestAsyncTaskModal<LoginResult>(
				URLEncoder.encode(userName), URLEncoder.encode(encodedPassword), R.string.loading, this, new LoginRequest(), LoginResult.class) 
		{	
			@Override
			protected void onResponse(JSONResponse<LoginResult> result)
			{
				Log.v(TAG, "onResponse [ user id : " + result.getResponse().getId() + "]");

				// login a user
				SessionController sessionController = FinderApplication.Tools.getSessionController();
				// The numeric user id from the response becomes the session's string key.
				sessionController.login(Integer.toString(result.getResponse().getId()));

				// save some data to avoid asking for user's username / password
				sessionController.getPreferences().setPasswordHash(encodedPassword);
				sessionController.getPreferences().setUsername(userName);

				// Routing runs only after the session and preferences are set, and this activity
				// is finished there.
				showObservedListAndFinish();
			}

			@Override
			protected void onError(int code, String description)
			{
				Log.e(TAG, "onError [ code : " + code + ", description : " + description + " ]");

				// These three codes open ServerErrorActivity with the typed username. This
				// activity is not finished, so closing that screen returns to the form.
				if (NetworkErrors.WRONG_RESPONSE == code || NetworkErrors.APP_PERMISSION_ERROR == code  || NetworkErrors.OBJECT_PERMISSION_ERROR == code) {
					// server error or automatically logout
					startActivity(ServerErrorActivity.intent(getContext(), code, userName));
				} else if (NetworkErrors.INVALID_CREDENTIALS == code) {
					showToast(R.string.invalid_credentials);
				} else {
					showToast(R.string.connection_error);
				}
			}
		};

		// execute returns at once, and the callbacks above run later when the response arrives.
		task.execute();
	}

	/**
	 * If checkObservedFromPreferences returns false, the vehicle selector opens with its flag set
	 * to true; otherwise the tab screen opens. Either way finish removes the login screen from the
	 * back stack.
	 */
	private void showObservedListAndFinish() {
		if (!FinderApplication.Tools.getCachedObjectStore().checkObservedFromPreferences()) {
			startActivity(VehicleSelectorActivity.create(this, true));
		} else {
			Intent intent = new Intent(this, MainTabActivity.class);
			startActivity(intent);
		}
		finish();
	}
}
