// Stand-in for the android-spinnerwheel library's changing listener (no registry serves the library).
package antistatic.spinnerwheel;

/**
 * Told each time a wheel's current item changes.
 */
public interface OnWheelChangedListener {
    void onChanged(AbstractWheel wheel, int oldValue, int newValue);
}
