/*
 * Reuses GsonRequest except for the header value: getHeaders still checks needAuth and then calls
 * this getAuthHeader, so only requests built with needAuth true carry the Bearer token.
 */
package ir.fennolin.psp.mana.networking.volley;

import android.content.Context;

import com.android.volley.Response;

import ir.fennolin.psp.mana.util.ApiUtils;

import java.lang.reflect.Type;

/**
 * GsonRequest that authorizes with the Bearer token stored under "newtoken".
 */
public class GsonRequestNewToken<T> extends GsonRequest<T> {

    public GsonRequestNewToken(Context context, int method, String url, String requestBody, Type type, boolean needAuth,
                               Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(context, method, url, requestBody, type, needAuth, listener, errorListener);
    }

    @Override
    protected String getAuthHeader(Context context) {
        return ApiUtils.getBearerAuthHeader(context);
    }
}
