/*
 * Lists alarms fetched from the server, either for every observed vehicle over the last week or
 * for one vehicle from a given start time. Either way a request asks for at most TOP alarms.
 * create builds the intent, and onCreate reads its extras into the mode, object id and start time.
 * onResume and the refresh item run load, which starts a network task and keeps it so onPause can
 * cancel it. The task's response fills in vehicle names, and the result then reaches the screen
 * through the OnLineDataDemendable calls. Tapping a row opens the map screen, built from the
 * alarm's own data.
 */
package pl.valsaro.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import pl.valsaro.FinderApplication;
import pl.valsaro.adapters.AlarmsListAdapter;
import pl.valsaro.model.Alarm;
import pl.valsaro.model.LocalVehicle;
import pl.valsaro.model.Vehicle;
import pl.valsaro.net.JSONResponse;
import pl.valsaro.net.NetworkErrors;
import pl.valsaro.net.TaskWithRelatedActivity;
import pl.valsaro.net.api.GetAlarmsRequest;
import pl.valsaro.net.api.GetAlarmsResult;
import pl.valsaro.proauto.R;
import pl.valsaro.tools.SessionController;

/**
 * Alarms of all observed vehicles (the tab, rows prefixed by the vehicle's name) or of one vehicle
 * since a given time (from its details).
 */
public class AlarmsActivity extends LifecycleActivity implements OnLineDataDemendable, AdapterView.OnItemClickListener {

	private static final String OBJECT_ID_PARAM = "pl.finder.activities.AlarmsActivity.OBJECT_ID";
	private static final String FROM_PARAM = "pl.finder.activities.AlarmsActivity.FROM";
	private static final String MODE_PARAM = "pl.finder.activities.AlarmsActivity.MODE";
	private static final String NAME_PARAM = "pl.finder.activities.AlarmsActivity.NAME";

	/** All observed vehicles, each row prefixed by the vehicle's name. */
	private static final int MODE_ALL_OBSERVED = 1;
	/**
	 * 7 days × 24 h × 3600 s × 1000 ms = 604,800,000 ms.
	 */
	private static final long WEEK_MS = 604800000L;
	/**
	 * Passed to GetAlarmsRequest as the largest number of alarms one request asks for.
	 */
	private static final int TOP = 100;
	private static final String DEVICE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	/**
	 * The list is the flipper child right after the helper's standard views, so its index is one
	 * past LAST_VIEW_INDEX.
	 */
	private static final int LIST_VIEW_INDEX = ViewFlipperHelper.LAST_VIEW_INDEX + 1;

	private int mode;
	private long objectId;
	private long from;
	private ViewFlipperHelper flipperHelper;
	private AlarmsListAdapter adapter;
	private List<Alarm> alarms;
	private TaskWithRelatedActivity<GetAlarmsResult> task;

	public static Intent create(Context context, long objectId, long fromTimeMs, int mode, String name) {
		Intent intent = new Intent(context, AlarmsActivity.class);
		intent.putExtra(OBJECT_ID_PARAM, objectId);
		intent.putExtra(FROM_PARAM, fromTimeMs);
		intent.putExtra(MODE_PARAM, mode);
		intent.putExtra(NAME_PARAM, name);
		return intent;
	}

	public int getMode() {
		return mode;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarms);
		// Without the extra the screen defaults to all observed vehicles. Any other mode value
		// takes the single-vehicle path.
		mode = getIntent().getIntExtra(MODE_PARAM, MODE_ALL_OBSERVED);
		// In the all-observed mode objectId and from are never read. load takes the ids from the
		// store and starts the window a week back instead.
		objectId = getIntent().getLongExtra(OBJECT_ID_PARAM, 0);
		from = getIntent().getLongExtra(FROM_PARAM, 0);

		// Each mode hides the other mode's header. The single view's title is the name that was
		// passed to create.
		if (mode == MODE_ALL_OBSERVED) {
			findViewById(R.id.alarms_header_for_single_view).setVisibility(View.GONE);
		} else {
			findViewById(R.id.alarms_header_for_tab).setVisibility(View.GONE);
			((TextView) findViewById(R.id.alarms_header_for_single_view_title)).setText(getIntent().getStringExtra(NAME_PARAM));
		}

		flipperHelper = new ViewFlipperHelper(this, (ViewFlipper) findViewById(R.id.alarms_switcher));
		adapter = new AlarmsListAdapter(this, this);
		ListView listView = (ListView) findViewById(R.id.alarms_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loading on every resume refreshes the list whenever the screen comes back to the front.
		load();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (task != null) {
			// Stops a download that is still running when the screen leaves the front.
			task.cancel(true);
		}
	}

	private void load() {
		List<Long> ids;
		long dateFrom;
		if (mode == MODE_ALL_OBSERVED) {
			// The observed ids are copied into a new list, so later changes to the store's set do
			// not alter the request.
			ids = new ArrayList<Long>(FinderApplication.Tools.getCachedObjectStore().getObservedObjectId());
			// Example: at now = 1,000,000,000,000 ms the window starts at 999,395,200,000 ms,
			// exactly one week earlier.
			dateFrom = System.currentTimeMillis() - WEEK_MS;
		} else {
			ids = Arrays.asList(objectId);
			dateFrom = from;
		}
		flipperHelper.showLoadingView();
		SessionController session = FinderApplication.Tools.getSessionController();
		// The task is kept in a field so onPause can cancel it. Each load replaces the reference.
		task = new TaskWithRelatedActivity<GetAlarmsResult>(session.getUserId(), session.getPreferences().getPasswordHash(),
				new GetAlarmsRequest(ids, dateFrom, System.currentTimeMillis(), TOP), GetAlarmsResult.class, this) {
			@Override
			protected void onResponse(JSONResponse<GetAlarmsResult> response) {
				alarms = response.getResponse().getAlarms();
				for (Alarm alarm : alarms) {
					// If the store has no item for the id, the name extra is used instead. That is
					// the vehicle's name in single mode, and null when the intent carries no name.
					LocalVehicle vehicle = FinderApplication.Tools.getCachedObjectStore().getFlatItemById(alarm.getId());
					alarm.setVehicleName(vehicle == null ? getIntent().getStringExtra(NAME_PARAM) : vehicle.getName());
				}
				// Names are filled in before the response goes on to the base class, so whatever
				// it shows next already has them.
				super.onResponse(response);
			}
		};
		task.execute();
	}

	@Override
	public void showDefault() {
		// Uses the list that onResponse stored. An empty result switches to the no-data view
		// instead of showing an empty list.
		if (alarms.isEmpty()) {
			flipperHelper.showNoDataView();
		} else {
			adapter.updateItems(alarms);
			flipperHelper.showView(LIST_VIEW_INDEX);
		}
	}

	@Override
	public void showError(int errorCode) {
		if (NetworkErrors.errorRequiresLogout(errorCode)) {
			// The server error view is shown first. doErrorLogout then opens the full error screen
			// and finishes this activity.
			flipperHelper.showView(ViewFlipperHelper.SERVER_ERROR_VIEW_INDEX);
			FinderApplication.Tools.doErrorLogout(this, errorCode);
		} else {
			flipperHelper.showView(ViewFlipperHelper.ERROR_VIEW_INDEX);
		}
	}

	/** Shows the alarm's vehicle on the map at the alarm's place and time. */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes the adapter's current items, the same list that showDefault passed to
		// updateItems.
		Alarm alarm = adapter.getItems().get(position);
		// The map's top bar names the vehicle by the list's sort type; an alarm knows only the name.
		List<String> columns = Arrays.asList("Name", "DriverName", "RegistrationPlate", "Street", "Longitude", "Latitude", "DeviceTime");
		// Values pair with columns by position: the name three times, then the street, longitude,
		// latitude and the formatted device time.
		List<String> values = Arrays.asList(alarm.getVehicleName(), alarm.getVehicleName(), alarm.getVehicleName(), alarm.getAddress(),
				Double.toString(alarm.getLocation().getLongitude()), Double.toString(alarm.getLocation().getLatitude()),
				new SimpleDateFormat(DEVICE_TIME_FORMAT).format(new Date(alarm.getTimestamp())));
		startActivity(VehicleOnMapActivity.create(this, new Vehicle(alarm.getId(), columns, values)));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.alarms_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Refresh repeats the same load as onResume with the same mode. In the all-observed mode
		// the week window moves up to the current time.
		if (item.getItemId() == R.id.alarms_menu_referesh) {
			load();
			return true;
		} else if (item.getItemId() == R.id.menu_logout) {
			FinderApplication.Tools.doCompleteLogoutWithConfirmation(this);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
