/*
 * Exercises the lottery hub screens of MainActivity against the backend held in the inherited
 * backend field, which the tests script with setNextDraw, stop and a restart. Helpers open screens
 * by item key and call the backend over plain HTTP as the signed-in user, which changes server
 * state without the UI. play confirms a slot machine entry and checks the local score drop. draw
 * waits for the stored user-state version to change, then advances the main looper until the
 * wheels stop. wheelItems reads each wheel's position by reflection. Tests assert on the fragment
 * class returned by step, on view texts, and on toasts and dialogs.
 */
package ir.fennolin.psp.mana;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import antistatic.spinnerwheel.AbstractWheel;
import backend.Backend;
import ir.fennolin.psp.mana.activity.MainActivity;
import ir.fennolin.psp.mana.activity.ManaCodeBarcodeScanner;
import ir.fennolin.psp.mana.application.ApiEndpoints;
import ir.fennolin.psp.mana.component.WaveLoadingView;
import ir.fennolin.psp.mana.dao.DbManager;
import ir.fennolin.psp.mana.dao.NewLevel;
import ir.fennolin.psp.mana.fragment.CampaignFragment;
import ir.fennolin.psp.mana.fragment.ChallengesFragment;
import ir.fennolin.psp.mana.fragment.GuideRewardFragment;
import ir.fennolin.psp.mana.fragment.InvitationFragment;
import ir.fennolin.psp.mana.fragment.LevelListFragment;
import ir.fennolin.psp.mana.fragment.LotteryFragment;
import ir.fennolin.psp.mana.fragment.MainMenuFragment;
import ir.fennolin.psp.mana.fragment.ManaCodeFragment;
import ir.fennolin.psp.mana.fragment.SlotMachineFragment;
import ir.fennolin.psp.mana.fragment.UserRewardFragment;
import ir.fennolin.psp.mana.fragment.WinnersListFragment;
import ir.fennolin.psp.mana.util.ApiUtils;
import ir.fennolin.psp.mana.util.UserStateStore;

/** The lottery hub (main menu 4) and the screens it opens, against the backend stand-in. */
public class LotteryTest extends AppTestCase {

    /** Signs in, opens the hub and taps its item of the given key. */
    private static MainActivity open(int key) throws IOException {
        // Each call starts a new MainActivity, so no screen state carries over between tests.
        MainActivity main = startMain();
        tapItem(main, 4);
        tapItem(main, key);
        return main;
    }

    /**
     * Opens a hub screen whose item the services menu may lack: the hub's item 40 is given the key,
     * and LotteryFragment routes the tap on that key.
     */
    private static MainActivity openByKey(int key) throws IOException {
        MainActivity main = startMain();
        tapItem(main, 4);
        // The lookup is limited to top_fragment_container, so it finds the hub's item with view id
        // 40 and not some other view with that id.
        View item = main.findViewById(R.id.top_fragment_container).findViewById(40);
        item.setId(key);
        tap(item);
        return main;
    }

    /** Calls the backend as the signed-in user on another device would (a draw, a code). */
    private static void send(String method, String url, String body) throws IOException {
        // A separate HttpURLConnection reaches the backend directly, so the change it makes
        // reaches the app only when the app next asks the backend.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", ApiUtils.getBasicAuthHeader(context()));
        // GET calls pass null, and then no output stream is opened and the request carries no
        // body.
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        // getResponseCode sends the request and waits for the reply. Any status other than 200
        // fails the test inside this helper.
        assertEquals(200, c.getResponseCode());
    }

    private static ListView levels(MainActivity main) {
        ListView list = main.findViewById(R.id.levelListView);
        // The wait is for more than one row, so callers can use rows 0 and 1 right away.
        waitFor(() -> list.getChildCount() > 1);
        return list;
    }

    /**
     * Clicks the positive button of the most recent dialog. The cast fails if that dialog is not a
     * support-library AlertDialog.
     */
    private static void confirmLatestDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /**
     * The score is read as the wave view's centre title, so it is compared with strings such as
     * "40".
     */
    private static String score(MainActivity main) {
        return ((WaveLoadingView) main.findViewById(R.id.waveLoadingView)).getCenterTitle();
    }

    /** Taps level 1's slot button, then play, and confirms the entry, which takes the level's exit score. */
    private static void play(MainActivity main) {
        tap(levels(main).getChildAt(0).findViewById(R.id.levelSlotMachineButton));
        tap(main.findViewById(R.id.slot_machine_play_button));
        confirmLatestDialog();
        // One task at a time, so that the score is read before the backend's reply can come in.
        for (int i = 0; i < 10 && !"40".equals(score(main)); i++) shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("40", score(main));
    }

    /** Waits for the draw the backend answers, then runs the wheels to their stop; answers the overlay's texts. */
    private static List<String> draw(MainActivity main, long version) {
        // The version read before play changes once the draw reply has been stored, which shows
        // the reply has arrived.
        waitFor(() -> UserStateStore.getUserState(main).getVersion() != version);
        // Advancing the main looper's clock by 30 seconds runs the wheels' scheduled motion to its
        // end before the overlay is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        return texts(main.findViewById(R.id.slot_machine_status_overlay));
    }

    /** The item each wheel shows. */
    private static int[] wheelItems(MainActivity main) throws Exception {
        // position is a private field of AbstractWheel, read here as a double.
        Field position = AbstractWheel.class.getDeclaredField("position");
        position.setAccessible(true);
        int[] items = new int[3];
        for (int i = 0; i < 3; i++) {
            AbstractWheel wheel = main.findViewById(new int[]{R.id.wheel0, R.id.wheel1, R.id.wheel2}[i]);
            // The floored position, reduced by floorMod over the child count, gives the item index
            // even after many turns or a negative position. For example, 7.4 with 3 children gives
            // item 1, and −0.5 gives floorMod(−1, 3) = 2.
            items[i] = (int) Math.floorMod((long) Math.floor(position.getDouble(wheel)), wheel.getChildCount());
        }
        return items;
    }

    @Test
    public void hubOpensEachScreen() throws Exception {
        MainActivity main = startMain();
        tapItem(main, 4);
        assertTrue(texts(main.findViewById(R.id.top_fragment_container)).containsAll(
                List.of("کمپین", "سطوح", "دعوت از دوستان", "کد هدیه", "جوایز من", "راهنمای امتیاز")));
        // keys and screens are paired by index: each key is tapped from the hub and the resulting
        // step's class is compared with its screen.
        int[] keys = {47, 40, 51, 46, 41, 43};
        Class<?>[] screens = {CampaignFragment.class, LevelListFragment.class, InvitationFragment.class,
                ManaCodeFragment.class, UserRewardFragment.class, GuideRewardFragment.class};
        for (int i = 0; i < keys.length; i++) {
            tapItem(main, keys[i]);
            assertEquals(screens[i], step(main).getClass());
            main.onBackPressed();
            // Back must land on the hub again before the next key is tapped from it.
            waitFor(() -> step(main) instanceof LotteryFragment);
        }
    }

    @Test
    public void levelsShowNameRequiredScoreAndRewards() throws Exception {
        MainActivity main = open(40);
        View row = levels(main).getChildAt(0);
        assertEquals(List.of("برنزی", "امتیاز لازم: 10", "شارژ ۱۰ هزار تومانی: شارژ ۱۰ هزار تومانی", "۲۰ امتیاز: ۲۰ امتیاز",
                "کیف پول: کیف پول", "ماشین شانس"), texts(row));
        // The fetched levels are also saved locally. Level 1 reads back with its name and with its
        // rewards in the order the row shows them.
        NewLevel saved = DbManager.levelDao.load(1L);
        assertEquals("برنزی", saved.getName());
        assertEquals("کیف پول", saved.getRewards().get(2).getName());
        ImageView image = row.findViewById(R.id.rewardImageView);
        // The reward image arrives later than the row's texts, so the test waits until the
        // drawable is a bitmap 64 pixels wide.
        waitFor(() -> ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 64);
    }

    @Test
    public void slotMachineStopsOnTheDrawAndItsGiftsOpenMyRewards() throws Exception {
        MainActivity main = open(40);
        // The same id on all three wheels makes a winning draw. Ids 1,1,1 stop on items 0,0,0
        // here, and 1,2,3 stop on 0,1,2 in aLostDraw, so each id shows at the index one below it.
        backend.setNextDraw(1L, 1L, 1L);
        long version = UserStateStore.getUserState(main).getVersion();
        play(main);
        assertTrue(step(main) instanceof SlotMachineFragment);
        assertEquals(List.of("شما شارژ ۱۰ هزار تومانی را بردید", "10 امتیاز کسر شد", "جوایز من", "بستن"), draw(main, version));
        assertArrayEquals(new int[]{0, 0, 0}, wheelItems(main));
        // The score stays at 40 after a win, because the entry's deduction is all that changed it.
        assertEquals("40", score(main));
        tap(main.findViewById(R.id.gifts_slot_machine_overlay_button));
        assertTrue(step(main) instanceof UserRewardFragment);
        ListView rewards = main.findViewById(R.id.userRewardListView);
        // The won charge is the only row in the rewards list.
        waitFor(() -> rewards.getChildCount() == 1);
        assertTrue(texts(rewards).containsAll(List.of("دریافت شارژ", "شارژ ۱۰ هزار تومانی")));
    }

    @Test
    public void myRewardsPageAndAChargeIsClaimed() throws Exception {
        MainActivity main = startMain();
        // Ten won score rewards (five plays on each of levels 1 and 2) and a charge code: two pages.
        for (long level = 1; level <= 2; level++)
            for (int i = 0; i < 5; i++) {
                // The wheel id is 2 for level 1 and 5 for level 2. Five draws per level match the
                // five plays a level allows, as aRefusedDraw shows.
                backend.setNextDraw(level * 3 - 1, level * 3 - 1, level * 3 - 1);
                send("GET", String.format(ApiEndpoints.slotMachineDrawPath, level), null);
            }
        send("POST", ApiEndpoints.cheatCodeUsePath, "{\"cheatCode\":\"MANA200\"}");
        tapItem(main, 4);
        tapItem(main, 41);
        ListView list = main.findViewById(R.id.userRewardListView);
        // The first page holds ten rows. Selecting the last one, index 9, loads the next page and
        // brings the count to 11.
        waitFor(() -> list.getCount() == 10);
        list.setSelection(9);
        waitFor(() -> list.getCount() == 11);
        list.setSelection(0);
        // Back at the top, idling lays out row 0 again before its claim button is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        tap(list.getChildAt(0).findViewById(R.id.userRewardButton));
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.chargeDialogNumberEditText)).setText("09121234567");
        confirmLatestDialog();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("شارژ 10000 تومانی برای 09121234567 ارسال شد", ShadowToast.getTextOfLatestToast());
        // Once the claim is done, the count returns to 10 and the first row's button is hidden, so
        // the claimed charge offers no further claim.
        waitFor(() -> list.getCount() == 10);
        assertFalse(list.getChildAt(0).findViewById(R.id.userRewardButton).isShown());
    }

    @Test
    public void scoreGuideBlursHiddenRowsAndCallsThemLocked() throws Exception {
        MainActivity main = open(43);
        ListView list = main.findViewById(R.id.guideRewardListView);
        // Four rows load. The first title's paint has no mask filter, while the fourth has one,
        // which is the blur the test name refers to.
        waitFor(() -> list.getChildCount() == 4);
        assertEquals(List.of("پرداخت", "با هر پرداخت موفق ۱۰ امتیاز می‌گیرید."), texts(list.getChildAt(0)).subList(0, 2));
        assertNull(((TextView) list.getChildAt(0).findViewById(R.id.titleTextView)).getPaint().getMaskFilter());
        assertNotNull(((TextView) list.getChildAt(3).findViewById(R.id.titleTextView)).getPaint().getMaskFilter());
        list.performItemClick(list.getChildAt(3), 3, 0);
        assertEquals("این بخش هنوز باز نشده است", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void manaCodeScannedOrTypedIsRedeemed() throws Exception {
        MainActivity main = open(46);
        // The camera permission is granted first, so tapping item 49 opens the scanner instead of
        // a permission request.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tapItem(main, 49);
        ManaCodeBarcodeScanner scanner = next(main);
        // handleResult receives a decoded barcode directly, with no camera frames, and the code it
        // carries is one the following dialog reports as invalid.
        scanner.handleResult(new Result("MANA-NONE", null, null, BarcodeFormat.CODE_128));
        handBack(main, scanner);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(List.of("کد نامعتبر است", "باشه"), texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        confirmLatestDialog();
        // The typed code is entered only after reward 101 is in the local database, so it does not
        // overlap that save.
        waitFor(() -> DbManager.rewardDao.load(101L) != null);
        EditText code = main.findViewById(R.id.mana_code_number);
        code.setText("MANA100");
        // The submit control is found by position, as child 1 of the code field's parent, so a
        // change to the layout's child order would break this lookup.
        tap(((ViewGroup) code.getParent()).getChildAt(1));
        waitFor(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("جایزه شما"));
        assertEquals(List.of("جایزه شما", "۳۰ امتیاز", "باشه"), texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        confirmLatestDialog();
        waitFor(() -> step(main) instanceof MainMenuFragment);
    }

    @Test
    public void campaignShowsTheLevelAndItsButtonOpensTheLevels() throws Exception {
        MainActivity main = open(47);
        // The campaign screen shows the current level's name and two score numbers as soon as it
        // opens.
        assertTrue(texts(main.findViewById(R.id.top_fragment_container)).containsAll(List.of("برنزی", "50", "100")));
        ListView campaigns = main.findViewById(R.id.campaigns_list);
        waitFor(() -> campaigns.getCount() == 1);
        tap(main.findViewById(R.id.go_to_slot_machine));
        assertTrue(step(main) instanceof LevelListFragment);
        // The stacked item keys read 40 and then 4, so reaching the levels from the campaign
        // leaves the campaign's key 47 off the stack.
        assertEquals(List.of(40, 4), List.copyOf(main.getStackedItems().keySet()));
    }

    @Test
    public void winnersListShowsEachRewardsWinners() throws Exception {
        String mobile = signIn();
        send("POST", ApiEndpoints.cheatCodeUsePath, "{\"cheatCode\":\"MANAGIFT\"}");
        // Key 109 is opened through openByKey because the services menu may lack its item.
        MainActivity main = openByKey(109);
        assertTrue(step(main) instanceof WinnersListFragment);
        ExpandableListView list = main.findViewById(R.id.winners_list);
        waitFor(() -> list.getCount() > 0);
        int group = 0;
        while (!"بلیت سینما".equals(list.getExpandableListAdapter().getGroup(group))) group++;
        list.expandGroup(group);
        shadowOf(Looper.getMainLooper()).idle();
        // The winner's mobile shows its first four digits, then ***, then everything from index 7
        // on. For example, 09121234567 would show as 0912***4567.
        assertTrue(texts(list).contains(mobile.substring(0, 4) + "***" + mobile.substring(7)));
    }

    @Test
    public void challengesListTheirPlaceholders() throws Exception {
        MainActivity main = openByKey(42);
        assertTrue(step(main) instanceof ChallengesFragment);
        ListView list = main.findViewById(R.id.challengesListView);
        // The count is checked right after opening, with no wait, so the ten rows are present as
        // soon as the screen is.
        assertEquals(10, list.getCount());
        assertEquals("چالش 1", texts(list.getChildAt(0)).get(0));
    }

    @Test
    public void slotButtonChecksShowTheirMessages() throws Exception {
        MainActivity main = open(40);
        ListView list = levels(main);
        // Clicking level 2's row itself, not its slot button, shows the next-level message.
        list.performItemClick(list.getChildAt(1), 1, 0);
        assertEquals("این ماشین در سطح بعد فعال می‌شود", ShadowToast.getTextOfLatestToast());
        // Each change on level 1 brings an earlier check into play, and its message shows.
        NewLevel level = (NewLevel) list.getItemAtPosition(0);
        View button = list.getChildAt(0).findViewById(R.id.levelSlotMachineButton);
        // The changes accumulate, and each one trips a check that runs before the one tripped by
        // the change before it, so the newest message wins. The first change works because an exit
        // score of 60 is more than the score of 50.
        Runnable[] changes = {() -> level.setExit_score(60), () -> level.setRewards_finished(true),
                () -> level.setUsed_count(5), () -> level.setLocked(true), () -> level.getRewards().clear()};
        String[] messages = {"امتیاز شما برای بازی کافی نیست", "جایزه‌ای در این سطح باقی نمانده است",
                "دفعات بازی شما تمام شده است", "این ماشین در سطح بعد فعال می‌شود", "این بخش هنوز باز نشده است"};
        for (int i = 0; i < changes.length; i++) {
            changes[i].run();
            tap(button);
            assertEquals(messages[i], ShadowToast.getTextOfLatestToast());
        }
        // None of the refused taps leaves the level list.
        assertTrue(step(main) instanceof LevelListFragment);
    }

    @Test
    public void aLevelMissingLocallyOpensAnEmptySlotMachine() throws Exception {
        MainActivity main = open(40);
        View button = levels(main).getChildAt(0).findViewById(R.id.levelSlotMachineButton);
        // Clearing the stored levels after the row is drawn means the button's tap finds no local
        // level, yet the slot machine opens with empty wheels.
        DbManager.levelDao.deleteAll();
        tap(button);
        assertTrue(step(main) instanceof SlotMachineFragment);
        assertEquals(0, ((ViewGroup) main.findViewById(R.id.wheel0)).getChildCount());
        main.onBackPressed();
        // Idling lets the back navigation finish before the step is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(step(main) instanceof LevelListFragment);
    }

    @Test
    public void aLostDrawGivesNoReward() throws Exception {
        MainActivity main = open(40);
        // Three different ids make a losing draw, and the wheels stop on items 0, 1 and 2.
        backend.setNextDraw(1L, 2L, 3L);
        long version = UserStateStore.getUserState(main).getVersion();
        play(main);
        assertEquals(List.of("شارژ ۱۰ هزار تومانی نصیب شما نشد", "10 امتیاز کسر شد", "جوایز من", "بستن"), draw(main, version));
        assertArrayEquals(new int[]{0, 1, 2}, wheelItems(main));
        tap(main.findViewById(R.id.gifts_slot_machine_overlay_button));
        // With no rewards won, the gifts button shows a toast rather than opening the rewards
        // screen.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("جایزه‌ای ندارید", ShadowToast.getTextOfLatestToast());
        assertEquals("40", score(main));
    }

    @Test
    public void aRefusedDrawGivesTheScoreBack() throws Exception {
        MainActivity main = open(40);
        // The list is loaded first, so it still offers level 1 while its plays are being spent
        // elsewhere.
        levels(main);
        // Level 1's five plays are used up on another device while this list still offers it.
        for (int i = 0; i < 5; i++) send("GET", String.format(ApiEndpoints.slotMachineDrawPath, 1), null);
        play(main);
        // The refused draw gives back the 10 the entry took, so the score returns from 40 to 50.
        waitFor(() -> "50".equals(score(main)));
        // One more second on the looper lets the overlay show the error text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("خطای ارتباط", texts(main.findViewById(R.id.slot_machine_status_overlay)).get(0));
    }

    @Test
    public void myRewardsRetryAsksAgain() throws Exception {
        MainActivity main = startMain();
        tapItem(main, 4);
        // With the backend stopped, every request the screen makes fails.
        backend.stop();
        try {
            tapItem(main, 41);
            View retry = main.findViewById(R.id.retryButton);
            waitFor(retry::isShown);
            Dialog wait = ShadowDialog.getLatestDialog();
            tap(retry);
            // A new request goes out, with its own wait dialog, and its error shows again.
            Dialog again = ShadowDialog.getLatestDialog();
            // A different dialog instance shows that the retry sent a new request and did not
            // reuse the old one.
            assertTrue(again != wait);
            waitFor(() -> !again.isShowing());
            assertTrue(step(main).getView().findViewById(R.id.retryButton).isShown());
            // Retried with no connection at all, the screen says so.
            shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            tap(step(main).getView().findViewById(R.id.retryButton));
            assertTrue(texts(step(main).getView()).contains(main.getString(R.string.connectToInternet)));
        } finally {
            // The backend restarts on its old port in finally, so later tests reach it at the same
            // address even when an assertion here fails.
            backend = Backend.start(backend.port());
        }
    }
}
