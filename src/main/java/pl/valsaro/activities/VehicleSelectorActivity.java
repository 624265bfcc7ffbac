/*
 * Lets the user choose which vehicles to observe from a list grouped by category, with a search
 * box that can be shown or hidden to filter the list through a text watcher. onCreate wires up the
 * adapter and starts a network load. setMap and updateVehicleToSelectList take in the category map
 * and display it, while setLoading, setDefaultView and setErrorView switch between views. The
 * store's observed ids are copied at the first onResume. Leaving through the button, or through
 * back outside startup, saves the map to the shared CachedObjectStore and sets a result that says
 * whether those ids changed.
 */
package pl.valsaro.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import pl.valsaro.FinderApplication;
import pl.valsaro.adapters.SectionListAdapter;
import pl.valsaro.model.Category;
import pl.valsaro.model.LocalVehicle;
import pl.valsaro.net.NetworkErrors;
import pl.valsaro.proauto.R;
import pl.valsaro.tools.CachedObjectStore;
import pl.valsaro.utils.SoftInput;
import pl.valsaro.view.FilterEditTextActionListener;
import pl.valsaro.view.ObservedListRow;

public class VehicleSelectorActivity extends LifecycleActivity {


	private static final String IS_STARTUP_PART = "pl.finder.activities.ObservedListActivity.IS_STARTUP_PART";

	/**
	 * Result codes for the caller; note that 0 is also the value of Activity.RESULT_CANCELED.
	 */
	public static final int SELECTED_VEHICLES_SET_CHANGED = 0; 
	public static final int SELECTED_VEHICLES_SET_NOT_CHANGED = 1;
	
	public static final int REQUEST_CODE = 200; 
	
	/**
	 * Observed ids as they were at the first onResume, compared against the store when finishing.
	 */
	private final Set<Long> previouslySelected = new HashSet<Long>();
	/**
	 * Set at the first onResume. A recreated activity starts with it false and takes the snapshot
	 * again from the store.
	 */
	private boolean snapshotTaken;
	
	private ListView vehicleSelectorListView;
	private EditText filterText;

	private  CachedObjectStore cachedObjectStore;

	private  SectionListAdapter adapter;
	
	private SimpleTextFilterWatcherForSectionListAdapter filterTextWatcher;

	private VehicleSelectorNetworkTask networkTask;
	private FilterEditTextActionListener onEditorActionListener;
	
	
	/**
	 * Stays null until setMap is called. setAndSaveMap skips saving while it is null, and
	 * updateVehicleToSelectList needs it set.
	 */
	private Map<Category, List<LocalVehicle>> map;
	private ViewFlipper switcher;

	private boolean isStartup;

	public static final Intent create(Context contex, boolean isStartupQuery) {
		Intent intent = new Intent(contex, VehicleSelectorActivity.class);
		intent.putExtra(IS_STARTUP_PART, isStartupQuery);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vehicle_selector);

		cachedObjectStore = FinderApplication.Tools.getCachedObjectStore();
		
		adapter = new SectionListAdapter(this);
		
		filterTextWatcher = new SimpleTextFilterWatcherForSectionListAdapter(adapter);
		switcher = (ViewFlipper)findViewById(R.id.vehicle_selector_switcher);
		
		// The switcher must be found first; this shows the list child and hides the search box.
		setDefaultView();

		networkTask = new VehicleSelectorNetworkTask(this, cachedObjectStore);

		vehicleSelectorListView = (ListView)findViewById(R.id.vehicle_selector_list_view);
		vehicleSelectorListView.setAdapter(adapter);

		filterText = (EditText) findViewById(R.id.searchBox);

		vehicleSelectorListView.setOnItemClickListener(onItemClickListener);
		filterText.addTextChangedListener(filterTextWatcher);

		onEditorActionListener = new FilterEditTextActionListener(this);
		filterText.setOnEditorActionListener(onEditorActionListener);

		map = null;

		if (map == null) {
			networkTask.updateObserved();
		} else {
			updateVehicleToSelectList();
		}
		isStartup = getIntent().getBooleanExtra(IS_STARTUP_PART, false);
		
		Typeface tf = Typeface.createFromAsset(getAssets(), FinderApplication.TypeFaceCommon);
		TextView nextView = (TextView) findViewById(R.id.selector_next);
		nextView.setTypeface(tf);
		// Startup shows Next and otherwise Apply. The click saves and finishes in both cases;
		// startup additionally opens MainTabActivity.
		if (isStartup) {
			nextView.setText(R.string.next);
		} else {
			nextView.setText(R.string.apply);
		}
	
		nextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isStartup) {
					if (showErrorToastIfNotValidatedAndReturnValidationErrorResult())
						return;
					// Startup moves on to MainTabActivity before this screen saves and finishes.
					startActivity(new Intent(VehicleSelectorActivity.this, MainTabActivity.class));			
				} else {
					if (showErrorToastIfNotValidatedAndReturnValidationErrorResult())
						return;
				}
				// Saving before the result is set lets the comparison see the new selection.
				setAndSaveMap();
				setActivityResultAndFinish();			
				
			}
		});
		
		findViewById(R.id.selector_search).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				View searchBox = findViewById(R.id.searchBox);
				// The search box starts hidden after setDefaultView; each tap flips its
				// visibility.
				if(searchBox.getVisibility()==View.VISIBLE){
					searchBox.setVisibility(View.GONE);
				}else{
					searchBox.setVisibility(View.VISIBLE);
				}
				
			}
		});
	
	}


	private boolean showErrorToastIfNotValidatedAndReturnValidationErrorResult(){
		return false;
	}

	public void setMap(Map<Category, List<LocalVehicle>> map) {
		this.map = map;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The snapshot is taken at the first resume only, so the change check covers the whole
		// visit, saves by refresh included.
		if (!snapshotTaken) {
			previouslySelected.clear();
			previouslySelected.addAll(cachedObjectStore.getObservedObjectId());
			snapshotTaken = true;
		}
	}
	
	public void setLoading() {
		// Child 0 of the flipper is the loading view and child 1 is the list.
		switcher.setDisplayedChild(0);
	}

	public void setDefaultView() {
		switcher.setDisplayedChild(1);
		findViewById(R.id.searchBox).setVisibility(View.GONE);
	}

	public void setErrorView(int error) {
		
		// Errors that need a fresh login hide the search box and log out; other errors only show a
		// toast and keep the current list.
		if(NetworkErrors.errorRequiresLogout(error)){
			findViewById(R.id.searchBox).setVisibility(View.GONE);
			FinderApplication.Tools.doErrorLogout(this, error);
		}else{
			Toast.makeText(this, R.string.connection_error, Toast.LENGTH_SHORT).show();
		}
	}

	private void setActivityResultAndFinish() {
		// Compares the first-resume snapshot with the store's ids after setAndSaveMap has written
		// to it, so the result covers the whole visit.
		if(previouslySelected.equals(cachedObjectStore.getObservedObjectId())){
			setResult(SELECTED_VEHICLES_SET_NOT_CHANGED);
		}else{
			setResult(SELECTED_VEHICLES_SET_CHANGED);
		}
		finish();
	}

	@Override
	public void onBackPressed() {
		// In startup mode, back leaves through the default handling without saving the map.
		if (!isStartup) {

			if (!showErrorToastIfNotValidatedAndReturnValidationErrorResult()) {
				setAndSaveMap();
				setActivityResultAndFinish();
			}

		} else {
			super.onBackPressed();
		}
	}

	void updateVehicleToSelectList() {
		// Rebuilds every section in the map's iteration order; map must already be set, or the
		// loop fails.
		adapter.clear();
		for (Map.Entry<Category, List<LocalVehicle>> entry : map.entrySet()) {
			adapter.addSection(entry.getKey(), entry.getValue());
		}	
		
	}
	
	void setAndSaveMap() {
		if (map != null) {
			Log.i("ova-vsa", "setting object map to size: " + map.size());
			// Writes the map into the shared store and persists it; when no map has loaded, the
			// store is left unchanged.
			cachedObjectStore.setMap(map);
			cachedObjectStore.save();
		} 
	}

	private boolean validate() {
		if (map != null) {
			for (Map.Entry<Category, List<LocalVehicle>> entry : map.entrySet()) {
				for (LocalVehicle vehicle : entry.getValue()) {
					if (vehicle.isSelected()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				SoftInput.hideSoftInput(view, VehicleSelectorActivity.this);
			// Hides the keyboard first, then toggles the tapped row's checkbox; views that are not
			// ObservedListRow are ignored.
			if (view instanceof ObservedListRow) {
				ObservedListRow vehicleRow = (ObservedListRow) view;
				vehicleRow.getCheckbox().setChecked(!vehicleRow.getCheckbox().isChecked());
			}
		}
	};
	
	private void showValidationErrorToast(){
		Toast.makeText(this, getString(R.string.validation_error), Toast.LENGTH_SHORT).show();
	}
	
	//MENU
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		//inflate appropriate menu
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.vehicle_selector_menu, menu);
		return true;
	}

		@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Select all is enabled only while the adapter has rows; select none stays available.
		menu.findItem(R.id.vehicle_selector_menu_select_all).setEnabled(!adapter.isEmpty());
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		case R.id.menu_logout:
			logout();
			break;
		case R.id.vehicle_selector_menu_refresh:
			refresh();
			break;
		case R.id.vehicle_selector_menu_select_all:
			selectAll(true);
			break;
		case R.id.vehicle_selector_menu_select_none:
			selectAll(false);
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);		
	}
	
	private void refresh(){
		// Saves pending choices into the store before reloading, then clears the filter and hides
		// the keyboard. The snapshot is not taken again.
		setAndSaveMap();
		filterText.setText("");
		SoftInput.hideSoftInput(filterText, this);
		networkTask.updateObserved();
	}
	
	private void selectAll(boolean select){
		if(adapter!=null){
			adapter.selectAllFiltered(select);
		}
	}
	
	private void logout(){
		FinderApplication.Tools.doCompleteLogoutWithConfirmation(this);
	}
}
