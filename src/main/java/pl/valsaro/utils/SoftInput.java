/*
 * Static helpers that fetch the InputMethodManager from the given Context and toggle, show, hide
 * or restart the soft keyboard for a view.
 */
package pl.valsaro.utils;

import android.app.Service;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class SoftInput {

	private SoftInput() {
	}

	public static void toggle(final Context context) {
		final InputMethodManager imMgr = (InputMethodManager) context
				.getSystemService(Service.INPUT_METHOD_SERVICE);
		// Flags of 0 request no extra show or hide options.
		imMgr.toggleSoftInput(0, 0);
	}

	public static void show(final Context context, final View v) {
		final InputMethodManager imMgr = (InputMethodManager) context
				.getSystemService(Service.INPUT_METHOD_SERVICE);
		// The view should be attached to a window and have focus.
		imMgr.showSoftInput(v, 0);
	}
	
	public static void restart(final Context context, final View v) {
		final InputMethodManager imMgr = (InputMethodManager) context
				.getSystemService(Service.INPUT_METHOD_SERVICE);
		imMgr.restartInput(v);
	}
	
	public static void hide(final Context context, final View v) {
		final InputMethodManager imMgr = (InputMethodManager) context
				.getSystemService(Service.INPUT_METHOD_SERVICE);
		// Hiding uses the view's window token, which is null while the view is not attached to a
		// window.
		imMgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}	
	
	/**
	 * Takes the view first, unlike hide, and skips the hide call when isActive reports no active
	 * input method.
	 */
	public static void hideSoftInput(final View view, final Context context){

   		if(isActive(context)) {
   			hide(context, view); 
   	    }
   	}

    public static boolean isActive(final Context context) {
		final InputMethodManager imMgr = (InputMethodManager) context
				.getSystemService(Service.INPUT_METHOD_SERVICE);
		
		return imMgr.isActive();
    }
    
}
