/*
 * Shows one vehicle, passed by intent, as a marker on a map, with its time and address in a
 * details bar and its name in the top bar. The top-bar buttons open the map type dialog or
 * recenter the map on the vehicle.
 */
package pl.valsaro.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.io.Serializable;

import pl.valsaro.adapters.VehiclesListAdapter;
import pl.valsaro.map.AbstractFinderMapActivity;
import pl.valsaro.map.FinderMapView;
import pl.valsaro.map.GeoPoint;
import pl.valsaro.map.overlay.SimpleOverlay;
import pl.valsaro.model.Vehicle;
import pl.valsaro.proauto.R;
import pl.valsaro.utils.TimeUtils;
import pl.valsaro.view.SimpleDetailsBar;

public class VehicleOnMapActivity extends AbstractFinderMapActivity {

	private Vehicle vehicle;
	
	private static final String VEHICLE_PARAM = "pl.finder.VEHICLE_PARAM";

	/**
	 * The vehicle travels as a Serializable extra; onCreate fails without it.
	 */
	public static final Intent create(Context context, Vehicle vehicle) {
		Intent intent = new Intent(context, VehicleOnMapActivity.class);
		intent.putExtra(VEHICLE_PARAM, (Serializable) vehicle);
		return intent;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alarm_on_map);

        // Set before any getMapView call below, which depend on it.
        setMapView((FinderMapView) findViewById(R.id.object_on_map_map_view));
         
        vehicle = (Vehicle) getIntent().getSerializableExtra(VEHICLE_PARAM);
        
        // A missing vehicle extra stops the activity at once with an IllegalStateException.
        if (vehicle == null) {
        	throw new IllegalStateException(VEHICLE_PARAM + " must be specified!");
        }
        
        SimpleDetailsBar detailsBar = (SimpleDetailsBar) findViewById(R.id.alarm_details_bar);
		
        detailsBar.setTitle(vehicle.getAddress());
        
        // The details line reads the formatted time, a comma, then the address.
        detailsBar.setDetails(TimeUtils.smartDateFormat(this, VehiclesListAdapter.getTime(vehicle)) + ", " + vehicle.getAddress());

    	TextView textView = (TextView) findViewById(R.id.map_top_bar_text);
    	textView.setText(VehiclesListAdapter.getNameRow(vehicle));
    	
		Drawable vehicleImage = getResources().getDrawable(R.drawable.group_marker);
		SimpleOverlay vehicleOverlay = new SimpleOverlay(vehicleImage);
		getMapView().addOverlay(vehicleOverlay);
		
		// Coordinates come from the vehicle's Longitude and Latitude fields, longitude first as
		// fromLonLat takes them. The same point places the marker and centers the map.
		GeoPoint geoPoint = GeoPoint.fromLonLat(vehicle.getFloat("Longitude"), vehicle.getFloat("Latitude"));
		vehicleOverlay.setLocation1e6(geoPoint.getLongitude1e6(), geoPoint.getLatitude1e6());
		
		// Zoom is set three levels below the map's maximum before centering.
		getMapView().setLevel(getMapView().getMaxLevel() - 3);
		getMapView().moveMapCenterTo(geoPoint);
        
        findViewById(R.id.map_top_bar_map_type).setOnClickListener(buttonListener);
        findViewById(R.id.map_top_bar_center).setOnClickListener(buttonListener);
        
	}
	
	 /**
	  * Field initializers run before onCreate, so this listener exists when onCreate attaches it.
	  * Recenter rebuilds the point from the vehicle on each click.
	  */
	 private final View.OnClickListener buttonListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (v.getId() == R.id.map_top_bar_map_type) {
					displayMapTypeDialog();
				}
				else if (v.getId() == R.id.map_top_bar_center) {
					
					GeoPoint geoPoint = GeoPoint.fromLonLat(vehicle.getFloat("Longitude"), vehicle.getFloat("Latitude"));
					getMapView().moveMapCenterTo(geoPoint);
				}
			}
	};
}
