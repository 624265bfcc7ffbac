/*
 * Tracks which user is logged in and holds that user's preferences object. The current user id is
 * stored in a preferences file shared by all users, so the constructor can restore the session on
 * the next start. login and logout update both that file and the in-memory state. Instance state
 * is guarded by the instance lock, and the static helpers for the stored id lock on the class.
 */
package pl.valsaro.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import pl.valsaro.configuration.AbstractPreferences;
import pl.valsaro.utils.Validator;

/**
 * A service class managing the user's session.
 */
public class SessionController {

	private static final String REMEMBERED_USER_ID_KEY = "rememberedUserId";
	private static final String COMMON_PREFERENCES = "pl.finder.preferences.COMMON";
	
	private final Context context;
    private AbstractPreferences preferences;
	/**
	 * Null when no one is logged in. isLoggedIn requires both this field and preferences to be
	 * set.
	 */
	private String userId;
	
	public SessionController(Context context) {
	    Validator.throwIllegalArgumentExceptionIfNull(context, "context");
	    this.context = context;
		// Restores the last login. With no remembered id, preferences stays null and the
		// controller starts logged out.
		userId = getRememberedUserId(context);
		if (userId != null) {
			preferences = AbstractPreferences.Factory.get(context, userId);
		}
	}
	
	public void login(String newUserId) {
	    synchronized(this) {
		    // Null or empty ids are rejected before anything changes, so a failed login leaves the
		    // previous session in place.
		    Validator.throwIllegalArgumentExceptionIfNullOrEmpty(newUserId, "userId");		    
		    
			setRememberedUserId(context, newUserId);
			userId = newUserId;
	        preferences = AbstractPreferences.Factory.get(context, newUserId);
	    }
	}
	
	public void logout() {
	    synchronized(this) {
			// Storing null clears the remembered id, so the next constructor run starts logged
			// out.
			setRememberedUserId(context, null);
	        preferences = null;
	        userId = null;
	    }
	}
	
	public String getUserId() {
	    synchronized(this) {
	        return userId;
	    }
	}
	
	public AbstractPreferences getPreferences() {
	    synchronized(this) {
	        return preferences;
	    }
	}
	
	public boolean isLoggedIn() {
	    synchronized(this) {
	        return userId != null && preferences != null;
	    }
	}
	
	private void checkLoggedIn() {
	    if (!isLoggedIn()) {
	        Toast.makeText(context, "Nie jeste\u015b prawid\u0142owo zalogowany", Toast.LENGTH_SHORT).show();
	    }
	}

    public static String getRememberedUserId(Context context) {
    	synchronized(SessionController.class) {
    		final SharedPreferences commonPreferences = context.getSharedPreferences(COMMON_PREFERENCES, Context.MODE_PRIVATE);
    		return commonPreferences.getString(REMEMBERED_USER_ID_KEY, null);    		
    	}
    	
    }
    
    public static void setRememberedUserId(Context context, String rememberedUserId) {
    	synchronized(SessionController.class) {
	    	final SharedPreferences commonPreferences = context.getSharedPreferences(COMMON_PREFERENCES, Context.MODE_PRIVATE);
	    	final SharedPreferences.Editor editor = commonPreferences.edit();
	    	editor.putString(REMEMBERED_USER_ID_KEY, rememberedUserId);
	    	// commit writes synchronously and returns only after the value is stored.
	    	editor.commit();
    	}
    }
}
