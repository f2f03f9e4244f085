/*
 * Decodes images as ImageRequest does, but replaces the cache entry the server headers would give
 * with one stamped now and valid for a fixed period.
 */
package ir.fennolin.psp.mana.networking.volley;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;

import java.util.concurrent.TimeUnit;

/**
 * ImageRequest whose decoded image is kept in the disk cache for 30 days, whatever cache headers
 * the server sends.
 */
public class ForceCacheImageRequest extends ImageRequest {

    /**
     * 30 days in milliseconds: 2,592,000,000.
     */
    private static final long CACHE_TIME = TimeUnit.DAYS.toMillis(30);

    public ForceCacheImageRequest(String url, Response.Listener<Bitmap> listener, int maxWidth, int maxHeight,
                                  ImageView.ScaleType scaleType, Bitmap.Config decodeConfig,
                                  Response.ErrorListener errorListener) {
        super(url, listener, maxWidth, maxHeight, scaleType, decodeConfig, errorListener);
    }

    @Override
    protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
        Response<Bitmap> parsed = super.parseNetworkResponse(response);
        // A failed decode is returned as is, so no cache entry is made for it.
        if (!parsed.isSuccess()) {
            return parsed;
        }
        Cache.Entry entry = new Cache.Entry();
        entry.data = response.data;
        entry.responseHeaders = response.headers;
        entry.serverDate = System.currentTimeMillis();
        entry.softTtl = entry.serverDate + CACHE_TIME;
        // With ttl equal to softTtl, the entry is either fresh and served without a network call,
        // or expired and fetched again; it is never served while being refreshed.
        entry.ttl = entry.softTtl;
        return Response.success(parsed.result, entry);
    }
}
