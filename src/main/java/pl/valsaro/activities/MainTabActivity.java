/*
 * Hosts the app's tabs (observed vehicles, alarms, column settings, about) in a TabHost, but only
 * after two gates. With no session it sends the user to login; with no map or no observed vehicle
 * it sends them to vehicle selection, and in both cases it finishes. The new-alarm receiver is
 * registered in onCreate before the gates and unregistered in onDestroy, so the two calls stay
 * paired even when the activity finishes immediately. Back presses coming from child tab
 * activities reach finishFromChild, which requires a second press within five seconds to exit.
 */
package pl.valsaro.activities;

import android.app.Activity;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import pl.valsaro.FinderApplication;
import pl.valsaro.proauto.R;
import pl.valsaro.receivers.NewAlarmsAppIsUpReceiver;

public class MainTabActivity extends TabActivity
{
	/**
	 * Assigned only in the tab-building branch of onCreate; addTab and createIndicatorView read
	 * it, so they must run after that assignment.
	 */
	private TabHost tabHost;
	/**
	 * Time in milliseconds of the last back press that showed the exit toast; 0 means no press is
	 * pending.
	 */
	private long backPressedAt;
	private final static String DEFAULT_TAB_EXTRA = MainTabActivity.class.getName() + "DEFAULT_TAB_EXTRA";
	private final BroadcastReceiver newAlarmsReceiver = new NewAlarmsAppIsUpReceiver();
	private IntentFilter newAlarmsFilter;

	private void initFilters() {
		// Priority 2 sets this receiver's place among ordered-broadcast receivers for the action,
		// where higher priorities receive first.
		newAlarmsFilter = new IntentFilter("pl.finder.NEW_ALARM");
		newAlarmsFilter.setPriority(2);
	}

	private void registerReceivers() {
		registerReceiver(newAlarmsReceiver, newAlarmsFilter);
	}

	private void unregisterReceivers() {
		unregisterReceiver(newAlarmsReceiver);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		initFilters();
		// Registration comes before the login checks, so even a screen that finishes at once holds
		// a registration, which onDestroy releases.
		registerReceivers();

		// check if user is logged. if not send him to the login screen
		if (!FinderApplication.Tools.getSessionController().isLoggedIn()) { // user is not logged in
			startActivity(new Intent(this, LoginActivity.class));
			finish();
		} else if (FinderApplication.Tools.getCachedObjectStore().getMap() == null || FinderApplication.Tools.getCachedObjectStore().getObservedObjectId().isEmpty()) { // map or vehicle not selected
			startActivity(VehicleSelectorActivity.create(this, true));
			finish();
		} else { // user is logged, tabs can be initialized
			setContentView(R.layout.main_tabs);
			tabHost = getTabHost();
			attachObserved();
			attachAlarms();
			attachSettings();
			attachAbout();
			// Tab indices follow the attach order above: 0 observed, 1 alarms, 2 settings, 3
			// about. A missing extra yields -1 and falls back to tab 0.
			int defaultTab = getIntent().getIntExtra(DEFAULT_TAB_EXTRA, -1);
			if (defaultTab == -1) {
				tabHost.setCurrentTab(0);
			} else {
				tabHost.setCurrentTab(defaultTab);
			}
			overridePendingTransition(R.anim.grow_from_middle, R.anim.shrink_to_middle);
		}
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK lets the intent be started from a context that is not an activity.
	 * defaultTab must be one of the indices set by the attach order in onCreate.
	 */
	public static Intent create(Context context, int defaultTab) {
		Intent intent = new Intent(context, MainTabActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(DEFAULT_TAB_EXTRA, defaultTab);
		return intent;
	}

	/**
	 * Tag strings passed to newTabSpec to identify each tab.
	 */
	static class Specs
	{
		public static final String SELECTOR = "Selector";
		public static final String OBSERVED = "Observed";
		public static final String ALARMS = "Alarms";
		public static final String CHAT = "Chat";
		public static final String SETTINGS = "Settings";
		public static final String ABOUT = "About";
	}

	private void attachAlarms()
	{
		addTab(Specs.ALARMS, R.string.main_tab_alarms_tab_title, R.drawable.tab_icon_alarms, AlarmsActivity.class);
	}

	private void attachObserved()
	{
		addTab(Specs.OBSERVED, R.string.main_tab_observed_tab_title, R.drawable.tab_icon_objects,
			ObservedVehiclesActivity.class);
	}

	private void attachSettings()
	{
		addTab(Specs.SETTINGS, R.string.main_tab_settings_tab_title, R.drawable.tab_icon_settings, VehicleColumnsSelector.class);		    
	}

	private void attachAbout() {
		addTab(Specs.ABOUT, R.string.main_tab_about_tab_title, R.drawable.tab_icon_about, AboutActivity.class);
	}

	/**
	 * Each tab hosts a whole activity launched from its own Intent, shown under a custom indicator
	 * view.
	 */
	private <T> void addTab(String tab, int nameResId, int iconId, Class<T> activityClass) {
		tabHost.addTab(tabHost.newTabSpec(tab)
				.setIndicator(createIndicatorView(getText(nameResId),
						getResources().getDrawable(iconId)))
				.setContent(new Intent(this, activityClass)));
	}

	public View createIndicatorView(CharSequence label, Drawable icon) 
	{
		// The view is inflated against the tab widget for layout parameters but not attached to
		// it, because the TabHost adds the indicator itself.
		final View tabIndicator = getLayoutInflater().inflate(R.layout.tab_indicator, tabHost.getTabWidget(), false);

		final TextView tv = (TextView) tabIndicator.findViewById(R.id.tab_indicator_title);
		final Typeface tf = Typeface.createFromAsset(getAssets(), FinderApplication.TypeFaceCommon);
		tv.setText(label);
		tv.setTypeface(tf);
		ImageView iconView = (ImageView) tabIndicator.findViewById(R.id.tab_indicator_icon);
		iconView.setImageDrawable(icon);
		return tabIndicator;
	}

	@Override
	protected void onResume()
	{
		// A RuntimeException from super.onResume is logged and ignored, so the back-press timer
		// below still resets.
		try {
			super.onResume();
		} catch (RuntimeException e) {
			Log.d("MTA","catching runtime exception for not logged-in: "+ e.getMessage());
		}
		// After a resume, the next back press always shows the toast again.
		backPressedAt = 0;
	}

	@Override
	public void finishFromChild(Activity child) {
		// A child activity carrying the logout action, or a full server error screen, closes the
		// tabs on the first press.
		if ("pl.finder.LOGOUT".equals(child.getIntent().getAction()) || 
				child instanceof ServerErrorFullActivity) {
			super.finishFromChild(child);
		} else {
			// Example: a first press at t=100000 with backPressedAt 0 finds 0 < 95000, so it shows
			// the toast and stores 100000. A press at 103000 finds 100000 < 98000 false and exits.
			// A press at 106000 would have shown the toast again.
			if (backPressedAt < System.currentTimeMillis() - 5000) {
				Toast.makeText(this, R.string.press_back_to_exit, Toast.LENGTH_SHORT).show();
				backPressedAt = System.currentTimeMillis();
			} else {
				super.finishFromChild(child);
			}
		}
	}

	@Override
	protected void onDestroy() {
		unregisterReceivers();
		super.onDestroy();
	}
}
