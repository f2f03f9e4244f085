// Stand-in for the android-spinnerwheel library's AbstractWheel (no registry serves the library): a
// cyclic wheel over its adapter's item views, turned from code.
package antistatic.spinnerwheel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import antistatic.spinnerwheel.adapters.AbstractWheelAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractWheel extends ViewGroup {
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();
    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Interpolator interpolator = new LinearInterpolator();
    private boolean scrolling;
    private double scrollStart;
    private long scrollTarget;
    private long scrollStartTime;
    private int scrollTime;
    /**
     * The scroll position in items. Item i fills [i, i + 1), so the current item is the one the
     * position is in, counted round the wheel; at rest the position is whole. Turning to lower
     * indexes, the item changes as the wheel leaves one, so a change's old item is where it still
     * nearly is, and scroll() counted from there stops where the listener reckons.
     */
    protected double position;

    /**
     * One step of a scroll, every 16 ms until the scroll time is up.
     */
    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            float fraction = scrollTime <= 0 ? 1 : Math.min(1f, (float) (SystemClock.uptimeMillis() - scrollStartTime) / scrollTime);
            if (fraction < 1) {
                moveTo(scrollStart + (scrollTarget - scrollStart) * interpolator.getInterpolation(fraction));
                handler.postDelayed(this, 16);
            } else {
                scrolling = false;
                moveTo(scrollTarget);
                for (OnWheelScrollListener listener : scrollingListeners)
                    listener.onScrollingFinished(AbstractWheel.this);
            }
        }
    };

    public AbstractWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The adapter's item views become the wheel's children, one for each item.
     */
    public void setViewAdapter(AbstractWheelAdapter adapter) {
        removeAllViews();
        for (int i = 0; i < adapter.getItemsCount(); i++)
            addView(adapter.getItem(i, null, this));
    }

    public void setCurrentItem(int index) {
        moveTo(index);
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    /**
     * Adds a listener told when scrolling starts and finishes.
     */
    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    /**
     * Adds a listener told of each change of the current item.
     */
    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    /**
     * Scrolls from where the wheel is by the given number of items (a negative number goes to lower
     * indexes) over time ms, and stops on the nearest item. A scroll under way is taken over, not
     * finished.
     */
    public void scroll(int items, int time) {
        boolean wasScrolling = cancelScroll();
        scrolling = true;
        scrollStart = position;
        scrollTarget = Math.round(position + items);
        scrollStartTime = SystemClock.uptimeMillis();
        scrollTime = time;
        if (!wasScrolling)
            for (OnWheelScrollListener listener : scrollingListeners)
                listener.onScrollingStarted(this);
        handler.post(step);
    }

    /**
     * Stops scrolling on the current item.
     */
    public void stopScrolling() {
        if (cancelScroll()) {
            moveTo(Math.floor(position));
            for (OnWheelScrollListener listener : scrollingListeners)
                listener.onScrollingFinished(this);
        }
    }

    /**
     * The index of the item the position is in; 0 on an empty wheel.
     */
    private int currentItem() {
        return getChildCount() == 0 ? 0 : (int) Math.floorMod((long) Math.floor(position), (long) getChildCount());
    }

    private void moveTo(double newPosition) {
        int oldItem = currentItem();
        position = newPosition;
        int newItem = currentItem();
        invalidate();
        if (newItem != oldItem)
            for (OnWheelChangedListener listener : changingListeners)
                listener.onChanged(this, oldItem, newItem);
    }

    /**
     * Drops the running scroll without telling the listeners; true if there was one.
     */
    private boolean cancelScroll() {
        handler.removeCallbacks(step);
        boolean wasScrolling = scrolling;
        scrolling = false;
        return wasScrolling;
    }
}
