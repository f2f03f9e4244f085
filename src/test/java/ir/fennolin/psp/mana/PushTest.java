/*
 * Exercises the app's push and messaging paths: the Firebase token upload and its reset on
 * refresh, userState and scoreMessage pushes with the screen in front and behind, and the
 * OneSignal extender and opened handler. It also covers menu-tap logging to the user log, Firebase
 * Analytics and Adjust, the rating prompt after a result screen, and the SMS receiver that fills
 * in the activation code. Tests feed inputs the way the platform would, by building services,
 * invoking handlers and sending broadcasts. They then read the results through Robolectric
 * shadows, prefs, the local database and logcat. Helpers at the end filter shown dialogs and log
 * lines so tests can count effects.
 */
package ir.fennolin.psp.mana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.adjust.sdk.AdjustFactory;
import com.adjust.sdk.Logger;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.onesignal.NotificationExtenderService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ir.fennolin.psp.mana.activity.EvoucherCompleteResultActivity;
import ir.fennolin.psp.mana.activity.MainActivity;
import ir.fennolin.psp.mana.api.CardApi;
import ir.fennolin.psp.mana.api.ChargeApi;
import ir.fennolin.psp.mana.component.WaveLoadingView;
import ir.fennolin.psp.mana.dao.DbManager;
import ir.fennolin.psp.mana.dao.UserLog;
import ir.fennolin.psp.mana.firebase.MessagingInstanceIDService;
import ir.fennolin.psp.mana.firebase.MessagingServiceMana;
import ir.fennolin.psp.mana.model.AddCardResponse;
import ir.fennolin.psp.mana.model.EVoucherResponse;
import ir.fennolin.psp.mana.model.PaymentModel;
import ir.fennolin.psp.mana.networking.volley.VolleyCallback;
import ir.fennolin.psp.mana.networking.volley.VolleyRequestQueue;
import ir.fennolin.psp.mana.oneSignal.OneSignalNotificationExtenderService;
import ir.fennolin.psp.mana.util.PrefsHelper;
import ir.fennolin.psp.mana.util.UserStateStore;

/** Push messages (Firebase, OneSignal), usage logging, rate-app and the activation code read from SMS. */
public class PushTest extends AppTestCase {

    @Test
    public void thePushTokenGoesToTheServerWhenTheUserIsRegisteredAndAgainWhenRefreshed() throws Exception {
        // Robolectric builds and creates the service so the test can call its refresh callback
        // directly.
        MessagingInstanceIDService service = Robolectric.buildService(MessagingInstanceIDService.class).create().get();
        // Before sign-in a new token waits for the main screen.
        service.onTokenRefresh();
        // The refresh before sign-in does not mark the token as sent.
        assertFalse(PrefsHelper.getBoolean(context(), "SENTFCM"));
        MainActivity main = startMain();
        waitFor(() -> PrefsHelper.getBoolean(main, "SENTFCM"));
        // The backend's stored token for the user's mobile (umn) must equal the current Firebase
        // token.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), backend.pushToken(PrefsHelper.getString(main, "umn")));
        service.onTokenRefresh();
        // A refresh after registration clears SENTFCM first and sets it again once the upload
        // finishes, hence the second wait.
        assertFalse(PrefsHelper.getBoolean(main, "SENTFCM"));
        waitFor(() -> PrefsHelper.getBoolean(main, "SENTFCM"));
    }

    @Test
    public void pushesInFrontStoreTheStateOrNotifyAndTheMainScreenShowsEachQueuedMessageOnce() throws Exception {
        signIn();
        // Sign-in comes first so the main screen starts registered; setup runs create through
        // resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Waits until activeFeatureModel is set before every queued request is canceled below.
        waitFor(() -> main.wizardData.activeFeatureModel != null);
        // The stand-in knows nothing of the pushed state: its answers still due would overwrite it.
        VolleyRequestQueue.getInstance(main).getRequestQueue().cancelAll(request -> true);
        MessagingServiceMana service = Robolectric.buildService(MessagingServiceMana.class).create().get();
        // A state with levelUp true and an empty messageList; its level name and score are checked
        // on the screen later.
        String state = "{\"validated\":true,\"currentScore\":120,\"currentLevelId\":2,\"currentLevelName\":\"نقره‌ای\",\"levelUp\":true,\"levelMaxScore\":300,\"messageList\":[]}";
        // A push carrying only userState stores the state, and score 120 is read back from
        // UserStateStore.
        service.onMessageReceived(new RemoteMessage(Map.of("userState", state)));
        assertEquals(120, (int) UserStateStore.getUserState(main).getCurrentScore());
        // Adding scoreMessage while the screen is in front posts notification id 1 on channel
        // mana, whose tap opens MainActivity.
        service.onMessageReceived(new RemoteMessage(Map.of("userState", state, "scoreMessage", "۲۰ امتیاز گرفتید")));
        NotificationManager manager = main.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals("۲۰ امتیاز گرفتید", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("mana", notification.getChannelId());
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // Behind, a push opens the main screen.
        controller.pause().stop();
        service.onMessageReceived(new RemoteMessage(Map.of("userState", state, "scoreMessage", "۵۰ امتیاز گرفتید")));
        assertEquals(MainActivity.class.getName(), shadowOf((Application) context()).getNextStartedActivity().getComponent().getClassName());
        // On return the level name shows at once, but the wave view's center title reaches 120
        // only after one second of looper time.
        controller.restart().resume();
        assertEquals("نقره‌ای", ((TextView) main.findViewById(R.id.levelTextView)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("120", ((WaveLoadingView) main.findViewById(R.id.waveLoadingView)).getCenterTitle());
        // One dialog at a time: each message, then the level reached, once.
        for (String message : List.of("۲۰ امتیاز گرفتید", "۵۰ امتیاز گرفتید", "تبریک! به سطح نقره‌ای رسیدید")) {
            List<Dialog> showing = showingDialogs();
            assertEquals(1, showing.size());
            assertEquals(message, ((TextView) showing.get(0).findViewById(R.id.popup_status_textview)).getText().toString());
            tap(showing.get(0).findViewById(R.id.overlay_button));
        }
        // After that no dialog is left showing and the notification posted earlier has been
        // removed.
        assertEquals(0, showingDialogs().size());
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void aOneSignalNotificationIsShownAndItsTapOpensTheMainScreen() throws Exception {
        startMain();
        // OneSignal hands a received push to the app's extender service; its job runs this.
        OneSignalNotificationExtenderService extender = Robolectric.buildService(OneSignalNotificationExtenderService.class).create().get();
        // The custom payload carries an id under i and extra data under a with key1, which the
        // app's handlers log as customkey.
        String custom = new JSONObject().put("i", "6a5e8e6c-0000-4000-8000-000000000016").put("a", new JSONObject().put("key1", "campaign")).toString();
        Intent work = new Intent().putExtra("json_payload", new JSONObject().put("title", "مانا").put("alert", "جایزه امروز").put("custom", custom).toString());
        // onHandleWork is reached through reflection, with setAccessible, on the library's base
        // class that declares it.
        Method onHandleWork = NotificationExtenderService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        onHandleWork.invoke(extender, work);
        NotificationManager manager = context().getSystemService(NotificationManager.class);
        // The notification is posted asynchronously, so the test waits for one to appear.
        waitFor(() -> shadowOf(manager).size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("جایزه امروز", notification.extras.getString(Notification.EXTRA_TEXT));
        // One log line so far: showing the notification read key1 once.
        assertEquals(1, customKeyReads());
        // The user taps it: the opened handler reads the key too and opens the main screen.
        notification.contentIntent.send();
        waitFor(() -> customKeyReads() == 2);
        assertEquals(MainActivity.class.getName(), shadowOf((Application) context()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aMenuTapGoesToAnalyticsAndTheUserLogAndAdjustSaysItIsNotStarted() throws Exception {
        // Adjust's own logger: the production setting mutes the app's one.
        AdjustFactory.setLogger(new Logger());
        MainActivity main = startMain();
        tapItem(main, 3);
        List<UserLog> rows = DbManager.userLogDao.loadAll();
        // The newest row in the user log table is the one the tap on item 3 must have written.
        UserLog row = rows.get(rows.size() - 1);
        // Hit type, choice name and screen name of that row are compared as one list.
        assertEquals(List.of("SingleTapUp", "ITEM_CHARGE_TYPE_DIRECT", "Operation Type"), List.of(row.getHitType(), row.getChoiceName(), row.getScreenName()));
        // The time is text in year/month/day-hour:minute:second form; the value itself is the
        // failure message.
        assertTrue(row.getTime(), row.getTime().matches("\\d{4}/\\d\\d/\\d\\d-\\d\\d:\\d\\d:\\d\\d"));
        // Logcat output captured by Robolectric must include the analytics select event carrying
        // content type and item id.
        assertTrue(logs("FirebaseAnalytics").stream().anyMatch(each -> each.contains("content_type=User Select") && each.contains("item_id=Direct Charge")));
        // Its placeholder app token leaves Adjust unstarted; the app's resume reaches it all the same.
        assertTrue(logs("Adjust").contains("Adjust not initialized correctly"));
    }

    @Test
    public void aSuccessfulResultAsksForARatingInBazaarUntilRated() throws Exception {
        MainActivity main = startMain();
        // The store app's package is installed so the rating intent can target it, as checked
        // below.
        PackageInfo bazaar = new PackageInfo();
        bazaar.packageName = "com.farsitel.bazaar";
        shadowOf(main.getPackageManager()).installPackage(bazaar);
        // Adds a card through the app's API against the backend and keeps the card id for the
        // charge payment.
        int card = call((VolleyCallback<AddCardResponse> done) -> CardApi.addCard(main, done, "6037991234567890", "علی", 0)).getCard().getId();
        PaymentModel charge = new PaymentModel();
        charge.setCardId(card);
        charge.setAmount("20000");
        charge.setPin("1234");
        charge.setChargeOperator("2");
        // The charge response and operation codes 10 and 40 are set on wizardData before
        // openResultScreen, which then opens the e-voucher result screen.
        main.wizardData.evoucherResponse = call((VolleyCallback<EVoucherResponse> done) -> ChargeApi.payCharge(main, charge, done));
        main.wizardData.currentOperation = 10;
        main.wizardData.chargeType = 40;
        main.openResultScreen();
        Activity result = next(main);
        // Exactly one dialog showing the rating prompt text follows the first result.
        List<Dialog> asked = rateDialogs();
        assertEquals(1, asked.size());
        // The positive button opens the details page for the app's own package, aimed at the store
        // package.
        tap(((AlertDialog) asked.get(0)).getButton(DialogInterface.BUTTON_POSITIVE));
        Intent store = shadowOf(result).getNextStartedActivity();
        assertEquals("bazaar://details?id=ir.fennolin.psp.mana", store.getDataString());
        assertEquals("com.farsitel.bazaar", store.getPackage());
        // After rating, a second result adds no prompt: the list of rating dialogs is unchanged.
        main.openResultScreen();
        assertTrue(next(main) instanceof EvoucherCompleteResultActivity);
        assertEquals(asked, rateDialogs());
    }

    @Test
    public void theActivationCodeIsTakenOnlyFromTheBackendsSmsAndSent() throws Exception {
        // RECEIVE_SMS is granted because the ordered broadcast below requires it of its receivers.
        shadowOf((Application) context()).grantPermissions(Manifest.permission.RECEIVE_SMS);
        PrefsHelper.putBoolean(context(), "OBRDNGCOMPLT", true); // the intro was seen before
        // With the intro marked as seen, the main screen moves on to the login screen, which next
        // returns.
        Activity login = next(Robolectric.buildActivity(MainActivity.class).setup().get());
        String mobile = newMobile();
        ((EditText) login.findViewById(R.id.mobileNumberEditText)).setText(mobile);
        tap(login.findViewById(R.id.registerButton));
        Activity referrer = next(login);
        tap(referrer.findViewById(R.id.registerButton2));
        Activity activation = next(referrer);
        EditText code = activation.findViewById(R.id.activationCodeEditText);
        // An SMS from another sender is ignored even though it holds a code, so the field stays
        // empty.
        receiveSms("989121111111", "کد شما: 12345");
        assertEquals("", code.getText().toString());
        // From the backend's sender the code is filled in, and the screen then submits it and
        // opens the main screen as a registered user.
        receiveSms("98300012345678", "کد فعال‌سازی مانا: " + backend.lastSms(mobile));
        assertEquals(backend.lastSms(mobile), code.getText().toString());
        waitFor(() -> shadowOf(activation).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(activation).getNextStartedActivity().getComponent().getClassName());
        assertTrue(UserStateStore.isRegistered(activation));
    }

    // ---- helpers

    private static List<Dialog> showingDialogs() {
        // ShadowDialog keeps every dialog ever shown; filtering on isShowing keeps only the ones
        // still open.
        return ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).collect(Collectors.toList());
    }

    private static List<Dialog> rateDialogs() {
        // Matches dialogs by the rating text anywhere in their window's views, dismissed ones
        // included, so a repeated prompt would make the list grow.
        return ShadowDialog.getShownDialogs().stream().filter(each -> texts(each.getWindow().getDecorView()).contains("از برنامه راضی هستید؟ به ما امتیاز دهید")).collect(Collectors.toList());
    }

    private static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(each -> each.msg).collect(Collectors.toList());
    }

    private static long customKeyReads() {
        // Counts log lines exactly equal to the customkey message, one per handler run that read
        // key1.
        return logs("OneSignalExample").stream().filter("customkey set with value: campaign"::equals).count();
    }

    /** Delivers an SMS as the system does: an ordered SMS_RECEIVED broadcast with a GSM SMS-DELIVER PDU in UCS-2. */
    private static void receiveSms(String sender, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // The length byte counts digits, not octets: a 12-digit sender writes 12.
        pdu.writeBytes(new byte[]{0, 4, (byte) sender.length(), (byte) 0x91});
        // An odd digit count is padded with F to fill the last octet, so 13 digits become 14.
        String digits = sender.length() % 2 == 0 ? sender : sender + "F";
        // Each pair is written swapped, second digit first, and parsed as hex: 98 becomes 0x89,
        // and a trailing 8F becomes 0xF8.
        for (int i = 0; i < digits.length(); i += 2) pdu.write(Integer.parseInt(digits.substring(i + 1, i + 2) + digits.charAt(i), 16));
        // UTF-16BE uses two bytes per character for these texts; the byte count goes into a single
        // length byte just before the body.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.writeBytes(new byte[]{0, 8, 0x52, 0x10, 0x51, 0x21, 0x43, 0x65, 0x00, (byte) body.length});
        pdu.writeBytes(body);
        // The 3gpp format makes the platform's parser read the pdus as GSM messages.
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{pdu.toByteArray()}).putExtra("format", "3gpp");
        context().sendOrderedBroadcast(intent, Manifest.permission.RECEIVE_SMS);
        // Idling runs the receiver before the caller checks the code field.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
