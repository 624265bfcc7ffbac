/*
 * Base activity for map screens: it wires a location source, a map view and two choice dialogs
 * together. The location provider is created in onCreate, and a subclass later supplies the map
 * view through setMapView or getMapView, which adds the current-location overlay, applies the
 * saved map type and centres the map. Location updates then move that overlay. onResume and
 * onPause start and stop collection and resume or pause the view. Map-type choices are written to
 * the session preferences and applied to the view, so the next resume reapplies the same type.
 */
package pl.valsaro.map;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import pl.valsaro.FinderApplication;
import pl.valsaro.activities.LifecycleActivity;
import pl.valsaro.map.overlay.LocationOverlay;
import pl.valsaro.map.tile.OnSizeChangedListener;
import pl.valsaro.proauto.R;

public abstract class AbstractFinderMapActivity extends LifecycleActivity implements LocationProvider.LocationProviderListener,
		DialogInterface.OnClickListener {
	private static final String TAG = AbstractFinderMapActivity.class.getSimpleName();
	private LocationOverlay locationOverlay;
	private AlertDialog mapTypeDialog;
	private AlertDialog sortTypeDialog;
	private LocationProvider locationProvider;
	private FinderMapView mapView;
	
	/**
	 * Runs on every size change the view reports, not just the first, so onTiledMapViewReady
	 * overrides may run more than once.
	 */
	private final OnSizeChangedListener onSizeChangedListener=new OnSizeChangedListener(){
		public void onSizeChanged(int w, int h){
			onTiledMapViewReady();
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must exist before setMapView runs, because initMapView centres the map from this
		// provider's last location.
		locationProvider = new LocationProvider(this, this);
	}
	
	protected void setMapView(final FinderMapView mapView){
		this.mapView = mapView;
		this.mapView.setOnSizeChangedListener(onSizeChangedListener);
		// The view must be assigned first, since initMapView and the alignment it triggers use the
		// mapView field.
		initMapView();
	}
	
	/**
	 * Hook for subclasses, called whenever the map view reports a new size; empty by default.
	 */
	protected void onTiledMapViewReady(){
		
	}
	
	/**
	 * Creates and initialises a default view on first use, so callers get a ready map even if
	 * setMapView was never called.
	 */
	protected FinderMapView getMapView(){
		if(mapView==null){
			this.setMapView(new FinderMapView(this));
		}
		return mapView;
	}
	
	private FinderMapView initMapView() {
		// The overlay exists only after this point; onLocationChanged expects a map view to have
		// been set before any update arrives.
		this.locationOverlay = new LocationOverlay(getResources().getDrawable(R.drawable.current_location));
		mapView.addOverlay(locationOverlay);
		
		MapType mapType = FinderApplication.Tools.getSessionController().getPreferences().getDefaultMapType();
		
		mapView.setMapType(mapType);
		
		alignMapToCurrentLocation();
		
		return mapView;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Collection starts only when the BOTH mode is supported. The next change is forced before
		// collecting starts.
		if(locationProvider.isProviderSupported(LocationProvider.BOTH))
		{
			locationProvider.forceNextLocationChange();
			locationProvider.startCollecting(LocationProvider.NETWORK, 1000L, 20);
			locationProvider.startCollecting(LocationProvider.GPS, 3000L, 100);
			locationProvider.setupTimeout(40000);
		}
		
		if(mapView != null){
			mapView.resume();
			// Reapplies the stored type on each resume; FinderMapView.setMapType does nothing when
			// the type is unchanged.
			mapView.setMapType(FinderApplication.Tools.getSessionController().getPreferences().getDefaultMapType());
		}
	}

	/** Aligns map view to GPS location. Returns GeoPoint representing the center of map. **/
	protected GeoPoint alignMapToCurrentLocation() {
		final Location lastKnownLocation = locationProvider.getLastLocation(LocationProvider.BOTH);
		final GeoPoint geoPoint;
		// With no last fix from either source, the map falls back to the fixed bounding box and
		// the caller gets null.
		if (lastKnownLocation == null) {
			alignMapToPoland();
			geoPoint = null;
		} else {
			geoPoint = GeoPoint.fromLocation(lastKnownLocation);
			mapView.moveMapCenterTo(geoPoint);
			locationOverlay.setLocation1e6(geoPoint.getLongitude1e6(), geoPoint.getLatitude1e6());
		}
		return geoPoint;
	}
	
	/** Bounding box (lon/lat scaled by 1E6) covering Poland. **/
	protected void alignMapToPoland(){
		getMapView().getMapController().alignTo(16679704, 49268770, 22279704, 54868770, null, false);
	}
	
	/**
	 * Aligns the map to fit both given points; the second point is passed on as named and no other
	 * points are added.
	 */
	protected void alignMapToBBox(final GeoPoint topLeft, final GeoPoint bottomLeft, final boolean animate){
		final List<GeoPoint> points = new ArrayList<GeoPoint>();
		points.add(topLeft);
		points.add(bottomLeft);
		getMapView().getMapController().alignTo(points, null, animate);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		locationProvider.stopCollecting(LocationProvider.BOTH);
		if(mapTypeDialog!=null && mapTypeDialog.isShowing()){
			mapTypeDialog.dismiss();
		}
		if(mapView != null){
			mapView.pause();
		}
	}

	/** location provider */
	public void onLocationChanged(Location location) {
		locationOverlay.setLocation(location.getLongitude(), location.getLatitude());
		mapView.notifyOverlayChanged(locationOverlay);
	}

	public void onLocationTimeout() {
	}
	public void onLocationProviderDisabled() {
	}
	public void onLocationProviderEnabled() {
	}
	
	protected void displayMapTypeDialog(){
		if (mapView != null) {
			if(mapTypeDialog==null){
				mapTypeDialog = new AlertDialog.Builder(this).setItems(R.array.map_types, this).setTitle(
						getString(R.string.map_type_title)).create();
			}
			mapTypeDialog.show();
		}
	}
	
	protected void displaySortTypeDialog(){
		if(sortTypeDialog==null){
			sortTypeDialog = new AlertDialog.Builder(this).setItems(R.array.sort_types, this).setTitle(
					getString(R.string.sort_type_title)).create();
		}
		sortTypeDialog.show();
	}
	
	/**
	 * Both dialogs share this listener, so the clicked dialog is told apart by comparing it with
	 * the stored instances.
	 */
	public void onClick(final DialogInterface dialog, final int which) {
		if(dialog.equals(sortTypeDialog)){
			OnSortSelect(which);
		}else if(dialog.equals(mapTypeDialog)){
			final MapType mapType;
			// Indices follow the order of R.array.map_types; any index other than 0, 1 or 2 falls
			// back to SCHEMATIC.
			switch (which) {
			case 0:
				mapType = MapType.SCHEMATIC;
				break;
			case 1:
				mapType = MapType.SATTELITE;
				break;
			case 2:
				mapType = MapType.HYBRID;
				break;
			default:
				mapType = MapType.SCHEMATIC;
			}
			// The choice is saved before it is applied, so onResume later restores the same type.
			FinderApplication.Tools.getSessionController().getPreferences().setDefaultMapType(mapType);
			mapView.setMapType(mapType);
			onMapTypeChanged(mapType);
		}
	}
	
	protected void onMapTypeChanged(final MapType mapType){
		
	}
	
	public void OnSortSelect(final int choice){
		
	}
	
	/**
	 * Like a dialog choice, but without calling onMapTypeChanged; needs a map view to be set
	 * already.
	 */
	protected void setMapType(final MapType mapType){
		FinderApplication.Tools.getSessionController().getPreferences().setDefaultMapType(mapType);
		mapView.setMapType(mapType);
	}
}
