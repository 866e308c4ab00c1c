/*
 * Receives the system's notification-listener callbacks, ignores posted and removed notifications,
 * and once the listener is connected logs that and publishes itself in the static instance field
 * for other code to reach.
 */
package talreTo.remotePhone;

import android.annotation.SuppressLint;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

@SuppressLint("NewApi")
public class NotificationReceiverService extends NotificationListenerService {

    private final String notificationTag = "RemotePhone";
    
    public static NotificationReceiverService instance;

    @Override
    @SuppressLint("Override")
    public void onNotificationPosted(StatusBarNotification sbn) {
    }

    @Override
    @SuppressLint("Override")
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }
    
    @Override
    public void onListenerConnected() {
		Log.d(notificationTag, "NotificationReceiverService listener connected");
    	instance = this;
    }
}
