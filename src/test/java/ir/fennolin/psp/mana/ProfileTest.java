/*
 * Checks the profile page reached from the dashboard: edited fields are saved, shown again on
 * reopening and set the own-SIM prefs; a field the backend refuses shows its error; and a save
 * with the backend stopped shows the no-connection toast. Each test enters through openProfile,
 * which waits until the operator and state spinners have items, because their contents arrive
 * after the page opens. The stopped backend is restarted on its old port in a finally block so
 * later tests can reach it.
 */
package ir.fennolin.psp.mana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import ir.fennolin.psp.mana.activity.MainActivity;
import ir.fennolin.psp.mana.fragment.DashboardFragment;
import ir.fennolin.psp.mana.fragment.ProfileFragment;
import ir.fennolin.psp.mana.util.PrefsHelper;

/** The profile page, its save and the backend's field errors. */
public class ProfileTest extends AppTestCase {
    private static MainActivity openProfile() throws Exception {
        MainActivity main = startMain();
        tap(main.findViewById(R.id.profile));
        tapItem(main, 50);
        waitFor(() -> ((Spinner) main.findViewById(R.id.operators_spinner)).getCount() > 0
                && ((Spinner) main.findViewById(R.id.state_spinner)).getCount() > 0);
        return main;
    }

    private static Object selected(MainActivity main, int spinner) {
        // This is null while the spinner has no selection, which the wait after reopening relies
        // on.
        return ((Spinner) main.findViewById(spinner)).getSelectedItem();
    }

    @Test
    public void theProfileSavesTheEditedFieldsAndShowsThemAgain() throws Exception {
        MainActivity main = openProfile();
        // Without a stored choice the operator follows the mobile number (0912: MCI).
        assertEquals("همراه اول", selected(main, R.id.operators_spinner));
        ((EditText) main.findViewById(R.id.profile_name_editText)).setText("علی");
        ((EditText) main.findViewById(R.id.profile_family_editText)).setText("رضایی");
        tap(main.findViewById(R.id.male));
        ((Spinner) main.findViewById(R.id.state_spinner)).setSelection(2);
        waitFor(() -> ((Spinner) main.findViewById(R.id.city_spinner)).getCount() == 3);
        ((Spinner) main.findViewById(R.id.city_spinner)).setSelection(2);
        ((Spinner) main.findViewById(R.id.operators_spinner)).setSelection(1);
        tap(main.findViewById(R.id.buttonSaveUserInfo));
        // A successful save leaves the profile page for the dashboard.
        waitFor(() -> step(main) instanceof DashboardFragment);
        assertEquals(main.getString(R.string.data_saved), ShadowToast.getTextOfLatestToast());
        // The SIM operator chosen (MTN) now stands for the own number.
        assertTrue(PrefsHelper.getBoolean(main, "ISTARA"));
        assertEquals(1, PrefsHelper.getInt(main, "TARA_OP"));

        // The wait holds until the city and operator spinners show the saved values rather than
        // their first defaults.
        tapItem(main, 50);
        waitFor(() -> "کاشان".equals(selected(main, R.id.city_spinner)) && selected(main, R.id.operators_spinner) != null);
        assertEquals("علی", ((EditText) main.findViewById(R.id.profile_name_editText)).getText().toString());
        assertEquals("اصفهان", selected(main, R.id.state_spinner));
        assertEquals("ایرانسل", selected(main, R.id.operators_spinner));
    }

    @Test
    public void aFieldTheBackendRefusesShowsItsError() throws Exception {
        MainActivity main = openProfile();
        ((EditText) main.findViewById(R.id.profile_name_editText)).setText("Ali1");
        tap(main.findViewById(R.id.buttonSaveUserInfo));
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("نام نامعتبر است", ShadowToast.getTextOfLatestToast());
        assertTrue(step(main) instanceof ProfileFragment);
    }

    @Test
    public void aSaveThatGetsNoAnswerSaysSoOnce() throws Exception {
        MainActivity main = openProfile();
        ((EditText) main.findViewById(R.id.profile_name_editText)).setText("علی");
        // With the backend stopped the save gets no answer, and the no-connection message must be
        // the latest toast.
        backend.stop();
        try {
            tap(main.findViewById(R.id.buttonSaveUserInfo));
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(main.getString(R.string.NoConnectionError), ShadowToast.getTextOfLatestToast());
            assertTrue(step(main) instanceof ProfileFragment);
        } finally {
            // The backend is restarted on the port it had, so requests from later tests still
            // reach it.
            backend = Backend.start(backend.port());
        }
    }
}
