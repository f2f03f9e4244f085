/*
 * Fixes GsonRequest's response type to GenericResponse<T>, so the success listener receives that
 * wrapper. The constructor passes every argument to GsonRequest unchanged, and GsonRequest does
 * all the request work.
 */
package ir.fennolin.psp.mana.networking.volley;

import android.content.Context;

import com.android.volley.Response;

import java.lang.reflect.Type;

public class GsonRequestGenericResponse<T> extends GsonRequest<GenericResponse<T>>
{
    public GsonRequestGenericResponse(Context context, int method, String url, String body, Type type,
                                      boolean useEncryption, Response.Listener<GenericResponse<T>> listener, Response.ErrorListener errorListener)
    {
        super(context, method, url, body, type, useEncryption, listener, errorListener);
    }
}
