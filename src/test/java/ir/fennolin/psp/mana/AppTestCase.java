package ir.fennolin.psp.mana;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import backend.Backend;
import ir.fennolin.psp.mana.activity.MainActivity;
import ir.fennolin.psp.mana.data.dto.UserStateDto;
import ir.fennolin.psp.mana.networking.volley.VolleyCallback;
import ir.fennolin.psp.mana.networking.volley.VolleyRequestQueue;
import ir.fennolin.psp.mana.util.PrefsHelper;
import ir.fennolin.psp.mana.util.UserStateStore;

/**
 * Base of the tests that run the app against the backend stand-in: each test class starts it on a
 * free port of 127.0.0.1 (the same port again for later classes, since ApiEndpoints reads the
 * address once) and stops it after. Every Robolectric test extends it, so that no test loads
 * ApiEndpoints before the address is set.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    private static int port;
    private static final Random random = new Random();
    protected static Backend backend;

    @BeforeClass
    public static void startBackend() throws IOException {
        backend = Backend.start(port);
        port = backend.port();
        System.setProperty("mana.api.url", "http://127.0.0.1:" + port + "/");
    }

    /**
     * One process runs every test, so what the app and its libraries keep in statics outlives a
     * test: requests still under way are dropped, and FileProvider forgets the storage folders of
     * the test before (each test has its own).
     */
    @After
    public void dropWhatOutlivesTheTest() throws ReflectiveOperationException {
        VolleyRequestQueue.getInstance(context()).getRequestQueue().cancelAll(request -> true);
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, where Volley delivers its answers, until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static String newMobile() {
        return String.format("0912%07d", random.nextInt(10000000));
    }

    /** Posts JSON to the stand-in as the app would without auth; answers the parsed reply. */
    protected static JsonObject post(String path, String json) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/" + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return JsonParser.parseReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /**
     * Registers a new user at the stand-in and stores what the app stores after a valid activation
     * code: the user state, the credentials, APPVER and the finished onboarding. Answers the mobile number.
     */
    protected static String signIn() throws IOException {
        String mobile = newMobile();
        post("api/v3/user/register", "{\"userName\":\"" + mobile + "\",\"recommenderNumber\":\"\"}");
        JsonObject reply = post("api/v0/user/validate", "{\"userName\":\"" + mobile
                + "\",\"activationCode\":\"" + backend.lastSms(mobile) + "\"}");
        String token = reply.getAsJsonObject("mainResponse").get("metadata").getAsString();
        UserStateStore.saveCredentials(context(), mobile, token);
        UserStateStore.saveUserState(context(), new Gson().fromJson(reply.get("userState"), UserStateDto.class));
        PrefsHelper.putInt("APPVER", context(), 10200);
        PrefsHelper.putBoolean(context(), "OBRDNGCOMPLT", true);
        return mobile;
    }

    /** Signs a new user in and opens the main screen as the launcher does, with its start-up data in. */
    protected static MainActivity startMain() throws IOException {
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> main.wizardData.activeFeatureModel != null);
        return main;
    }

    /** A finger's tap: down and up on the view, then the looper runs what they posted. */
    protected static void tap(View view) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the item of the given key on the current step (the top container). */
    protected static void tapItem(MainActivity main, int key) {
        tap(main.findViewById(R.id.top_fragment_container).findViewById(key));
    }

    /** Waits for the activity that the given one starts first and starts it, as the system would; answers it. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T next(Activity from) throws ClassNotFoundException {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the result of a finished activity back to the one that started it, as the system does. */
    protected static void handBack(Activity from, Activity started) {
        shadowOf(from).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
    }

    /** The texts of the visible text views under the view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return texts;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    protected static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The step the main screen shows: the fragment in its top container. */
    protected static Fragment step(MainActivity main) {
        return main.getFragmentManager().findFragmentById(R.id.top_fragment_container);
    }

    /** The texts of the bottom trail, highest key first. */
    protected static List<String> trail(MainActivity main) {
        return texts(main.findViewById(R.id.bottom_fragment_container));
    }

    /** On the payment step: types a new card, saved or not, adds it and answers its PIN dialog. */
    protected static Dialog addCard(MainActivity main, String card, boolean save) {
        waitFor(() -> main.findViewById(R.id.add_card) != null && main.findViewById(R.id.add_card).hasOnClickListeners());
        ((EditText) main.findViewById(R.id.new_card_number)).setText(card);
        ((Switch) main.findViewById(R.id.save_card)).setChecked(save);
        tap(main.findViewById(R.id.add_card));
        return pinDialog();
    }

    /**
     * The PIN dialog once the terminal lookup has enabled its accept button, looked up among the
     * dialogs showing (a saved card reloads the step, whose card-list dialog may come later).
     */
    protected static Dialog pinDialog() {
        Dialog[] found = new Dialog[1];
        waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs())
                if (dialog.isShowing() && dialog.findViewById(R.id.accept_btn) != null && dialog.findViewById(R.id.accept_btn).isEnabled())
                    found[0] = dialog;
            return found[0] != null;
        });
        return found[0];
    }

    /** Taps the PIN dialog's month field and picks the date the picker shows, as the system returns it. */
    protected static void pickExpiry(MainActivity main, Dialog dialog) throws ClassNotFoundException {
        tap(dialog.findViewById(R.id.monthEditText));
        Activity picker = next(main);
        tap(picker.findViewById(R.id.select_date_btn));
        handBack(main, picker);
    }

    /** Enters the PIN, accepts and answers the result screen the payment opens. */
    protected static <T extends Activity> T pay(MainActivity main, Dialog dialog) throws ClassNotFoundException {
        ((EditText) dialog.findViewById(R.id.pinEditText)).setText("1234");
        dialog.findViewById(R.id.accept_btn).performClick();
        return next(main);
    }

    /** Makes a request through one of the app's service classes and answers its result. */
    @SuppressWarnings("unchecked")
    protected static <T> T call(Consumer<VolleyCallback<T>> request) {
        Object[] answer = new Object[1];
        request.accept(new VolleyCallback<T>() {
            public void onSuccess(T result) {
                answer[0] = result;
            }

            public void onError(VolleyError error) {
                answer[0] = error;
            }
        });
        waitFor(() -> answer[0] != null);
        if (answer[0] instanceof VolleyError) throw new AssertionError(new String(((VolleyError) answer[0]).networkResponse.data));
        return (T) answer[0];
    }
}
