// Stand-in for the android-spinnerwheel library's scrolling listener (no registry serves the library),
// under the short name the app calls it by.
package antistatic.spinnerwheel;

/**
 * Told when a wheel starts scrolling (a) and when it finishes (b).
 */
public interface e {
    void a(AbstractWheel wheel);

    void b(AbstractWheel wheel);
}
