/*
 * Extends Volley's ImageLoader so each image fetch it starts is a ForceCacheImageRequest that can
 * carry an Authorization header. ImageLoader calls makeImageRequest when no cached bitmap exists
 * for a key. The request's listeners pass results back to onGetImageSuccess or onGetImageError
 * under the same cache key, so the bitmap reaches the waiting callers and the image cache.
 */
package ir.fennolin.psp.mana.networking.volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import ir.fennolin.psp.mana.util.ApiUtils;

import java.util.HashMap;
import java.util.Map;

public class ForceCacheImageLoader extends ImageLoader {

    private final Context context;
    /**
     * Set once at construction; when true, each request this loader builds adds the value from
     * ApiUtils.getBasicAuthHeader.
     */
    private final boolean authenticate;

    public ForceCacheImageLoader(Context context, RequestQueue queue, ImageCache imageCache, boolean authenticate) {
        super(queue, imageCache);
        this.context = context;
        this.authenticate = authenticate;
    }

    @Override
    protected Request<Bitmap> makeImageRequest(String requestUrl, int maxWidth, int maxHeight, final ImageView.ScaleType scaleType, final String cacheKey) {
        // Bitmaps are decoded as RGB_565, two bytes per pixel with no alpha channel, so
        // transparency is dropped but memory use is half that of ARGB_8888.
        return new ForceCacheImageRequest(requestUrl,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap bitmap) {
                        onGetImageSuccess(cacheKey, bitmap);
                    }
                }, maxWidth, maxHeight, scaleType, Bitmap.Config.RGB_565, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                onGetImageError(cacheKey, volleyError);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The map is rebuilt on each call, so ApiUtils is asked for the header value each
                // time; without authentication an empty map adds no headers.
                if (authenticate) {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", ApiUtils.getBasicAuthHeader(context));
                    return headers;
                }
                return new HashMap<>();
            }
        };

    }
}
