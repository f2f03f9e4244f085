/*
 * Intercepts push notifications before they are shown. It displays each one itself through
 * displayNotification, using an extender that returns the builder unchanged, then logs the
 * resulting Android notification id and reports the notification as consumed.
 */
package ir.fennolin.psp.mana.oneSignal;

import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;

public class OneSignalNotificationExtenderService extends NotificationExtenderService {

    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult notif) {
        boolean consumed = true;

        NotificationExtenderService.OverrideSettings options = new NotificationExtenderService.OverrideSettings();
        options.extender = new NotificationCompat.Extender() {
            @Override
            public NotificationCompat.Builder extend(NotificationCompat.Builder builder) {
                return builder;
            }
        };
        Log.d("OneSignalExample", "Notification displayed with id: " + displayNotification(options).androidNotificationId);

        // Returning true marks the notification as handled here, since displayNotification above
        // has already shown it.
        return consumed;
    }
}
