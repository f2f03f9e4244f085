/*
 * Lazily creates one shared holder with two Volley queues: one for general requests and one that
 * backs the image loader. General requests go through addToRequestQueue, which overrides retry and
 * caching before it enqueues them. Image requests use the loader or the image queue directly, so
 * that method never touches them.
 */
package ir.fennolin.psp.mana.networking.volley;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * This class is used to hold single instances of the volley request queues and the image loader of the app
 */
public class VolleyRequestQueue
{
    private ForceCacheImageLoader imageLoader;
    private static VolleyRequestQueue instance;
    private RequestQueue requestQueue;
    private RequestQueue imageRequestQueue;

    private VolleyRequestQueue(Context context)
    {
        requestQueue = Volley.newRequestQueue(context);

        imageRequestQueue=Volley.newRequestQueue(context);
        imageLoader=new ForceCacheImageLoader(context,imageRequestQueue,new BitmapLruCache(),true);
    }

    public static synchronized VolleyRequestQueue getInstance(Context context)
    {
        if (instance == null)
        {
            // Keeps the application context, not the caller's, so the singleton does not hold on
            // to an Activity. Because the method is synchronized, two racing first calls still
            // create only one instance.
            instance = new VolleyRequestQueue(context.getApplicationContext());
        }
        return instance;
    }

    public RequestQueue getRequestQueue()
    {
        return requestQueue;
    }

    public RequestQueue getImageRequestQueue(){
        return imageRequestQueue;
    }

    public ForceCacheImageLoader getImageLoader(){
        return imageLoader;
    }

    public <T> void addToRequestQueue(Request<T> req)
    {
        // A 120000 ms timeout with zero retries gives a slow request two minutes, and a failed
        // request is never resent.
        req.setRetryPolicy(new DefaultRetryPolicy(
                120000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Requests sent this way are never answered from Volley's cache and never stored in it.
        req.setShouldCache(false);
        getRequestQueue().add(req);
    }

}
