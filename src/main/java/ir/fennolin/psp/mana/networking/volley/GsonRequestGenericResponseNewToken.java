/*
 * Built on GsonRequestNewToken rather than GsonRequest, with the response type fixed to
 * GenericResponse<T>. Every constructor argument goes to GsonRequestNewToken unchanged, so all
 * request behaviour comes from there.
 */
package ir.fennolin.psp.mana.networking.volley;

import android.content.Context;

import com.android.volley.Response;

import java.lang.reflect.Type;

public class GsonRequestGenericResponseNewToken<T> extends GsonRequestNewToken<GenericResponse<T>>
{
    public GsonRequestGenericResponseNewToken(Context context, int method, String url, String body, Type type,
                                              boolean useEncryption, Response.Listener<GenericResponse<T>> listener, Response.ErrorListener errorListener)
    {
        super(context, method, url, body, type, useEncryption, listener, errorListener);
    }
}
