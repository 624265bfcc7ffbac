/*
 * Shows a list of vehicles passed in by intent and opens the details screen for a tapped one. When
 * details returns RESULT_OK with an id, that result is handed back to this screen's caller and the
 * screen closes. When it returns an updated vehicle instead, that vehicle replaces the matching
 * entry in the list.
 */
package pl.valsaro.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.Serializable;
import java.util.List;

import pl.valsaro.FinderApplication;
import pl.valsaro.adapters.VehiclesListAdapter;
import pl.valsaro.model.Vehicle;
import pl.valsaro.proauto.R;
import pl.valsaro.utils.Validator;

public class VehicleGroupActivity extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * Result extra keys read in onActivityResult. VEHICLE_ID holds a long, where -1 means none.
	 */
	public static final String VEHICLE = "pl.finder.VEHICLE";
	public static final String VEHICLE_ID = "pl.finder.VEHICLE_ID";

	private static final String VEHICLES_PARAMETR = "pl.finder.VEHICLES_PARAMETR";

	private VehiclesListAdapter listAdapter;
	private List<Vehicle> vehicles;
	private ListView listView;
	
	/**
	 * A null context or list is rejected via Validator. The list travels as a Serializable extra
	 * under VEHICLES_PARAMETR.
	 */
	public static final Intent create(Context context, List<Vehicle> vehicles) {
		Validator.throwIllegalArgumentExceptionIfNull(context, "context");
		Validator.throwIllegalArgumentExceptionIfNull(vehicles, "vehicles");
		
		Intent intent = new Intent(context, VehicleGroupActivity.class);

		intent.putExtra(VEHICLES_PARAMETR, (Serializable) vehicles);

		return intent;
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vehicle_group);
        
        // Read back as the Serializable that create put in.
        vehicles = (List<Vehicle>) getIntent().getSerializableExtra(VEHICLES_PARAMETR);
        
        listAdapter = new VehiclesListAdapter(this);
		listAdapter.updateItems(vehicles);
		
		listView = (ListView) findViewById(R.id.vehicle_group_list_view);
		listView.setAdapter(listAdapter);
		// A cache color hint of 0 is transparent.
		listView.setCacheColorHint(0);
		listView.setOnItemClickListener(this);
		
		listAdapter.setIdUrlMapping(FinderApplication.Tools.getCachedObjectStore().getIdIconMapping());
    }
    
    @Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		showDetails(listAdapter .getItem(position));
	}

	private void showDetails(Vehicle vehicle) {		
		// onActivityResult does not check this request code; it handles any RESULT_OK result.
		startActivityForResult(VehicleDetailsActivity.create(VehicleGroupActivity.this, vehicle), VEHICLE_DETAILS_SHOW_ON_MAP_RESULT);
	}
	
	public static final int VEHICLE_DETAILS_SHOW_ON_MAP_RESULT = 1;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == Activity.RESULT_OK) {

			if (data.hasExtra(VEHICLE_ID)) {
				// -1 is the default for a missing value. Only a real id passes the whole intent on
				// to this activity's caller and closes the list.
				long id = data.getLongExtra(VEHICLE_ID, -1L);
				if (id != -1L) {
					setResult(resultCode, data);
					finish();
				}
			} else if (data.hasExtra(VEHICLE)) {
				// Replaces only the first vehicle with the same id and refreshes the adapter; with
				// no match the list stays unchanged.
				Vehicle vehicle = (Vehicle) data.getSerializableExtra(VEHICLE);
				if (vehicle != null) {
					for (int i = 0; i < vehicles.size(); i++) {
						Vehicle v = vehicles.get(i);
						if (v.getId() == vehicle.getId()) {
							vehicles.set(i, vehicle);
							listAdapter.updateItems(vehicles);
							return;
						}
					}
				}

			}

		}
	}

	
	@Override
	protected void onStop() {
		super.onStop();
	}

}
