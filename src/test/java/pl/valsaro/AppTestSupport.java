/*
 * Drives the app end to end in Robolectric. stub points finder.server at the fleet server stub,
 * the start helpers build activities through their lifecycle, and startNext launches whatever an
 * activity started last. login and tabs chain these from the launcher through the login screen and
 * the vehicle selector. waitFor and waitForClock pump the main looper until background requests
 * answer.
 */
package pl.valsaro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import pl.valsaro.activities.LoginActivity;
import pl.valsaro.activities.MainTabActivity;
import pl.valsaro.activities.VehicleDownloader;
import pl.valsaro.activities.VehicleSelectorActivity;
import pl.valsaro.model.Vehicle;
import pl.valsaro.proauto.R;
import pl.valsaro.stub.FleetServerStub;

/**
 * The app's start for the tests: the fleet server stub, the launcher, a login through LoginActivity,
 * and waiting for the app's background requests.
 */
public final class AppTestSupport {

	/**
	 * Shared by every test in the JVM, so all of them reach the same stub.
	 */
	private static FleetServerStub stub;

	private AppTestSupport() {
	}

	/** Starts the stub once per JVM; it sets finder.server to itself. */
	public static FleetServerStub stub() {
		if (stub == null) {
			stub = FleetServerStub.start();
		}
		// This is set on every call, not only the first. Tests point finder.server elsewhere and
		// then call stub again in a finally block to restore it.
		System.setProperty("finder.server", stub.url());
		return stub;
	}

	/** Runs the main looper until the condition holds or 10 s pass. */
	public static void waitFor(Callable<Boolean> condition) {
		// The deadline is 10000 ms from now. The condition is checked before each pump, so a
		// condition that already holds gets one final idle and returns.
		long deadline = System.currentTimeMillis() + 10000;
		try {
			while (!condition.call()) {
				if (System.currentTimeMillis() > deadline) {
					throw new AssertionError("timed out");
				}
				// Each pass runs queued main-looper tasks, then sleeps 10 ms so background threads
				// can post their results.
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
		} catch (Exception e) {
			// Exceptions from the condition or from sleep are rethrown as AssertionError. The
			// timeout's own AssertionError is an Error, so it passes through this catch unwrapped.
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}

	public static <T extends Activity> ActivityController<T> controller(Class<T> activityClass, Intent intent) {
		return Robolectric.buildActivity(activityClass, intent).setup();
	}

	/** The activity that the given one started last, started in its turn. */
	public static Activity startNext(Activity from) {
		// Robolectric's getNextStartedActivity consumes the recorded intent. The intent must name
		// an explicit component, because its class is loaded by name.
		Intent next = shadowOf(from).getNextStartedActivity();
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			return start(c, next);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** From the launcher: the login screen, filled in and sent; waits until it has finished. */
	public static LoginActivity login(String user, String password) {
		stub();
		// Nobody may be logged in at this point. Otherwise the launcher opens another screen and
		// the cast to LoginActivity fails.
		MainTabActivity launcher = start(MainTabActivity.class, new Intent());
		final LoginActivity login = (LoginActivity) startNext(launcher);
		((TextView) login.findViewById(R.id.login_username)).setText(user);
		((TextView) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_button).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The wait ends once the screen finishes or starts another activity. peek leaves
				// that intent in place for the caller's startNext.
				return login.isFinishing() || shadowOf(login).peekNextStartedActivity() != null;
			}
		});
		return login;
	}

	/** Logs in and goes through the startup selector (all vehicles ticked, Next) to the tabs. */
	public static MainTabActivity tabs(String user, String password) {
		final VehicleSelectorActivity selector = (VehicleSelectorActivity) startNext(login(user, password));
		final ListView list = (ListView) selector.findViewById(R.id.vehicle_selector_list_view);
		// Rows arrive from a background request, so select-all runs only after the adapter has at
		// least one.
		waitFor(() -> list.getAdapter().getCount() > 0);
		selector.onCreateOptionsMenu(new RoboMenu(selector));
		shadowOf(selector).clickMenuItem(R.id.vehicle_selector_menu_select_all);
		selector.findViewById(R.id.selector_next).performClick();
		return (MainTabActivity) startNext(selector);
	}

	/** Vehicles as the app gets them: VehicleDownloader's GetObjectData with the default columns. */
	public static List<Vehicle> download(Long... ids) {
		// Every batch that arrives before the loop sees a non-empty list is added, so more than
		// one batch can end up here.
		final List<Vehicle> got = new ArrayList<Vehicle>();
		VehicleDownloader downloader = new VehicleDownloader();
		downloader.setVehicleDownloaderListener(new VehicleDownloader.VehicleDownloaderListener() {
			public void onVehicleDownloadStarted() {
			}

			public void onVehicleDownloadError(int code) {
			}

			public void onVehiclePositionsUpdated(List<Vehicle> vehicles) {
				got.addAll(vehicles);
			}
		});
		downloader.startPeriodicUpdate(true, new HashSet<Long>(Arrays.asList(ids)));
		waitForClock(() -> !got.isEmpty());
		// Stopping here means no further periodic requests run once the vehicles are in.
		downloader.stopPeriodicLocationUpdate();
		return got;
	}

	/** waitFor that runs the clock too: the downloader defers by Handler delays (and 6 s of wall clock). */
	public static void waitForClock(final Callable<Boolean> condition) {
		waitFor(() -> {
			// Each check first moves the main looper's clock on by one second, running any Handler
			// posts that have fallen due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return condition.call();
		});
	}

	/** A screen menu's logout item asks for the confirmation (LoginTest drives the dialog itself). */
	public static void assertLogoutAsked(Activity activity) {
		// Only the dialog's message is checked, and the dialog is left open.
		shadowOf(activity).clickMenuItem(R.id.menu_logout);
		assertEquals(activity.getString(R.string.settings_logout_warning),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
