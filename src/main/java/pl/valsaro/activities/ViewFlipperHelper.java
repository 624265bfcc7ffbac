/*
 * Switches a ViewFlipper between its children by index; the constants fix the expected child
 * order: loading 0, empty 1, error 2, server error 3.
 */
package pl.valsaro.activities;

import android.content.Context;
import android.widget.ViewFlipper;

public class ViewFlipperHelper {

	private final Context context;
	private final ViewFlipper viewFlipper;
	public static final int EMPTY_VIEW_INDEX=1;
	public static final int LOADING_VIEW_INDEX=0;

	public static final int ERROR_VIEW_INDEX = 2;
	public static final int SERVER_ERROR_VIEW_INDEX=3;
	/**
	 * Equals the highest index above, so the flipper needs four children for every constant to be
	 * valid.
	 */
	public static final int LAST_VIEW_INDEX = 3;
	
	
	
	public ViewFlipperHelper(Context activity, ViewFlipper viewFlipper) {
		this.context=activity;
		this.viewFlipper = viewFlipper;
	}
	
	public void showNoDataView(){
		viewFlipper.setDisplayedChild(EMPTY_VIEW_INDEX);
	}
	
	public void showLoadingView() {
		viewFlipper.setDisplayedChild(LOADING_VIEW_INDEX);
	}

	/**
	 * The index is passed straight to the flipper with no range check.
	 */
	public void showView(int index) {
		viewFlipper.setDisplayedChild(index);
	}

}
