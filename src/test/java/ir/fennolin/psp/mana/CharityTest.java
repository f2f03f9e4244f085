/*
 * Runs the charity screens of MainActivity end to end against the backend. The first test chooses
 * a charity and one of its options, pays with a newly added card, then works the result screen's
 * rating dialog, pin, share and dial actions. The other tests check the bounds on a typed amount,
 * that duplicated option entries still show the known titles, and that a charity the backend
 * disables shows the backend's message and goes nowhere. Each test starts its own MainActivity
 * with startMain and moves through it with tapItem keys, so the taps must follow the screens'
 * order.
 */
package ir.fennolin.psp.mana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v7.app.AlertDialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import ir.fennolin.psp.mana.activity.CharityCompleteResultActivity;
import ir.fennolin.psp.mana.activity.MainActivity;
import ir.fennolin.psp.mana.model.CharityModel;

public class CharityTest extends AppTestCase {
    @Test
    public void donatesToAnOptionOfMahakAndActsOnTheResult() throws Exception {
        // The package is registered in the shadow package manager before startMain, so the app
        // sees it installed from its first screen on.
        PackageInfo bazaar = new PackageInfo();
        bazaar.packageName = "com.farsitel.bazaar";
        shadowOf(context().getPackageManager()).installPackage(bazaar);
        MainActivity main = startMain();
        // Waits for the start-up fetch to fill the list, so that fetch cannot finish later and
        // overwrite the clearing below.
        waitFor(() -> main.wizardData.charityList != null);
        main.wizardData.charityList = null; // the list screen fetches it itself
        tapItem(main, 9);
        waitFor(() -> main.findViewById(98) != null);
        assertTrue(texts(main).containsAll(List.of("کمیته امداد", "محک", "آبشار عاطفه‌ها")));
        tapItem(main, 97);
        assertTrue(texts(main).containsAll(List.of("درمان کودکان", "حمایت از خانواده‌ها")));
        tapItem(main, 99);
        tapItem(main, 105);
        // The result masks the card, keeping the first six and last four digits: 6037991199500012
        // shows as 603799******0012.
        CharityCompleteResultActivity result = pay(main, addCard(main, "6037991199500012", false));
        List<String> shown = texts(result);
        assertTrue(shown.containsAll(List.of("تراکنش موفق", "درمان کودکان", "10,000 ریال", "603799******0012")));
        // The reference number must be exactly twelve digits.
        assertTrue(((TextView) result.findViewById(R.id.referenceNumberTextView)).getText().toString().matches("\\d{12}"));
        // The rating dialog opens over the result and is dismissed before the actions below are
        // tried.
        Dialog rate = ShadowDialog.getLatestDialog();
        assertEquals(context().getString(R.string.rate_app), ((TextView) rate.findViewById(android.R.id.message)).getText().toString());
        rate.dismiss();

        result.findViewById(R.id.pin_layout).performClick();
        waitFor(() -> context().getString(R.string.successful_pin).equals(ShadowToast.getTextOfLatestToast()));
        // Storage permission is granted before the share tap, so the screen goes straight to the
        // chooser instead of asking for it.
        shadowOf(result.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ViewGroup actions = (ViewGroup) result.findViewById(R.id.pin_layout).getParent();
        // Child 1 of the actions row shares: the chooser's inner intent must carry the picture as
        // EXTRA_STREAM.
        actions.getChildAt(1).performClick();
        Intent share = shadowOf(result).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
        // Child 2 of the same row dials.
        actions.getChildAt(2).performClick();
        assertEquals(Intent.ACTION_DIAL, shadowOf(result).getNextStartedActivity().getAction());
    }

    @Test
    public void customAmountMustLieBetween500And50000000() throws Exception {
        MainActivity main = startMain();
        tapItem(main, 9);
        waitFor(() -> main.findViewById(92) != null);
        tapItem(main, 92);
        // An empty field and a lone comma both count as no amount, while 499 and 50000001 each
        // fall just outside the accepted range.
        String[][] cases = {{"", "مبلغ را وارد کنید"}, {",", "مبلغ را وارد کنید"}, {"499", "مبلغ کمک معتبر نیست"}, {"50000001", "مبلغ کمک معتبر نیست"}};
        for (String[] amount : cases) {
            // Each pass opens a fresh dialog because the previous one is dismissed at the end of
            // its pass.
            tapItem(main, 104);
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.charity_amount_editText)).setText(amount[0]);
            ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
            assertEquals(amount[1], ShadowToast.getTextOfLatestToast());
            dialog.dismiss();
        }
        tapItem(main, 104);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.charity_amount_editText)).setText("50000000");
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> main.findViewById(R.id.add_card) != null);
        // The stored amount is ten times the typed number: 50,000,000 typed is kept as
        // 500,000,000.
        assertEquals(500000000, main.wizardData.charityAmount);
    }

    @Test
    public void mahakShowsOnlyTheOptionsItHasCodesFor() throws Exception {
        MainActivity main = startMain();
        // The sixth charity gets its first two options appended again, so its list holds
        // duplicates when the screen opens.
        List<CharityModel> options = main.wizardData.charityList.get(5).getOptions();
        options.addAll(options.subList(0, 2));
        tapItem(main, 9);
        tapItem(main, 97);
        assertTrue(texts(main).containsAll(List.of("درمان کودکان", "حمایت از خانواده‌ها")));
        assertNotNull(main.findViewById(103));
    }

    @Test
    public void aDisabledCharityShowsItsMessageAndStaysOnTheMenu() throws Exception {
        // The backend is told to refuse the feature with this message before the activity starts.
        backend.setFeatureDisabled("charity", "نیکوکاری موقتا در دسترس نیست");
        try {
            MainActivity main = startMain();
            tapItem(main, 9);
            assertEquals("نیکوکاری موقتا در دسترس نیست", ShadowToast.getTextOfLatestToast());
            // With no view 92 the charity screen never opened and the menu is still showing.
            assertNull(main.findViewById(92));
        } finally {
            // Cleared in finally, so the feature is enabled again even when an assertion fails.
            backend.setFeatureDisabled("charity", null);
        }
    }
}
