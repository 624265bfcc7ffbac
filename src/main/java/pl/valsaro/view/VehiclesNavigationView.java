/*
 * Navigation bar that tracks whether the screen is in map or list mode and passes work to a
 * listener. Its search and menu buttons forward every click to the listener, and showing or hiding
 * buttons is left to the listener too; this view only records the mode flag. setListener must be
 * called before any method that calls the listener without checking for null.
 */
package pl.valsaro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import pl.valsaro.proauto.R;

public class VehiclesNavigationView extends LinearLayout implements View.OnClickListener {
	
	/**
	 * The listener owns button visibility and reacts to mode changes and clicks; this view calls
	 * into it for all of these.
	 */
	public static interface VehiclesNavigationViewListener {
		public void onAddSelected();
		public void onSearchSelected();
		public void onAlignMapToAllItemsSelected();
		public void onMapTypeSelected();
		public void onMapSelected();
		public void onListSelected();
		public void onSortSelected();
        public void onClick(View v);
        public void hideButtons();
        public void showEmptyListButtons();
        public void showMapButtons();
        public void showListButtons();
	}

	/**
	 * False means map mode, which is the starting state; isMap and isList both read it.
	 */
	private boolean list;
    private VehiclesNavigationViewListener listener;
    private ProgressBar loadingSpinner;
    private ImageButton viewType;


	/**
	 * Only the search and menu buttons get click handlers, and both forward to the listener's
	 * onClick.
	 */
	public VehiclesNavigationView(Context context, AttributeSet attrs) {
		super(context, attrs);
        LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		vi.inflate(R.layout.vehicles_navigation_widget, this, true);
		findViewById(R.id.navigation_search).setOnClickListener(this);
		findViewById(R.id.navigation_menu).setOnClickListener(this);
        loadingSpinner = (ProgressBar) findViewById(R.id.navigation_progressbar);
		list = false;
	}

	public void setListener(VehiclesNavigationViewListener listener) {
		this.listener = listener;
	}

	public void setAlignToPoisButtonVisible(boolean visible) {
	}
	
	/**
	 * showMapButtons calls the listener without a null check, so this needs a listener even though
	 * onMapSelected is guarded.
	 */
	public void switchToMap() {
        showMapButtons();
		if (listener != null) listener.onMapSelected();
	}

	/**
	 * showListButtons calls the listener without a null check, so this needs a listener even
	 * though onListSelected is guarded.
	 */
	public void switchToList() {
        showListButtons();
		if (listener != null) listener.onListSelected();
	}
	
	public void hideButtons(){
        listener.hideButtons();
	}

    public void showEmptyListButtons(){
        listener.showEmptyListButtons();
    }

    /**
     * Sets the flag before notifying the listener, so the listener already sees isMap() as true.
     */
    public void showMapButtons(){
        list = false;
        listener.showMapButtons();
    }

    /**
     * Sets the flag before notifying the listener, so the listener already sees isList() as true.
     */
    public void showListButtons(){
        list = true;
        listener.showListButtons();
    }

	public boolean isMap() {
		return !list;
	}

	public boolean isList() {
		return list;
	}
	

	public void showLoadingSpinner(boolean show) {
		if (show) {
			loadingSpinner.setProgress(0);
			// The progress is reset before the spinner is shown.
			loadingSpinner.setVisibility(View.VISIBLE);
		}
		else {
			// INVISIBLE keeps the spinner's space in the layout, so nearby buttons do not shift
			// when it toggles.
			loadingSpinner.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
        // Forwards every click unchecked, so a listener must be set before the buttons can be
        // pressed.
        listener.onClick(v);
	}

	/**
	 * Toggles mode from the flag: list goes to map, map goes to list, and each switch notifies the
	 * listener.
	 */
	public void switchView() {
		if (list)
			switchToMap();
		else
			switchToList();
	}


}
