/*
 * Checks login against the stub: the launcher's routing, a successful login, refused input, both
 * server-error screens, logout through its dialog, error-code rules and session persistence. send
 * fills and submits the form without waiting, and serverError waits for the error screen and
 * starts it. rows waits for the selector's list to lay out, and click presses a dialog button and
 * then idles.
 */
package pl.valsaro.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.valsaro.AppTestSupport;
import pl.valsaro.FinderApplication;
import pl.valsaro.configuration.AbstractPreferences;
import pl.valsaro.net.JSONResponse;
import pl.valsaro.net.NetworkErrors;
import pl.valsaro.net.api.LoginResult;
import pl.valsaro.proauto.R;
import pl.valsaro.tools.SessionController;
import pl.valsaro.utils.MD5;

/**
 * The login gate, logging in, the server error screens and logging out, from the launcher on the
 * stub.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Test
	public void launcherGate() {
		AppTestSupport.stub();
		MainTabActivity launcher = AppTestSupport.start(MainTabActivity.class, new Intent());
		// With nobody logged in, the launcher finishes at once and starts LoginActivity.
		assertTrue(launcher.isFinishing());
		assertEquals(LoginActivity.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

		AppTestSupport.login("jan", "jan123");
		// Logged in but with no selection yet, the launcher finishes again, this time into the
		// selector.
		launcher = AppTestSupport.start(MainTabActivity.class, new Intent());
		assertTrue(launcher.isFinishing());
		Activity selector = AppTestSupport.startNext(launcher);
		assertEquals(VehicleSelectorActivity.class, selector.getClass());
		ListView list = rows(selector);
		// Ticking row 1 and pressing Next stores a choice. A launcher started after that stays
		// open on the "Observed" tab.
		list.performItemClick(list.getChildAt(1), 1, 1);
		selector.findViewById(R.id.selector_next).performClick();

		launcher = AppTestSupport.start(MainTabActivity.class, new Intent());
		assertFalse(launcher.isFinishing());
		assertEquals("Observed", launcher.getTabHost().getCurrentTabTag());
	}

	@Test
	public void logIn() {
		LoginActivity login = AppTestSupport.login("demo", "demo123");
		SessionController session = FinderApplication.Tools.getSessionController();
		// The stub gives this user id 100. The preferences hold the user name and the MD5 hash of
		// the password.
		assertEquals("100", session.getUserId());
		assertEquals("demo", session.getPreferences().getUsername());
		assertEquals(MD5.get("demo123"), session.getPreferences().getPasswordHash());
		assertTrue(login.isFinishing());
		Activity next = AppTestSupport.startNext(login);
		assertEquals(VehicleSelectorActivity.class, next.getClass());
		assertEquals(next.getString(R.string.next), ((TextView) next.findViewById(R.id.selector_next)).getText().toString());
	}

	/** Logout from a screen's menu, asked first; logging in again keeps the user's choice. */
	@Test
	public void logout() {
		Activity selector = AppTestSupport.startNext(AppTestSupport.login("jan", "jan123"));
		ListView list = rows(selector);
		list.performItemClick(list.getChildAt(1), 1, 1);
		selector.findViewById(R.id.selector_next).performClick();
		MainTabActivity tabs = (MainTabActivity) AppTestSupport.startNext(selector);
		// A second selector is opened over the tabs, so the logout menu is driven from a screen
		// inside them.
		selector = AppTestSupport.start(VehicleSelectorActivity.class, VehicleSelectorActivity.create(tabs, false));
		rows(selector);

		selector.onCreateOptionsMenu(new RoboMenu(selector));
		shadowOf(selector).clickMenuItem(R.id.menu_logout);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(selector.getString(R.string.settings_logout_warning), shadowOf(dialog).getMessage().toString());
		// The negative button cancels the logout: the session and the screen both stay.
		click(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(FinderApplication.Tools.getSessionController().isLoggedIn());
		assertFalse(selector.isFinishing());

		shadowOf(selector).clickMenuItem(R.id.menu_logout);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(FinderApplication.Tools.getSessionController().isLoggedIn());
		// Logout clears the stored hash in user 101's preferences, the id this user received from
		// the stub.
		assertNull(AbstractPreferences.Factory.get(selector, "101").getPasswordHash());
		assertTrue(selector.isFinishing());
		assertEquals("pl.finder.LOGOUT", selector.getIntent().getAction());
		assertEquals(LoginActivity.class.getName(), shadowOf(selector).getNextStartedActivity().getComponent().getClassName());
		// Handing the finished child to the tabs must make the tab host finish as well.
		tabs.finishFromChild(selector);
		assertTrue(tabs.isFinishing());

		LoginActivity login = AppTestSupport.login("jan", "jan123");
		// This time the login screen leads to MainTabActivity rather than the selector shown after
		// the first login.
		assertEquals(MainTabActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void loginRefusals() {
		AppTestSupport.stub();
		// Each pair leaves one field empty. Neither submission may start an activity.
		for (String[] fields : new String[][] {{"demo", ""}, {"", "demo123"}}) {
			LoginActivity login = send(fields[0], fields[1]);
			// A single idle is enough because no request should have been queued.
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(shadowOf(login).getNextStartedActivity());
		}
		// A request would show its progress dialog at once.
		assertNull(ShadowDialog.getLatestDialog());

		// A wrong password reaches the server. The test polls until a toast appears, which must be
		// R.string.invalid_credentials, with the session logged out and the screen still open.
		LoginActivity login = send("demo", "zle");
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		assertEquals(login.getString(R.string.invalid_credentials), ShadowToast.getTextOfLatestToast());
		assertFalse(FinderApplication.Tools.getSessionController().isLoggedIn());
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	/** -2 (an HTTP error status) and 2 (the server refusing the user) open ServerErrorActivity. */
	@Test
	public void serverErrorsAtLogin() {
		String stub = AppTestSupport.stub().url();
		// An extra path segment on the stub's URL gets an HTTP error status, which is error -2.
		System.setProperty("finder.server", stub + "/brak");
		Activity error;
		try {
			error = serverError(send("demo", "demo123"));
		} finally {
			AppTestSupport.stub();
		}
		assertEquals(error.getString(R.string.cannot_connect_to_server), text(error, R.id.server_error_explanation));
		assertEquals("swój login: demo", text(error, R.id.server_error_username));
		// Date and time are checked only by pattern, because their values are the moment of the
		// failure.
		assertTrue(text(error, R.id.server_error_date).matches("data: \\d\\d/\\d\\d/\\d{4}"));
		assertTrue(text(error, R.id.server_error_time).matches("czas: \\d\\d:\\d\\d"));
		// The support phone starts ACTION_DIAL with a tel: URI, and relogin finishes the error
		// screen.
		error.findViewById(R.id.server_error_support_phone).performClick();
		Intent dial = shadowOf(error).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel", dial.getData().getScheme());
		error.findViewById(R.id.server_error_relogin).performClick();
		assertTrue(error.isFinishing());

		// The server refuses this user with code 2, which brings the access-rights explanation and
		// a logout.
		error = serverError(send("zablokowany", "zablokowany123"));
		assertEquals(error.getString(R.string.automatically_logged_out_access_rigts_error), text(error, R.id.server_error_explanation));
		assertFalse(FinderApplication.Tools.getSessionController().isLoggedIn());
	}

	@Test
	public void errorCodes() throws Exception {
		for (int code : new int[] {1, -2, 2, 3}) {
			assertTrue(NetworkErrors.errorRequiresLogout(code));
		}
		for (int code : new int[] {0, -1, -3, NetworkErrors.UNKNOWN}) {
			assertFalse(NetworkErrors.errorRequiresLogout(code));
		}
		// A Result of -5 becomes 1, 2 or 3 by matching the Error text. An unknown text keeps -5,
		// and Result 0 passes through.
		assertEquals(1, result("{\"Result\":-5,\"Error\":\"Incorect user ID, password or checksum\"}"));
		assertEquals(2, result("{\"Result\":-5,\"Error\":\"Error: User hasn't got permission.\"}"));
		assertEquals(3, result("{\"Result\":-5,\"Error\":\"User don't have access to objects\"}"));
		assertEquals(-5, result("{\"Result\":-5,\"Error\":\"Other\"}"));
		assertEquals(0, result("{\"Result\":0,\"Error\":null,\"Response\":{\"Id\":7}}"));
	}

	/** A restarted app is still logged in as the last user, and not after a logout. */
	@Test
	public void sessionRestore() {
		SessionController session = FinderApplication.Tools.getSessionController();
		assertFalse(session.isLoggedIn());
		// login persists the id, so a new SessionController on the same application reads it back.
		// After logout, getUserId is null.
		session.login("101");
		SessionController restarted = new SessionController(RuntimeEnvironment.getApplication());
		assertTrue(restarted.isLoggedIn());
		assertEquals("101", restarted.getUserId());
		session.logout();
		restarted = new SessionController(RuntimeEnvironment.getApplication());
		assertFalse(restarted.isLoggedIn());
		assertNull(restarted.getUserId());
	}

	private static int result(String json) throws Exception {
		// Wrapping a LoginResult parses the full envelope, Result, Error and Response, the same
		// way the app does.
		JSONResponse<LoginResult> response = new JSONResponse<LoginResult>(new LoginResult());
		response.fromJSON(new JSONObject(json));
		return response.getResult();
	}

	/** From the launcher: the login screen filled in and sent, without waiting. */
	private static LoginActivity send(String user, String password) {
		// Each call starts a fresh launcher, which must route to LoginActivity, so nobody may be
		// logged in.
		LoginActivity login = (LoginActivity) AppTestSupport.startNext(AppTestSupport.start(MainTabActivity.class, new Intent()));
		((TextView) login.findViewById(R.id.login_username)).setText(user);
		((TextView) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_button).performClick();
		return login;
	}

	private static Activity serverError(final LoginActivity login) {
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// peek is used so that startNext below can still consume the error intent.
				return shadowOf(login).peekNextStartedActivity() != null;
			}
		});
		Activity error = AppTestSupport.startNext(login);
		assertEquals(ServerErrorActivity.class, error.getClass());
		return error;
	}

	static ListView rows(Activity selector) {
		final ListView list = (ListView) selector.findViewById(R.id.vehicle_selector_list_view);
		AppTestSupport.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The wait is on laid-out children, not adapter count, because callers click
				// list.getChildAt(1), which needs the row views to exist.
				return list.getChildCount() > 0;
			}
		});
		return list;
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling runs whatever the button's handler posted before the caller checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
