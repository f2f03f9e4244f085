/*
 * Builds the Authorization header values for API requests from stored preferences and maps a
 * Volley error to a message string for the user.
 */
package ir.fennolin.psp.mana.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import ir.fennolin.psp.mana.R;

public class ApiUtils {
    public static String getBasicAuthHeader(Context context) {
        // Joins the stored "umn" and "token" values, the pair saveCredentials writes, as
        // name:token and Base64-encodes them; NO_WRAP keeps the result on one line with no
        // trailing newline, which a header value cannot carry.
        return "Basic " + Base64.encodeToString(String.format("%s:%s", PrefsHelper.getString(context, "umn"), PrefsHelper.getString(context, "token")).getBytes(), Base64.NO_WRAP);
    }

    public static String getBearerAuthHeader(Context context) {
        return "Bearer " + PrefsHelper.getString(context, "newtoken");
    }

    /**
     * The checks run in order and the first match wins; NoConnectionError must stay above
     * NetworkError because Volley makes it a subclass. An error that matches no type but has a
     * message returns that message, otherwise the generic error string.
     */
    public static String getErrorMessage(Context context, VolleyError volleyError) {
        String errorMessage = context.getString(R.string.error);
        if (volleyError instanceof TimeoutError) {
            errorMessage = context.getResources().getString(R.string.TimeoutError);
        } else if (volleyError instanceof AuthFailureError) {
            errorMessage = context.getResources().getString(R.string.AuthFailureError);
        } else if (volleyError instanceof ServerError && volleyError.networkResponse.statusCode < 500) {
            errorMessage = context.getResources().getString(R.string.ClientError);
        } else if (volleyError instanceof ServerError) {
            errorMessage = context.getResources().getString(R.string.ServerError);
        } else if (volleyError instanceof NoConnectionError) {
            errorMessage = context.getResources().getString(R.string.NoConnectionError);
        } else if (volleyError instanceof NetworkError) {
            errorMessage = context.getResources().getString(R.string.NetworkError);
        } else if (volleyError != null && !TextUtils.isEmpty(volleyError.getMessage())) {
            errorMessage = volleyError.getMessage();

        }
        return errorMessage;
    }

}
