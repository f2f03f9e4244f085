/*
 * Keeps the server informed of this device's Firebase messaging token. The stored "SENTFCM" flag
 * records whether the current token reached the server: a token refresh clears it, a successful
 * POST sets it and a failed one clears it again. registerTokenIfNeeded lets other code retry the
 * upload later, and it sends only while the flag is false.
 */
package ir.fennolin.psp.mana.firebase;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import ir.fennolin.psp.mana.api.RequestSender;
import ir.fennolin.psp.mana.application.ApiEndpoints;
import ir.fennolin.psp.mana.networking.volley.VolleyCallback;
import ir.fennolin.psp.mana.util.PrefsHelper;
import ir.fennolin.psp.mana.util.UserStateStore;

import java.util.HashMap;
import java.util.Map;

public class MessagingInstanceIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        PrefsHelper.putBoolean(this, "SENTFCM", false);
        // Unregistered users are skipped, which leaves the flag false so that a later
        // registerTokenIfNeeded call still sends the token.
        if (UserStateStore.isRegistered(this))
            registerTokenWithServer(this);
    }

    private static void registerTokenWithServer(final Context context) {
        String token = FirebaseInstanceId.getInstance().getToken();
        // A null or empty token sends nothing and leaves the flag unchanged.
        if (!TextUtils.isEmpty(token)) {
            Map<String, String> param = new HashMap<>();
            param.put("uid", token);
            RequestSender.sendRequest(context, new VolleyCallback<String>() {
                @Override
                public void onSuccess(String data) {
                    onTokenSaved(data);
                }

                public void onTokenSaved(String data) {
                    PrefsHelper.putBoolean(context, "SENTFCM", true);
                }

                @Override
                public void onError(VolleyError error) {
                    PrefsHelper.putBoolean(context, "SENTFCM", false);
                }
            }, Request.Method.POST, ApiEndpoints.firebaseUserIdPath, param, String.class, true, "fcmTokenRegistration");
        }
    }

    public static void registerTokenIfNeeded(Context context) {
        if (!PrefsHelper.getBooleanOrDefault(context, "SENTFCM", false))
            registerTokenWithServer(context);
    }
}
