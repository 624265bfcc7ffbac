/*
 * Runs the alarms screen against the stub. loaded starts AlarmsActivity and waits for its
 * ViewFlipper to leave the loading child, shown reports the current child, and row renders one
 * list row's title. The tests cover the tab list and its map hand-off, a single vehicle's list,
 * the new-alarm notification, parsing of alarms and server dates, the empty, network-error and
 * server-error views, and opening an alarm under another sort type.
 */
package pl.valsaro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowNotificationManager;

import pl.valsaro.AppTestSupport;
import pl.valsaro.FinderApplication;
import pl.valsaro.adapters.VehiclesListAdapter;
import pl.valsaro.model.Alarm;
import pl.valsaro.model.Vehicle;
import pl.valsaro.net.api.GetAlarmsResult;
import pl.valsaro.proauto.R;
import pl.valsaro.utils.TimeUtils;

/** The Alarms tab, one vehicle's alarms, the new-alarm notice, and the rules under them. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {

	/**
	 * One minute in milliseconds, used as the tolerance on the age of a vehicle's last position.
	 */
	private static final long MINUTE = 60000L;

	private static AlarmsActivity loaded(Intent intent) {
		final AlarmsActivity alarms = AppTestSupport.start(AlarmsActivity.class, intent);
		final ViewFlipper flipper = (ViewFlipper) alarms.findViewById(R.id.alarms_switcher);
		// The loading child is shown first, so any other child means the request has answered with
		// data, nothing or an error.
		AppTestSupport.waitFor(() -> flipper.getDisplayedChild() != ViewFlipperHelper.LOADING_VIEW_INDEX);
		return alarms;
	}

	private static int shown(Activity alarms) {
		return ((ViewFlipper) alarms.findViewById(R.id.alarms_switcher)).getDisplayedChild();
	}

	private static String row(Activity alarms, int position) {
		ListView list = (ListView) alarms.findViewById(R.id.alarms_list);
		// The adapter builds a fresh row, so even positions that have not been laid out can be
		// read.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(R.id.alarm_row_name)).getText().toString();
	}

	@Test
	public void alarmsTabListsObservedVehiclesAlarmsWithNamesAndOpensOneOnTheMap() {
		MainTabActivity tabs = AppTestSupport.tabs("jan", "jan123");
		// The tab's intent comes from the TabHost spec tagged "Alarms" and is started as a
		// standalone activity.
		AlarmsActivity alarms = loaded(shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag("Alarms")).getContentAsIntent());

		assertEquals(View.VISIBLE, alarms.findViewById(R.id.alarms_header_for_tab).getVisibility());
		assertEquals(View.GONE, alarms.findViewById(R.id.alarms_header_for_single_view).getVisibility());
		// Child 4 is the one this flipper shows once the list has alarms.
		assertEquals(4, shown(alarms));
		// jan observes 1001-1005: seven alarms in the last 7 days, newest first; 1002's is 9 days old
		ListView list = (ListView) alarms.findViewById(R.id.alarms_list);
		assertEquals(7, list.getAdapter().getCount());
		assertEquals("MAN TGX 03 : Przekroczenie prędkości", row(alarms, 0));
		assertEquals("Volvo FH 01 : Przekroczenie prędkości", row(alarms, 1));

		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent map = shadowOf(alarms).getNextStartedActivity();
		Activity onMap = AppTestSupport.start(VehicleOnMapActivity.class, map);
		assertEquals("MAN TGX 03", ((TextView) onMap.findViewById(R.id.map_top_bar_text)).getText().toString());
		Vehicle vehicle = (Vehicle) map.getSerializableExtra("pl.finder.VEHICLE_PARAM");
		assertEquals(1003, vehicle.getId());
		assertEquals(50.04, vehicle.getFloat("Latitude"), 1e-4);
		assertEquals(19.975, vehicle.getFloat("Longitude"), 1e-4);
		// The expected age is 12 * 60000 = 720000 ms with a 60000 ms tolerance, so any age from 11
		// to 13 minutes passes.
		assertEquals(12 * MINUTE, System.currentTimeMillis() - VehiclesListAdapter.getTime(vehicle), MINUTE);

		// menu: refresh reloads the list, logout asks first
		alarms.onCreateOptionsMenu(new RoboMenu(alarms));
		// Refresh flips back to the loading child at once, before the stub answers, and then
		// returns to child 4.
		shadowOf(alarms).clickMenuItem(R.id.alarms_menu_referesh);
		assertEquals(ViewFlipperHelper.LOADING_VIEW_INDEX, shown(alarms));
		AppTestSupport.waitFor(() -> shown(alarms) == 4);
		AppTestSupport.assertLogoutAsked(alarms);
	}

	@Test
	public void alarmsFromDetailsShowOneVehicleUnderItsNameWithoutPrefix() throws Exception {
		MainTabActivity tabs = AppTestSupport.tabs("jan", "jan123");
		// The details screen needs a real Vehicle, so vehicle 1001 is fetched through download
		// first.
		Activity details = AppTestSupport.start(VehicleDetailsActivity.class, VehicleDetailsActivity.create(tabs, AppTestSupport.download(1001L).get(0)));
		details.findViewById(R.id.details_alarms).performClick();
		Intent intent = shadowOf(details).getNextStartedActivity();
		AlarmsActivity alarms = loaded(intent);

		// Mode 0 hides the tab header, titles the screen with the vehicle's name and drops the
		// name prefix from each row.
		assertEquals(0, alarms.getMode());
		assertEquals(View.GONE, alarms.findViewById(R.id.alarms_header_for_tab).getVisibility());
		assertEquals("Volvo FH 01", ((TextView) alarms.findViewById(R.id.alarms_header_for_single_view_title)).getText().toString());
		assertEquals(2, ((ListView) alarms.findViewById(R.id.alarms_list)).getAdapter().getCount());
		assertEquals("Przekroczenie prędkości", row(alarms, 0));
		assertEquals("Otwarcie drzwi", row(alarms, 1));
	}

	@Test
	public void newAlarmWhileTabsAreUpPostsTheNoticeWhichOpensTheAlarmsTab() throws Exception {
		MainTabActivity tabs = AppTestSupport.tabs("jan", "jan123");
		// The broadcast goes out while the tabs are up. waitFor with an always-true condition just
		// idles the looper once.
		tabs.sendBroadcast(new Intent("pl.finder.NEW_ALARM"));
		AppTestSupport.waitFor(() -> true);

		ShadowNotificationManager manager = shadowOf((NotificationManager) tabs.getSystemService(Context.NOTIFICATION_SERVICE));
		assertEquals(1, manager.size());
		Notification notice = manager.getAllNotifications().get(0);
		assertEquals("Nowy alarm", shadowOf(notice).getContentTitle().toString());
		notice.contentIntent.send();
		AppTestSupport.waitFor(() -> true);

		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertNotNull(open);
		// The tab-opening intent is recorded on the application, not on the tabs. It must carry
		// FLAG_ACTIVITY_NEW_TASK, because Android requires that flag to start an activity from a
		// non-activity context.
		assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		MainTabActivity opened = AppTestSupport.start(MainTabActivity.class, open);
		assertEquals("Alarms", opened.getTabHost().getCurrentTabTag());
	}

	@Test
	public void alarmsResultReadsEachAlarmAndTheServerDate() throws Exception {
		GetAlarmsResult result = new GetAlarmsResult();
		// x is the longitude, y the latitude, and the date uses the /Date(ms+zone)/ form.
		result.fromJSON(new JSONObject("{\"Alarms\":[{\"ObjectID\":1005,\"Date\":\"/Date(1301988000000+0200)/\","
				+ "\"x\":16.86,\"y\":52.405,\"EventDescription\":\"Gwałtowne hamowanie\",\"Address\":\"ul. Bukowska 200\"}]}"));
		Alarm alarm = result.getAlarms().get(0);
		assertEquals(1005, alarm.getId());
		assertEquals(1301988000000L, alarm.getTimestamp());
		assertEquals(16.86, alarm.getLocation().getLongitude(), 1e-5);
		assertEquals(52.405, alarm.getLocation().getLatitude(), 1e-5);
		assertEquals("Gwałtowne hamowanie", alarm.getEventDescription());
		assertEquals("ul. Bukowska 200", alarm.getAddress());
		// The offset does not change the result: "-0500" here and "+0200" above both give
		// 1301988000000, so the number itself is taken as the instant.
		assertEquals(1301988000000L, TimeUtils.parseServerDate("/Date(1301988000000-0500)/"));
		// A date string without the /Date(...)/ wrapper parses to 0 instead of throwing.
		assertEquals(0, TimeUtils.parseServerDate("2011-04-05 09:20:00"));
		// the date the app sends reads back as the same instant
		assertEquals(1301988000000L, TimeUtils.parseServerDate(TimeUtils.getServerFormatDate(1301988000000L)));
	}

	@Test
	public void flipperShowsEmptyErrorAndServerErrorViews() throws Exception {
		MainTabActivity tabs = AppTestSupport.tabs("jan", "jan123");
		// 1002's only alarm is 9 days old
		AlarmsActivity empty = loaded(AlarmsActivity.create(tabs, 1002, System.currentTimeMillis() - 604800000L, 0, "Scania R450 02"));
		assertEquals(ViewFlipperHelper.EMPTY_VIEW_INDEX, shown(empty));

		// Port 0 picks a free local port, and closing the socket at once leaves a port that
		// refuses connections. This produces a network failure rather than an HTTP error.
		ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		closed.close();
		System.setProperty("finder.server", "http://127.0.0.1:" + closed.getLocalPort());
		try {
			AlarmsActivity error = loaded(new Intent(tabs, AlarmsActivity.class));
			assertEquals(ViewFlipperHelper.ERROR_VIEW_INDEX, shown(error));
			// A plain connection failure shows the error child and keeps the activity open.
			assertFalse(error.isFinishing());
		} finally {
			// The finally restores finder.server even when an assertion fails, so the rest of this
			// test reaches the stub.
			AppTestSupport.stub();
		}

		// a user whose permission is gone: the server error view and the logout through the error screen
		FinderApplication.Tools.doCompleteLogout(empty);
		// the login screen the logout opened; login() opens its own from the launcher
		assertEquals(LoginActivity.class.getName(), shadowOf(empty).getNextStartedActivity().getComponent().getClassName());
		// The second user's alarms request fails with code 2. The activity then shows the
		// server-error child, starts ServerErrorFullActivity with that code, switches its action
		// to pl.finder.LOGOUT and finishes.
		AppTestSupport.login("gosc", "gosc123");
		AlarmsActivity denied = loaded(new Intent(tabs, AlarmsActivity.class));
		assertEquals(ViewFlipperHelper.SERVER_ERROR_VIEW_INDEX, shown(denied));
		Intent error = shadowOf(denied).getNextStartedActivity();
		assertEquals(ServerErrorFullActivity.class.getName(), error.getComponent().getClassName());
		assertEquals(2, error.getIntExtra(ServerErrorFullActivity.EXTRA_SERVER_ERROR_CODE, 0));
		assertEquals("pl.finder.LOGOUT", denied.getIntent().getAction());
		assertTrue(denied.isFinishing());
	}

	@Test
	public void alarmOpensOnTheMapWhateverTheListsSortType() {
		MainTabActivity tabs = AppTestSupport.tabs("jan", "jan123");
		AlarmsActivity alarms = loaded(new Intent(tabs, AlarmsActivity.class));
		ListView list = (ListView) alarms.findViewById(R.id.alarms_list);
		// SortType is static and shared by every adapter. It is saved here and restored in finally
		// so other tests keep their order.
		int sort = VehiclesListAdapter.SortType;
		VehiclesListAdapter.SortType = R.id.vehicle_list_sort_kierowca;
		try {
			// With R.id.vehicle_list_sort_kierowca set, row 0 must still open the same vehicle as
			// in the tab test.
			list.performItemClick(list.getChildAt(0), 0, 0);
			Activity onMap = AppTestSupport.start(VehicleOnMapActivity.class, shadowOf(alarms).getNextStartedActivity());
			assertEquals("MAN TGX 03", ((TextView) onMap.findViewById(R.id.map_top_bar_text)).getText().toString());
		} finally {
			VehiclesListAdapter.SortType = sort;
		}
	}
}
