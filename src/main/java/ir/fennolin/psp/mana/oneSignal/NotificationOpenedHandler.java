/*
 * Handles a tap on a push notification. It logs an optional custom payload value, starts or brings
 * forward MainActivity through the application context, and logs the id of an action button if one
 * was pressed. The payload value is only logged and is not passed on to the activity.
 */
package ir.fennolin.psp.mana.oneSignal;

import android.content.Intent;
import android.util.Log;

import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import ir.fennolin.psp.mana.activity.MainActivity;
import ir.fennolin.psp.mana.application.PrjApplication;

import org.json.JSONObject;

public class NotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {
    // This fires when a notification is opened by tapping on it.
    @Override
    public void notificationOpened(OSNotificationOpenResult result) {
        OSNotificationAction.ActionType actionType = result.action.type;

        JSONObject data = result.notification.payload.additionalData;
        String customKey;

        if (data != null) {
            // optString with a null fallback returns null when key1 is absent, so nothing is
            // logged in that case.
            customKey = data.optString("key1", null);
            if (customKey != null)
                Log.i("OneSignalExample", "customkey set with value: " + customKey);
        }

        Intent intent = new Intent(PrjApplication.getAppContext(), MainActivity.class);
        // NEW_TASK is required because the start comes from the application context rather than an
        // Activity. REORDER_TO_FRONT brings an existing MainActivity forward instead of stacking
        // another one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
        PrjApplication.getAppContext().startActivity(intent);

        if (actionType == OSNotificationAction.ActionType.ActionTaken) {
            Log.i("OneSignalExample", "Button pressed with id: " + result.action.actionID);
        }
    }
}
