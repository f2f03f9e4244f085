/*
 * Extends the shared Gson request with optional authorization. getHeaders builds the header map,
 * and the header value comes from getAuthHeader, which subclasses override to change the scheme
 * while keeping the needAuth switch.
 */
package ir.fennolin.psp.mana.networking.volley;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;

import ir.fennolin.psp.mana.util.ApiUtils;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * GeneralGsonRequest that sends the Basic Authorization header when needAuth is true.
 */
public class GsonRequest<T> extends GeneralGsonRequest<T> {

    private final Context context;
    private final boolean needAuth;

    public GsonRequest(Context context, int method, String url, String requestBody, Type type, boolean needAuth,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, requestBody, type, listener, errorListener);
        this.context = context;
        this.needAuth = needAuth;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A new map on each call; when needAuth is false it stays empty, so this class adds no
        // headers.
        Map<String, String> headers = new HashMap<>();
        if (needAuth) {
            headers.put("Authorization", getAuthHeader(context));
        }
        return headers;
    }

    /**
     * Hook for the header value, taken from ApiUtils with the stored context; GsonRequestNewToken
     * overrides it.
     */
    protected String getAuthHeader(Context context) {
        return ApiUtils.getBasicAuthHeader(context);
    }
}
