/*
 * Shows the observed vehicles from a VehicleDownloader in two ways: as a filterable list, and as
 * grouped markers on the map with a details bar for the focused marker. Every download result goes
 * through setVehicles. That method keeps the field, the sorted list, the overlay and the flipper's
 * shown child in step. The navigation view decides between list and map and calls back here to
 * swap the flipper child and the visible buttons. Periodic downloads run only between onResume and
 * onPause. Results from the selector, details and group screens either drop vehicles that are no
 * longer observed or centre the map on one chosen vehicle.
 */
package pl.valsaro.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import pl.valsaro.FinderApplication;
import pl.valsaro.adapters.VehiclesListAdapter;
import pl.valsaro.map.AbstractFinderMapActivity;
import pl.valsaro.map.FinderMapView;
import pl.valsaro.map.GeoPoint;
import pl.valsaro.map.MapType;
import pl.valsaro.map.overlay.AbstractGroupedOverlay;
import pl.valsaro.map.overlay.GroupedOverlayItem;
import pl.valsaro.map.overlay.OverlayItem;
import pl.valsaro.map.overlay.VehiclesOverlay;
import pl.valsaro.map.overlay.WeatherOverlay;
import pl.valsaro.model.Vehicle;
import pl.valsaro.net.NetworkErrors;
import pl.valsaro.proauto.R;
import pl.valsaro.utils.GroupIconFactory;
import pl.valsaro.view.FilterEditTextActionListener;
import pl.valsaro.view.ObjectDetailsBar;
import pl.valsaro.view.VehiclesNavigationView;
import pl.valsaro.view.WeatherWidget;

/**
 * The observed vehicles' live positions, as a list and on the map. The downloader refreshes them
 * every 60 s while the screen is shown; the navigation view switches between the list and the map.
 */
public class ObservedVehiclesActivity extends AbstractFinderMapActivity implements
		VehicleDownloader.VehicleDownloaderListener, VehiclesNavigationView.VehiclesNavigationViewListener,
		AbstractGroupedOverlay.OnFocusChangeListener, ObjectDetailsBar.ObjectDetailsBarListener,
		AdapterView.OnItemClickListener {

	/** Children of the vehicles_view_flipper, in layout order. */
	private static final int LIST_VIEW = 0;
	private static final int MAP_VIEW = 1;
	private static final int EMPTY_VIEW = 2;

	/** Rows are ordered by the shown name (VehiclesListAdapter.getNameRow). */
	private static final Comparator<Vehicle> BY_SHOWN_NAME = new Comparator<Vehicle>() {
		public int compare(Vehicle v1, Vehicle v2) {
			// compareToIgnoreCase makes "bus" and "Bus" compare equal and puts "apple" before
			// "Bus".
			return VehiclesListAdapter.getNameRow(v1).compareToIgnoreCase(VehiclesListAdapter.getNameRow(v2));
		}
	};

	/**
	 * Created with the activity. Its listener is this activity, registered near the end of
	 * onCreate.
	 */
	private final VehicleDownloader downloader = new VehicleDownloader();
	/**
	 * Starts empty, so the overlay and the sorter have a list before the first download.
	 * setVehicles replaces the reference rather than the contents.
	 */
	private List<Vehicle> vehicles = new ArrayList<Vehicle>();

	private VehiclesNavigationView navigationView;
	private EditText searchBox;
	private ViewFlipper flipper;
	private VehiclesListAdapter listAdapter;
	private ObjectDetailsBar detailsBar;
	private ImageView nokiaLogo;
	private VehiclesOverlay vehiclesOverlay;
	private WeatherOverlay weatherOverlay;

	/** At and above this level every vehicle has its own marker (the route screens' city zoom). */
	private int cityZoom;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vehicles);

		navigationView = (VehiclesNavigationView) findViewById(R.id.vehicles_navigation_view);
		navigationView.setListener(this);
		// The view itself forwards only search and menu; the other buttons are wired here.
		for (int id : new int[] { R.id.navigation_view_type, R.id.navigation_select_sort, R.id.navigation_map_type,
				R.id.navigation_show_all, R.id.navigation_add }) {
			findViewById(id).setOnClickListener(navigationListener);
		}

		listAdapter = new VehiclesListAdapter(this);
		listAdapter.setIdUrlMapping(FinderApplication.Tools.getCachedObjectStore().getIdIconMapping());
		ListView listView = (ListView) findViewById(R.id.vehicles_list_view);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(this);

		searchBox = (EditText) findViewById(R.id.vehicles_searchBox);
		searchBox.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Every change re-filters the adapter with the whole current text, not just the
				// typed characters.
				listAdapter.getFilter().filter(s);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
		searchBox.setOnEditorActionListener(new FilterEditTextActionListener(this));

		flipper = (ViewFlipper) findViewById(R.id.vehicles_view_flipper);
		nokiaLogo = (ImageView) findViewById(R.id.nokia_logo);
		detailsBar = (ObjectDetailsBar) findViewById(R.id.vehicles_map_details_view);
		detailsBar.setListener(this);

		setMapView((FinderMapView) findViewById(R.id.vehicles_map_view));
		// Example: with a max level of 18, cityZoom is 15.
		cityZoom = getMapView().getMaxLevel() - 3;
		// Hidden until the menu shows it; it refetches as the map moves (its centre listener).
		weatherOverlay = new WeatherOverlay(new WeatherWidget(this, null), getMapView());
		getMapView().addOverlay(weatherOverlay);
		weatherOverlay.setVisible(false);
		getMapView().setMapCenterListener(weatherOverlay);
		// Passing cityZoom ties the overlay's grouping to the same level that showOnMap zooms to.
		vehiclesOverlay = new VehiclesOverlay(new GroupIconFactory(this), cityZoom);
		// The overlay draws from its vehicle list, which must be set before the first draw.
		vehiclesOverlay.setVehicles(vehicles);
		vehiclesOverlay.setOnFocusChangeListener(this);
		getMapView().addOverlay(vehiclesOverlay);

		downloader.setVehicleDownloaderListener(this);
		// The screen opens on the list until the user switches to the map.
		navigationView.switchToList();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Sets the logo for the current map type. onMapTypeChanged keeps it in step after that.
		setProperLogo(getMapView().getMapType());
		// Downloads at once only when the observed ids (or columns) changed since the last run.
		downloader.startPeriodicUpdate(false);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stopping here means no periodic download keeps running while another screen is in front.
		downloader.stopPeriodicLocationUpdate();
		// A cancelled download reports nothing, so the spinner is hidden here.
		navigationView.showLoadingSpinner(false);
	}

	@Override
	protected void onMapTypeChanged(MapType mapType) {
		setProperLogo(mapType);
	}

	private void setProperLogo(MapType mapType) {
		// Blue logo on the schematic map, white on all other map types.
		nokiaLogo.setImageResource(mapType == MapType.SCHEMATIC ? R.drawable.here_blue : R.drawable.here_white);
	}

	/* downloader */

	public void onVehicleDownloadStarted() {
		navigationView.showLoadingSpinner(true);
	}

	public void onVehicleDownloadError(int code) {
		navigationView.showLoadingSpinner(false);
		// Codes that require logout leave the screen through doErrorLogout. Any other error only
		// shows a short toast and keeps the vehicles already shown.
		if (NetworkErrors.errorRequiresLogout(code)) {
			FinderApplication.Tools.doErrorLogout(this, code);
		} else {
			Toast.makeText(this, R.string.connection_error, Toast.LENGTH_SHORT).show();
		}
	}

	public void onVehiclePositionsUpdated(List<Vehicle> vehicles) {
		navigationView.showLoadingSpinner(false);
		setVehicles(vehicles);
	}

	/**
	 * this.vehicles, the adapter and the overlay all end up with the same list object, sorted in
	 * place by updateList.
	 */
	private void setVehicles(List<Vehicle> vehicles) {
		this.vehicles = vehicles;
		updateList();
		vehiclesOverlay.setVehicles(vehicles);
		getMapView().postInvalidate();
		// An empty result shows the empty child and hides the view-type, sort, search, map-type
		// and show-all buttons. Otherwise the current mode is applied again, so the flipper leaves
		// the empty child after vehicles return.
		if (vehicles.isEmpty()) {
			flipper.setDisplayedChild(EMPTY_VIEW);
			navigationView.showEmptyListButtons();
		} else if (navigationView.isList()) {
			navigationView.switchToList();
		} else {
			navigationView.switchToMap();
		}
	}

	private void updateList() {
		// Sorting in place also reorders the list the overlay holds, since both share this
		// reference.
		Collections.sort(vehicles, BY_SHOWN_NAME);
		listAdapter.updateItems(vehicles);
		// updateItems shows every vehicle, so a search in progress is applied again.
		if (searchBox.length() > 0) {
			listAdapter.getFilter().filter(searchBox.getText());
		}
	}

	/* navigation view */

	private final View.OnClickListener navigationListener = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.navigation_view_type:
				navigationView.switchView();
				break;
			case R.id.navigation_select_sort:
				onSortSelected();
				break;
			case R.id.navigation_map_type:
				onMapTypeSelected();
				break;
			case R.id.navigation_show_all:
				onAlignMapToAllItemsSelected();
				break;
			case R.id.navigation_add:
				onAddSelected();
				break;
			}
		}
	};

	/**
	 * Handles only the two buttons the navigation view forwards: search and menu.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.navigation_search) {
			onSearchSelected();
		} else if (v.getId() == R.id.navigation_menu) {
			// The menu is invalidated before opening, so onPrepareOptionsMenu sets the weather
			// item's title from the overlay's current visibility.
			invalidateOptionsMenu();
			openOptionsMenu();
		}
	}

	public void onAddSelected() {
		// The selector's answer comes back in onActivityResult under
		// VehicleSelectorActivity.REQUEST_CODE.
		startActivityForResult(VehicleSelectorActivity.create(this, false), VehicleSelectorActivity.REQUEST_CODE);
	}

	public void onSearchSelected() {
		// Each press toggles the search box between shown and gone. The text and filter stay as
		// they are.
		searchBox.setVisibility(searchBox.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	public void onAlignMapToAllItemsSelected() {
		final List<GeoPoint> points = new ArrayList<GeoPoint>();
		for (Vehicle vehicle : vehicles) {
			// The coordinates are read from the vehicle's Longitude and Latitude columns.
			points.add(GeoPoint.fromLonLat(vehicle.getFloat("Longitude"), vehicle.getFloat("Latitude")));
		}
		// alignTo refuses an empty list.
		if (!points.isEmpty()) {
			getMapView().getMapController().alignTo(points, null, false);
		}
	}

	public void onMapTypeSelected() {
		displayMapTypeDialog();
	}

	public void onSortSelected() {
		displaySortTypeDialog();
	}

	public void onMapSelected() {
		flipper.setDisplayedChild(MAP_VIEW);
	}

	public void onListSelected() {
		flipper.setDisplayedChild(LIST_VIEW);
	}

	public void hideButtons() {
		showButtons(false, false, false);
	}

	public void showEmptyListButtons() {
		hideButtons();
	}

	public void showMapButtons() {
		// Map mode shows the view-type toggle plus map type and show-all. List mode shows the
		// toggle plus sort and search instead.
		showButtons(true, false, true);
	}

	public void showListButtons() {
		showButtons(true, true, false);
	}

	/** Adding vehicles and the menu stay available in every state. */
	private void showButtons(boolean viewType, boolean list, boolean map) {
		// The list flag drives sort and search, and the map flag drives map type and show-all.
		findViewById(R.id.navigation_view_type).setVisibility(viewType ? View.VISIBLE : View.GONE);
		findViewById(R.id.navigation_select_sort).setVisibility(list ? View.VISIBLE : View.GONE);
		findViewById(R.id.navigation_search).setVisibility(list ? View.VISIBLE : View.GONE);
		findViewById(R.id.navigation_map_type).setVisibility(map ? View.VISIBLE : View.GONE);
		findViewById(R.id.navigation_show_all).setVisibility(map ? View.VISIBLE : View.GONE);
	}

	/** The sort_types order: name, driver, plate. */
	@Override
	public void OnSortSelect(int choice) {
		// Example: choice 1 selects vehicle_list_sort_kierowca, 2 selects
		// vehicle_list_sort_rejestracja, and 0 or any other value selects vehicle_list_sort_nazwa.
		VehiclesListAdapter.SortType = choice == 1 ? R.id.vehicle_list_sort_kierowca
				: (choice == 2 ? R.id.vehicle_list_sort_rejestracja : R.id.vehicle_list_sort_nazwa);
		// The list is re-sorted because BY_SHOWN_NAME depends on the sort type. The focused
		// marker's bar is refreshed so its name follows the same type.
		updateList();
		onFocusChanged(vehiclesOverlay, vehiclesOverlay.getFocused());
	}

	/* list */

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Opens the details of the adapter's item at position. Its show-on-map answer comes back
		// in onActivityResult.
		startActivityForResult(VehicleDetailsActivity.create(this, listAdapter.getItem(position)),
				VehicleDetailsActivity.VEHICLE_DETAILS_SHOW_ON_MAP_RESULT);
	}

	/* map */

	public void onFocusChanged(AbstractGroupedOverlay overlay, GroupedOverlayItem item) {
		// Null focus hides the bar. A single vehicle fills it with the same name, description and
		// time as its list row. A group shows only its size.
		if (item == null) {
			detailsBar.setVisibility(View.GONE);
		} else if (item.getContainerSize() == 1) {
			final Vehicle vehicle = (Vehicle) item.first().getTag();
			detailsBar.activateSingleVehicleMode();
			detailsBar.setVehicleName(VehiclesListAdapter.getNameRow(vehicle));
			detailsBar.setVehicleDetails(VehiclesListAdapter.getDescriptionRow(vehicle));
			detailsBar.setVehicleTime(VehiclesListAdapter.getTime(vehicle));
			detailsBar.setEngineEnabled(vehicle.getBoolean("EngineOn"));
			detailsBar.setVisibility(View.VISIBLE);
		} else {
			detailsBar.activateVehicleGroupMode();
			// Example: a group of 3 markers shows the grupa string followed by ": 3".
			detailsBar.setVehicleName(getString(R.string.grupa) + ": " + item.getContainerSize());
			detailsBar.setVehicleTime(0);
			detailsBar.setVisibility(View.VISIBLE);
		}
	}

	public void onDetailsTripsClicked() {
		// Reads the focused item directly, so it must only run while the bar shows one. It takes
		// that item's first vehicle.
		final Vehicle vehicle = (Vehicle) vehiclesOverlay.getFocused().first().getTag();
		startActivity(TripsActivity.create(this, vehicle.getId(), vehicle.getString("Name"), vehicle.getBoolean("EngineOn")));
	}

	public void onDetailsClicked() {
		final GroupedOverlayItem item = vehiclesOverlay.getFocused();
		if (item.getContainerSize() == 1) {
			startActivityForResult(VehicleDetailsActivity.create(this, (Vehicle) item.first().getTag()),
					VehicleDetailsActivity.VEHICLE_DETAILS_SHOW_ON_MAP_RESULT);
		} else {
			// Collects the vehicle behind each marker of the group for the group screen.
			final List<Vehicle> group = new ArrayList<Vehicle>();
			for (OverlayItem overlayItem : item.getItems()) {
				group.add((Vehicle) overlayItem.getTag());
			}
			startActivityForResult(VehicleGroupActivity.create(this, group), VehicleGroupActivity.VEHICLE_DETAILS_SHOW_ON_MAP_RESULT);
		}
	}

	/** Switches to the map at city zoom or closer and focuses the vehicle, if it is shown. */
	private void showOnMap(long vehicleId) {
		navigationView.switchToMap();
		// Example: with cityZoom 15, a map at level 12 zooms in to 15, while one at 17 stays at
		// 17.
		getMapView().setLevel(Math.max(getMapView().getLevel(), cityZoom));
		final GeoPoint point = vehiclesOverlay.moveFocusToVehicleAndGetGeoPoint(vehicleId);
		if (point != null) {
			getMapView().moveMapCenterTo(point);
			// moveFocusToVehicleAndGetGeoPoint does not tell the listener.
			onFocusChanged(vehiclesOverlay, vehiclesOverlay.getFocused());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == VehicleSelectorActivity.REQUEST_CODE) {
			// Any other result code from the selector leaves the shown vehicles unchanged.
			if (resultCode == VehicleSelectorActivity.SELECTED_VEHICLES_SET_CHANGED) {
				// Drops the vehicles no longer observed at once; onResume then downloads the new set.
				final Set<Long> observed = FinderApplication.Tools.getCachedObjectStore().getObservedObjectId();
				final List<Vehicle> kept = new ArrayList<Vehicle>();
				for (Vehicle vehicle : vehicles) {
					if (observed.contains(vehicle.getId())) {
						kept.add(vehicle);
					}
				}
				setVehicles(kept);
			}
		} else if (resultCode == RESULT_OK && data != null && data.hasExtra(VehicleGroupActivity.VEHICLE_ID)) {
			// "Show on map" from the details or the group screen.
			showOnMap(data.getLongExtra(VehicleGroupActivity.VEHICLE_ID, -1L));
		}
	}

	/* menu */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.observed_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The item's title offers the opposite of the overlay's current visibility.
		menu.findItem(R.id.vehicles_menu_weather).setTitle(weatherOverlay.isVisible() ? R.string.hide_weather : R.string.show_weather);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.vehicles_menu_referesh:
			// true asks for an immediate download, unlike the false passed in onResume.
			downloader.startPeriodicUpdate(true);
			break;
		case R.id.vehicles_menu_weather:
			weatherOverlay.setVisible(!weatherOverlay.isVisible());
			break;
		case R.id.menu_logout:
			FinderApplication.Tools.doCompleteLogoutWithConfirmation(this);
			break;
		}
		// super runs after every branch, handled items included.
		return super.onOptionsItemSelected(item);
	}
}
