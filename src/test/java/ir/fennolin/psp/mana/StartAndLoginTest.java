/*
 * Drives the app's start-up paths end to end on Robolectric against the test backend kept by
 * AppTestCase: the intro, mobile-number login, the referrer step and SMS activation for a new
 * user; the start-up data fetch and its one-day refresh; the rooted-device overlay; optional and
 * forced update dialogs; the hidden demo-server switch, logout, and what an unrecognised token
 * does. Each test moves from screen to screen by tapping views and taking the next started
 * activity with press and next. Several tests change backend settings and put them back in a
 * finally block so later tests see the defaults.
 */
package ir.fennolin.psp.mana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import ir.fennolin.psp.mana.activity.ActivationCodeActivity;
import ir.fennolin.psp.mana.activity.IntroActivity;
import ir.fennolin.psp.mana.activity.MainActivity;
import ir.fennolin.psp.mana.activity.ReagentActivity;
import ir.fennolin.psp.mana.application.ApiEndpoints;
import ir.fennolin.psp.mana.networking.volley.VolleyRequestQueue;
import ir.fennolin.psp.mana.util.PrefsHelper;
import ir.fennolin.psp.mana.util.UserStateStore;

/** Onboarding, login and registration, start-up data, root and update checks, demo switch and logout. */
public class StartAndLoginTest extends AppTestCase {
    /**
     * The login screen's prompt, checked to confirm that a flow has reached the login activity.
     */
    private static final String LOGIN_TEXT = "شماره موبایل خود را وارد کنید";

    /**
     * Taps the button, then returns the activity that the tap started from the given screen. If
     * the tap started nothing, whatever next returns here is passed on.
     */
    private static Activity press(Activity screen, View button) throws ClassNotFoundException {
        tap(button);
        return next(screen);
    }

    /**
     * Signs in once only to get an existing registered number to use as the referrer. It then
     * wipes preferences so the app treats the device as new, while the backend still knows that
     * number.
     */
    @Test
    public void newUserGoesThroughIntroLoginReferrerAndCodeToTheMainMenu() throws Exception {
        String referrer = signIn();
        PrefsHelper.clearAll(context());
        // With preferences cleared, MainActivity hands off straight away to the intro, so the
        // activity under test is the one MainActivity started.
        Activity intro = next(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertTrue(intro instanceof IntroActivity);
        // Three taps on next bring the intro to the page whose text the next assertion expects.
        for (int i = 0; i < 3; i++) tap(intro.findViewById(com.github.paolorotolo.appintro.R.id.next));
        assertTrue(texts(intro).contains("با هر خرید امتیاز بگیرید و سطح خود را بالا ببرید"));
        Activity login = press(intro, intro.findViewById(com.github.paolorotolo.appintro.R.id.done));
        String mobile = newMobile();
        ((EditText) login.findViewById(R.id.mobileNumberEditText)).setText(mobile);
        // A number the backend has not seen before goes to the referrer step instead of straight
        // to the code screen.
        Activity reagent = press(login, login.findViewById(R.id.registerButton));
        assertTrue(reagent instanceof ReagentActivity);
        ((EditText) reagent.findViewById(R.id.reagentMobileNumberEditText)).setText(referrer);
        Activity code = press(reagent, reagent.findViewById(R.id.registerButton2));
        shadowOf(code).getNextStartedActivity(); // its SMS permission request, which the next screen is not
        assertEquals("کد فعال‌سازی ارسال شد", ShadowToast.getTextOfLatestToast());
        EditText codeField = code.findViewById(R.id.activationCodeEditText);
        // The activate button has no id to look it up by, so it is taken as the second child of
        // the code field's parent.
        View activate = ((ViewGroup) codeField.getParent()).getChildAt(1);
        codeField.setText("1"); // a wrong code shows the backend's message
        tap(activate);
        waitFor(() -> "کد فعال‌سازی نادرست است".equals(ShadowToast.getTextOfLatestToast()));
        // The correct code is the last SMS the backend sent to this number.
        codeField.setText(backend.lastSms(mobile));
        MainActivity main = (MainActivity) press(code, activate);
        assertTrue(texts(main).contains("شارژ مستقیم"));
        assertTrue(UserStateStore.isRegistered(main));
        // The stored APPVER must be 10200 once activation has finished.
        assertEquals(10200, PrefsHelper.getInt(main, "APPVER"));
    }

    /**
     * The first setup fetches each start-up list and the PRFS blob. Resuming refetches the bill
     * ids every time, but the feature flags only once PRFS_EPOCH is a day old.
     */
    @Test
    public void startupDataArriveAndAreFetchedAgainOnlyAfterADay() throws Exception {
        signIn();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Every list has to be present before the checks below. Otherwise a fetch still on its way
        // could arrive later and hide whether a resume asked again.
        waitFor(() -> main.wizardData.activeFeatureModel != null && main.wizardData.dataPackageList != null
                && main.wizardData.charityList != null && main.wizardData.supportedBanksList != null
                && main.wizardData.insuranceCountryList != null && main.wizardData.insuranceTripDurationList != null
                && main.wizardData.insuranceCommitmentList != null && main.wizardData.antiVirusList != null
                && main.wizardData.billIdList != null && PrefsHelper.getString(main, "PRFS") != null);
        assertNotNull(PrefsHelper.getString(main, "newtoken"));
        assertTrue(PrefsHelper.getString(main, "PRFS").contains("\"prefix\":\"0912\""));
        // The flags are changed on the backend before the resumes. A later refetch would then show
        // bill as disabled, so an unchanged flag proves that no refetch came back.
        backend.setFeatureDisabled("bill", "پرداخت قبض موقتا ممکن نیست");
        try {
            // An hour later the data held stand; the bill ids are fetched on each resume.
            PrefsHelper.putLong(main, "PRFS_EPOCH", System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1));
            // Clearing the bill ids lets the wait below tell when the resume has fetched them
            // again.
            main.wizardData.billIdList = null;
            controller.pause().resume();
            waitFor(() -> main.wizardData.billIdList != null);
            // The flags were neither answered again nor are they still on their way.
            assertFalse(main.wizardData.activeFeatureModel.getFeatures().getBill().isDisabled());
            // cancelAll is used only to visit every queued request. The filter asserts that none
            // is the features/status call, and because it returns false nothing is cancelled.
            VolleyRequestQueue.getInstance(main).getRequestQueue().cancelAll(request -> {
                assertFalse(request.getUrl().endsWith("features/status"));
                return false;
            });
            // With the stored time a full day back, the next resume has to fetch the flags again
            // and pick up the disabled bill feature.
            PrefsHelper.putLong(main, "PRFS_EPOCH", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1));
            controller.pause().resume();
            waitFor(() -> main.wizardData.activeFeatureModel.getFeatures().getBill().isDisabled());
        } finally {
            // Puts the bill feature back whether or not the assertions passed.
            backend.setFeatureDisabled("bill", null);
        }
    }

    /**
     * Build tags of test-keys mark the device as rooted. A fresh ANDROID_ID gives this run a
     * device id that is distinct from other runs.
     */
    @Test
    public void rootedDeviceIsBlockedUntilTheRiskIsAccepted() throws Exception {
        ShadowBuild.setTags("test-keys");
        Settings.Secure.putString(context().getContentResolver(), Settings.Secure.ANDROID_ID, "rooted-" + newMobile());
        MainActivity main = startMain();
        View overlay = main.findViewById(R.id.overlay_container);
        // The overlay is shown some time after start-up, so the test waits for it rather than
        // checking at once.
        waitFor(() -> overlay.getVisibility() == View.VISIBLE);
        assertTrue(texts(overlay).contains("خطر را می‌پذیرم"));
        tap(overlay.findViewById(R.id.accept_root_risk));
        waitFor(() -> overlay.getVisibility() == View.GONE);
        // Reading with a default of true means the test passes only if accepting the risk actually
        // wrote false under ROOTDEBUG.
        assertFalse(PrefsHelper.getBooleanOrDefault(main, "ROOTDEBUG", true));
    }

    /**
     * The first backend setting offers 1.3.0 as an optional update. Declining it stores that
     * version in LSTVER, and a new start then offers nothing. Raising the second version to 1.3.0
     * turns the offer into a forced dialog over the overlay.
     */
    @Test
    public void updateIsOfferedOnceAndForcedWhenTheVersionIsTooOld() throws Exception {
        backend.setVersions("1.3.0", "1.0.0");
        try {
            MainActivity main = startMain();
            waitFor(() -> ShadowDialog.getLatestDialog() != null);
            AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(texts(offer.getWindow().getDecorView()).contains("نسخه جدید برنامه آماده است. به‌روزرسانی می‌کنید؟"));
            tap(offer.getButton(AlertDialog.BUTTON_NEGATIVE));
            assertEquals("1.3.0", PrefsHelper.getString(main, "LSTVER"));
            // Declined once, that version is not offered again.
            ShadowDialog.reset();
            // Removing the key and waiting for it to come back proves that the new activity's
            // version check has really run. Only then does the absence of a dialog mean anything.
            PrefsHelper.removeKey(main, "NEWUPDVERCODE");
            Robolectric.buildActivity(MainActivity.class).setup();
            waitFor(() -> PrefsHelper.getString(main, "NEWUPDVERCODE") != null);
            assertNull(ShadowDialog.getLatestDialog());

            backend.setVersions("1.3.0", "1.3.0");
            MainActivity old = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor(() -> ShadowDialog.getLatestDialog() != null);
            assertEquals(View.VISIBLE, old.findViewById(R.id.overlay_container).getVisibility());
            AlertDialog forced = (AlertDialog) ShadowDialog.getLatestDialog();
            // The forced dialog has no decline button; only the positive one remains.
            assertEquals(View.GONE, forced.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
            tap(forced.getButton(AlertDialog.BUTTON_POSITIVE));
            // Accepting opens a view intent whose URL ends in the offered version's download path.
            Intent store = shadowOf(old).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertTrue(store.getDataString().endsWith("/download/1.3.0"));
        } finally {
            // Sets the backend's versions back for the other tests.
            backend.setVersions("1.2.0", "1.0.0");
        }
    }

    /**
     * Opens profile item 50, where change_server switches on the demo environment only on the
     * thirteenth tap. Logout then clears registration and goes through a resetWizard MainActivity
     * to the login screen.
     */
    @Test
    public void demoSwitchFlipsOnTheThirteenthTapAndLogoutReturnsToLoginWhereAKnownNumberGetsItsCodeAtOnce() throws Exception {
        MainActivity main = startMain();
        String mobile = PrefsHelper.getString(main, "umn");
        tap(main.findViewById(R.id.profile));
        tapItem(main, 50);
        View changeServer = main.findViewById(R.id.change_server);
        // Twelve taps must leave the switch off, which shows the count is exact and not merely
        // reached.
        for (int i = 0; i < 12; i++) tap(changeServer);
        assertFalse(ApiEndpoints.isDemoEnvironment());
        tap(changeServer);
        assertTrue(ApiEndpoints.isDemoEnvironment());

        tap(main.findViewById(R.id.buttonLogOut));
        assertFalse(UserStateStore.isRegistered(main));
        // Logout restarts MainActivity with the resetWizard action, and that activity in turn
        // opens login.
        MainActivity reset = next(main);
        assertEquals("resetWizard", reset.getIntent().getAction());
        Activity login = next(reset);
        assertTrue(texts(login).contains(LOGIN_TEXT));
        // Only one login screen may be started from the reset activity.
        assertNull(shadowOf(reset).peekNextStartedActivity()); // login opens once
        ((EditText) login.findViewById(R.id.mobileNumberEditText)).setText(mobile);
        String oldCode = backend.lastSms(mobile);
        // A number that is already registered skips the referrer step and goes straight to the
        // code screen. The changed last SMS shows that a new code was sent.
        assertTrue(press(login, login.findViewById(R.id.registerButton)) instanceof ActivationCodeActivity);
        assertFalse(backend.lastSms(mobile).equals(oldCode));
    }

    /**
     * Runs without signIn, so the app opens on the intro. Skip leads to login, where a 7-digit
     * number is refused with a toast and no screen is started.
     */
    @Test
    public void aShortNumberIsRefusedAfterTheSkippedIntro() throws Exception {
        Activity intro = next(Robolectric.buildActivity(MainActivity.class).setup().get());
        Activity login = press(intro, intro.findViewById(com.github.paolorotolo.appintro.R.id.skip));
        ((EditText) login.findViewById(R.id.mobileNumberEditText)).setText("0912345");
        tap(login.findViewById(R.id.registerButton));
        assertEquals("شماره موبایل معتبر نیست", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /**
     * Once the token is replaced by one the backend does not know, MainActivity's start-up calls
     * fail. The app drops the registration and, through the reset activity, reaches login, hence
     * the two next calls.
     */
    @Test
    public void unknownTokenSendsTheUserBackToLogin() throws Exception {
        signIn();
        PrefsHelper.putString(context(), "token", "unknown");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertFalse(UserStateStore.isRegistered(main));
        assertTrue(texts(next(next(main))).contains(LOGIN_TEXT));
    }
}
