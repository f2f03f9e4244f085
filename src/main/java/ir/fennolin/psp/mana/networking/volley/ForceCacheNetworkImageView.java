package ir.fennolin.psp.mana.networking.volley;

import android.content.Context;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * NetworkImageView for layouts; given the ForceCacheImageLoader, its images come from the forced
 * cache.
 */
public class ForceCacheNetworkImageView extends NetworkImageView {

    public ForceCacheNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
