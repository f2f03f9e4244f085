// Stand-in for the android-spinnerwheel library's scrolling listener (no registry serves the library).
package antistatic.spinnerwheel;

/**
 * Told when a wheel starts scrolling and when it finishes.
 */
public interface OnWheelScrollListener {
    void onScrollingStarted(AbstractWheel wheel);

    void onScrollingFinished(AbstractWheel wheel);
}
