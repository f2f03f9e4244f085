/*
 * Drives MainActivity through its menu, bottom trail, back button and header, checking after each
 * tap which fragment class step returns and which texts trail returns. Each test starts its own
 * main screen with startMain and moves only by taps, onBackPressed and idling the main looper. The
 * order of actions matters, because each assertion checks the state the previous action left. The
 * backend's feature switch is the one piece of shared state a test changes, and a finally block
 * resets it so later tests see the feature enabled.
 */
package ir.fennolin.psp.mana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import ir.fennolin.psp.mana.activity.MainActivity;
import ir.fennolin.psp.mana.fragment.*;
import ir.fennolin.psp.mana.util.PrefsHelper;

/** The main menu, the bottom trail, back and the header. */
public class NavigationTest extends AppTestCase {
    @Test
    public void eachMainMenuItemOpensItsStepAndPutsItselfInTheTrail() throws Exception {
        MainActivity main = startMain();
        // Each row is a menu item view id and the fragment class expected after tapping it; the
        // int casts below rely on the first element being an Integer.
        Object[][] steps = {{1, BillTypeFragment.class}, {2, ChargeOperatorFragment.class}, {3, DirectChargeFragment.class},
                {4, LotteryFragment.class}, {6, DirectDataPackageFragment.class}, {7, PaymentFragment2.class},
                {8, BankAccountFragment.class}, {9, CharityListFragment.class}, {113, InsuranceStepOneFragment.class},
                {117, AntiVirusFragment.class}};
        for (Object[] item : steps) {
            // The item's visible texts are read before the tap, since the trail must afterwards
            // hold exactly those texts.
            List<String> label = texts(main.findViewById(R.id.top_fragment_container).findViewById((int) item[0]));
            tapItem(main, (int) item[0]);
            // Quick charge (7) with nothing pinned goes on from its lookup to the payment step.
            waitFor(() -> item[1] == step(main).getClass());
            // The trail is compared as a whole list, so it must hold this one item only; a
            // leftover entry from the previous pass would fail here.
            assertEquals(label, trail(main));
            // The logo brings back the menu, which the next pass needs in order to find its item
            // in top_fragment_container.
            tap(main.findViewById(R.id.logoImageView));
            assertTrue(step(main) instanceof MainMenuFragment);
        }
    }

    @Test
    public void aDisabledFeatureShowsItsMessageAndTheMenuStillAnswers() throws Exception {
        // Disabling bill with a message makes item 1 refuse to open, and that same text is
        // expected as the latest toast.
        backend.setFeatureDisabled("bill", "پرداخت قبض موقتا ممکن نیست");
        try {
            MainActivity main = startMain();
            tapItem(main, 1);
            assertEquals("پرداخت قبض موقتا ممکن نیست", ShadowToast.getTextOfLatestToast());
            assertTrue(step(main) instanceof MainMenuFragment);
            // A refused item must not be pushed onto the stacked items.
            assertTrue(main.getStackedItems().isEmpty());
            // Item 3 is not under the disabled feature, so the menu still opens it after the
            // refusal.
            tapItem(main, 3);
            assertTrue(step(main) instanceof DirectChargeFragment);
        } finally {
            // Null enables the feature again; the finally block keeps a failed assertion from
            // leaving it disabled for the tests after this one.
            backend.setFeatureDisabled("bill", null);
        }
    }

    @Test
    public void aTrailItemLeadsBackToItsStepAndBackStepsBackUntilLeaving() throws Exception {
        MainActivity main = startMain();
        // Three taps (menu item 3, then 11 and 21 in the steps that follow) end on the payment
        // step with three trail entries.
        tapItem(main, 3);
        tapItem(main, 11);
        tapItem(main, 21);
        assertTrue(step(main) instanceof PaymentFragment2);
        assertEquals(3, trail(main).size());
        // The trail pops down to the tapped key, which its own step shows again.
        tap(main.findViewById(R.id.bottom_fragment_container).findViewById(11));
        assertTrue(step(main) instanceof DirectChargeFragment);
        assertEquals(List.of(main.getString(R.string.item_charge_type_direct)), trail(main));
        // From the direct charge step, back returns to the menu and empties the trail.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(step(main) instanceof MainMenuFragment);
        assertTrue(trail(main).isEmpty());
        // Cleared so the checks below see only activities started by the following back presses.
        shadowOf(main).clearNextStartedActivities();
        // On the menu, the first back only shows the press-again toast and starts nothing; the
        // second back right after it leaves by starting a home-category intent.
        main.onBackPressed();
        assertEquals(main.getString(R.string.double_press_back_button), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        main.onBackPressed();
        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        // The anti-virus list is the item its trail key (118) names.
        tapItem(main, 117);
        // The list fills asynchronously, so the test waits for at least one row before clicking
        // the first.
        waitFor(() -> ((ListView) main.findViewById(R.id.antivirusListView)).getChildCount() > 0);
        ListView list = main.findViewById(R.id.antivirusListView);
        View row = list.getChildAt(0);
        list.performItemClick(row, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(step(main) instanceof PaymentFragment2);
        // Back from payment returns to the anti-virus list, and view 118 must be in the top
        // container again.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(step(main) instanceof AntiVirusFragment);
        assertNotNull(main.findViewById(R.id.top_fragment_container).findViewById(118));
    }

    @Test
    public void theHeaderLeadsHomeBackToTheDashboardAndToTheCampaign() throws Exception {
        MainActivity main = startMain();
        // The profile header opens the dashboard and hides itself while the dashboard shows.
        tap(main.findViewById(R.id.profile));
        assertTrue(step(main) instanceof DashboardFragment);
        assertEquals(List.of(main.getString(R.string.item_dashboard)), trail(main));
        assertEquals(View.GONE, main.findViewById(R.id.profile).getVisibility());
        // The inbox stores the profile, whose empty name counts in the profile badge.
        tapItem(main, 87);
        // The wait ends once USRINFORMATION is in prefs, so the badge count checked below is based
        // on a stored profile.
        waitFor(() -> PrefsHelper.getString(main, "USRINFORMATION") != null);
        // Back goes one step each time: from the inbox to the dashboard, then from the dashboard
        // to the menu.
        tap(main.findViewById(R.id.back_btn));
        assertTrue(step(main) instanceof DashboardFragment);
        tap(main.findViewById(R.id.back_btn));
        assertTrue(step(main) instanceof MainMenuFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.message_badge).getVisibility());
        assertEquals(List.of("1"), texts(main.findViewById(R.id.message_badge)));
        // The wave view opens the campaign step with a two-entry trail, campaign then lottery.
        tap(main.findViewById(R.id.waveLoadingView));
        assertTrue(step(main) instanceof CampaignFragment);
        assertEquals(List.of(main.getString(R.string.item_campaign), main.getString(R.string.item_lottery)), trail(main));
        // The logo empties the trail from any depth, here from two entries.
        tap(main.findViewById(R.id.logoImageView));
        assertTrue(step(main) instanceof MainMenuFragment);
        assertTrue(trail(main).isEmpty());
    }
}
