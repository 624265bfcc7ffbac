/*
 * Drives the vehicle details, the vehicle group list and the vehicle on map screens against the
 * stub after a demo login. It then checks how details behave with empty values and with updates,
 * and where a group marker sits. The vehicles come from download(). copy() changes one column so
 * that a later update is visible. The result intents that details returns are read from the
 * shadows and fed back into the group screen by hand.
 */
package pl.valsaro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.valsaro.AppTestSupport.download;
import static pl.valsaro.AppTestSupport.login;
import static pl.valsaro.AppTestSupport.start;
import static pl.valsaro.AppTestSupport.startNext;
import static pl.valsaro.AppTestSupport.waitFor;
import static pl.valsaro.AppTestSupport.waitForClock;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;

import pl.valsaro.adapters.VehiclesListAdapter;
import pl.valsaro.map.FinderMapView;
import pl.valsaro.map.GeoPoint;
import pl.valsaro.map.overlay.GroupedOverlayItem;
import pl.valsaro.map.overlay.OverlayItem;
import pl.valsaro.model.CategoryItem;
import pl.valsaro.model.Vehicle;
import pl.valsaro.net.api.Columns;
import pl.valsaro.proauto.R;
import pl.valsaro.utils.GroupIconFactory;

/**
 * On the stub: the details, the group list and the vehicle on the map, then empty values and the
 * group marker's mean.
 */
@RunWith(RobolectricTestRunner.class)
public class VehicleDetailsScreensTest {

	/**
	 * Context for the screens' create intents and for the icon factory of the group marker.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void resetAppStatics() {
		// This static outlives a test in this JVM: the observed list's sort picks the shown name.
		VehiclesListAdapter.SortType = R.id.vehicle_list_sort_nazwa;
	}

	@Test
	public void detailsShowTheVehicleAndLeadToPhoneTripsAlarmsMapAndBack() {
		login("demo", "demo123");
		// download returns the stub's current vehicles for the given ids; 1001 is the Volvo.
		Vehicle volvo = download(1001L).get(0);
		VehicleDetailsActivity details = start(VehicleDetailsActivity.class, VehicleDetailsActivity.create(app, volvo));
		assertEquals("Volvo FH 01", text(details, R.id.details_title));
		assertEquals(R.drawable.icon_engine_on,
				shadowOf(((ImageView) details.findViewById(R.id.details_engine_status)).getDrawable()).getCreatedFromResId());
		assertEquals("Prędkość: 34.5 km/h", text(details, R.id.details_speed_label));
		assertEquals("Paliwo: 372l", text(details, R.id.details_fuel_label));
		assertTrue(shown(details, R.id.details_row_odometer));
		assertEquals("ul. Marszałkowska 100, Warszawa", text(details, R.id.details_address));
		assertEquals("Jan Kowalski", text(details, R.id.details_driver));
		assertEquals("Jazda", text(details, R.id.details_status));
		assertTrue(shown(details, R.id.details_update_time_row));
		// UserLocation is empty for this vehicle
		assertFalse(shown(details, R.id.details_position_row));
		// The details map is centred on the vehicle's position, within 0.0005 degrees.
		assertCentredOn((FinderMapView) details.findViewById(R.id.vehicle_map_view), 52.2297, 21.0122);

		details.findViewById(R.id.details_phone).performClick();
		Intent dial = shadowOf(details).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The phone button opens the dialer with the driver's number and does not place a call.
		assertEquals("tel:+48 601 234 567", dial.getDataString());
		details.findViewById(R.id.details_trips).performClick();
		assertEquals("Trasy Volvo FH 01", text(startNext(details), R.id.trip_header_title));
		details.findViewById(R.id.details_alarms).performClick();
		Intent alarms = shadowOf(details).getNextStartedActivity();
		assertEquals(AlarmsActivity.class.getName(), alarms.getComponent().getClassName());
		// this vehicle, from 7 days back (the extras' keys are the alarms screen's own)
		boolean vehicle = false;
		boolean week = false;
		// The extras' key names are not known here, so their values are scanned. A Long equal to
		// 1001 marks the vehicle. A Long within 60 s of now minus 604800000 ms (7 × 24 × 3600 ×
		// 1000) marks the start of the week.
		for (String key : alarms.getExtras().keySet()) {
			Object value = alarms.getExtras().get(key);
			vehicle |= Long.valueOf(1001L).equals(value);
			week |= value instanceof Long && Math.abs(System.currentTimeMillis() - 604800000L - (Long) value) < 60000L;
		}
		assertTrue(vehicle && week);

		// A tap on the small map closes details with RESULT_OK and the vehicle's id, so the caller
		// can show it on its map.
		details.findViewById(R.id.vehicle_map_view).performClick();
		assertTrue(details.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
		assertEquals(1001L, shadowOf(details).getResultIntent().getLongExtra("pl.finder.VEHICLE_ID", -1));

		VehicleDetailsActivity again = start(VehicleDetailsActivity.class, VehicleDetailsActivity.create(app, volvo));
		// other keys, such as volume, are left to the system
		assertFalse(again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertFalse(again.isFinishing());
		again.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(again.isFinishing());
		// Back sets BACK_TO_LIST_FROM_DETAILS to 1 in the result, which tells the caller to stay
		// on its list.
		assertEquals(1, shadowOf(again).getResultIntent().getIntExtra(VehicleDetailsActivity.BACK_TO_LIST_FROM_DETAILS, 0));
	}

	@Test
	public void periodicAndMenuRefreshReplaceTheValuesAndTheResult() {
		login("demo", "demo123");
		// The speed is set to 0 so that the stub's periodic answer of 34.5 km/h is visible as a
		// change.
		Vehicle stopped = copy(download(1001L).get(0), "Speed", "0");
		final VehicleDetailsActivity details = start(VehicleDetailsActivity.class, VehicleDetailsActivity.create(app, stopped));
		assertEquals("Prędkość: 0.0 km/h", text(details, R.id.details_speed_label));
		// Until an update arrives the result stays canceled.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(details).getResultCode());

		// waitForClock lets time pass until the periodic update has set the result to RESULT_OK
		// together with the fresh vehicle.
		waitForClock(() -> shadowOf(details).getResultCode() == Activity.RESULT_OK);
		assertEquals("Prędkość: 34.5 km/h", text(details, R.id.details_speed_label));
		assertEquals(1001L, ((Vehicle) shadowOf(details).getResultIntent().getSerializableExtra("pl.finder.VEHICLE")).getId());

		// The menu's refresh is offered again once the last request is 6 s old; its answer replaces
		// the values (the clock stands still, so no periodic update runs).
		final RoboMenu menu = new RoboMenu(details);
		details.onCreateOptionsMenu(menu);
		waitFor(() -> details.onPrepareOptionsMenu(menu) && menu.findItem(R.id.vehicles_menu_referesh).isEnabled());
		// The shown values are set back to the stopped copy, so only the refresh's answer can
		// bring back 34.5 km/h.
		details.onVehiclePositionsUpdated(Arrays.asList(stopped));
		shadowOf(details).clickMenuItem(R.id.vehicles_menu_referesh);
		waitFor(() -> text(details, R.id.details_speed_label).equals("Prędkość: 34.5 km/h"));
	}

	@Test
	public void emptyValuesHideTheirRows() {
		login("demo", "demo123");
		Vehicle volvo = download(1001L).get(0);
		// Empty values hide their rows; no litres fall back to percent.
		Vehicle sparse = copy(copy(copy(copy(volvo, "Speed", ""), "FuelInLiters", "0"), "DriverName", ""), "DriverPhone", "");
		VehicleDetailsActivity details = start(VehicleDetailsActivity.class, VehicleDetailsActivity.create(app, sparse));
		assertFalse(shown(details, R.id.details_row_speed));
		assertEquals("Paliwo: 62%", text(details, R.id.details_fuel_label));
		// The odometer keeps its value in the copy, so its row stays visible.
		assertTrue(shown(details, R.id.details_row_odometer));
		assertFalse(shown(details, R.id.details_driver_row));
		assertFalse(shown(details, R.id.details_phone_row));
		// an update that brings the values shows their rows again
		details.onVehiclePositionsUpdated(Arrays.asList(volvo));
		assertTrue(shown(details, R.id.details_row_speed));
		assertEquals("Jan Kowalski", text(details, R.id.details_driver));
		assertTrue(shown(details, R.id.details_driver_row));
		assertTrue(shown(details, R.id.details_phone_row));
	}

	@Test
	public void groupListOpensDetailsAndPassesShowOnMapUp() {
		login("demo", "demo123");
		List<Vehicle> vehicles = download(1001L, 1002L, 1003L);
		for (int i = 0; i < vehicles.size(); i++) {
			// Every Street is set to a stale value, so a replacement that comes with a details
			// update can be seen in the list.
			vehicles.set(i, copy(vehicles.get(i), "Street", "stale"));
		}
		VehicleGroupActivity group = start(VehicleGroupActivity.class, VehicleGroupActivity.create(app, new ArrayList<Vehicle>(vehicles)));
		ListView list = (ListView) group.findViewById(R.id.vehicle_group_list_view);
		shadowOf(list).populateItems();
		assertEquals(3, list.getAdapter().getCount());
		int scania = 0;
		// The list is sorted by name, the sort set in resetAppStatics, so the Scania's position is
		// found by its name and not assumed.
		while (!"Scania R450 02".equals(((Vehicle) list.getAdapter().getItem(scania)).getString("Name"))) {
			scania++;
		}
		assertEquals("Scania R450 02", ((TextView) list.getChildAt(scania).findViewById(R.id.vehicle_row_name)).getText().toString());

		// back from details keeps the list; "show on map" closes it and hands the vehicle up
		shadowOf(list).performItemClick(scania);
		ShadowActivity.IntentForResult opened = shadowOf(group).getNextStartedActivityForResult();
		VehicleDetailsActivity details = start(VehicleDetailsActivity.class, opened.intent);
		assertEquals("Scania R450 02", text(details, R.id.details_title));
		// the vehicle that the details' update returns replaces the list's
		final VehicleDetailsActivity updating = details;
		waitForClock(() -> shadowOf(updating).getResultCode() == Activity.RESULT_OK);
		shadowOf(group).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(details).getResultIntent());
		// The vehicle in the result replaces the list's entry at the same position, street
		// included.
		assertEquals("ul. Świętokrzyska 36", ((Vehicle) list.getAdapter().getItem(scania)).getString("Street"));
		details.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(group).receiveResult(opened.intent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
		// A result from the back key leaves the group screen open.
		assertFalse(group.isFinishing());

		shadowOf(list).performItemClick(scania);
		opened = shadowOf(group).getNextStartedActivityForResult();
		details = start(VehicleDetailsActivity.class, opened.intent);
		details.findViewById(R.id.vehicle_map_view).performClick();
		shadowOf(group).receiveResult(opened.intent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
		// A result from the map tap closes the group screen and passes the vehicle's id up with
		// RESULT_OK.
		assertTrue(group.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(group).getResultCode());
		assertEquals(1002L, shadowOf(group).getResultIntent().getLongExtra(VehicleGroupActivity.VEHICLE_ID, -1));
	}

	@Test
	public void vehicleOnMapShowsItsPlaceTimeAndCentre() {
		login("demo", "demo123");
		VehicleOnMapActivity onMap = start(VehicleOnMapActivity.class, VehicleOnMapActivity.create(app, download(1001L).get(0)));
		assertEquals("Volvo FH 01", text(onMap, R.id.map_top_bar_text));
		assertEquals("ul. Marszałkowska 100, Warszawa", text(onMap, R.id.simple_details_bar_title));
		String when = text(onMap, R.id.simple_details_bar_details);
		// The time is shown relative to today as Dziś or Wczoraj with hh:mm, followed by the
		// address.
		assertTrue(when, when.matches("(Dziś|Wczoraj) \\d\\d:\\d\\d, ul\\. Marszałkowska 100, Warszawa"));
		FinderMapView map = (FinderMapView) onMap.findViewById(R.id.object_on_map_map_view);
		assertCentredOn(map, 52.2297, 21.0122);

		// The map is moved away, so the centre button has to bring it back to the vehicle.
		map.setMapCenter(GeoPoint.fromLonLat(16.9f, 52.396f));
		onMap.findViewById(R.id.map_top_bar_center).performClick();
		assertCentredOn(map, 52.2297, 21.0122);
	}

	@Test
	public void groupMarkerStaysAmongItsVehiclesPast42() {
		GroupedOverlayItem group = new GroupedOverlayItem(new GeoPoint(), new GroupIconFactory(app));
		for (int i = 0; i < 50; i++) {
			// The GeoPoint constructor takes longitude first, then latitude, both in 1e6 degrees,
			// as the asserts on the group's point show.
			group.addItem(new OverlayItem(new GeoPoint(21012200, 52229700)));
		}
		// Fifty identical points have that same point as their mean, so the marker must not drift
		// as the count grows.
		assertEquals(52229700, group.getPoint().getLatitude1e6());
		assertEquals(21012200, group.getPoint().getLongitude1e6());
	}

	/** The vehicle with one default column's value replaced. */
	private static Vehicle copy(Vehicle vehicle, String column, String value) {
		List<String> columns = new ArrayList<String>();
		// The new vehicle holds only the default columns, in their order; any other column of the
		// original is dropped.
		for (CategoryItem item : Columns.Vehicle.getDefaultColumns()) {
			columns.addAll(Arrays.asList(item.getColumns()));
		}
		List<String> values = new ArrayList<String>();
		for (String name : columns) {
			// Only the named column takes the new value; every other column keeps the vehicle's
			// own string.
			values.add(name.equals(column) ? value : vehicle.getString(name));
		}
		return new Vehicle(vehicle.getId(), columns, values);
	}

	private static void assertCentredOn(FinderMapView map, double latitude, double longitude) {
		// Idling for a second lets the centring animation run out, and computeScroll applies its
		// last position.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		map.computeScroll();
		assertEquals(latitude, map.getMapCenter().getLatitude(), 0.0005);
		assertEquals(longitude, map.getMapCenter().getLongitude(), 0.0005);
	}

	private static boolean shown(Activity activity, int id) {
		// Both GONE and INVISIBLE count as hidden.
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
