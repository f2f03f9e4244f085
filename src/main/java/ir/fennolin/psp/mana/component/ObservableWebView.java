/*
 * Forwards the new horizontal and vertical scroll offsets to one registered callback after WebView
 * has handled the scroll itself.
 */
package ir.fennolin.psp.mana.component;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView that reports each scroll to a callback.
 */
public class ObservableWebView extends WebView {

    private OnScrollChangedCallback onScrollChangedCallback;

    public ObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Holds a single callback, so setting a new one replaces the old; passing null stops the
     * reports.
     */
    public void setOnScrollChangedCallback(OnScrollChangedCallback onScrollChangedCallback) {
        this.onScrollChangedCallback = onScrollChangedCallback;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollChangedCallback != null) {
            // Only the new offsets are passed on; the old ones are dropped.
            onScrollChangedCallback.onScrollChanged(l, t);
        }
    }

    public interface OnScrollChangedCallback {
        void onScrollChanged(int l, int t);
    }
}
