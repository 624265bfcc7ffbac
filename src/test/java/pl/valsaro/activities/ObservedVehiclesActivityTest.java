/*
 * Drives the observed-vehicles screen under Robolectric. open() logs in through the tab host,
 * takes the first tab's intent and builds the activity controller, and every helper reads views
 * from that screen. Downloads, filtering and icon loads finish off the main thread, so tests poll
 * through waitFor on the list count, the row names or the navigation spinner instead of asserting
 * at once. The app keeps the downloader's lastUpdate and the adapter's SortType in statics. They
 * are reset before each test and, inside tests, lastUpdate is rewritten by reflection to decide
 * whether a refresh may download now, later or not at all. Two tests build a VehiclesOverlay on a
 * bare FinderMapView, with no server, to check grouping per zoom level and focus.
 */
package pl.valsaro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.valsaro.AppTestSupport.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import pl.valsaro.AppTestSupport;
import pl.valsaro.FinderApplication;
import pl.valsaro.adapters.VehiclesListAdapter;
import pl.valsaro.map.FinderMapView;
import pl.valsaro.map.GeoPoint;
import pl.valsaro.map.MapType;
import pl.valsaro.map.overlay.AbstractGroupedViewOverlay;
import pl.valsaro.map.overlay.GroupedOverlayItem;
import pl.valsaro.map.overlay.VehiclesOverlay;
import pl.valsaro.model.Vehicle;
import pl.valsaro.utils.GroupIconFactory;
import pl.valsaro.proauto.R;
import pl.valsaro.view.ObjectDetailsBar;
import pl.valsaro.view.VehicleListRow;

/**
 * The observed vehicles screen (the first tab): the live list and the map, from a login as jan
 * (vehicles 1001-1005) who chooses all his vehicles in the selector.
 */
@RunWith(RobolectricTestRunner.class)
public class ObservedVehiclesActivityTest {

	/**
	 * Set by open() and kept so tests can pause and resume the screen, which starts and stops its
	 * periodic downloads.
	 */
	private ActivityController<ObservedVehiclesActivity> controller;
	private ObservedVehiclesActivity screen;

	/**
	 * Runs before every test, so a sort or a download time changed by one test never reaches the
	 * next.
	 */
	@Before
	public void freshStatics() throws Exception {
		// Static in the app, so they outlive a test here: a fresh app has no last download (kept
		// in real time) and shows the names.
		setLastDownload(0L);
		VehiclesListAdapter.SortType = R.id.vehicle_list_sort_nazwa;
	}

	/** Login as jan, all vehicles chosen in the selector (Next), then the tabs' first tab. */
	private void open() {
		// The tab spec tagged Observed gives the very intent the tab host starts, so the screen
		// gets the same extras as in the app.
		MainTabActivity tabs = AppTestSupport.tabs("jan", "jan123");
		Intent observedTab = shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag("Observed")).getContentAsIntent();
		controller = AppTestSupport.controller(ObservedVehiclesActivity.class, observedTab);
		screen = controller.get();
	}

	private ListView list() {
		return (ListView) screen.findViewById(R.id.vehicles_list_view);
	}

	/**
	 * Both conditions are needed: while a refresh runs the count can already equal the old rows,
	 * so the spinner must also be off.
	 */
	private void waitForList(final int count) {
		waitFor(() -> list().getCount() == count && spinner() != View.VISIBLE);
	}

	/**
	 * Returns the raw visibility constant; callers compare it with VISIBLE or INVISIBLE, the idle
	 * state here.
	 */
	private int spinner() {
		return screen.findViewById(R.id.navigation_progressbar).getVisibility();
	}

	/**
	 * lastUpdate is a static long, hence the null owner. 0 makes the last download look long ago,
	 * so the next refresh goes at once; System.currentTimeMillis() minus a few seconds makes it
	 * recent.
	 */
	private static void setLastDownload(long time) throws Exception {
		Field lastUpdate = VehicleDownloader.class.getDeclaredField("lastUpdate");
		lastUpdate.setAccessible(true);
		lastUpdate.setLong(null, time);
	}

	/**
	 * With no convertView the adapter inflates and binds a new row, so this reads what the adapter
	 * gives for that position, not a row the ListView shows.
	 */
	private VehicleListRow row(int position) {
		return (VehicleListRow) list().getAdapter().getView(position, null, list());
	}

	/**
	 * A hidden field reads as null, so assertNull stands for "not shown", as with the time of a
	 * recently updated vehicle.
	 */
	private static String text(View parent, int id) {
		TextView view = (TextView) parent.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/**
	 * Walks every adapter position, so the result follows the current sort and search filter.
	 */
	private List<String> names() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list().getCount(); i++) {
			names.add(text(row(i), R.id.vehicle_row_name));
		}
		return names;
	}

	/**
	 * Robolectric records the resource a drawable was created from; this gives the left compound
	 * drawable of the name, the engine icon.
	 */
	private static int engineIcon(View row) {
		return shadowOf(((TextView) row.findViewById(R.id.vehicle_row_name)).getCompoundDrawables()[0]).getCreatedFromResId();
	}

	@Test
	public void listShowsObservedVehiclesLive() throws Exception {
		open();
		waitForList(5);
		// Flipper child 0 is the list, 1 the map and 2 the empty text, as the other tests show.
		assertEquals(0, ((ViewFlipper) screen.findViewById(R.id.vehicles_view_flipper)).getDisplayedChild());
		// In name order because freshStatics set SortType to the name sort.
		assertEquals(Arrays.asList("Ford Transit 04", "MAN TGX 03", "Renault Master 05", "Scania R450 02", "Volvo FH 01"), names());
		VehicleListRow scania = row(3);
		assertEquals("ul. Świętokrzyska 36, Warszawa", text(scania, R.id.vehicle_row_details));
		assertTrue(text(scania, R.id.vehicle_row_time).startsWith("Aktualizacja: "));
		// The last row here is the one shown with 34.5 km/h and the engine on.
		assertNull("time hidden when recent", text(row(4), R.id.vehicle_row_time));
		assertEquals("34.5 km/h", text(row(4), R.id.vehicle_row_speed));
		assertEquals(R.drawable.icon_engine_off_small, engineIcon(scania));
		assertEquals(R.drawable.icon_engine_on_small, engineIcon(row(4)));
		// the group's icon (from its IconUrl) once loaded
		waitFor(() -> ((BitmapDrawable) ((ImageView) row(4).findViewById(R.id.vehicle_row_icon)).getDrawable()).getBitmap() != null);
		// a row reused while its vehicle's icon still loads: the late icon stays off the next vehicle
		VehiclesListAdapter adapter = (VehiclesListAdapter) list().getAdapter();
		// The first vehicle's id is mapped to an icon URL whose download is still in flight when
		// the row is rebound.
		String late = AppTestSupport.stub().url() + "/icons/late.png";
		adapter.setIdUrlMapping(Collections.singletonMap(adapter.getItem(0).getId(), late));
		VehicleListRow reused = row(0);
		// The row first bound to position 0, which starts the late download, is rebound to
		// position 1 before that download ends.
		adapter.getView(1, reused, list());
		final boolean[] loaded = { false };
		// A second request for the same URL through the resource cache shows when the late icon
		// has arrived.
		FinderApplication.Tools.getResourceCache().getResourceAsync(late, (url, icon) -> loaded[0] = true);
		waitFor(() -> loaded[0]);
		// Once the icon is there, the reused row, now showing another vehicle, must still have no
		// bitmap.
		assertNull(((BitmapDrawable) ((ImageView) reused.findViewById(R.id.vehicle_row_icon)).getDrawable()).getBitmap());

		// search by plate
		screen.findViewById(R.id.navigation_search).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.vehicles_searchBox).getVisibility());
		search("wa 6", "Scania R450 02");
		search("", "Ford Transit 04", "MAN TGX 03", "Renault Master 05", "Scania R450 02", "Volvo FH 01");

		// sort by driver
		screen.findViewById(R.id.navigation_select_sort).performClick();
		// Item 1 of the sort dialog is the driver sort, as the names now read show.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(Arrays.asList("Anna Wójcik", "Jan Kowalski", "Marek Wiśniewski", "Piotr Nowak", "Tomasz Zieliński"), names());

		// the menu refreshes at once (here as if the last download were long ago), with the spinner
		setLastDownload(0L);
		// The options menu is built first, as the app does, before an item of it is clicked.
		screen.onCreateOptionsMenu(new RoboMenu(screen));
		shadowOf(screen).clickMenuItem(R.id.vehicles_menu_referesh);
		// A visible spinner right after the click shows the download started at once, with no 5 s
		// wait.
		assertEquals(View.VISIBLE, spinner());
		waitForList(5);

		// a row opens the details for a result
		shadowOf(list()).performItemClick(1);
		// A row click starts the details screen for a result, not a plain start.
		Intent details = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(VehicleDetailsActivity.class.getName(), details.getComponent().getClassName());
	}

	@Test
	public void aStalledIconDownloadTimesOut() throws Exception {
		open();
		waitForList(5);
		// a server that takes the connection and never answers: after the 20 s read timeout the
		// download fails and is tried again on a new connection
		final ServerSocket stalled = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		final List<Socket> taken = Collections.synchronizedList(new ArrayList<Socket>());
		// Accepts and keeps every connection and never writes. Closing the server socket makes
		// accept throw, which ends the loop and the thread.
		new Thread(() -> {
			try {
				while (true) {
					taken.add(stalled.accept());
				}
			} catch (IOException e) {
			}
		}).start();
		VehiclesListAdapter adapter = (VehiclesListAdapter) list().getAdapter();
		adapter.setIdUrlMapping(Collections.singletonMap(adapter.getItem(0).getId(), "http://127.0.0.1:" + stalled.getLocalPort() + "/icons/x.png"));
		// Binding the first row starts the icon download from the silent server.
		row(0);
		// 30 s leaves room for one 20 s read timeout plus the retry's connection.
		long deadline = System.currentTimeMillis() + 30000;
		// Polls every 100 ms and stops at the second connection or at the deadline.
		while (taken.size() < 2 && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		stalled.close();
		int connections = taken.size();
		for (Socket socket : taken) {
			socket.close();
		}
		// The count is taken right after the wait, so 2 means the retry connected within the
		// deadline, and fewer means it did not.
		assertEquals(2, connections);
	}

	private FinderMapView map() {
		return (FinderMapView) screen.findViewById(R.id.vehicles_map_view);
	}

	/** A tap just inside the marker of the point (markers hang up and right of their point). */
	private void tap(double lat, double lon) {
		FinderMapView map = map();
		Point p = map.getProjection().toPixels(GeoPoint.fromLonLat((float) lon, (float) lat), null, map.getLevel());
		float x = p.x - map.getScrollX() + map.getWidth() / 2 + 5;
		float y = p.y - map.getScrollY() + map.getHeight() / 2 - 5;
		long now = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		// Runs what the touch posted on the main looper before the test reads the bar.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ObjectDetailsBar bar() {
		return (ObjectDetailsBar) screen.findViewById(R.id.vehicles_map_details_view);
	}

	@Test
	public void mapShowsMarkersAndDetails() {
		open();
		waitForList(5);
		// The view-type button switches the flipper from the list to the map.
		screen.findViewById(R.id.navigation_view_type).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ((ViewFlipper) screen.findViewById(R.id.vehicles_view_flipper)).getDisplayedChild());

		// at the start level 1001 and 1002 (360 m apart) share one numbered marker
		tap(52.2297, 21.0122);
		assertEquals(View.VISIBLE, bar().getVisibility());
		assertEquals("Grupa: 2", text(bar(), R.id.vehicle_row_name));
		// A group marker has no trips, so its trips button is gone.
		assertEquals(View.GONE, bar().findViewById(R.id.vehicle_trips).getVisibility());
		// Details of a group open the group screen, not the vehicle details.
		bar().findViewById(R.id.vehicle_details).performClick();
		assertEquals(VehicleGroupActivity.class.getName(), shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());

		// one vehicle: name, address, engine; trips and details
		tap(50.035, 19.97);
		assertEquals("MAN TGX 03", text(bar(), R.id.vehicle_row_name));
		assertEquals(View.VISIBLE, bar().findViewById(R.id.vehicle_trips).getVisibility());
		bar().findViewById(R.id.vehicle_trips).performClick();
		assertEquals(TripsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		bar().findViewById(R.id.vehicle_details).performClick();
		Intent details = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(VehicleDetailsActivity.class.getName(), details.getComponent().getClassName());
		// tapped again: cleared
		tap(50.035, 19.97);
		assertEquals(View.GONE, bar().getVisibility());

		// "show on map" (a tap on the details' small map): the map at city zoom, 1003 focused
		screen.findViewById(R.id.navigation_view_type).performClick();
		// The details screen gets the same intent, and its click on the small map sets the result
		// handed back through receiveResult.
		VehicleDetailsActivity detailsScreen = AppTestSupport.start(VehicleDetailsActivity.class, details);
		detailsScreen.findViewById(R.id.vehicle_map_view).performClick();
		shadowOf(screen).receiveResult(details, shadowOf(detailsScreen).getResultCode(), shadowOf(detailsScreen).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ((ViewFlipper) screen.findViewById(R.id.vehicles_view_flipper)).getDisplayedChild());
		// City zoom means within three levels of the maximum.
		assertTrue(map().getLevel() >= map().getMaxLevel() - 3);
		assertEquals(View.VISIBLE, bar().getVisibility());
		assertEquals("MAN TGX 03", text(bar(), R.id.vehicle_row_name));
	}

	/**
	 * Builds a Vehicle from parallel column-name and value lists, named V plus the id, with the
	 * engine on.
	 */
	private static Vehicle vehicle(long id, GeoPoint at) {
		return new Vehicle(id, Arrays.asList("Name", "Latitude", "Longitude", "EngineOn"), Arrays.asList("V" + id,
				String.valueOf(at.getLatitude()), String.valueOf(at.getLongitude()), "true"));
	}

	@Test
	public void vehiclesMergeBelowTheGroupLevelCachedPerLevel() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FinderMapView map = new FinderMapView(activity);
		// 15 is the group level: below it nearby vehicles merge into one item, at or above it they
		// never do.
		VehiclesOverlay overlay = new VehiclesOverlay(new GroupIconFactory(activity), 15);
		map.addOverlay(overlay);
		map.setLevel(10);
		// B lies 28 px east of A and joins it; C lies 32 px east of their mean and stays apart
		Point a = map.getProjection().toPixels(GeoPoint.fromLonLat(21f, 52f), null, 10);
		GeoPoint pa = map.getProjection().fromPixels(a.x, a.y, 10);
		GeoPoint pb = map.getProjection().fromPixels(a.x + 28, a.y, 10);
		overlay.setVehicles(new ArrayList<Vehicle>(Arrays.asList(vehicle(1, pa), vehicle(2, pb),
				vehicle(3, map.getProjection().fromPixels(a.x + 14 + 32, a.y, 10)))));
		List<GroupedOverlayItem> at10 = overlay.getGroupedOverlayItemsForScale();
		assertEquals(2, at10.size());
		assertEquals(2, at10.get(0).getContainerSize());
		// The merged item lies at the mean longitude in 1e6 units, within 1 for integer rounding.
		assertEquals((pa.getLongitude1e6() + pb.getLongitude1e6()) / 2, at10.get(0).getPoint().getLongitude1e6(), 1);
		map.setLevel(10.9f);
		// 10.9 falls on level 10, so the same list object comes back from the per-level cache.
		assertSame("one level, one cached grouping", at10, overlay.getGroupedOverlayItemsForScale());
		map.setLevel(11);
		// At level 11 the same three vehicles no longer merge.
		assertEquals(3, overlay.getGroupedOverlayItemsForScale().size());

		// at and above the group level nothing merges, even on one spot
		overlay.setVehicles(new ArrayList<Vehicle>(Arrays.asList(vehicle(1, pa), vehicle(2, pa))));
		map.setLevel(14);
		// At 14, below the group level, two vehicles on one spot make one item.
		assertEquals(1, overlay.getGroupedOverlayItemsForScale().size());
		map.setLevel(15);
		List<GroupedOverlayItem> at15 = overlay.getGroupedOverlayItemsForScale();
		assertEquals(2, at15.size());
		map.setLevel(18);
		// Levels 15 and 18 are both at or above the group level and share one cached grouping.
		assertSame(at15, overlay.getGroupedOverlayItemsForScale());
		overlay.setVehicles(new ArrayList<Vehicle>(Arrays.asList(vehicle(1, pa), vehicle(2, pa))));
		// setVehicles drops the cache even when the new vehicles equal the old ones.
		assertNotSame("new vehicles, new groups", at15, overlay.getGroupedOverlayItemsForScale());
	}

	@Test
	public void focusFollowsTheShownVehicles() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FinderMapView map = new FinderMapView(activity);
		VehiclesOverlay overlay = new VehiclesOverlay(new GroupIconFactory(activity), 15);
		map.addOverlay(overlay);
		final List<GroupedOverlayItem> told = new ArrayList<GroupedOverlayItem>();
		// Records every item the overlay reports; a cleared focus arrives as null.
		overlay.setOnFocusChangeListener((o, item) -> told.add(item));
		map.setLevel(15);
		GeoPoint p1 = GeoPoint.fromLonLat(21f, 52f);
		GeoPoint p2 = GeoPoint.fromLonLat(21.1f, 52f);
		overlay.setVehicles(new ArrayList<Vehicle>(Arrays.asList(vehicle(1, p1), vehicle(2, p2))));
		Point a = map.getProjection().toPixels(p1, null, 15);

		// 5 px left and 5 px below the point, opposite to where markers hang, so no marker is hit.
		overlay.onTouchEvent(a.x - 5, a.y + 5, MotionEvent.ACTION_DOWN);
		assertTrue("a tap beside every marker changes nothing", told.isEmpty());
		// At level 15 the vehicle with id 2 is its own item, so its point comes back.
		assertEquals(p2, overlay.moveFocusToVehicleAndGetGeoPoint(2));
		assertNull("unknown vehicle", overlay.moveFocusToVehicleAndGetGeoPoint(9));
		// new positions replace the markers: the focus goes with the next draw
		overlay.setVehicles(new ArrayList<Vehicle>(Arrays.asList(vehicle(1, p1), vehicle(2, p2))));
		// The draw, on any small canvas, is what moves the focus to the new markers; the old
		// focused item is gone, so the focus is cleared and reported as null.
		overlay.onDraw(new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		assertNull(overlay.getFocused());
		assertNull(told.get(told.size() - 1));
		map.setLevel(14);
		// Below the group level a single vehicle cannot be focused, so null comes back.
		assertNull("below the group level", overlay.moveFocusToVehicleAndGetGeoPoint(2));
	}

	/** The filter runs on its own thread: waits for the rows expected. */
	private void search(String text, String... expected) {
		((TextView) screen.findViewById(R.id.vehicles_searchBox)).setText(text);
		// Waits for the exact list, so an empty text must bring back all five rows.
		waitFor(() -> names().equals(Arrays.asList(expected)));
	}

	@Test
	public void aDownloadKeepsTheSearch() throws Exception {
		open();
		waitForList(5);
		// "an" matches three of the five names.
		search("an", "Ford Transit 04", "MAN TGX 03", "Scania R450 02");
		setLastDownload(0L);
		screen.onCreateOptionsMenu(new RoboMenu(screen));
		shadowOf(screen).clickMenuItem(R.id.vehicles_menu_referesh);
		assertEquals(View.VISIBLE, spinner());
		// Three rows after the download: the new vehicles are filtered by the search still in the
		// box.
		waitForList(3);
	}

	/** The first row's vehicle: each download brings new Vehicle objects. */
	private Object shown() {
		return list().getAdapter().getItem(0);
	}

	private void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/**
	 * INVISIBLE is the spinner's idle state. The same object in the first row means no answer
	 * replaced the vehicles.
	 */
	private void assertNothingSent(Object before) {
		// a download started shows the spinner until its answer has replaced the vehicles
		assertEquals(View.INVISIBLE, spinner());
		assertSame(before, shown());
	}

	/**
	 * Returns the new first vehicle as the baseline for the next check.
	 */
	private Object waitForDownload(final Object before) {
		waitFor(() -> shown() != before && spinner() != View.VISIBLE);
		return shown();
	}

	@Test
	public void downloaderDefersSkipsAndRepeatsWhileShown() throws Exception {
		open();
		waitForList(5);
		screen.onCreateOptionsMenu(new RoboMenu(screen));
		Object shown = shown();
		// a second after the last download a refresh waits 5 s
		setLastDownload(System.currentTimeMillis() - 1000);
		shadowOf(screen).clickMenuItem(R.id.vehicles_menu_referesh);
		assertNothingSent(shown);
		// Reset before the wait so the put-off attempt may download when it fires.
		setLastDownload(0L);
		idle(5);
		shown = waitForDownload(shown);
		// a minute later, but still within 6 s of the last download: skipped
		setLastDownload(System.currentTimeMillis() - 3000);
		// Three seconds since the last download falls within 6 s, so the periodic attempt a minute
		// on is skipped.
		idle(60);
		assertNothingSent(shown);
		// and the next minute it goes
		setLastDownload(0L);
		idle(60);
		shown = waitForDownload(shown);

		// none while the screen is away; back with the same vehicles: the next one a minute on
		controller.pause();
		setLastDownload(0L);
		idle(61);
		controller.resume();
		// Resuming with the same vehicles sends nothing at once; the next download comes a minute
		// later.
		assertNothingSent(shown);
		idle(60);
		waitForDownload(shown);
	}

	/**
	 * Takes the declaring class so private fields of a superclass, such as viewItems of
	 * AbstractGroupedViewOverlay, can be read.
	 */
	private static Object field(Object owner, Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/**
	 * The resource id the map logo image was created from, which follows the map type.
	 */
	private int logo() {
		return shadowOf(((ImageView) screen.findViewById(R.id.nokia_logo)).getDrawable()).getCreatedFromResId();
	}

	/**
	 * Latitude, longitude pairs of the five vehicles; GeoPoint.fromLonLat takes them in the
	 * opposite order.
	 */
	private static final double[][] JAN = { { 52.2297, 21.0122 }, { 52.2318, 21.0088 }, { 50.035, 19.97 }, { 54.38, 18.604 }, { 52.396, 16.9 } };

	@Test
	public void navigationSwitchesMapTypeFitsAllAndShowsWeather() throws Exception {
		open();
		waitForList(5);
		// The list shows the sort button and hides the map-type button; the map swaps them.
		assertEquals(View.VISIBLE, screen.findViewById(R.id.navigation_select_sort).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.navigation_map_type).getVisibility());
		screen.findViewById(R.id.navigation_view_type).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, screen.findViewById(R.id.navigation_select_sort).getVisibility());
		assertEquals(R.drawable.here_blue, logo());

		// map type: saved, the logo follows
		screen.findViewById(R.id.navigation_map_type).performClick();
		// Item 1 of the map-type dialog is SATTELITE, saved in the session preferences and set on
		// the map.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(MapType.SATTELITE, FinderApplication.Tools.getSessionController().getPreferences().getDefaultMapType());
		assertEquals(MapType.SATTELITE, map().getMapType());
		assertEquals(R.drawable.here_white, logo());

		// fit all: every vehicle inside the map
		screen.findViewById(R.id.navigation_show_all).performClick();
		for (double[] v : JAN) {
			Point p = map().getProjection().toPixels(GeoPoint.fromLonLat((float) v[1], (float) v[0]), null, map().getLevel());
			// Each vehicle lies within half the view's width and height of the scroll point, the
			// map's centre, so inside the view.
			assertTrue(Math.abs(p.x - map().getScrollX()) < map().getWidth() / 2 && Math.abs(p.y - map().getScrollY()) < map().getHeight() / 2);
		}

		// weather from the menu: GetWeather's cities on the map, then hidden again
		RoboMenu menu = new RoboMenu(screen);
		screen.onCreateOptionsMenu(menu);
		shadowOf(screen).clickMenuItem(R.id.vehicles_menu_weather);
		// onPrepareOptionsMenu is called again after each click, which is when the weather item's
		// title is updated.
		screen.onPrepareOptionsMenu(menu);
		assertEquals(screen.getString(R.string.hide_weather), menu.findItem(R.id.vehicles_menu_weather).getTitle().toString());
		final Object weather = field(screen, ObservedVehiclesActivity.class, "weatherOverlay");
		// The weather overlay is a private field; its items fill in once the weather answer
		// arrives.
		waitFor(() -> !((List<?>) field(weather, AbstractGroupedViewOverlay.class, "viewItems")).isEmpty());
		shadowOf(screen).clickMenuItem(R.id.vehicles_menu_weather);
		screen.onPrepareOptionsMenu(menu);
		assertEquals(screen.getString(R.string.show_weather), menu.findItem(R.id.vehicles_menu_weather).getTitle().toString());

		AppTestSupport.assertLogoutAsked(screen);
	}

	/** Presses the navigation bar's Menu: the item with that title in the window on top, or null. */
	private View pressMenuFor(String title) {
		screen.findViewById(R.id.navigation_menu).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(screen.getWindowManager())).getViews();
		ArrayList<View> found = new ArrayList<View>();
		windows.get(windows.size() - 1).findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
		return found.isEmpty() ? null : found.get(0);
	}

	@Test
	public void menuButtonOpensTheMenuEveryTime() {
		open();
		waitForList(5);
		// The second press must open the menu again, now with the title switched to hiding the
		// weather.
		pressMenuFor("Pokaż pogodę").performClick();
		assertNotNull(pressMenuFor("Ukryj pogodę"));
	}

	@Test
	public void mapDrawsAboutTheWholePixelCentre() {
		open();
		waitForList(5);
		screen.findViewById(R.id.navigation_view_type).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final List<Float> moves = new ArrayList<Float>();
		map().draw(new Canvas() {
			@Override
			public void translate(float dx, float dy) {
				// Records only the vertical move of each translate.
				moves.add(dy);
			}
		});
		// An odd height makes the check meaningful: h / 2 rounds down in int division.
		assertEquals("an odd height", 1, map().getHeight() % 2);
		// The first translate must be the whole-pixel half height, not a half-pixel value.
		assertEquals(map().getHeight() / 2, moves.get(0), 0);
	}

	/** navigation_add, the selector's menu item, Apply, and its result back here. */
	private void chooseVehicles(int menuItem) {
		screen.findViewById(R.id.navigation_add).performClick();
		// The add button starts the selector for a result with its own request code.
		ShadowActivity.IntentForResult add = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(VehicleSelectorActivity.REQUEST_CODE, add.requestCode);
		// Paused as the screen is while the selector is in front.
		controller.pause();
		final VehicleSelectorActivity selector = AppTestSupport.start(VehicleSelectorActivity.class, add.intent);
		// The selector loads its list off the main thread, so the menu waits until it has rows.
		waitFor(() -> ((ListView) selector.findViewById(R.id.vehicle_selector_list_view)).getCount() > 0);
		shadowOf(selector).clickMenuItem(menuItem);
		shadowOf(Looper.getMainLooper()).idle();
		selector.findViewById(R.id.selector_next).performClick();
		// The selector's result code and intent are handed back to this screen before it resumes.
		shadowOf(screen).receiveResult(add.intent, shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
		controller.resume();
	}

	@Test
	public void addingVehiclesReloadsAndNoneShowsTheEmptyText() throws Exception {
		open();
		waitForList(5);
		chooseVehicles(R.id.vehicle_selector_menu_select_none);
		// With no vehicles chosen the flipper shows its empty text, and the view-type button is
		// gone.
		assertEquals(2, ((ViewFlipper) screen.findViewById(R.id.vehicles_view_flipper)).getDisplayedChild());
		assertEquals(screen.getString(R.string.observed_list_is_empty), text(screen.findViewById(R.id.vehicles_view_flipper), R.id.no_data));
		assertEquals(View.GONE, screen.findViewById(R.id.navigation_view_type).getVisibility());
		// Reset so the reload after choosing all vehicles is not put off.
		setLastDownload(0L);
		chooseVehicles(R.id.vehicle_selector_menu_select_all);
		waitForList(5);
		assertEquals(0, ((ViewFlipper) screen.findViewById(R.id.vehicles_view_flipper)).getDisplayedChild());
	}

	@Test
	public void downloadErrorsShowAToastOrLogOut() throws Exception {
		open();
		waitForList(5);
		screen.onCreateOptionsMenu(new RoboMenu(screen));
		// no connection: a toast, the list stays
		System.setProperty("finder.server", "http://127.0.0.1:1");
		setLastDownload(0L);
		shadowOf(screen).clickMenuItem(R.id.vehicles_menu_referesh);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		// stub() is called again before the next download, which needs a server that answers.
		AppTestSupport.stub();
		assertEquals(screen.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
		assertEquals(5, list().getCount());
		assertTrue(!screen.isFinishing());
		// the server refuses the credentials (code 1): the error logout
		FinderApplication.Tools.getSessionController().getPreferences().setPasswordHash("0");
		setLastDownload(0L);
		shadowOf(screen).clickMenuItem(R.id.vehicles_menu_referesh);
		waitFor(() -> screen.isFinishing());
		Intent error = shadowOf(screen).getNextStartedActivity();
		assertEquals(ServerErrorFullActivity.class.getName(), error.getComponent().getClassName());
		// The code from the server is passed on to the error screen as an extra.
		assertEquals(1, error.getIntExtra(ServerErrorFullActivity.EXTRA_SERVER_ERROR_CODE, 0));
	}
}
