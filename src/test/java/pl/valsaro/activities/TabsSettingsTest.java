/*
 * Checks the tab screen and the screens it hosts: tab order, labels, font and icons, and the
 * back-twice exit. It covers how the Settings choices of vehicle columns are toggled, reordered by
 * dragging, saved and followed by the details screen, and that they stay with one user across a
 * logout. It also checks the About screen's version and help link, that the test screens open, and
 * the gauges' value clamping and arrow angle. Lists are read through rows(), drags go through
 * drag(), and the gauges' angle is read by recording Canvas.rotate.
 */
package pl.valsaro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTypeface;
import org.robolectric.shadow.api.Shadow;

import pl.valsaro.AppTestSupport;
import pl.valsaro.FinderApplication;
import pl.valsaro.model.Vehicle;
import pl.valsaro.proauto.R;
import pl.valsaro.view.ColumnSelectorListRow;
import pl.valsaro.view.gauge.AbstractAngleGauge;
import pl.valsaro.view.gauge.DistanceWidget;
import pl.valsaro.view.gauge.FuelWidget;
import pl.valsaro.view.gauge.GaugesTestActivity;
import pl.valsaro.view.gauge.PlateWidget;
import pl.valsaro.view.gauge.SpeedometerWidget;
import pl.valsaro.view.gauge.Tachometer;
import pl.valsaro.view.gauge.TemperatureWidget;

/** The tabs, Settings (columns, drag to reorder), About, the test screens, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class TabsSettingsTest {

	/**
	 * Each laid-out row gives its name and + when checked or - when not. The trailing space is
	 * trimmed, so two checked rows read "Paliwo (%)+ Licznik kilometrów+".
	 */
	private static String rows(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			ColumnSelectorListRow row = (ColumnSelectorListRow) list.getChildAt(i);
			sb.append(((TextView) row.findViewById(R.id.column_selector_row_name)).getText()).append(row.isChecked() ? "+ " : "- ");
		}
		return sb.toString().trim();
	}

	/** Presses the row at position from and releases it on y, moving in small steps like a finger. */
	private static void drag(ListView list, int from, float y) {
		// Presses 5 px below the top of the source row, near its left edge.
		float x = 10, y0 = list.getChildAt(from).getTop() + 5;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y0, 0));
		// Four moves, each a quarter of the way and 10 ms apart, then the release at 50 ms on the
		// target y.
		for (int step = 1; step <= 4; step++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 10, MotionEvent.ACTION_MOVE, x, y0 + (y - y0) * step / 4, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		AppTestSupport.waitFor(() -> true);
	}

	/**
	 * Opens the details screen with the app's own intent and returns its root view for row checks.
	 */
	private static View details(MainTabActivity tabs, Vehicle vehicle) {
		return AppTestSupport.start(VehicleDetailsActivity.class, VehicleDetailsActivity.create(tabs, vehicle)).getWindow().getDecorView();
	}

	@Test
	public void fourTabsInOrderAndBackTwiceWithinFiveSecondsExits() {
		MainTabActivity tabs = AppTestSupport.tabs("jan", "jan123");
		TabHost tabHost = tabs.getTabHost();
		assertEquals("Observed", tabHost.getCurrentTabTag());
		List<String> tags = Arrays.asList("Observed", "Alarms", "Settings", "About");
		List<String> labels = Arrays.asList("Pojazdy", "Alarmy", "Ustawienia", "O programie");
		List<Class<?>> contents = Arrays.asList(ObservedVehiclesActivity.class, AlarmsActivity.class, VehicleColumnsSelector.class, AboutActivity.class);
		for (int i = 0; i < 4; i++) {
			tabHost.setCurrentTab(i);
			assertEquals(tags.get(i), tabHost.getCurrentTabTag());
			ShadowTabHost.ShadowTabSpec spec = shadowOf(shadowOf(tabHost).getSpecByTag(tags.get(i)));
			TextView label = (TextView) spec.getIndicatorAsView().findViewById(R.id.tab_indicator_title);
			assertEquals(labels.get(i), label.getText().toString());
			// Robolectric's typeface shadow gives the font family the label was set with.
			assertEquals("TeleGroteskHal.ttf", ((ShadowTypeface) Shadow.extract(label.getTypeface())).getFontDescription().getFamilyName());
			assertNotNull(((ImageView) spec.getIndicatorAsView().findViewById(R.id.tab_indicator_icon)).getDrawable());
			assertEquals(contents.get(i).getName(), spec.getContentAsIntent().getComponent().getClassName());
		}
		assertEquals(R.anim.grow_from_middle, shadowOf(tabs).getPendingTransitionEnterAnimationResourceId());
		assertEquals(R.anim.shrink_to_middle, shadowOf(tabs).getPendingTransitionExitAnimationResourceId());
		// create(tabs, 2) opens the tab screen on index 2, the Settings tab.
		assertEquals("Settings", AppTestSupport.start(MainTabActivity.class, MainTabActivity.create(tabs, 2)).getTabHost().getCurrentTabTag());

		Activity about = AppTestSupport.start(AboutActivity.class, new Intent(tabs, AboutActivity.class));
		// The first finish of a child only shows the press-back toast; the tab screen stays.
		tabs.finishFromChild(about);
		assertEquals(tabs.getString(R.string.press_back_to_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(tabs.isFinishing());
		tabs.finishFromChild(about);
		// A second one right after finishes the tab screen.
		assertTrue(tabs.isFinishing());
	}

	@Test
	public void settingsTabTogglesAndReordersColumnsAndDetailsFollowThem() throws Exception {
		MainTabActivity tabs = AppTestSupport.tabs("jan", "jan123");
		Vehicle volvo = AppTestSupport.download(1001L).get(0);
		Intent settings = shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag("Settings")).getContentAsIntent();
		ActivityController<VehicleColumnsSelector> controller = AppTestSupport.controller(VehicleColumnsSelector.class, settings);
		final ListView list = (ListView) controller.get().findViewById(R.id.column_selection_list_view);
		// Rows come in off the main thread; two columns are shown.
		AppTestSupport.waitFor(() -> list.getChildCount() == 2);
		assertEquals("Paliwo (%)+ Licznik kilometrów+", rows(list));

		// The click unchecks the first column, fuel.
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Dropping the second row on the first row's top swaps them, and the unchecked fuel row
		// moves second.
		drag(list, 1, list.getChildAt(0).getTop() + 5);
		assertEquals("Licznik kilometrów+ Paliwo (%)-", rows(list));
		// The screen is taken down before the details screen opens; the details then follow the
		// changed choice and order.
		controller.pause().stop().destroy();
		View details = details(tabs, volvo);
		assertEquals(View.GONE, details.findViewById(R.id.details_row_fuel).getVisibility());
		assertEquals(View.VISIBLE, details.findViewById(R.id.details_row_odometer).getVisibility());

		// the Settings screen opened again shows the saved order and choice; select all shows both rows
		ActivityController<VehicleColumnsSelector> reopened = AppTestSupport.controller(VehicleColumnsSelector.class, settings);
		VehicleColumnsSelector again = reopened.get();
		final ListView list2 = (ListView) again.findViewById(R.id.column_selection_list_view);
		AppTestSupport.waitFor(() -> list2.getChildCount() == 2);
		assertEquals("Licznik kilometrów+ Paliwo (%)-", rows(list2));
		again.onCreateOptionsMenu(new RoboMenu(again));
		shadowOf(again).clickMenuItem(R.id.columns_menu_select_all);
		AppTestSupport.waitFor(() -> true);
		// Select all checks both columns and keeps the saved order.
		assertEquals("Licznik kilometrów+ Paliwo (%)+", rows(list2));
		reopened.pause();
		details = details(tabs, volvo);
		assertEquals(View.VISIBLE, details.findViewById(R.id.details_row_fuel).getVisibility());
		// The fuel label now shows the vehicle's fuel value.
		assertEquals("Paliwo: 372l", ((TextView) details.findViewById(R.id.details_fuel_label)).getText().toString());
	}

	@Test
	public void oneUsersColumnsDoNotReachTheNextUser() throws Exception {
		MainTabActivity tabs = AppTestSupport.tabs("jan", "jan123");
		Intent settings = shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag("Settings")).getContentAsIntent();
		ActivityController<VehicleColumnsSelector> jans = AppTestSupport.controller(VehicleColumnsSelector.class, settings);
		final ListView list = (ListView) jans.get().findViewById(R.id.column_selection_list_view);
		AppTestSupport.waitFor(() -> list.getChildCount() == 2);
		// Unchecks the second column for the first user only.
		list.performItemClick(list.getChildAt(1), 1, 0);
		jans.pause();
		FinderApplication.Tools.doCompleteLogout(tabs);
		assertEquals(LoginActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());

		tabs = AppTestSupport.tabs("anna", "anna123");
		final ListView annas = (ListView) AppTestSupport.start(VehicleColumnsSelector.class, settings).findViewById(R.id.column_selection_list_view);
		AppTestSupport.waitFor(() -> annas.getChildCount() == 2);
		// The next user sees the default order with both columns checked.
		assertEquals("Paliwo (%)+ Licznik kilometrów+", rows(annas));
		View details = AppTestSupport.start(VehicleDetailsActivity.class, VehicleDetailsActivity.create(tabs, AppTestSupport.download(1005L).get(0))).getWindow().getDecorView();
		// The odometer hidden by the first user stays visible for the next.
		assertEquals(View.VISIBLE, details.findViewById(R.id.details_row_odometer).getVisibility());
	}

	@Test
	public void aboutTabShowsTheVersionAndTheHelpLink() {
		MainTabActivity tabs = AppTestSupport.tabs("jan", "jan123");
		Activity about = AppTestSupport.start(AboutActivity.class, shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag("About")).getContentAsIntent());
		assertEquals("1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
		CharSequence link = ((TextView) about.findViewById(R.id.about_help_link)).getText();
		// The help text carries its link as a URLSpan, checked by its URL.
		URLSpan[] urls = ((Spanned) link).getSpans(0, link.length(), URLSpan.class);
		assertEquals("https://ws2.fleet-service.example/pomoc", urls[0].getURL());
	}

	@Test
	public void testScreensOpen() {
		Activity test = AppTestSupport.start(TestActivity.class, new Intent());
		// The test screen's first content child shows the server error message.
		assertEquals(test.getString(R.string.server_error_message), ((TextView) ((ViewGroup) test.findViewById(android.R.id.content)).getChildAt(0)).getText().toString());
		// The gauge test screen nests its widgets two groups deep; their classes are checked in
		// order.
		ViewGroup gauges = (ViewGroup) ((ViewGroup) ((ViewGroup) AppTestSupport.start(GaugesTestActivity.class, new Intent())
				.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		List<Class<?>> kinds = new ArrayList<Class<?>>();
		for (int i = 0; i < gauges.getChildCount(); i++) {
			kinds.add(gauges.getChildAt(i).getClass());
		}
		assertEquals(Arrays.asList(SpeedometerWidget.class, FuelWidget.class, TemperatureWidget.class, PlateWidget.class,
				DistanceWidget.class, Tachometer.class), kinds);
	}

	/** Records the arrow's rotation; the pin and arrow are drawn by dispatchDraw. */
	private static float angle(AbstractAngleGauge gauge, int value) {
		gauge.setValue(value);
		// An array so the anonymous canvas can write to it; the last rotate wins.
		final float[] angle = new float[1];
		gauge.draw(new Canvas() {
			@Override
			public void rotate(float degrees) {
				angle[0] = degrees;
			}
		});
		return angle[0];
	}

	@Test
	public void gaugesClampTheirValueAndTurnTheArrowLinearly() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SpeedometerWidget speed = new SpeedometerWidget(activity, null);
		FuelWidget fuel = new FuelWidget(activity, null);
		TemperatureWidget temperature = new TemperatureWidget(activity, null);
		// The speedometer turns one degree per unit from 160: 100 gives 260, 300 clamps to 220 and
		// gives 380, and -5 clamps to 0 and gives 160.
		assertEquals(260, angle(speed, 100), 0);
		assertEquals(380, angle(speed, 300), 0);
		assertEquals(220, speed.getValue());
		assertEquals(160, angle(speed, -5), 0);
		assertEquals(0, speed.getValue());
		// Fuel: 50 gives 270, and 150 gives 315, the same as its upper limit.
		assertEquals(270, angle(fuel, 50), 0);
		assertEquals(315, angle(fuel, 150), 0);
		// Temperature: 90 gives 270, and 0 clamps up to 60, which gives 225.
		assertEquals(270, angle(temperature, 90), 0);
		assertEquals(225, angle(temperature, 0), 0);
		assertEquals(60, temperature.getValue());
	}
}
