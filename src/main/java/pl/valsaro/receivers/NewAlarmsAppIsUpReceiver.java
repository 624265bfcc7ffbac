/*
 * Handles two kinds of broadcast. The notification-tap action opens MainTabActivity on the alarms
 * tab, and every other action posts the new-alarm notification instead.
 */
package pl.valsaro.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import pl.valsaro.activities.MainTabActivity;
import pl.valsaro.notifications.NotificationController;

/**
 * While the tabs are up, a new alarm posts the new-alarm notification; tapping that notification
 * opens the tabs on Alarms.
 */
public class NewAlarmsAppIsUpReceiver extends BroadcastReceiver {

	/**
	 * This is the tab index handed to MainTabActivity.create. Tabs opened this way show the
	 * "Alarms" tag.
	 */
	private static final int ALARMS_TAB = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("pl.finder.NOTIFICATION_NEW_ALARM".equals(intent.getAction())) {
			context.startActivity(MainTabActivity.create(context, ALARMS_TAB));
		} else {
			NotificationController.showNewAlarmNotification(context);
		}
	}
}
