/*
 * Walks the dashboard reached through the logo and profile buttons, the inbox and support chat
 * with their paging, the invitation page and its share text, the about page's links and the help
 * page. drag feeds a real touch gesture to a list, so the list's own scroll handling decides when
 * to fetch another page. The test that stops the backend restarts it on the same port in a finally
 * block.
 */
package ir.fennolin.psp.mana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import backend.Backend;

import ir.fennolin.psp.mana.activity.MainActivity;
import ir.fennolin.psp.mana.application.ApiEndpoints;
import ir.fennolin.psp.mana.fragment.*;
import ir.fennolin.psp.mana.util.PrefsHelper;

/** The dashboard and its pages, the invitation and the help page. */
public class DashboardTest extends AppTestCase {
    /** A finger's drag over the view by dy pixels: down, ten moves, then up after it stops. */
    private static void drag(View view, int dy) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50, 400, 0));
        // Worked example for dy = -600: the finger starts at y 400 and moves 60 pixels up per
        // step, through 340 and 280, down to -200, and lifts there. A negative dy drags upward
        // toward the list's end, and a positive one pulls down at the top.
        for (int i = 1; i <= 10; i++)
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, 50, 400 + dy * i / 10, 0));
        // The up event comes 900 ms after the last move, so the gesture ends with almost no
        // velocity and no fling.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 1000, MotionEvent.ACTION_UP, 50, 400 + dy, 0));
        // Runs whatever the gesture posted to the main looper, such as a page request, before
        // returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void openFromDashboard(MainActivity main, int key) {
        // Starting from the logo makes every call take the same route, whatever page the previous
        // one left open.
        tap(main.findViewById(R.id.logoImageView));
        tap(main.findViewById(R.id.profile));
        tapItem(main, key);
    }

    @Test
    public void eachDashboardItemOpensItsPage() throws Exception {
        MainActivity main = startMain();
        // Each pair is a dashboard key and the fragment class that key must show.
        Object[][] pages = {{50, ProfileFragment.class}, {54, CardFragment.class}, {116, SupportFragment.class},
                {87, NotificationListFragment.class}, {52, TransactionHistoryFragment.class}, {53, AboutFragment.class}};
        for (Object[] page : pages) {
            openFromDashboard(main, (int) page[0]);
            assertEquals(page[1], step(main).getClass());
            // The second breadcrumb entry must be the dashboard for every page.
            assertEquals(main.getString(R.string.item_dashboard), trail(main).get(1));
        }
    }

    @Test
    public void theInboxLoadsItsNextPageAtTheEnd() throws Exception {
        MainActivity main = startMain();
        // Eleven notices, one more than a page of ten, so a second page exists.
        for (int i = 0; i < 11; i++) backend.addNotice(PrefsHelper.getString(main, "umn"), "پیام " + i);
        openFromDashboard(main, 87);
        ListView list = main.findViewById(R.id.notificationListView);
        waitFor(() -> list.getCount() == 10);
        // Newest first: the last notice added tops the first page.
        assertEquals("پیام 10", texts(list).get(0));
        // Drags up at most ten times, stopping as soon as the list grows, since one drag may not
        // reach the end.
        for (int i = 0; i < 10 && list.getCount() == 10; i++) drag(list, -600);
        waitFor(() -> list.getCount() == 12);
        drag(list, -600);
        assertTrue(texts(list).contains("پیام 0"));
    }

    @Test
    public void theSupportChatLoadsOlderPagesAndShowsOwnMessagesOnTheRight() throws Exception {
        MainActivity main = startMain();
        // Twelve answers from operator 7 make a first page of ten plus two older ones.
        for (int i = 0; i < 12; i++) backend.answerSupport(PrefsHelper.getString(main, "umn"), 7, "پاسخ " + i);
        openFromDashboard(main, 116);
        ListView list = main.findViewById(R.id.message_list);
        waitFor(() -> list.getCount() == 10 && list.getAdapter() != null);
        // Pulling down at the top asks for the older page.
        drag(list, 300);
        waitFor(() -> list.getCount() == 12);
        // The oldest answer now leads the list, with its operator label read before its text.
        assertEquals(List.of("اپراتور 7", "پاسخ 0"), texts(list).subList(0, 2));

        ((EditText) main.findViewById(R.id.message_body)).setText("سلام");
        tap(main.findViewById(R.id.send_message));
        // After sending, the list is back to one page of ten, with the new message last at
        // position 9.
        waitFor(() -> list.getCount() == 10);
        assertEquals(main.getString(R.string.message_sent_successful), ShadowToast.getTextOfLatestToast());
        // Rows are built straight from the adapter, so their layout params can be read without
        // scrolling.
        View own = list.getAdapter().getView(9, null, list), theirs = list.getAdapter().getView(0, null, list);
        assertEquals("سلام", ((TextView) own.findViewById(R.id.notification_message)).getText().toString());
        assertEquals(Gravity.RIGHT, ((LinearLayout.LayoutParams) own.findViewById(R.id.notification_message).getLayoutParams()).gravity);
        assertEquals(View.GONE, own.findViewById(R.id.operator_id).getVisibility());
        assertEquals(Gravity.LEFT, ((LinearLayout.LayoutParams) theirs.findViewById(R.id.notification_message).getLayoutParams()).gravity);
        assertEquals("اپراتور 7", ((TextView) theirs.findViewById(R.id.operator_id)).getText().toString());
    }

    @Test
    public void theInvitationShowsTheServersTextAndSharesItsMessage() throws Exception {
        MainActivity main = startMain();
        tapItem(main, 4);
        tapItem(main, 51);
        TextView description = main.findViewById(R.id.invite_description);
        // Waits until the server's text arrives, which is known by its containing the stored
        // number.
        waitFor(() -> description.getText().toString().contains(PrefsHelper.getString(main, "umn")));
        String affiliate = ((TextView) main.findViewById(R.id.affiliate_id)).getText().toString();
        // The affiliate id is M followed by digits.
        assertTrue(affiliate.matches("M\\d+"));
        tap(main.findViewById(R.id.invite_btn));
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text joins the description, the referral label and the affiliate id.
        assertEquals(description.getText() + " کد معرف: " + affiliate, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void anInvitationWithNoMessageYetAsksForItInsteadOfSharingNothing() throws Exception {
        MainActivity main = startMain();
        tapItem(main, 4);
        // With the backend stopped, the invitation's fetch fails and leaves no message to share.
        backend.stop();
        try {
            tapItem(main, 51);
            Dialog wait = ShadowDialog.getLatestDialog();
            waitFor(() -> !wait.isShowing());
            // Cleared so that the null check below sees only what the invite tap starts.
            shadowOf(main).clearNextStartedActivities();
            tap(main.findViewById(R.id.invite_btn));
            assertNull(shadowOf(main).getNextStartedActivity());
            // A new dialog must show in place of a share.
            assertTrue(ShadowDialog.getLatestDialog() != wait);
        } finally {
            // Restarted on the same port so later requests reach the address the app already uses.
            backend = Backend.start(backend.port());
        }
    }

    @Test
    public void aboutOpensItsLinksAndDialsTheCallCentre() throws Exception {
        MainActivity main = startMain();
        openFromDashboard(main, 53);
        // Cleared so that each tap's intent is the next one read.
        shadowOf(main).clearNextStartedActivities();
        int[] views = {R.id.telegram, R.id.instagram, R.id.manapay_page, R.id.shaparak_web, R.id.mana_phone};
        String[] opened = {"tg://resolve?domain=example_channel", "http://instagram.com/_u/example_account",
                "http://company.example", "http://shaparak.ir", "tel:0210000000"};
        for (int i = 0; i < views.length; i++) {
            tap(main.findViewById(views[i]));
            assertEquals(opened[i], shadowOf(main).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void helpIsAServiceItemAndShowsTheHelpPage() throws Exception {
        MainActivity main = startMain();
        tapItem(main, 4);
        tapItem(main, 44);
        assertTrue(step(main) instanceof HelpFragment);
        // The breadcrumb trail holds the help item followed by the lottery item.
        assertEquals(List.of(main.getString(R.string.item_help), main.getString(R.string.item_lottery)), trail(main));
        // The web view must load the help path taken from ApiEndpoints.
        assertEquals(ApiEndpoints.helpIndexPath, shadowOf((WebView) main.findViewById(R.id.helpWebView)).getLastLoadedUrl());
    }
}
