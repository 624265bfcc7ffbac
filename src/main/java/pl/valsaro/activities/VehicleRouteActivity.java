/*
 * Shows a vehicle's trips on a map, with a details bar above it that summarizes the day, a single
 * trip or a tapped stop. The trips and display mode arrive as intent extras written by create. In
 * STOP mode the trips' own points are drawn at once. In the other modes an AsyncTask fetches the
 * route nodes for the span from the first trip's start to the last trip's end, and setRoute moves
 * the trips' end points onto that route, fills both overlays and fits the map to it. The map-ready
 * callback can come before or after the route arrives, so both paths align the map.
 */
package pl.valsaro.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import pl.valsaro.FinderApplication;
import pl.valsaro.map.AbstractFinderMapActivity;
import pl.valsaro.map.FinderMapView;
import pl.valsaro.map.GeoPoint;
import pl.valsaro.map.MapType;
import pl.valsaro.map.overlay.AbstractItemizedOverlay;
import pl.valsaro.map.overlay.OverlayItem;
import pl.valsaro.map.overlay.RouteOverlay;
import pl.valsaro.map.overlay.RoutePointsOverlay;
import pl.valsaro.model.RouteNode;
import pl.valsaro.model.Trip;
import pl.valsaro.net.AbstractJSONRequestAsyncTaskModal;
import pl.valsaro.net.JSONResponse;
import pl.valsaro.net.api.GetObjectRouteRequest;
import pl.valsaro.net.api.GetObjectRouteResult;
import pl.valsaro.proauto.R;
import pl.valsaro.utils.TimeUtils;
import pl.valsaro.utils.Validator;
import pl.valsaro.view.SimpleDetailsBar;

public class VehicleRouteActivity extends AbstractFinderMapActivity {

	/**
	 * Formats the summed distance with two decimals, so 12.5 km is shown as "12.50".
	 */
	private static final DecimalFormat FORMATTER_2D = new DecimalFormat("0.00");
	private static final String TAG = VehicleRouteActivity.class.getSimpleName();

	/**
	 * Display modes passed in MODE_EXTRA; onCreate rejects a missing mode, and updateDetailsBar
	 * throws on any value outside these three.
	 */
	public static final class Mode {
		public static final int WHOLE_DAY = 0;
		public static final int STOP = 1;
		public static final int NORMAL = 2;
	}

	/**
	 * Bundles everything onCreate reads. trips must be serializable, and onCreate casts it back to
	 * ArrayList, so another List type fails there. It must also hold at least one trip, because
	 * the first and last trips are read without a check.
	 */
	public static final Intent create(Context context, long id, String driver, List<Trip> trips, int mode, boolean isDriving) {
		Intent intent = new Intent(context, VehicleRouteActivity.class);
		intent.putExtra(ID_EXTRA, id);
		intent.putExtra(DRIVER_EXTRA, driver);
		intent.putExtra(MODE_EXTRA, mode);
		intent.putExtra(TRIPS_PARAM_EXTRA, (Serializable) trips);
		intent.putExtra(IS_DRIVING_EXTRA, isDriving);
		return intent;
	}

	/**
	 * Extra keys written by create and read by onCreate; both sides must use these same constants.
	 */
	private static final String ID_EXTRA = "pl.finder.activities.VehicleRouteActivity.ID_EXTRA";
	private static final String MODE_EXTRA = VehicleRouteActivity.class.getName() + "MODE_EXTRA";
	private static final String TRIPS_PARAM_EXTRA = "pl.finder.activities.VehicleRouteActivity.TRIPS_PARAM_EXTRA";
	private static final String DRIVER_EXTRA = VehicleRouteActivity.class.getName() + "DRIVER_EXTRA";
	private static final String IS_DRIVING_EXTRA = VehicleRouteActivity.class.getName() + "IS_DRIVING_EXTRA";

	/**
	 * Draws the start and end markers and the stop markers for the trips, while routeOverlay draws
	 * the fetched route line.
	 */
	private RoutePointsOverlay routePointsOverlay;
	private final RouteOverlay routeOverlay = new RouteOverlay();

	private long id;

	/**
	 * Reused by alignToRoute so that each fit keeps the route clear of the details bar.
	 */
	private final Rect padding = new Rect();

	private int routeMode;

	/**
	 * Sum of every trip's length in km, shown in the summary row.
	 */
	private float distance;
	/**
	 * Start of the first trip and end of the last one; this span is both the route request range
	 * and the summary time range.
	 */
	private long fromTime;
	private long toTime;

	/**
	 * Stays null until the route request answers; onTiledMapViewReady and alignToRoute both check
	 * it.
	 */
	private List<RouteNode> route;
	private List<Trip> trips;
	private SimpleDetailsBar detailsBar;

	/**
	 * Kept so that onPause can cancel a route load that is still running.
	 */
	private AsyncTask<Void, Void, JSONResponse<GetObjectRouteResult>> task;

	private ImageView nokiaLogo;

	private boolean isDriving;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.route);
		// The logo view must be found before setMapView is called, because its override sets the
		// logo image straight away.
		nokiaLogo = (ImageView) findViewById(R.id.nokia_logo_route);
		detailsBar = (SimpleDetailsBar) findViewById(R.id.route_details_bar);
        setMapView((FinderMapView) findViewById(R.id.route_map));
        
        Drawable startIcon = getResources().getDrawable(R.drawable.flag_start2);
        Drawable endIcon;
        isDriving = getIntent().getBooleanExtra(IS_DRIVING_EXTRA, false);
        if (isDriving){
        	// mutate gives this drawable its own state, so changes made to it do not reach other
        	// users of the same resource.
        	endIcon = getResources().getDrawable(R.drawable.group_marker).mutate();
        }else{ 
        	endIcon = getResources().getDrawable(R.drawable.flag_end);
        }
        
        routePointsOverlay = new RoutePointsOverlay(startIcon, endIcon, getResources().getDrawable(R.drawable.vehicle_halt), getResources().getDrawable(R.drawable.vehicle_halt_focused), isDriving);
        
        getMapView().addOverlay(routeOverlay);
        getMapView().addOverlay(routePointsOverlay);

		// -1 marks an absent extra; create always writes one.
		id = getIntent().getLongExtra(ID_EXTRA, -1);
		if (id == -1) {
			throw new IllegalArgumentException("id is not specified ( id = -1 )");
		}

		routeMode = getIntent().getIntExtra(MODE_EXTRA, -1);
		
		trips = (ArrayList<Trip>)getIntent().getSerializableExtra(TRIPS_PARAM_EXTRA);
		
		Validator.throwIllegalArgumentExceptionIfNull(trips, "trips");

		// An empty trips list throws IndexOutOfBoundsException here, before the mode check below
		// runs.
		fromTime = trips.get(0).getStartTime(); //dateStart
		toTime = trips.get(trips.size() - 1).getEndTime(); //dateEnd

		for (Trip t : trips)
			distance += t.getLengthKm();
		
		if (routeMode == -1) {
			throw new IllegalArgumentException(MODE_EXTRA + "must be specified!");
		}

		// Fills the bar before any route arrives; in STOP mode this already shows the stop, and in
		// the other modes the summary.
		updateDetailsBar(0);

		String driver = getIntent().getStringExtra(DRIVER_EXTRA);

		if (driver != null) {
			((TextView)findViewById(R.id.map_top_bar_text)).setText(driver);
		}
		findViewById(R.id.map_top_bar_map_type).setOnClickListener(buttonListener);
		findViewById(R.id.map_top_bar_center).setOnClickListener(buttonListener);

		routePointsOverlay.setOnFocusChangeListener(stopClickListener);

		if (routeMode == Mode.STOP) {
			
			routePointsOverlay.setTrips(trips);

			GeoPoint p = trips.get(0).getStart();
			// Zooms three levels out from the map's maximum and centers on the first trip's start,
			// since STOP mode fetches no route to fit to.
			int cityZoom = getMapView().getMaxLevel() - 3;
			getMapView().setLevel(cityZoom);
			getMapView().moveMapCenterTo(p);

		} else {
			
			if (fromTime == toTime) {
				// widen an empty time range to one second
				toTime += 1000;
			}
			loadRoute(id, fromTime, toTime);
		}
	}

	@Override
	protected void onTiledMapViewReady() {
		// STOP mode was already centered in onCreate and has no route to fit.
		if (routeMode != Mode.STOP) {
			if ((route != null) && !route.isEmpty()) {
				//in case of onTiledMapViewReady invoked later than setRoute()
				alignToRoute();
			} else {
				alignMapToPoland();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A load still running here is cancelled, and its onCancelled override then finishes the
		// activity.
		if (task != null) {
			task.cancel(true);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		//inflate appropriate menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.logout_only_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_logout:
				logout();
				break;

			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void loadRoute(long id, long from, long to) {

		GetObjectRouteRequest objectRouteReq = new GetObjectRouteRequest(id, from, to, 10.0f, 10.0f, 5);

		final VehicleRouteActivity activity = this;

		task = new AbstractJSONRequestAsyncTaskModal<GetObjectRouteResult>(R.string.loading, this, objectRouteReq,
				GetObjectRouteResult.class) {

			@Override
			protected void onResponse(JSONResponse<GetObjectRouteResult> result) {
				// A null or empty node list still reaches setRoute, which then leaves the trips'
				// positions as they were.
				List<RouteNode> routeNodes = result.getResponse().getNodes();
				setRoute(routeNodes);
			}

			@Override
			protected void onError(int errorCode, String error) {
				Log.e(VehicleRouteActivity.TAG, "onError " + error);
				FinderApplication.Tools.doErrorLogout(activity, errorCode);
			}

			@Override
			protected void onCancelled() {
				// Cancellation, for example from onPause, closes the screen instead of leaving it
				// without a route.
				finish();
			}
		};

		task.execute();
	}

	private void setRoute(List<RouteNode> route) {

		this.route = route;

		if (this.route != null && !this.route.isEmpty()) {
			// Moves the first trip's start and the last trip's end onto the route's first and last
			// nodes, so the markers sit on the drawn line; with a 40-node route, nodes 0 and 39
			// are used.
			this.trips.get(0).setStart(this.route.get(0).getLocation()); //updating trip's start position
			this.trips.get(this.trips.size() - 1).setEnd(this.route.get(route.size() - 1).getLocation()); //updating trip's end position
		}
		
		// Both overlays are refilled even when the route is null or empty, and the map is then
		// fitted.
		this.routePointsOverlay.setTrips(trips);
		routeOverlay.setItems(route);
		// The map may not be ready yet; in that case onTiledMapViewReady repeats this alignment
		// once it is.
		alignToRoute();
	}

	private void alignToRoute() {
		if (routeMode == Mode.STOP) {
			final GeoPoint p = trips.get(0).getStart();
			getMapView().moveMapCenterTo(p);
		} else if (route != null && !route.isEmpty()) {
			// Pads only the top, by the details bar's current height, so the fitted route is not
			// placed under the bar.
			padding.left = 0;
			padding.right = 0;
			padding.bottom = 0;
			padding.top = detailsBar.getHeight();
			getMapView().getMapController().alignTo(route, padding, false);
		}
	}

	/**
	 * Position indexes trips: stop marker p sits at trip p's start, so the stop is named by that
	 * start address; in WHOLE_DAY mode it spans from trip p-1's end to trip p's start. In WHOLE_DAY
	 * mode, position 0 or an index past the end falls back to the day summary. An unknown mode
	 * throws only after the texts are built.
	 */
	private void updateDetailsBar(int position) {

		StringBuilder headerRow = new StringBuilder ();
		StringBuilder timeRow = new StringBuilder ();
		
		//in case of mode = stop OR mode = whole day && position != 0
		if(routeMode == Mode.STOP || (routeMode == Mode.WHOLE_DAY && position > 0 && position <= trips.size()-1)){
			headerRow.append("Postój: " + trips.get(position).getStartAdress() );
			// STOP mode always shows the full span from fromTime to toTime.
			timeRow.append(routeMode == Mode.STOP ? TimeUtils.getTimeRangeFormat (this, fromTime, toTime)
					: TimeUtils.getTimeRangeFormat (this, trips.get(position - 1).getEndTime(), trips.get(position).getStartTime()) );
		}else{
			String distanceRow = String.format(getString(R.string.vehicle_route_distance), FORMATTER_2D.format(distance));
			if(routeMode == Mode.WHOLE_DAY){
				headerRow.append(getString(R.string.vehicle_route_whole_day) + ": ");
				headerRow.append(trips.get(0).getStartAdress() + " - " + trips.get(trips.size()-1).getEndAdress());
			}else{
				// NORMAL mode describes only the first trip, prefixed with the driving text when
				// isDriving is set.
				if(isDriving){
					headerRow.append(getString(R.string.trips_is_driving));
				}
				headerRow.append(trips.get(0).getStartAdress() + " - " + trips.get(0).getEndAdress());
			}
			
			// The time range and the distance row go on separate lines.
			timeRow.append(TimeUtils.getTimeRangeFormat (this, fromTime, toTime) + "\n");
			timeRow.append(distanceRow);
		}
		
		switch (routeMode) {
		case Mode.WHOLE_DAY:
			detailsBar.setTitle(headerRow.toString());
			detailsBar.setDetails(timeRow.toString());
			break;
		case Mode.STOP:
			detailsBar.setTitle(headerRow.toString());
			detailsBar.setDetails(timeRow.toString());
			break;
		case Mode.NORMAL:
			detailsBar.setTitle(headerRow.toString());
			detailsBar.setDetails(timeRow.toString());
			break;
		default:
			throw new IllegalArgumentException(MODE_EXTRA + "wrong mode: " + routeMode);
		}
	}

	private void logout(){
		FinderApplication.Tools.doCompleteLogoutWithConfirmation(this);
	}

	@Override
	protected void setMapView(FinderMapView mapView) {
		super.setMapView(mapView);
		// The logo follows the saved default map type, and onMapTypeChanged updates it after a
		// switch.
		MapType type = FinderApplication.Tools.getSessionController().getPreferences().getDefaultMapType();
		setProperLogo(type);
	}

	private void setProperLogo(MapType mapType) {
		// SCHEMATIC maps get the blue logo, and every other type gets the white one.
		int logoResId = (mapType == MapType.SCHEMATIC) ? R.drawable.here_blue : R.drawable.here_white;
		nokiaLogo.setImageResource(logoResId);
	}

	@Override
	protected void onMapTypeChanged(MapType mapType) {
		setProperLogo(mapType);
	}

	private final View.OnClickListener buttonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.map_top_bar_map_type) {
				displayMapTypeDialog();
			} else if (v.getId() == R.id.map_top_bar_center) {
				// The center button re-runs the fit; in STOP mode that recenters the map on the
				// stop.
				alignToRoute();
			}
		}
	};

	/**
	 * Position 0 is the start flag and leaves the bar unchanged. A null focused item means focus
	 * was cleared (the focused marker tapped again), which restores the summary.
	 */
	private final AbstractItemizedOverlay.OnFocusChangeListener<OverlayItem> stopClickListener = new AbstractItemizedOverlay.OnFocusChangeListener<OverlayItem>() {

		@Override
		public void onFocusChanged(AbstractItemizedOverlay<OverlayItem> overlay, OverlayItem focusedItem, int position) {

			if (position > 0) {// start is 0 -> do nothing in this case
				updateDetailsBar(position);
			} else if (focusedItem == null) {
				updateDetailsBar(0);
			}

		}
	};

}
