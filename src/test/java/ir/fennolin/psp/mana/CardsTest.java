package ir.fennolin.psp.mana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import ir.fennolin.psp.mana.activity.CardEditActivity;
import ir.fennolin.psp.mana.activity.MainActivity;

/** Managing cards, the balance enquiry and card-to-card, against the backend stand-in. */
public class CardsTest extends AppTestCase {

    @Test
    public void manageCardsListsAddsFiltersEditsAndDeletes() throws Exception {
        MainActivity main = startMain();
        tap(main.findViewById(R.id.profile));
        tapItem(main, 54);
        tapItem(main, 56);
        addCard(main, "6037991122334455");
        addCard(main, "5892101122334466");
        // Typing a prefix into the new-number field filters the list, so only the card starting
        // 5892 stays, shown in groups of four.
        type(main, R.id.new_card_number, "5892");
        assertEquals(1, cardList(main).getCount());
        assertTrue(texts(main).contains("5892-1011-2233-4466"));
        // Clearing the filter brings both cards back; row 0 is the first card added, which the
        // edit screen then shows.
        type(main, R.id.new_card_number, "");
        tap(cardList(main).getChildAt(0).findViewById(R.id.card_edit));
        CardEditActivity edit = next(main);
        assertTrue(texts(edit).contains("6037991122334455"));
        type(edit, R.id.card_name_edit, "سارا احمدی");
        tap(edit.findViewById(R.id.card_expiration_date));
        tap(edit.findViewById(R.id.select_date_btn));
        tap(edit.findViewById(R.id.update_card));
        // The edit screen finishes after saving; handBack then delivers its result so that the
        // list shows the new name.
        waitFor(edit::isFinishing);
        handBack(main, edit);
        waitFor(() -> texts(main).contains("سارا احمدی"));
        tap(cardList(main).getChildAt(0).findViewById(R.id.card_delete));
        // Delete asks first through an AlertDialog, and only its positive button removes the card.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(confirm.getWindow().getDecorView()).contains("این کارت حذف شود؟"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> cardList(main).getCount() == 1);
        // The toast masks the deleted number, keeping its first six and last four digits.
        assertEquals("کارت 603799******4455 حذف شد", ShadowToast.getTextOfLatestToast());
        assertFalse(texts(main).contains("6037-9911-2233-4455"));
    }

    @Test
    public void balanceShowsWhatTheBackendHoldsAndAsksExpiryUnlessSaved() throws Exception {
        MainActivity main = startMain();
        tapItem(main, 8);
        tapItem(main, 110);
        tap(main.findViewById(R.id.account_balance_card));
        // The card is saved, so it is the only one listed when the card list opens again below.
        pickNewCard(main, "6219861122334477", true);
        enterPinAndCvv2(main, R.id.account_balance_password, R.id.account_balance_Cvv2);
        tap(main.findViewById(R.id.account_balance_year));
        tap(main.findViewById(R.id.select_date_btn));
        ((Switch) main.findViewById(R.id.save_expiration_switch_account_balance)).setChecked(true);
        tap(main.findViewById(R.id.get_account_balance));
        assertTrue(texts(next(main)).contains("50,000,000 ریال"));
        assertEquals(50000000L, (long) backend.balance("6219861122334477"));
        // Again from the home screen: the saved expiry is not asked for.
        tap(main.findViewById(R.id.logoImageView));
        tapItem(main, 8);
        tapItem(main, 110);
        tap(main.findViewById(R.id.account_balance_card));
        Activity list = next(main);
        waitFor(() -> ((ListView) list.findViewById(R.id.cards_list)).getCount() == 1);
        ListView cards = list.findViewById(R.id.cards_list);
        cards.performItemClick(cards.getChildAt(0), 0, 0);
        handBack(main, list);
        assertTrue(texts(main).contains("**/**"));
        enterPinAndCvv2(main, R.id.account_balance_password, R.id.account_balance_Cvv2);
        tap(main.findViewById(R.id.get_account_balance));
        assertTrue(texts(next(main)).contains("تراکنش موفق"));
        // A card without a saved expiry needs one before any request.
        tap(main.findViewById(R.id.account_balance_card));
        pickNewCard(main, "6219861122334488", true);
        enterPinAndCvv2(main, R.id.account_balance_password, R.id.account_balance_Cvv2);
        tap(main.findViewById(R.id.get_account_balance));
        // The second card was saved without an expiry, so a toast refuses the request and no
        // result screen starts.
        assertEquals("لطفا همه فیلدها را پر کنید", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).peekNextStartedActivity());
    }

    @Test
    public void cardToCardTransfersAndBothBalancesChange() throws Exception {
        MainActivity main = startMain();
        // As when the start-up lists have not arrived: the screen fetches the banks itself.
        main.wizardData.supportedBanksList = null;
        tapItem(main, 8);
        tapItem(main, 111);
        // Waits for the bank grid, which the screen fills by its own fetch.
        waitFor(() -> ((GridView) main.findViewById(R.id.grid_view)).getCount() > 0);
        assertTrue(texts(main).contains("ملت"));
        tap(main.findViewById(R.id.source_card));
        pickNewCard(main, "6219861122335511", true);
        tap(main.findViewById(R.id.destination_card));
        pickNewCard(main, "6037991122335522", true);
        type(main, R.id.transfer_amount, "150000");
        type(main, R.id.transfer_description, "قرض");
        tap(main.findViewById(R.id.transfer_check));
        waitFor(() -> main.findViewById(R.id.confirm_transfer) != null);
        // The confirm step names the destination holder by the card's last four digits and shows
        // the amount with thousands separators.
        assertTrue(texts(main).containsAll(List.of("دارنده کارت 5522", "150,000 ریال")));
        enterPinAndCvv2(main, R.id.password, R.id.cardToCardCvv2);
        tap(main.findViewById(R.id.year));
        tap(main.findViewById(R.id.select_date_btn));
        tap(main.findViewById(R.id.confirm_transfer));
        assertTrue(texts(next(main)).containsAll(List.of("انتقال وجه انجام شد", "150,000 ریال", "6037991122335522")));
        // Both cards start at 50,000,000: the source drops by 150,000 to 49,850,000 and the
        // destination rises by the same to 50,150,000.
        assertEquals(49850000L, (long) backend.balance("6219861122335511"));
        assertEquals(50150000L, (long) backend.balance("6037991122335522"));
    }

    @Test
    public void cardNumberChecksRefuseBeforeAnyRequest() throws Exception {
        MainActivity main = startMain();
        ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "6037991122334455"));
        tap(main.findViewById(R.id.profile));
        tapItem(main, 54);
        tapItem(main, 55);
        waitFor(() -> main.findViewById(R.id.add_card).hasOnClickListeners());
        // A number pasted from the clipboard, then a digit deleted near its end.
        EditText pasted = main.findViewById(R.id.new_card_number);
        // The field comes up holding the clipboard's number, shown as groups of four joined by
        // hyphens.
        assertEquals("6037-9911-2233-4455", pasted.getText().toString());
        pasted.requestFocus();
        pasted.setSelection(18);
        // Index 17 is the third digit of the last group; removing it keeps the format and leaves
        // 18 characters.
        pasted.getText().delete(17, 18);
        assertEquals("6037-9911-2233-445", pasted.getText().toString());
        // Each pair holds a number and the toast it must produce: 12 digits fails the length rule,
        // and the other three fail the validity check.
        String[][] refused = {{"603799112233", "شماره کارت باید ۱۶ یا ۱۹ رقم باشد"},
                {"6037991234567788", "شماره کارت معتبر نیست"}, {"6037990000001122", "شماره کارت معتبر نیست"},
                {"6273531122334455", "شماره کارت معتبر نیست"}};
        for (String[] each : refused) {
            type(main, R.id.new_card_number, each[0]);
            tap(main.findViewById(R.id.add_card));
            // The number is the assertion message, so a failure names its case.
            assertEquals(each[0], each[1], ShadowToast.getTextOfLatestToast());
        }
        assertEquals(0, cardList(main).getCount());
        // A 19-digit number is accepted and shown as four groups of four plus one group of three.
        addCard(main, "5022291122334455667");
        assertTrue(texts(main).contains("5022-2911-2233-4455-667"));
    }

    @Test
    public void transferBelowTheMinimumStopsAndAFailedEnquiryStays() throws Exception {
        MainActivity main = startMain();
        tapItem(main, 8);
        tapItem(main, 111);
        tap(main.findViewById(R.id.source_card));
        pickNewCard(main, "6104331122336611", true);
        // The same card as destination, not kept in the list.
        tap(main.findViewById(R.id.destination_card));
        // This is the source number again, unsaved, so the list stays empty, as checked at the
        // end.
        pickNewCard(main, "6104331122336611", false);
        // 999 is refused by the amount check; 1000 passes it and reaches the same-card check.
        type(main, R.id.transfer_amount, "999");
        tap(main.findViewById(R.id.transfer_check));
        assertEquals("مبلغ انتقال معتبر نیست", ShadowToast.getTextOfLatestToast());
        type(main, R.id.transfer_amount, "1000");
        tap(main.findViewById(R.id.transfer_check));
        waitFor(() -> "کارت مبدا و مقصد یکسان است".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(main.findViewById(R.id.confirm_transfer));
        // An amount past the int range is checked too.
        ShadowToast.reset();
        // After the reset, the toast seen next must come from this attempt. An amount of
        // 3,000,000,000, past Integer.MAX_VALUE of 2,147,483,647, still reaches the same-card
        // check.
        type(main, R.id.transfer_amount, "3000000000");
        tap(main.findViewById(R.id.transfer_check));
        waitFor(() -> "کارت مبدا و مقصد یکسان است".equals(ShadowToast.getTextOfLatestToast()));
        tap(main.findViewById(R.id.destination_card));
        Activity list = next(main);
        waitFor(() -> list.findViewById(R.id.add_card).hasOnClickListeners());
        // The unsaved destination card never entered the list.
        assertEquals(0, ((ListView) list.findViewById(R.id.cards_list)).getCount());
    }

    private static ListView cardList(MainActivity main) {
        return main.findViewById(R.id.cards_list);
    }

    private static void type(Activity activity, int id, String text) {
        // Focuses before setting the text, as a user would, then runs the main looper so that what
        // the change posted is done before the next step.
        EditText field = activity.findViewById(id);
        field.requestFocus();
        field.setText(text);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Adds a card on the cards screen once its list has loaded, and waits for the list to reload with it. */
    private static void addCard(MainActivity main, String number) {
        waitFor(() -> main.findViewById(R.id.add_card).hasOnClickListeners());
        // Taken before adding, because the new card appears only once the list reloads, and the
        // wait below compares against it.
        int count = cardList(main).getCount();
        type(main, R.id.new_card_number, number);
        tap(main.findViewById(R.id.add_card));
        waitFor(() -> cardList(main).getCount() == count + 1);
    }

    /** Adds the number in the card list the screen started, saved or not, and hands the pick back. */
    private static void pickNewCard(MainActivity main, String number, boolean save) throws Exception {
        // The tap before this call started the card list; next builds that activity from its
        // intent.
        Activity list = next(main);
        waitFor(() -> list.findViewById(R.id.add_card).hasOnClickListeners());
        type(list, R.id.new_card_number, number);
        ((Switch) list.findViewById(R.id.save_card)).setChecked(save);
        tap(list.findViewById(R.id.add_card));
        // Adding a card in the picker finishes it; handBack then passes the pick to main.
        waitFor(list::isFinishing);
        handBack(main, list);
    }

    private static void enterPinAndCvv2(MainActivity main, int pin, int cvv2) {
        // Fixed test values: a four-digit PIN and a three-digit CVV2.
        type(main, pin, "1234");
        type(main, cvv2, "123");
    }
}
