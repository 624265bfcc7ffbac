/*
 * Displays the shared login error layout for an error code and username passed through intent().
 * The static initServerErrorView fills that layout and is also used by ServerErrorFullActivity.
 * Here the relogin button only finishes this screen.
 */
package pl.valsaro.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.Date;

import pl.valsaro.net.NetworkErrors;
import pl.valsaro.proauto.R;
import pl.valsaro.utils.TimeUtils;

public class ServerErrorActivity extends LifecycleActivity {

	private static final String TAG = ServerErrorActivity.class.getSimpleName();

	private static final String ERROR_CODE_PARAM = "pl.finder.activities.ServerErrorActivity.ERROR_CODE_PARAM"; 
	private static final String USERNAME_PARAM = "pl.finder.activities.ServerErrorActivity.USERNAME_PARAM";

	/**
	 * Bundles the error code and username under this class's extra keys, which onCreate reads
	 * back.
	 */
	public static final Intent intent(Context context, int errorCode, String username) {
		Intent intent = new Intent(context, ServerErrorActivity.class);
		intent.putExtra(ERROR_CODE_PARAM, errorCode);
		intent.putExtra(USERNAME_PARAM, username);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_error);

		int errorCode = getIntent().getIntExtra(ERROR_CODE_PARAM, 0);
		String username = getIntent().getStringExtra(USERNAME_PARAM);

		View.OnClickListener reloginListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing returns to whatever started this screen; for LoginActivity that is the
				// still-open login form.
				ServerErrorActivity.this.finish();
			}
		};

		initServerErrorView(findViewById(R.id.server_error), reloginListener, errorCode, username);
	}

	/**
	 * The public signature taking a View matches the form used for android:onClick in layouts.
	 * ACTION_DIAL opens the dialer with the number filled in without placing the call.
	 */
	public void onServerErrorSupportPhoneClick(View view){
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:+48 000 000 000"));
		startActivity(intent);
	}

	/**
	 * Expects a view containing the server_error_* ids. A null listener hides the relogin button
	 * entirely. A null username is shown as the text "null" by string concatenation.
	 */
	public static void initServerErrorView(View view, View.OnClickListener reloginListener, int error, String username) {
		Log.d(TAG, "initializing error view for error: "+error);
		// A single Date feeds both the date and time labels, so the two always agree.
		Date current = new Date();
		TextView message = (TextView) view.findViewById(R.id.server_error_explanation);
		TextView user = (TextView) view.findViewById(R.id.server_error_username);
		TextView time = (TextView) view.findViewById(R.id.server_error_time);
		TextView date = (TextView) view.findViewById(R.id.server_error_date);

		user.setText("swój login: " + username);
		date.setText("data: " + TimeUtils.getDate(current));
		time.setText("czas: " + TimeUtils.getHour(current));

		Button reloginBtn = (Button) view.findViewById(R.id.server_error_relogin);
		if (reloginListener != null) {
			reloginBtn.setOnClickListener(reloginListener);
		} else {
			reloginBtn.setVisibility(View.GONE);
		}

		// Codes other than these four leave the explanation text as the layout defines it. Only
		// WRONG_RESPONSE also relabels the relogin button.
		if (NetworkErrors.INVALID_CREDENTIALS == error) {
			message.setText(R.string.cannot_login_invalid_login_or_password);
		} else if (NetworkErrors.WRONG_RESPONSE == error) {
			message.setText(R.string.cannot_connect_to_server);
			reloginBtn.setText("Zaloguj ponownie");
		} else if (NetworkErrors.APP_PERMISSION_ERROR == error) {
			message.setText(R.string.automatically_logged_out_access_rigts_error);
		} else if (NetworkErrors.OBJECT_PERMISSION_ERROR == error) {
			message.setText(R.string.automatically_logged_out_access_objects_error);
		}
	}
}
