/*
 * Full-screen error view built from the EXTRA_SERVER_ERROR_CODE extra and the username saved in
 * session preferences, reusing ServerErrorActivity.initServerErrorView. Its relogin button
 * performs a complete logout instead of just closing. MainTabActivity lets a child of this type
 * finish on the first back press.
 */
package pl.valsaro.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import pl.valsaro.FinderApplication;
import pl.valsaro.proauto.R;
import pl.valsaro.tools.SessionController;

public class ServerErrorFullActivity extends LifecycleActivity {
	
	public static final String EXTRA_SERVER_ERROR_CODE = "error-code";
	
	private Context _context;
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_error);
        
        int error = 0;
        Intent intent = getIntent();
        // Without the extra, error stays 0.
        if(intent.hasExtra(EXTRA_SERVER_ERROR_CODE)){    	
        	error = intent.getIntExtra(EXTRA_SERVER_ERROR_CODE, 0);
        }
        _context = this;
        
        View.OnClickListener reloginListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("sefa", "relogin button clicked");
				// Delegates to doCompleteLogout with this activity, rather than returning to a
				// login form.
				logout();
			}
		};
        SessionController controller = FinderApplication.Tools.getSessionController();
		// This is the username LoginActivity saved after its last successful login.
		String userName = controller.getPreferences().getUsername();
		ServerErrorActivity.initServerErrorView(findViewById(R.id.server_error), reloginListener, error, userName);
    }
   
	/**
	 * true makes the view VISIBLE; false makes it GONE, which also removes it from the layout.
	 */
	private void setViewVisibility(boolean visibility, int viewId)
	{
 	   View otherErrorTextView = findViewById(viewId);
 	   if (visibility) {
 		   otherErrorTextView.setVisibility(View.VISIBLE);     	   
 	   } else {
 		   otherErrorTextView.setVisibility(View.GONE);
 	   }
	}
	
	private void logout() {
		FinderApplication.Tools.doCompleteLogout(this);
	}
	
	public void onServerErrorSupportPhoneClick(View view){
		Intent intent = new Intent(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:+48 000 000 000"));
		startActivity(intent);
	}
	
	
}
