/*
 * Shows one vehicle's trips for a single day and opens route or stop screens when a row is tapped.
 * onCreate reads the vehicle id, name and engine flag from the intent built by create. It then
 * either reuses trips kept across a configuration change or calls loadTrips, whose network task
 * hands its response to setTrips, which fills the adapter, the header and the empty/list switcher.
 * The day is changed with the today, yesterday and day-before views or with the date dialog, and
 * each records the day in the cached fields that onRetainNonConfigurationInstance and onResume
 * read back. onPause cancels the running download, and onResume restarts it only while no trips
 * have been shown yet.
 */
package pl.valsaro.activities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import pl.valsaro.FinderApplication;
import pl.valsaro.adapters.TripsListAdapter;
import pl.valsaro.model.Trip;
import pl.valsaro.net.AbstractJSONRequestAsyncTaskModal;
import pl.valsaro.net.JSONResponse;
import pl.valsaro.net.NetworkErrors;
import pl.valsaro.net.api.GetObjectTripsRequest;
import pl.valsaro.net.api.GetObjectTripsResult;
import pl.valsaro.proauto.R;

/**
 * Handles clicks on the three quick-day views itself, and taps on rows of the trip list.
 */
public class TripsActivity extends LifecycleActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

	private static final String TAG = TripsActivity.class.getSimpleName();
	private static final int DATE_DIALOG_ID = 0;

	/**
	 * Extra keys carry the class's canonical name as a prefix; create writes them and onCreate
	 * reads them back.
	 */
	private static final String ID_EXTRA = TripsActivity.class.getCanonicalName() + ".ID_PARAM";
	private static final String NAME_EXTRA = TripsActivity.class.getCanonicalName() + ".NAME_PARAM";
	private static final String ENGINE_ON_PARAM = TripsActivity.class.getCanonicalName() + ".ENGINE_ON_PARAM";
	
	/**
	 * @param context - calling context
	 * @param objectId - objectId to show trips for
	 * @param objectName - humanReadable name of object - can be NULL
	 */
	public static final Intent create(Context context, long objectId, String objectName, boolean isEngineOn) {
		// onCreate throws unless the id differs from -1, and it turns a null name into an empty
		// string.
		Intent intent = new Intent(context, TripsActivity.class);
		intent.putExtra(ID_EXTRA, objectId);
		intent.putExtra(NAME_EXTRA, objectName);
		intent.putExtra(ENGINE_ON_PARAM, isEngineOn);
		return intent;
	}

	/**
	 * Day most recently requested. The month is Calendar's zero-based index, and the day can be 0
	 * or -1 after the quick-day views, which Calendar rolls into the previous month.
	 */
	private int cachedYear, cachedMonth, cachedDay;
	private ViewSwitcher switcher;
	private TripsListAdapter adapter;
	private ListView listView;
	private List<Trip> trips;

	private TextView tripHeaderTitle;
	private TextView tripHeaderDetails;

	private ImageButton tripDateButton;

	/**
	 * Today's date, taken once in onCreate; it is used to clamp picked dates and to decide whether
	 * the shown day is today.
	 */
	private int currentYear;
	private int currentMonth;
	private int currentDay;

	/**
	 * Last download started; onPause cancels it, and onRetainNonConfigurationInstance and onResume
	 * check its state.
	 */
	private AsyncTask<Void, Void, JSONResponse<GetObjectTripsResult>> downloadTripTask;

	private Long id;
	private String name;
	private boolean engineOn;

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Keeps the loaded trips and the selected day across a configuration change, so onCreate
		// can show them without another download. A download still running here was cancelled by
		// onPause and its day's trips never came, so none are kept and onCreate loads the day again.
		RetainedState retained = new RetainedState();
		retained.trips = downloadTripTask != null && downloadTripTask.getStatus() != AsyncTask.Status.FINISHED ? null : trips;
		// Starts from now, so the retained date keeps the current time of day and only the day
		// fields are replaced.
		retained.date = Calendar.getInstance();
		retained.date.set(Calendar.YEAR, cachedYear);
		retained.date.set(Calendar.MONTH, cachedMonth);
		retained.date.set(Calendar.DAY_OF_MONTH, cachedDay);
		Log.d("trips", "storing retained state: " + retained.toString());
		return retained;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trips);
		listView = (ListView) findViewById(R.id.trips_list);
		switcher = (ViewSwitcher) findViewById(R.id.switcher);
		final Typeface tf = Typeface.createFromAsset(getAssets(), FinderApplication.TypeFaceCommon);
		// Shows the list child until setTrips knows whether the day has trips; child 0 is the view
		// for an empty day.
		switcher.setDisplayedChild(1);
		adapter = new TripsListAdapter(this);
		listView.setAdapter(adapter);
		listView.setCacheColorHint(0x00000000);
		listView.setOnItemClickListener(this);
		id = getIntent().getLongExtra(ID_EXTRA, -1L);
		name = getIntent().getStringExtra(NAME_EXTRA);
		engineOn = getIntent().getBooleanExtra(ENGINE_ON_PARAM, false);
		if (name == null)
			name = "";
		// -1 is the default given to getLongExtra above, so it means the intent carried no id.
		if (id == -1L) throw new IllegalArgumentException("id is not specified ( id = -1 )");
		tripHeaderTitle = (TextView) findViewById(R.id.trip_header_title);
		tripHeaderTitle.setText(getString(R.string.trips) + " " + name);
		tripHeaderTitle.setTypeface(tf);

		tripHeaderDetails = (TextView) findViewById(R.id.trip_header_details);
		tripHeaderDetails.setTypeface(tf);
		tripDateButton = (ImageButton) findViewById(R.id.trip_date_button);
		tripDateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(DATE_DIALOG_ID);
			}
		});
		tripHeaderDetails.setText("");
		((TextView) findViewById(R.id.trips_today)).setTypeface(tf);
		((TextView) findViewById(R.id.trips_yesterday)).setTypeface(tf);
		((TextView) findViewById(R.id.trips_day_before_yesterday)).setTypeface(tf);
		findViewById(R.id.trips_today).setOnClickListener(this);
		findViewById(R.id.trips_yesterday).setOnClickListener(this);
		findViewById(R.id.trips_day_before_yesterday).setOnClickListener(this);

		Calendar c = Calendar.getInstance();
		currentYear = c.get(Calendar.YEAR);
		currentMonth = c.get(Calendar.MONTH);
		currentDay = c.get(Calendar.DAY_OF_MONTH);

		cachedYear = currentYear;
		cachedMonth = currentMonth;
		cachedDay = currentDay;

		// Non-null only after a configuration change. A restored day replaces the cached fields
		// and its trips are shown directly when kept; otherwise that day is downloaded again. A
		// fresh start loads today.
		RetainedState data = restoreState(getResources().getConfiguration());
		if (data != null) {
			Log.d("trips", "setting retained trips from state: " + data.toString());
			cachedYear = data.date.get(Calendar.YEAR);
			cachedMonth = data.date.get(Calendar.MONTH);
			cachedDay = data.date.get(Calendar.DAY_OF_MONTH);
			if (data.trips != null) setTrips(data.trips, data.date);
			else loadTrips(cachedYear, cachedMonth, cachedDay);
		} else {
			loadTrips(currentYear, currentMonth, currentDay);
		}
	}

	private RetainedState restoreState(Configuration newConfig) {
		return (RetainedState) getLastNonConfigurationInstance();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the download while paused; onResume decides whether to start it again.
		if (downloadTripTask != null) downloadTripTask.cancel(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A first download that onPause cancelled is made again, so the list is not left empty.
		if (trips == null && downloadTripTask != null && downloadTripTask.isCancelled()) loadTrips(cachedYear, cachedMonth, cachedDay);
	}

	public void onClick(View v) {
		// Quick days are counted from the date taken in onCreate. Subtracting can give day 0 or
		// -1, which Calendar rolls back in loadTrips, so on day 1 of a month yesterday is the last
		// day of the previous month.
		cachedYear = currentYear;
		cachedMonth = currentMonth;
		switch (v.getId()) {
			case R.id.trips_today:
				loadTrips(currentYear, currentMonth, currentDay);
				cachedDay = currentDay;
				break;
			case R.id.trips_yesterday:
				loadTrips(currentYear, currentMonth, currentDay - 1);
				cachedDay = currentDay - 1;
				break;
			case R.id.trips_day_before_yesterday:
				loadTrips(currentYear, currentMonth, currentDay - 2);
				cachedDay = currentDay - 2;
				break;

			default:
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.logout_only_menu, menu);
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

	/**
	 * Builds the request date from now with only year, month and day replaced, so the sent millis
	 * carry the current time of day, and Calendar's default leniency turns out-of-range days into
	 * neighbouring months. The new task replaces downloadTripTask.
	 */
	final private void loadTrips(int year, int month, int day) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, year);
		c.set(Calendar.MONTH, month);
		c.set(Calendar.DAY_OF_MONTH, day);
		long date = c.getTimeInMillis();
		GetObjectTripsRequest request = new GetObjectTripsRequest(id, date);

		downloadTripTask = new AbstractJSONRequestAsyncTaskModal<GetObjectTripsResult>(R.string.loading, this, request, GetObjectTripsResult.class) {

			@Override
			protected void onResponse(final JSONResponse<GetObjectTripsResult> result) {
				// Copies the result list into an ArrayList and passes the same Calendar c, so the
				// header shows the day that was requested.
				TripsActivity.this.setTrips(new ArrayList<Trip>(result.getResponse().getTrips()), c);
			}

			@Override
			protected void onError(int code, String description) {
				Log.v(TAG, "onError " + description);

				// Clears the date text so a failed load does not leave the previous day's date.
				// Codes that errorRequiresLogout accepts end the session; any other code only
				// shows a connection toast.
				tripHeaderDetails.setText("");
				if (NetworkErrors.errorRequiresLogout(code))
					FinderApplication.Tools.doErrorLogout(TripsActivity.this, code);
				else
					showToast(R.string.connection_error);
			}
		};
		downloadTripTask.execute();
	}

	private void setTrips(final List<Trip> trips, final Calendar date) {
		// The adapter shows driving only when the engine flag from the intent is set and the day
		// is the one taken in onCreate. An empty list switches to child 0, otherwise the list
		// child is shown.
		this.trips = trips;
		// update trips to be shown
		adapter.setIsDriving(engineOn && isCurrentDay(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)));
		adapter.updateItems(trips);
		updateTitleBar(date.getTimeInMillis());
		if (this.trips.isEmpty()) {
			switcher.setDisplayedChild(0);
		} else {
			switcher.setDisplayedChild(1);
		}
	}

	private boolean isCurrentDay(final int year, final int month, final int day) {
		return currentYear == year && currentMonth == month && currentDay == day;
	}

	/**
	 * showDialog calls this for DATE_DIALOG_ID. The picker starts at now and, where getDatePicker
	 * exists (API 11 and up, hence the check for above 10), days after today cannot be picked.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DATE_DIALOG_ID:
				// use the current date as the default date in the picker
				Calendar c = Calendar.getInstance();
				DatePickerDialog d = new DatePickerDialog(this, mDateSetListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
				if (android.os.Build.VERSION.SDK_INT > 10) {
					DatePicker picker = d.getDatePicker();
					if (picker != null) picker.setMaxDate(c.getTimeInMillis());
				}
				dialog = d;
				break;
			default:
				break;
		}
		return dialog;
	}

	// the callback received when the user "sets" the date in the dialog
	private final DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		// Clamps the pick to no later than today field by field: the year is capped, the month
		// only when the year is today's, and the day only when both year and month are. With
		// today's month index 5 and day 10, picking month 7, day 20 of this year gives month 5 and
		// then day 10. The cached day and the download use the clamped values.
		public void onDateSet(DatePicker view, int year, int month, int day) {
			int y = Math.min(year, currentYear);
			int m;
			if (y == currentYear)
				m = Math.min(month, currentMonth);
			else m = month;
			int d;
			if (y == currentYear && m == currentMonth)
				d = Math.min(day, currentDay);
			else d = day;

			final Calendar today = Calendar.getInstance();
			final Calendar selectedDay = Calendar.getInstance();
			selectedDay.set(Calendar.YEAR, year);
			selectedDay.set(Calendar.MONTH, month);
			selectedDay.set(Calendar.DAY_OF_MONTH, day);

			// on older platforms warn when a future date was picked
			if (android.os.Build.VERSION.SDK_INT < 7) {
				// Compares the unclamped pick with now; the toast only informs, and the clamped
				// day is still loaded below.
				if (selectedDay.getTimeInMillis() > today.getTimeInMillis()) {
					SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
					Log.d("trips", "resetting future date: " + f.format(selectedDay.getTime()));
					showToastFromChildContext(R.string.trips_future_date);
				}
			}

			cachedYear = y;
			cachedMonth = m;
			cachedDay = d;
			loadTrips(y, m, d);
		}
	};

	/**
	 * Rows alternate trip and stop. An odd position p opens trips[p/2], and an even p above 0
	 * opens the stop between trips[p/2-1] and trips[p/2], so position 3 is the second trip and 4
	 * the stop after it. With a single trip, position 0 falls through to the last branch and opens
	 * trips[0].
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (trips != null) {
			int itemPosition = position;
			if (itemPosition == 0 && trips.size() > 1) {
				Trip firstTrip = trips.get(0);
				Trip lastTrip = trips.get(trips.size() - 1);
				// When the last trip starts exactly when the first ends, one combined Trip from
				// the first start to the last end, with the summed length, opens in STOP mode.
				// Otherwise all trips open in WHOLE_DAY mode with the adapter's driving flag.
				if (lastTrip.getStartTime() == firstTrip.getEndTime()) {
					Trip trip = new Trip();
					trip.setStartAdress(firstTrip.getStartAdress());
					trip.setEndAdress(lastTrip.getEndAdress());
					trip.setStartTime(firstTrip.getStartTime());
					trip.setEndTime(lastTrip.getEndTime());
					trip.setLenghtKm(getTotalLength());
					trip.setStart(firstTrip.getStart());
					trip.setEnd(lastTrip.getEnd());
					ArrayList<Trip> tripList = new ArrayList<Trip>();
					tripList.add(trip);
					startActivity(VehicleRouteActivity.create(this, this.id, name, tripList, VehicleRouteActivity.Mode.STOP, false));
				} else {
					startActivity(VehicleRouteActivity.create(this, this.id, name, trips, VehicleRouteActivity.Mode.WHOLE_DAY, adapter.isDriving()));
				}
				
			} else if (itemPosition % 2 == 0 && trips.size() != 1) {
				Trip prev = trips.get((itemPosition / 2) - 1);
				Trip next = trips.get((itemPosition / 2));
				showVehicleStop(prev, next);
			} else {
				Trip trip = trips.get(itemPosition / 2);
				// Only the adapter's last row opens as still driving, and only while the adapter
				// is in driving mode.
				showVehicleRoute(trip, adapter.isDriving() ? itemPosition == adapter.getCount() - 1 : false);
			}
		}
	}

	/**
	 * Writes " day.month.year" with the zero-based month plus one, so index 2 prints as 3. It then
	 * adds today, yesterday or the day before when the date is in the current year and month and
	 * lies 0, 1 or 2 days back. A day in the previous month gets no label.
	 */
	private void updateTitleBar(final long date) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(date);
		StringBuilder sb = new StringBuilder();
		sb.append(" ").append(c.get(Calendar.DAY_OF_MONTH)).append(".").append(c.get(Calendar.MONTH) + 1).append(".").append(c.get(Calendar.YEAR));
		Calendar today = Calendar.getInstance();
		if (today.get(Calendar.YEAR) == c.get(Calendar.YEAR) && today.get(Calendar.MONTH) == c.get(Calendar.MONTH)) {
			int dif = today.get(Calendar.DAY_OF_MONTH) - c.get(Calendar.DAY_OF_MONTH);
			if (dif == 0) {
				sb.append(" (" + getResources().getString(R.string.today) + ")");
			} else if (dif == 1) {
				sb.append(" (" + getResources().getString(R.string.yesterday) + ")");
			} else if (dif == 2) {
				sb.append(" (" + getResources().getString(R.string.day_before_yesterday) + ")");
			}
		}
		tripHeaderDetails.setText(sb.toString());
	}

	private void showVehicleRoute(final Trip trip, boolean isDriving) {
		final ArrayList<Trip> tripList = new ArrayList<Trip>();
		tripList.add(trip);
		startActivity(VehicleRouteActivity.create(this, id, name, tripList, VehicleRouteActivity.Mode.NORMAL, isDriving));
	}

	private void showVehicleStop(final Trip prev, final Trip next) {
		// A stop spans from the end of prev to the start of next and stays at a single place,
		// named by prev's end address as in the stop row.
		final Trip tripStop = new Trip();
		tripStop.setStartTime(prev.getEndTime());
		tripStop.setEndTime(next.getStartTime());
		tripStop.setStartAdress(prev.getEndAdress());
		tripStop.setEndAdress(prev.getEndAdress());
		tripStop.setStart(next.getStart());
		tripStop.setEnd(next.getStart());
		final ArrayList<Trip> tripList = new ArrayList<Trip>();
		tripList.add(tripStop);
		startActivity(VehicleRouteActivity.create(this, id, name, tripList, VehicleRouteActivity.Mode.STOP, false));
	}

	/**
	 * Sums getLengthKm over all loaded trips; trips must be non-null, which onItemClick checks
	 * before calling it.
	 */
	public float getTotalLength() {
		float totalLenght = 0;
		for (Trip trip : trips)
			totalLenght += trip.getLengthKm();
		return totalLenght;
	}

	/**
	 * Holds what onRetainNonConfigurationInstance keeps. trips is null when the download had not
	 * finished, and date holds the selected day.
	 */
	private static class RetainedState {
		private List<Trip> trips;
		private Calendar date;

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			int size = trips != null ? trips.size() : 0;
			// date must be non-null; a null trips list is reported as zero trips.
			sb.append("trip#: ").append(size).append(" from date: ").append(new SimpleDateFormat("yyyy-MM-dd").format(date.getTime()));
			return sb.toString();
		}
	}

	private void logout() {
		FinderApplication.Tools.doCompleteLogoutWithConfirmation(this);
	}

	public void showToastFromChildContext(int rid) {
		Toast.makeText(this, rid, Toast.LENGTH_SHORT).show();
	}
}
