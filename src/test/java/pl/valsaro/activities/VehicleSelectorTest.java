/*
 * Drives the vehicle selector screen after a login and checks what each choice leaves behind: the
 * tick state of rows, the observed ids in the session preferences, the cached object store's
 * observed set, and the activity's result or next screen. The screen tests read rows through the
 * adapter, click rows and buttons, type into the search box and use the options menu, polling with
 * AppTestSupport.waitFor wherever loading or filtering is asynchronous. Two tests bypass the
 * screen: one builds a tree from hand-made MonitoredObjects and flattens it into sections, and
 * another saves such a map and reads it back through a new store.
 */
package pl.valsaro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import pl.valsaro.AppTestSupport;
import pl.valsaro.FinderApplication;
import pl.valsaro.model.Category;
import pl.valsaro.model.LocalVehicle;
import pl.valsaro.model.MonitoredObject;
import pl.valsaro.proauto.R;
import pl.valsaro.tools.CachedObjectStoreImpl;
import pl.valsaro.utils.tree.FlatListBuilder;
import pl.valsaro.utils.tree.MonitoredObjectTreeBuilder;
import pl.valsaro.utils.tree.TreeManager;

/**
 * Choosing the observed vehicles in VehicleSelectorActivity, on the stub.
 */
@RunWith(RobolectricTestRunner.class)
public class VehicleSelectorTest {

	@Test
	public void chooseAtStartup() {
		final Activity selector = AppTestSupport.startNext(AppTestSupport.login("jan", "jan123"));
		final ListView list = LoginTest.rows(selector);
		// Section headers come before their vehicles, and a vehicle row reads as name plus group
		// path, as built by shown(); groups and vehicles are both in name order.
		assertEquals(Arrays.asList("Serwis", "Ford Transit 04 /Serwis", "Renault Master 05 /Serwis", "Transport",
				"MAN TGX 03 /Transport", "Scania R450 02 /Transport", "Volvo FH 01 /Transport"), shown(list));
		final ImageView icon = (ImageView) list.getChildAt(0).findViewById(R.id.category_header_row_icon);
		// The header icon loads asynchronously, so the test polls until the ImageView has a
		// drawable. Only then does it expect the resource cache to hold the icon under the server
		// URL.
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return icon.getDrawable() != null;
			}
		});
		assertNotNull(FinderApplication.Tools.getResourceCache().getResourceSync(AppTestSupport.stub().url() + "/icons/van.png"));

		list.performItemClick(list.getChildAt(1), 1, 1);
		// The tick is already in the preferences before Next is pressed, so a row click writes the
		// choice straight through.
		assertEquals(Arrays.asList(1004L), prefsIds());
		// The search button toggles the box: this click shows it, and the click below hides it
		// again.
		selector.findViewById(R.id.selector_search).performClick();
		EditText search = (EditText) selector.findViewById(R.id.searchBox);
		assertEquals(View.VISIBLE, search.getVisibility());
		// Upper-case text still matches "Volvo FH 01", and the group header stays above its match.
		// Filtering is not immediate, so the test polls the rows.
		search.setText("VOLVO");
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return shown(list).equals(Arrays.asList("Transport", "Volvo FH 01 /Transport"));
			}
		});
		// Row 1 of the filtered list is the Volvo row. Ticking it adds 1001, while the earlier
		// 1004, now hidden by the filter, stays ticked.
		list.performItemClick(list.getChildAt(1), 1, 1);
		selector.findViewById(R.id.selector_search).performClick();
		assertEquals(View.GONE, search.getVisibility());

		selector.findViewById(R.id.selector_next).performClick();
		assertTrue(selector.isFinishing());
		assertEquals(MainTabActivity.class.getName(), shadowOf(selector).getNextStartedActivity().getComponent().getClassName());
		// Both ticks reach the store's observed set and the preferences' object map, including the
		// tick made while it was hidden by the search.
		assertEquals(new HashSet<Long>(Arrays.asList(1001L, 1004L)), FinderApplication.Tools.getCachedObjectStore().getObservedObjectId());
		assertEquals(2, FinderApplication.Tools.getSessionController().getPreferences().getObjectMap().size());
	}

	/** From the Observed screen: the earlier choice is ticked; back or Apply tells whether it changed. */
	@Test
	public void resultTellsWhetherTheChoiceChanged() {
		Activity selector = AppTestSupport.startNext(AppTestSupport.login("jan", "jan123"));
		ListView list = LoginTest.rows(selector);
		// Sets up an earlier choice of the first vehicle, then moves on to the tab screen, so the
		// second selector has something to show as ticked.
		list.performItemClick(list.getChildAt(1), 1, 1);
		selector.findViewById(R.id.selector_next).performClick();
		Activity tabs = AppTestSupport.startNext(selector);

		// Opened through create(tabs, false), the selector shows "Apply" on its next button and
		// reports through a result code instead of starting the tabs.
		selector = AppTestSupport.start(VehicleSelectorActivity.class, VehicleSelectorActivity.create(tabs, false));
		list = LoginTest.rows(selector);
		assertTrue(checkbox(list, 1).isChecked());
		assertFalse(checkbox(list, 2).isChecked());
		assertEquals(selector.getString(R.string.apply), ((TextView) selector.findViewById(R.id.selector_next)).getText().toString());
		selector.onBackPressed();
		assertTrue(selector.isFinishing());
		// Back with the ticks left as they were gives SELECTED_VEHICLES_SET_NOT_CHANGED.
		assertEquals(VehicleSelectorActivity.SELECTED_VEHICLES_SET_NOT_CHANGED, shadowOf(selector).getResultCode());

		selector = AppTestSupport.start(VehicleSelectorActivity.class, VehicleSelectorActivity.create(tabs, false));
		list = LoginTest.rows(selector);
		// Unticks the earlier vehicle in row 1 and ticks row 2, so the observed set turns from the
		// first vehicle into {1005} and the result is SELECTED_VEHICLES_SET_CHANGED.
		list.performItemClick(list.getChildAt(1), 1, 1);
		list.performItemClick(list.getChildAt(2), 2, 2);
		selector.findViewById(R.id.selector_next).performClick();
		assertTrue(selector.isFinishing());
		assertEquals(VehicleSelectorActivity.SELECTED_VEHICLES_SET_CHANGED, shadowOf(selector).getResultCode());
		assertEquals(new HashSet<Long>(Arrays.asList(1005L)), FinderApplication.Tools.getCachedObjectStore().getObservedObjectId());
	}

	/** Menu: select all / none act on the filtered rows, shown or not; refresh reloads with the ticks. */
	@Test
	public void menu() {
		final VehicleSelectorActivity selector = (VehicleSelectorActivity) AppTestSupport.startNext(AppTestSupport.login("demo", "demo123"));
		final ListView list = LoginTest.rows(selector);
		selector.onCreateOptionsMenu(new RoboMenu(selector));
		shadowOf(selector).clickMenuItem(R.id.vehicle_selector_menu_select_all);
		// Select all with no filter ticks every vehicle of this account: nine ids.
		assertEquals(9, prefsIds().size());
		((EditText) selector.findViewById(R.id.searchBox)).setText("a");
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The count of 11 includes the section headers as well as the vehicles that
				// contain an "a".
				return list.getAdapter().getCount() == 11;
			}
		});
		// Select none acts only on the filtered rows, so the one vehicle without an "a" keeps the
		// tick it got from select all.
		shadowOf(selector).clickMenuItem(R.id.vehicle_selector_menu_select_none);
		// Only "Volvo FH 01" has no "a".
		assertEquals(Arrays.asList(1001L), prefsIds());

		final ViewFlipper switcher = (ViewFlipper) selector.findViewById(R.id.vehicle_selector_switcher);
		shadowOf(selector).clickMenuItem(R.id.vehicle_selector_menu_refresh);
		// Refresh clears the search text at once. The switcher's child 1, the list, shows again
		// only when the reload ends.
		assertEquals("", ((EditText) selector.findViewById(R.id.searchBox)).getText().toString());
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return switcher.getDisplayedChild() == 1;
			}
		});
		// The reloaded rows keep the ticks from before the refresh: DAF, which select none
		// cleared, stays unticked, and Next stores only 1001.
		assertEquals("DAF XF 08 /Chłodnie", shown(list).get(1));
		assertFalse(checkbox(list, 1).isChecked());
		selector.findViewById(R.id.selector_next).performClick();
		assertEquals(new HashSet<Long>(Arrays.asList(1001L)), FinderApplication.Tools.getCachedObjectStore().getObservedObjectId());
	}

	/** A code that requires logout ends in ServerErrorFullActivity; a connection error only in a toast. */
	@Test
	public void serverErrors() throws Exception {
		final Activity selector = AppTestSupport.startNext(AppTestSupport.login("gosc", "gosc123"));
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// This account's vehicle load ends in a code that forces a logout, so the selector
				// finishes by itself and the test polls for that.
				return selector.isFinishing();
			}
		});
		// The finishing selector's own intent carries the logout action.
		assertEquals("pl.finder.LOGOUT", selector.getIntent().getAction());
		Activity error = AppTestSupport.startNext(selector);
		assertEquals(ServerErrorFullActivity.class, error.getClass());
		assertEquals(error.getString(R.string.automatically_logged_out_access_rigts_error),
				((TextView) error.findViewById(R.id.server_error_explanation)).getText().toString());
		// The error screen names the login that was signed out.
		assertEquals("swój login: gosc", ((TextView) error.findViewById(R.id.server_error_username)).getText().toString());
		// Relogin ends the session and sends the user back to the login screen.
		error.findViewById(R.id.server_error_relogin).performClick();
		assertFalse(FinderApplication.Tools.getSessionController().isLoggedIn());
		assertTrue(error.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(error).getNextStartedActivity().getComponent().getClassName());

		final Activity jan = AppTestSupport.startNext(AppTestSupport.login("jan", "jan123"));
		final ListView list = LoginTest.rows(jan);
		// Binding port 0 gets a free port, and closing the socket leaves nothing listening on it.
		// The server address then points at a port where connections are refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("finder.server", "http://127.0.0.1:" + closed.getLocalPort());
		// The count is taken before the refresh, so the wait notices only a new toast and not one
		// shown earlier.
		final int toasts = ShadowToast.shownToastCount();
		try {
			jan.onCreateOptionsMenu(new RoboMenu(jan));
			shadowOf(jan).clickMenuItem(R.id.vehicle_selector_menu_refresh);
			AppTestSupport.waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return ShadowToast.shownToastCount() > toasts;
				}
			});
		} finally {
			// Runs in finally, so it happens even if the wait above throws.
			AppTestSupport.stub();
		}
		assertEquals(jan.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
		assertFalse(jan.isFinishing());
		assertEquals(list, ((ViewFlipper) jan.findViewById(R.id.vehicle_selector_switcher)).getCurrentView());
		// A failed refresh keeps the screen open, the list shown and its seven earlier rows.
		assertEquals(7, list.getAdapter().getCount());
	}

	/** Groups become sections by name, with their icon; vehicles sorted by name; an orphan is dropped. */
	@Test
	public void groupTree() {
		// Input order is mixed on purpose: a vehicle comes before its group, and vehicle 1010
		// names a parent that is not in the list.
		List<MonitoredObject> objects = new ArrayList<MonitoredObject>();
		objects.add(object(1001, 1000000101, "Volvo", "vehicle", ""));
		objects.add(object(1000000101, 0, "Transport", "group", "t.png"));
		objects.add(object(1003, 1000000101, "MAN", "vehicle", ""));
		objects.add(object(1007, 1000000103, "DAF", "vehicle", ""));
		objects.add(object(1000000103, 0, "Chłodnie", "group", "c.png"));
		objects.add(object(1010, 1000000199, "Sierota", "vehicle", ""));
		TreeManager<MonitoredObject> tree = new MonitoredObjectTreeBuilder().build(objects);
		assertEquals(2, tree.getRoot().getChildren().size());
		// The two groups become the root's children, and the orphan is left out of the tree
		// entirely.
		assertNull(tree.getNodeById(1010));

		// Sections follow group names, so "Chłodnie" comes before "Transport" even though
		// Transport came first in the input. Within a section MAN comes before Volvo. A vehicle
		// with an empty icon takes its group's icon, and its sub-name is "/" plus the group name.
		Map<Category, List<LocalVehicle>> map = new FlatListBuilder().build(tree);
		List<String> flat = new ArrayList<String>();
		for (Map.Entry<Category, List<LocalVehicle>> entry : map.entrySet()) {
			flat.add(entry.getKey().getName() + " " + entry.getKey().getIconUrl());
			for (LocalVehicle vehicle : entry.getValue()) {
				flat.add(vehicle.getId() + " " + vehicle.getName() + " " + vehicle.getSubName() + " " + vehicle.getIconUrl());
			}
		}
		assertEquals(Arrays.asList("Chłodnie c.png", "1007 DAF /Chłodnie c.png", "Transport t.png",
				"1003 MAN /Transport t.png", "1001 Volvo /Transport t.png"), flat);
	}

	/** The chosen map and ticks are stored and read back by a restarted app. */
	@Test
	public void storedMapSurvivesRestart() {
		FinderApplication.Tools.getSessionController().login("101");
		List<MonitoredObject> objects = new ArrayList<MonitoredObject>();
		objects.add(object(1000000101, 0, "Transport", "group", "t.png"));
		objects.add(object(1001, 1000000101, "Volvo", "vehicle", ""));
		objects.add(object(1002, 1000000101, "Scania", "vehicle", ""));
		Map<Category, List<LocalVehicle>> map = new FlatListBuilder().build(new MonitoredObjectTreeBuilder().build(objects));
		// After the name sort the section holds Scania then Volvo, so index 1 is Volvo (1001), and
		// that is the row ticked.
		map.values().iterator().next().get(1).setSelected(true);
		FinderApplication.Tools.getCachedObjectStore().setMap(map);
		FinderApplication.Tools.getCachedObjectStore().save();

		// build() makes a new store that reads the saved state, as a restarted app would.
		Map<Category, List<LocalVehicle>> restored = CachedObjectStoreImpl.build().getMap();
		Category category = restored.keySet().iterator().next();
		assertEquals("Transport t.png", category.getName() + " " + category.getIconUrl());
		List<String> vehicles = new ArrayList<String>();
		for (LocalVehicle vehicle : restored.get(category)) {
			vehicles.add(vehicle.getId() + " " + vehicle.getName() + " " + vehicle.getSubName() + " " + vehicle.getIconUrl() + " " + vehicle.isSelected());
		}
		// Both the name order and the tick come back as they were saved.
		assertEquals(Arrays.asList("1002 Scania /Transport t.png false", "1001 Volvo /Transport t.png true"), vehicles);
	}

	private static MonitoredObject object(long id, long parentId, String name, String type, String iconUrl) {
		MonitoredObject object = new MonitoredObject();
		object.setId(id);
		object.setParentId(parentId);
		object.setName(name);
		object.setType(type);
		object.setIconUrl(iconUrl);
		return object;
	}

	private static List<Long> prefsIds() {
		// These are the observed ids in the session preferences, which row clicks update at once.
		return FinderApplication.Tools.getSessionController().getPreferences().getObservedObjectIds();
	}

	private static CheckBox checkbox(ListView list, int child) {
		// child counts laid-out children of the ListView, so index 0 is the first section header
		// and index 1 its first vehicle.
		return (CheckBox) list.getChildAt(child).findViewById(R.id.observed_row_checkbox);
	}

	/** The list's rows as they show when scrolled to: a header's name, or a vehicle's name and group path. */
	private static List<String> shown(ListView list) {
		// getView with no recycled view builds every adapter row afresh, including rows never laid
		// out on screen. A row with a header view is a section, and any other row is a vehicle
		// shown as name, a space, then details.
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(row.findViewById(R.id.category_header_row_header) != null
					? text(row, R.id.category_header_row_header)
					: text(row, R.id.observed_row_name) + " " + text(row, R.id.observed_row_details));
		}
		return rows;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
