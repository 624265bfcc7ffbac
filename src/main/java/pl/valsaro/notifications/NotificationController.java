/*
 * Posts one auto-cancelling status-bar notification for a new alarm. Tapping it sends a broadcast
 * and does not open an activity. The class has only static members and a private constructor, so
 * it is never instantiated.
 */
package pl.valsaro.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import pl.valsaro.proauto.R;

/**
 * Manages notifications.
 */
public final class NotificationController {
    //
    // Inner classes
    //
    
    public static class NotificationIds {
        /**
         * Id passed to notify. Posting again with the same id replaces the visible new-alarm
         * notification instead of adding a second one.
         */
        public static final int NEW_ALARM = 1;
    }

    //
    // Constructors 
    //
    
    private NotificationController() {
        // Empty constructor
    }

    //
    // Interface
    //
    
    public static void showNewAlarmNotification(final Context cntx) {
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) cntx.getSystemService(ns);

        CharSequence tickerText = cntx.getText(R.string.notification_new_alarm_title);
        long when = System.currentTimeMillis();

        Notification notification = new Notification(R.drawable.icon, tickerText, when);
        // Auto-cancel removes the notification from the status bar once the user taps it.
        notification.flags = Notification.FLAG_AUTO_CANCEL;

        Context context = cntx.getApplicationContext();
        CharSequence contentTitle = cntx.getText(R.string.notification_new_alarm_title);
        CharSequence contentText = cntx.getText(R.string.notification_new_alarm_description);

        Intent notificationIntent = new Intent("pl.finder.NOTIFICATION_NEW_ALARM");
        // Request code 0 and FLAG_UPDATE_CURRENT make repeated calls reuse one pending broadcast
        // for this action instead of creating another.
        PendingIntent contentIntent = PendingIntent.getBroadcast(cntx, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
        mNotificationManager.notify(NotificationIds.NEW_ALARM, notification);        
    }
}
