package ir.fennolin.psp.mana;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;

import ir.fennolin.psp.mana.activity.MainActivity;

/**
 * Starts the app as its host would, against the backend stand-in, and prints what the first
 * screen shows (README: "Start the app"). Not a test: surefire runs it only when named.
 */
public class AppStart extends AppTestCase {
    @Test
    public void start() throws Exception {
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> true);
        // MainActivity sends a user who isn't signed in on to the screen it starts.
        for (int i = 0; i < 3 && shadowOf(screen).peekNextStartedActivity() != null; i++)
            screen = next(screen);
        System.out.println("Backend stand-in at " + System.getProperty("mana.api.url"));
        System.out.println("First screen: " + screen.getClass().getSimpleName());
        for (String text : texts(screen)) System.out.println("  " + text);
    }
}
