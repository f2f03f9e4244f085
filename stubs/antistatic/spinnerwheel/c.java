// Stand-in for the android-spinnerwheel library's changing listener (no registry serves the library),
// under the short name the app calls it by.
package antistatic.spinnerwheel;

/**
 * Told each time a wheel's current item changes.
 */
public interface c {
    void a(AbstractWheel wheel, int oldValue, int newValue);
}
