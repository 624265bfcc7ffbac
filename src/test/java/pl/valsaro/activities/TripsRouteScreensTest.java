/*
 * Drives the trips list and route map screens of vehicle 1001 against the stub after a demo login,
 * then checks the list adapter and the trips result parser on their own. Most tests open the list
 * through trips(), which waits until the progress dialog of the request closes. They then change
 * the day with the buttons or the picker, or click a row. Clicking a row starts the route screen,
 * which route() builds through startNext. The rows are read back through row(), and the screens'
 * texts through text().
 */
package pl.valsaro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.valsaro.AppTestSupport.assertLogoutAsked;
import static pl.valsaro.AppTestSupport.login;
import static pl.valsaro.AppTestSupport.start;
import static pl.valsaro.AppTestSupport.startNext;
import static pl.valsaro.AppTestSupport.waitFor;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import pl.valsaro.FinderApplication;
import pl.valsaro.activities.VehicleRouteActivity.Mode;
import pl.valsaro.adapters.TripsListAdapter;
import pl.valsaro.map.FinderMapView;
import pl.valsaro.map.GeoPoint;
import pl.valsaro.map.MapType;
import pl.valsaro.model.Trip;
import pl.valsaro.net.api.GetObjectTripsResult;
import pl.valsaro.proauto.R;

/**
 * On the stub: a vehicle's trips per day and a route on the map; then the trip rows, the stop
 * between two trips, the trips' server dates and the route texts per mode.
 */
@RunWith(RobolectricTestRunner.class)
public class TripsRouteScreensTest {

	/**
	 * Extra key that the route screen reads its mode from. The class name and the suffix are
	 * joined with no separator.
	 */
	private static final String MODE = VehicleRouteActivity.class.getName() + "MODE_EXTRA";
	/**
	 * Extra key under which the route screen's intent carries the day's trips; tripsOf reads the
	 * list back through it.
	 */
	private static final String TRIPS = "pl.finder.activities.VehicleRouteActivity.TRIPS_PARAM_EXTRA";
	/**
	 * Summary title of the whole day: the first trip's start place and the last trip's end place.
	 */
	private static final String VOLVO_TODAY = "Cały dzień: ul. Łopuszańska 38, Warszawa - ul. Marszałkowska 100, Warszawa";
	private static final String VOLVO_DAY_BEFORE = "Cały dzień: ul. Łopuszańska 38, Warszawa - ul. Łopuszańska 38, Warszawa";

	/**
	 * Context for the screens' create intents and for the adapter built directly in the test.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void tripsOfADayByButtonsAndDatePicker() {
		// Today has two trips, so the list has 4 rows: the whole day summary, trip 0, the stop
		// between the trips, and trip 1.
		TripsActivity trips = trips(false);
		ListView list = (ListView) trips.findViewById(R.id.trips_list);
		assertEquals("Trasy Volvo FH 01", text(trips, R.id.trip_header_title));
		assertEquals(" " + day(0) + " (Dziś)", text(trips, R.id.trip_header_details));
		assertEquals(4, list.getAdapter().getCount());
		assertEquals(VOLVO_TODAY, row(list, 0, R.id.trips_list_row_from_to));
		assertEquals("Postój : ul. Grójecka 186, Warszawa", row(list, 2, R.id.trip_row_stop_place));
		// Each row's click opens the route screen in the mode of that row: the summary, a trip,
		// the stop, a trip.
		int[] modes = {Mode.WHOLE_DAY, Mode.NORMAL, Mode.STOP, Mode.NORMAL};
		for (int position = 0; position < modes.length; position++) {
			shadowOf(list).performItemClick(position);
			// getNextStartedActivity consumes the intent it returns, so each pass checks only the
			// click made in that pass.
			assertEquals(modes[position], shadowOf(trips).getNextStartedActivity().getIntExtra(MODE, -1));
		}

		load(trips, R.id.trips_yesterday);
		assertTrue(text(trips, R.id.trip_header_details).startsWith(" " + day(-1)));
		// Yesterday has three trips: a summary, three trips and two stops, which makes 6 rows.
		assertEquals(6, list.getAdapter().getCount());
		load(trips, R.id.trips_day_before_yesterday);
		assertTrue(text(trips, R.id.trip_header_details).startsWith(" " + day(-2)));
		assertEquals(VOLVO_DAY_BEFORE, row(list, 0, R.id.trips_list_row_from_to));
		// Rows alternate trip and stop after the summary, so for three trips row 4 is the second
		// stop and row 5 the last trip.
		assertEquals("Postój : ul. Marszałkowska 100, Warszawa", row(list, 4, R.id.trip_row_stop_place));
		assertEquals("ul. Marszałkowska 100, Warszawa - ul. Łopuszańska 38, Warszawa", row(list, 5, R.id.trips_list_row_from_to));

		// the picker: a day without trips shows the empty view; it goes no further than today
		pick(trips, Calendar.DAY_OF_MONTH, -5);
		assertEquals(" " + day(-5), text(trips, R.id.trip_header_details));
		assertEquals(0, ((ViewSwitcher) trips.findViewById(R.id.switcher)).getDisplayedChild());
		// A year ahead lies past the picker's max date, so the picked day is held at today.
		DatePickerDialog picker = pick(trips, Calendar.YEAR, 1);
		assertTrue(picker.getDatePicker().getMaxDate() <= System.currentTimeMillis());
		assertEquals(" " + day(0) + " (Dziś)", text(trips, R.id.trip_header_details));
		assertEquals(1, ((ViewSwitcher) trips.findViewById(R.id.switcher)).getDisplayedChild());
		assertEquals(4, list.getAdapter().getCount());
	}

	@Test
	public void aTurnOrALeaveDuringADownloadLoadsItsDayAgain() {
		// left and back before today's first trips are in, turned likewise, then while yesterday's load
		login("demo", "demo123");
		// The request starts on resume. The pause and resume that follow come before its answer,
		// and today's rows must still arrive.
		ActivityController<TripsActivity> turned = Robolectric.buildActivity(TripsActivity.class, TripsActivity.create(app, 1001L, "Volvo FH 01", false)).create().start().resume();
		turned.pause().resume();
		waitFor(TripsRouteScreensTest::loaded);
		assertEquals(4, ((ListView) turned.get().findViewById(R.id.trips_list)).getAdapter().getCount());
		turned = Robolectric.buildActivity(TripsActivity.class, TripsActivity.create(app, 1001L, "Volvo FH 01", false)).create().start().resume();
		// recreate stands for a turn of the screen; the new instance must load the same day again.
		turned.recreate();
		waitFor(TripsRouteScreensTest::loaded);
		assertEquals(4, ((ListView) turned.get().findViewById(R.id.trips_list)).getAdapter().getCount());
		turned.get().findViewById(R.id.trips_yesterday).performClick();
		// Recreated while yesterday's load is running, the new instance must load yesterday and
		// not fall back to today.
		turned.recreate();
		waitFor(TripsRouteScreensTest::loaded);
		assertTrue(text(turned.get(), R.id.trip_header_details).startsWith(" " + day(-1)));
		assertEquals(6, ((ListView) turned.get().findViewById(R.id.trips_list)).getAdapter().getCount());
	}

	@Test
	public void wholeDayRouteWithStopsCentreMapTypeAndLogout() {
		TripsActivity trips = trips(false);
		load(trips, R.id.trips_day_before_yesterday);
		// Row 0 is the summary, so the route screen opens on all of that day's trips.
		VehicleRouteActivity route = route(trips, 0);
		List<Trip> day = tripsOf(route);
		assertEquals("Volvo FH 01", text(route, R.id.map_top_bar_text));
		assertEquals(VOLVO_DAY_BEFORE, text(route, R.id.simple_details_bar_title));
		// 2.1 + 4.5 + 6.2 km
		assertTrue(text(route, R.id.simple_details_bar_details).endsWith("\nDystans: 12.80 km"));
		FinderMapView map = (FinderMapView) route.findViewById(R.id.route_map);
		// The route fits the map, so every trip's start and end lies in the visible area.
		assertFitted(route, day);

		// a stop marker sits at the next trip's start, with the stop's own time; tapped again, the summary returns
		tap(route, day.get(1).getStart());
		assertEquals("Postój: ul. Grójecka 186, Warszawa", text(route, R.id.simple_details_bar_title));
		// The stop's time text on the map equals the time of the stop row in the list.
		assertEquals(row((ListView) trips.findViewById(R.id.trips_list), 2, R.id.trip_row_stop_time), text(route, R.id.simple_details_bar_details));
		tap(route, day.get(1).getStart());
		assertEquals(VOLVO_DAY_BEFORE, text(route, R.id.simple_details_bar_title));

		float level = map.getLevel();
		// The map is moved away and zoomed out to level 5. The centre button must bring back both
		// the fitted view and the earlier level.
		map.setMapCenter(GeoPoint.fromLonLat(19.97f, 50.035f), 5);
		route.findViewById(R.id.map_top_bar_center).performClick();
		assertEquals(level, map.getLevel(), 0);
		assertFitted(route, day);

		route.findViewById(R.id.map_top_bar_map_type).performClick();
		// Item 1 of the map type dialog is satellite. The choice is also kept as the default map
		// type in the session preferences.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(MapType.SATTELITE, map.getMapType());
		assertEquals(MapType.SATTELITE, FinderApplication.Tools.getSessionController().getPreferences().getDefaultMapType());
		// With a satellite map the route screen shows the white variant of its logo.
		assertEquals(R.drawable.here_white,
				shadowOf(((ImageView) route.findViewById(R.id.nokia_logo_route)).getDrawable()).getCreatedFromResId());

		route.onCreateOptionsMenu(new RoboMenu(route));
		assertLogoutAsked(route);
	}

	@Test
	public void routeTextsOfATripAStopAndTheDrivingTrip() {
		// the engine is on: today's last trip is still driving
		TripsActivity trips = trips(true);
		ListView list = (ListView) trips.findViewById(R.id.trips_list);
		// Row 1 is today's first trip; its route details are the row's time text followed by its
		// distance.
		VehicleRouteActivity trip = route(trips, 1);
		assertEquals("ul. Łopuszańska 38, Warszawa - ul. Grójecka 186, Warszawa", text(trip, R.id.simple_details_bar_title));
		assertEquals(row(list, 1, R.id.trips_list_row_time) + "\nDystans: 2.10 km", text(trip, R.id.simple_details_bar_details));
		// Row 3, the last trip, takes the "W trasie" prefix because the screen was opened with the
		// engine on.
		assertEquals("W trasie: ul. Grójecka 186, Warszawa - ul. Marszałkowska 100, Warszawa",
				text(route(trips, 3), R.id.simple_details_bar_title));

		// the stop between trips 0 and 1: the first one's end place, from its end to the next start
		VehicleRouteActivity stop = route(trips, 2);
		assertEquals("Postój: ul. Grójecka 186, Warszawa", text(stop, R.id.simple_details_bar_title));
		assertEquals(row(list, 2, R.id.trip_row_stop_time), text(stop, R.id.simple_details_bar_details));
		FinderMapView map = (FinderMapView) stop.findViewById(R.id.route_map);
		// Idling the main looper for a second lets the map's move animation finish. computeScroll
		// then applies the final scroll, so getMapCenter reports the stop's place.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		map.computeScroll();
		assertEquals(52.2016, map.getMapCenter().getLatitude(), 0.0005);
		assertEquals(20.968, map.getMapCenter().getLongitude(), 0.0005);
	}

	@Test
	public void oneTripIsOneRowWithoutSummary() {
		// The adapter is built directly, with no screen or request.
		TripsListAdapter adapter = new TripsListAdapter(app);
		Trip trip = new Trip();
		trip.setStartAdress("A");
		trip.setEndAdress("B");
		adapter.updateItems(Arrays.asList(trip));
		// A single trip gives one row and no summary row, unlike the four rows for today's two
		// trips.
		assertEquals(1, adapter.getCount());
		TextView fromTo = (TextView) adapter.getView(0, null, new FrameLayout(app)).findViewById(R.id.trips_list_row_from_to);
		assertEquals("A - B", fromTo.getText().toString());
	}

	@Test
	public void tripsResultReadsServerDatesAndPlaces() throws Exception {
		GetObjectTripsResult result = new GetObjectTripsResult();
		// The second object holds one empty trip. The parser never reads it, so only one trip
		// comes out.
		result.fromJSON(new JSONObject("{\"Objects\":[{\"Trips\":[{\"SAd\":\"A\",\"EAd\":\"B\",\"SLat\":52.5,\"SLong\":21.25,"
				+ "\"ELat\":-0.0000015,\"ELong\":20.9,\"SDate\":\"/Date(1765000000000+0100)/\",\"EDate\":\"/Date(1765003600000+0200)/\","
				+ "\"Tr\":12.5}]},{\"Trips\":[{}]}]}"));
		// only the first object is read; the offset is not applied; degrees are truncated to 1e6
		assertEquals(1, result.getTrips().size());
		Trip trip = result.getTrips().get(0);
		// The millisecond count inside /Date(...)/ is taken as it stands, and the +0100 offset
		// leaves it unchanged.
		assertEquals(1765000000000L, trip.getStartTime());
		assertEquals(1765003600000L, trip.getEndTime());
		assertEquals(52500000, trip.getStart().getLatitude1e6());
		assertEquals(21250000, trip.getStart().getLongitude1e6());
		// -0.0000015 degrees times 1e6 is -1.5. It is truncated toward zero to -1, not rounded to
		// -2.
		assertEquals(-1, trip.getEnd().getLatitude1e6());
		assertEquals(12.5f, trip.getLengthKm(), 0);
	}

	/** Vehicle 1001's trips of today, after a login. */
	private TripsActivity trips(boolean engineOn) {
		// The trips request needs a logged-in session.
		login("demo", "demo123");
		TripsActivity trips = start(TripsActivity.class, TripsActivity.create(app, 1001L, "Volvo FH 01", engineOn));
		waitFor(TripsRouteScreensTest::loaded);
		return trips;
	}

	/** The app's requests show a progress dialog until their answer is in. */
	private static boolean loaded() {
		// Before any dialog has been shown this returns false, so waiting goes on until the first
		// request's dialog appears and closes.
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog != null && !dialog.isShowing();
	}

	private static void load(TripsActivity trips, int button) {
		// Each day button starts a new request, and its progress dialog becomes the latest dialog
		// that loaded() checks.
		trips.findViewById(button).performClick();
		waitFor(TripsRouteScreensTest::loaded);
	}

	/** Picks today moved by amount of field. */
	private static DatePickerDialog pick(TripsActivity trips, int field, int amount) {
		trips.findViewById(R.id.trip_date_button).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		Calendar c = Calendar.getInstance();
		// Calendar.add moves the other fields too, so -5 days near the start of a month goes back
		// into the previous month.
		c.add(field, amount);
		picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		// The positive button confirms the date, and the main looper then runs the dialog's
		// callback before the wait for the new load.
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		waitFor(TripsRouteScreensTest::loaded);
		return picker;
	}

	private static VehicleRouteActivity route(TripsActivity trips, int position) {
		shadowOf((ListView) trips.findViewById(R.id.trips_list)).performItemClick(position);
		// startNext turns the intent started by the click into a running route screen.
		VehicleRouteActivity route = (VehicleRouteActivity) startNext(trips);
		waitFor(TripsRouteScreensTest::loaded);
		return route;
	}

	@SuppressWarnings("unchecked")
	private static List<Trip> tripsOf(VehicleRouteActivity route) {
		return (List<Trip>) route.getIntent().getSerializableExtra(TRIPS);
	}

	/** A tap on the centre of a stop marker (centred on its point). */
	private static void tap(Activity route, GeoPoint point) {
		FinderMapView map = (FinderMapView) route.findViewById(R.id.route_map);
		// toPixels returns the point's pixel on the whole map at the current level. The map's
		// scroll marks the centre of the view, so subtracting it and adding half the view's size
		// gives view coordinates.
		Point at = map.getProjection().toPixels(point, null, map.getLevel());
		float x = at.x - map.getScrollX() + map.getWidth() / 2;
		float y = at.y - map.getScrollY() + map.getHeight() / 2;
		// A down and an up at the same spot, 10 ms apart, make a single tap on the marker.
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Fitted to the route: each trip end across the width, below the bar. */
	private static void assertFitted(Activity route, List<Trip> trips) {
		FinderMapView map = (FinderMapView) route.findViewById(R.id.route_map);
		// A level above 10 shows the map was zoomed in to fit the route, not left at a wide
		// default.
		assertTrue(map.getLevel() > 10);
		for (Trip trip : trips) {
			for (GeoPoint point : Arrays.asList(trip.getStart(), trip.getEnd())) {
				Point at = map.getProjection().toPixels(point, null, map.getLevel());
				int x = at.x - map.getScrollX() + map.getWidth() / 2;
				int y = at.y - map.getScrollY() + map.getHeight() / 2;
				// The details bar lies over the top of the map, so each point must fall below the
				// bar's height as well as inside the width.
				assertTrue(point.toString(), x >= 0 && x <= map.getWidth() && y > route.findViewById(R.id.route_details_bar).getHeight());
			}
		}
	}

	/** d.M.yyyy of the day that many days from today. */
	private static String day(int offset) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, offset);
		// Calendar months count from 0, hence the +1. Day and month are not zero padded, so month
		// 0 prints as 1.
		return c.get(Calendar.DAY_OF_MONTH) + "." + (c.get(Calendar.MONTH) + 1) + "." + c.get(Calendar.YEAR);
	}

	private static String row(ListView list, int position, int id) {
		// populateItems creates the list's child views, so getChildAt works without a layout pass.
		shadowOf(list).populateItems();
		return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
