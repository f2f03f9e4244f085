/*
 * A callback pair: one method gets a typed result, the other a VolleyError.
 */
package ir.fennolin.psp.mana.networking.volley;

import com.android.volley.VolleyError;

public interface VolleyCallback<T>
{
    void onSuccess(T result);

    void onError(VolleyError error);
}
