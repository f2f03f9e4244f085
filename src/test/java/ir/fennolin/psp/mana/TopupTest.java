/*
 * Covers direct top-up, PIN charge, the home-screen charge widget and the shared payment step.
 * Each flow moves through the main wizard by item keys with tapItem, then adds a card and pays
 * through helpers from AppTestCase. The expected amounts show 9% added to the charge: 10,000 toman
 * is 100,000 rial, paid as 109,000 rial. Both the receipt's terminal number and the CVV2 fields
 * depend on the pre-tax amount. Contacts serves a fixed single-row contact table for the number
 * step's picker and favourites. Tests that change backend state restore it in finally blocks.
 */
package ir.fennolin.psp.mana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ir.fennolin.psp.mana.activity.ChargeWidgetConfigurationActivity;
import ir.fennolin.psp.mana.activity.MainActivity;
import ir.fennolin.psp.mana.dao.AccountModel;
import ir.fennolin.psp.mana.dao.DbManager;
import ir.fennolin.psp.mana.networking.volley.VolleyRequestQueue;
import ir.fennolin.psp.mana.util.PrefsHelper;
import ir.fennolin.psp.mana.widget.ChargeWidgetProvider;

/** Direct top-up, PIN-code charge, the charge widget and the payment step they end in. */
public class TopupTest extends AppTestCase {
    /**
     * The card used by most payments; receipts show it masked as its first six and last four
     * digits.
     */
    private static final String CARD = "6037997419283746";

    /** The device's contacts as the contacts app serves them: one contact, Ali, with an Irancell number. */
    public static class Contacts extends ContentProvider {
        /**
         * Returns one row whatever uri, selection or order is asked for. With no projection it
         * uses a default set of id, phone flag, name and number columns. The name and data1
         * columns get fixed strings and every other column gets 1, so _id and has_phone_number
         * both read as 1.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
            String[] columns = projection != null ? projection : new String[]{"_id", "has_phone_number", "display_name", "data1"};
            MatrixCursor cursor = new MatrixCursor(columns);
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++)
                row[i] = columns[i].equals("display_name") ? "Ali" : columns[i].equals("data1") ? "+98 935 765 4321" : 1;
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] arguments) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
            return 0;
        }
    }

    /** The user lets the number step read the contacts (its favourites and the picker need it). */
    @Before
    public void allowContacts() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    private static View stepView(MainActivity main) {
        return main.findViewById(R.id.top_fragment_container);
    }

    private static String text(int id) {
        return context().getString(id);
    }

    /** The first view under root that shows the text. */
    private static View viewWithText(View root, String text) {
        // A depth-first, pre-order search that compares whole strings and returns null when no
        // view matches.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = viewWithText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Main menu 3, a typed number, a preset amount and, for Irancell and Rightel, a charge type. */
    private static void topUp(MainActivity main, String number, int amountKey, int typeKey) {
        // Item 3 opens the number step. A key of 0 skips the amount or type tap, so a caller can
        // enter a custom amount instead.
        tapItem(main, 3);
        ((EditText) stepView(main).findViewById(R.id.phoneNumberEditText)).setText(number);
        waitFor(() -> true);
        if (amountKey != 0) tapItem(main, amountKey);
        if (typeKey != 0) tapItem(main, typeKey);
    }

    /** The amount step's custom amount, typed in toman in its dialog. */
    private static void customAmount(MainActivity main, String toman) {
        // Item 19 opens the custom amount dialog, taken here as the latest dialog shown.
        tapItem(main, 19);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.charge_amount_editText)).setText(toman);
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /**
     * Taps accept and returns the text of the dialog's warning view. The validation tests use this
     * to read which check refused the input.
     */
    private static String warningAfterAccept(Dialog dialog) {
        tap(dialog.findViewById(R.id.accept_btn));
        return ((TextView) dialog.findViewById(R.id.warning)).getText().toString();
    }

    /**
     * Pays a 10,000-toman charge of type 61 and checks the receipt's links for support and
     * sharing. The number step is then checked for the clipboard offer, favourites and the contact
     * picker.
     */
    @Test
    public void directTopUpOfATypedNumberPaysAndItsNumberStepOffersFavouritesClipboardAndContacts() throws Exception {
        // Registered under the contacts authority, so the app's contact queries are answered by
        // the Contacts provider above.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        MainActivity main = startMain();
        topUp(main, "09351234567", 23, 61);
        Dialog dialog = addCard(main, CARD, false);
        assertEquals("ایرانسل\nشارژ شگفت‌انگیز 10,000 تومانی", ((TextView) dialog.findViewById(R.id.desc)).getText().toString());
        Activity receipt = pay(main, dialog);
        List<String> shown = texts(receipt);
        // 109,000 rial is the 100,000-rial charge with 9% added. The terminal 21000002 goes with a
        // charge below the 2,000,000-rial line.
        assertTrue(shown.toString(), shown.containsAll(List.of(text(R.string.trnx_success), "شارژ شگفت‌انگیز ایرانسل",
                "09351234567", "109,000 ریال", "603799******3746", "21000002")));
        assertTrue(((TextView) receipt.findViewById(R.id.referenceNumberTextView)).getText().toString().matches("\\d{12}"));
        assertTrue(((TextView) receipt.findViewById(R.id.traceNumberTextView)).getText().toString().matches("\\d{6}"));
        tap(viewWithText(receipt.getWindow().getDecorView(), "پشتیبانی"));
        assertEquals(Uri.parse("tel:02100000000"), shadowOf(receipt).getNextStartedActivity().getData());
        // The storage permission is granted just before sharing, so the share can produce its PNG.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(viewWithText(receipt.getWindow().getDecorView(), "اشتراک"));
        // The share goes through a chooser, so the actual share intent sits in EXTRA_INTENT.
        Intent share = shadowOf(receipt).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", share.getType());

        // Back home, the number step offers the copied number, the number just charged and the contacts.
        tap(main.findViewById(R.id.logoImageView));
        ClipboardManager clipboard = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
        // A number on the clipboard makes the number step ask whether to fill it in. The negative
        // button declines, and the field stays free for the favourites check.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "09191234567"));
        tapItem(main, 3);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(offer.getWindow().getDecorView()).contains("شماره 09191234567 وارد شود؟"));
        tap(offer.getButton(DialogInterface.BUTTON_NEGATIVE));
        AutoCompleteTextView number = stepView(main).findViewById(R.id.phoneNumberEditText);
        // The click opens the favourites popup once the adapter has been set, so the loop repeats
        // until both have happened.
        waitFor(() -> number.performClick() && number.getAdapter() != null);
        assertTrue(number.isPopupShowing());
        View favourite = number.getAdapter().getView(0, null, (ViewGroup) stepView(main));
        assertEquals(List.of("Ali", "09351234567"), texts(favourite));
        tap(stepView(main).findViewById(R.id.contactPicker));
        Intent pick = shadowOf(main).getNextStartedActivity();
        // Returns a picked contact's data URI. The provider gives +98 935 765 4321, which the app
        // turns into 09357654321 by replacing +98 with 0 and dropping spaces.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/1")));
        waitFor(() -> true);
        assertEquals("09357654321", main.wizardData.chargePhoneNumber);
        // After a contact is picked the wizard moves on by itself to the amount step.
        assertTrue(texts(stepView(main)).contains("شارژ ۲۰,۰۰۰ تومانی"));
        // Back from the amounts goes to the number step again, which keeps the number picked.
        main.onBackPressed();
        waitFor(() -> true);
        assertTrue(texts(stepView(main)).containsAll(List.of("09357654321", "Ali", text(R.string.item_my_number))));
    }

    @Test
    public void pinChargeShowsTheChargePinAndSerialAndTapCopiesThePin() throws Exception {
        MainActivity main = startMain();
        tapItem(main, 2);
        tapItem(main, 13);
        tapItem(main, 24);
        Activity receipt = pay(main, addCard(main, CARD, false));
        List<String> shown = texts(receipt);
        assertTrue(shown.toString(), shown.containsAll(List.of(text(R.string.trnx_success), "شارژ کد ایرانسل", "200,000 ریال")));
        String pin = ((TextView) receipt.findViewById(R.id.chargePinTextView)).getText().toString();
        assertTrue(pin.matches("\\d{16}"));
        assertTrue(((TextView) receipt.findViewById(R.id.chargeSerialTextView)).getText().toString().matches("\\d{12}"));
        assertEquals(View.GONE, receipt.findViewById(R.id.mobileNumberLayout).getVisibility());
        // Tapping the PIN copies it to the clipboard and shows a toast.
        tap(receipt.findViewById(R.id.chargePinTextView));
        ClipboardManager clipboard = (ClipboardManager) context().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(pin, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(text(R.string.card_pin_copied_to_clipboard), ShadowToast.getTextOfLatestToast());
    }

    /** The widget's charge after an amazing charge: its type, left in the wizard, is not sent again. */
    @Test
    public void chargeWidgetStoresItsChargeAndItsButtonGoesStraightToThePaymentStep() throws Exception {
        signIn();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Waits for the feature flags before starting the wizard, so the top-up does not run ahead
        // of them.
        waitFor(() -> main.wizardData.activeFeatureModel != null);
        topUp(main, "09351234567", 23, 61);
        pay(main, addCard(main, CARD, false));

        AppWidgetManager widgets = AppWidgetManager.getInstance(context());
        // A widget instance is created, and its id is handed to the configuration activity in the
        // standard extra.
        int id = shadowOf(widgets).createWidget(ChargeWidgetProvider.class, R.layout.charge_widget_layout);
        Activity configuration = Robolectric.buildActivity(ChargeWidgetConfigurationActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
        ((EditText) configuration.findViewById(R.id.mobile_number_editText)).setText("09351112233");
        ((EditText) configuration.findViewById(R.id.charge_amount_editText)).setText("5000");
        tap(viewWithText(configuration.getWindow().getDecorView(), "ذخیره"));
        assertEquals(Activity.RESULT_OK, shadowOf(configuration).getResultCode());
        // The saved configuration is kept under CHGWGTCONF plus the widget id. With no contact
        // chosen, the name is the typed number, and the amount is stored formatted as 5,000.
        assertEquals("{\"contactName\":\"09351112233\",\"mobileNumber\":\"09351112233\",\"chargeAmount\":\"5,000\"}",
                PrefsHelper.getString(context(), "CHGWGTCONF" + id));

        View widget = shadowOf(widgets).getViewFor(id);
        assertNotNull(((ImageView) widget.findViewById(R.id.amount_title)).getDrawable());
        widget.findViewById(R.id.charge_button).performClick();
        // The widget button's intent is delivered to the running MainActivity as a new intent
        // instead of creating a second activity.
        controller.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        waitFor(() -> true);
        // The stack is rebuilt with exactly these three keys in this order. No charge-type key is
        // left over from the amazing charge just paid.
        assertEquals(List.of(19, 10, 3), List.copyOf(main.getStackedItems().keySet()));
        Dialog dialog = addCard(main, CARD, false);
        assertEquals("ایرانسل\nشارژ مستقیم 5,000 تومانی", ((TextView) dialog.findViewById(R.id.desc)).getText().toString());
        // 5,000 toman is 50,000 rial, and with 9% added the card pays 54,500.
        assertEquals("54,500", ((TextView) dialog.findViewById(R.id.pay_amount)).getText().toString());
        assertTrue(texts(dialog.findViewById(R.id.warning)).contains(text(R.string.tax_warning)));
        List<String> shown = texts(pay(main, dialog));
        assertTrue(shown.toString(), shown.containsAll(List.of(text(R.string.trnx_success), "شارژ مستقیم ایرانسل", "09351112233")));
    }

    /** The stand-in answers "27" for a number ported to another operator; the receipt's buttons return the operator. */
    @Test
    public void aPortedNumberFailsWithItsMessageAndTheChosenOperatorIsPaidAgain() throws Exception {
        MainActivity main = startMain();
        backend.port("09351112244", 2);
        // Type 60 is paid for a number the backend treats as ported. The failed receipt then shows
        // the operator panel.
        topUp(main, "09351112244", 23, 60);
        Activity receipt = pay(main, addCard(main, CARD, false));
        assertTrue(texts(receipt).containsAll(List.of(text(R.string.trnx_failed),
                "این شماره به اپراتور دیگری ترابرد شده است؛ اپراتور فعلی آن را انتخاب کنید")));
        assertEquals(View.VISIBLE, receipt.findViewById(R.id.taraboard).getVisibility());
        tap(viewWithText(receipt.findViewById(R.id.taraboard), "همراه اول"));
        // Choosing an operator on the receipt closes it. handBack returns control to the main
        // activity with that choice.
        assertTrue(receipt.isFinishing());
        handBack(main, receipt);

        Dialog dialog = addCard(main, CARD, false);
        assertEquals("همراه اول\nشارژ مستقیم 10,000 تومانی", ((TextView) dialog.findViewById(R.id.desc)).getText().toString());
        assertTrue(texts(pay(main, dialog)).containsAll(List.of(text(R.string.trnx_success), "شارژ مستقیم همراه اول")));
    }

    /**
     * From 2,000,000 rial of charge before tax the stand-in answers an internet terminal: CVV2 and
     * expiry, and the app's checks. An Irancell charge below that line pays on a mobile terminal,
     * though its taxed total is above it.
     */
    @Test
    public void anInternetTerminalAsksCvv2AndExpiryAndTheChecksRefuseBadInput() throws Exception {
        MainActivity main = startMain();
        // Amount and type are both skipped so the custom amount dialog can set the amount.
        topUp(main, "09031234577", 0, 0);
        customAmount(main, "190000");
        tapItem(main, 60);
        Dialog mobile = addCard(main, CARD, false);
        // 190,000 toman is 1,900,000 rial, below the 2,000,000 line, so the dialog has no CVV2
        // row. The receipt shows 2,071,000 rial, which is 1,900,000 plus 9%, on terminal 21000002.
        assertEquals(View.GONE, mobile.findViewById(R.id.cvvLayout).getVisibility());
        List<String> paid = texts(pay(main, mobile));
        assertTrue(paid.toString(), paid.containsAll(List.of(text(R.string.trnx_success), "2,071,000 ریال", "21000002")));

        tap(main.findViewById(R.id.logoImageView));
        topUp(main, "09351234567", 0, 0);
        // A lone comma leaves no digits, so the dialog refuses the amount as empty. The negative
        // button then closes it.
        customAmount(main, ",");
        assertEquals(text(R.string.error_empty_amount), ShadowToast.getTextOfLatestToast());
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        customAmount(main, "300000");
        // The amazing type takes only its own amounts: the warning's button goes back to the amounts.
        tapItem(main, 61);
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(warning.getWindow().getDecorView()).contains(text(R.string.custom_charge_warning)));
        tap(warning.getButton(DialogInterface.BUTTON_POSITIVE));
        waitFor(() -> true);
        assertTrue(texts(stepView(main)).contains("شارژ ۲۰,۰۰۰ تومانی"));
        customAmount(main, "300000");
        tapItem(main, 60);
        Dialog dialog = addCard(main, CARD, false);
        // 300,000 toman is 3,000,000 rial, at or above the line, so CVV2 and expiry are asked for.
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.cvvLayout).getVisibility());
        EditText pin = dialog.findViewById(R.id.pinEditText), cvv2 = dialog.findViewById(R.id.cvvEditText);
        TextView month = dialog.findViewById(R.id.monthEditText);
        pin.setText("1234");
        // Each check below changes one field from a valid state. That way each returned message
        // belongs to that field: missing fields, CVV2 length, a CVV2 of 000, PIN length, then
        // month 00.
        assertEquals(text(R.string.error_empty_fields), warningAfterAccept(dialog));
        pickExpiry(main, dialog);
        assertEquals("01", month.getText().toString());
        cvv2.setText("12");
        assertEquals(text(R.string.error_cvv_length), warningAfterAccept(dialog));
        cvv2.setText("000");
        assertEquals(text(R.string.error_cvv), warningAfterAccept(dialog));
        cvv2.setText("123");
        pin.setText("12");
        assertEquals(text(R.string.error_pin_length), warningAfterAccept(dialog));
        pin.setText("1234");
        month.setText("00");
        assertEquals(text(R.string.error_invalid_month), warningAfterAccept(dialog));
        pickExpiry(main, dialog);
        ((Switch) dialog.findViewById(R.id.save_expiration_switch)).setChecked(true);
        List<String> shown = texts(pay(main, dialog));
        // 3,270,000 rial is 3,000,000 plus 9%, paid on the internet terminal 21000001.
        assertTrue(shown.toString(), shown.containsAll(List.of(text(R.string.trnx_success), "3,270,000 ریال", "21000001")));
    }

    /** The score that a payment earns pops up on the receipt's back, after the receipt's own profile fetch. */
    @Test
    public void aPaidTopUpsReceiptShowsItsScorePopupOnBack() throws Exception {
        MainActivity main = startMain();
        topUp(main, "09121234567", 23, 0);
        Dialog dialog = addCard(main, CARD, false);
        // Tracks every queued request until it finishes. Waiting for the set to empty makes sure
        // the receipt's profile fetch has answered before back is pressed.
        Set<Request<?>> open = ConcurrentHashMap.newKeySet();
        VolleyRequestQueue.getInstance(context()).getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) open.add(request);
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) open.remove(request);
        });
        Activity receipt = pay(main, dialog);
        waitFor(open::isEmpty);
        receipt.onBackPressed();
        Dialog shown = ShadowDialog.getLatestDialog();
        List<String> popup = texts(shown.getWindow().getDecorView());
        assertTrue(popup.toString(), popup.contains("۱۰ امتیاز برای پرداخت موفق"));
        // The receipt stays until the popup is closed, then gives way to the home screen.
        assertFalse(receipt.isFinishing());
        shown.dismiss();
        waitFor(receipt::isFinishing);
        // After the popup is closed, the receipt finishes and starts MainActivity with the
        // resetWizard action.
        assertEquals("resetWizard", shadowOf(receipt).getNextStartedActivity().getAction());
    }

    /** The other dialogs of the payment step refuse month 0 as the charge dialog does (here: an anti-virus licence). */
    @Test
    public void monthZeroIsRefusedOnAnotherPaymentDialogToo() throws Exception {
        MainActivity main = startMain();
        // Item 117 lists the licences, so the list has to be loaded first.
        waitFor(() -> main.wizardData.antiVirusList != null);
        tapItem(main, 117);
        ListView licences = stepView(main).findViewById(R.id.antivirusListView);
        // Clicks the second licence, at position 1.
        licences.performItemClick(licences.getAdapter().getView(1, null, licences), 1, 1);
        waitFor(() -> true);
        Dialog dialog = addCard(main, CARD, false);
        ((EditText) dialog.findViewById(R.id.pinEditText)).setText("1234");
        ((EditText) dialog.findViewById(R.id.cvvEditText)).setText("123");
        pickExpiry(main, dialog);
        ((TextView) dialog.findViewById(R.id.monthEditText)).setText("00");
        assertEquals(text(R.string.error_invalid_month), warningAfterAccept(dialog));
    }

    @Test
    public void aVoucherLowersWhatTheCardPaysAndIsRefusedTheSecondTimeWithTheBackendsMessage() throws Exception {
        String card = "6104337965432187";
        MainActivity main = startMain();
        tapItem(main, 3);
        tapItem(main, 11);
        tapItem(main, 23);
        Dialog first = addCard(main, card, false);
        ((EditText) first.findViewById(R.id.voucher_code_EditText)).setText("mana5000");
        assertTrue(texts(pay(main, first)).contains("mana5000"));
        // The card paid the 100,000-rial charge less the 50,000-rial voucher, counted from a
        // balance of 50,000,000.
        assertEquals(50000000L - 100000 + 50000, (long) backend.balance(card));

        Dialog dialog = addCard(main, card, false);
        ((EditText) dialog.findViewById(R.id.pinEditText)).setText("1234");
        ((EditText) dialog.findViewById(R.id.voucher_code_EditText)).setText("MANA5000");
        tap(dialog.findViewById(R.id.accept_btn));
        // The refusal comes in a new dialog, so the test waits for a showing dialog other than the
        // payment one that contains the backend's message.
        waitFor(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("این کد تخفیف قبلا استفاده شده است"));
        // The balance is the same as after the first payment, so nothing was taken the second
        // time.
        assertEquals(50000000L - 50000, (long) backend.balance(card));
    }

    @Test
    public void aStoredAccountIsKeptUntilTheServerHasAnsweredForIt() throws Exception {
        MainActivity main = startMain();
        AccountModel account = new AccountModel();
        account.setPan(CARD);
        DbManager.accountModelDao.insert(account);
        backend.stop();
        try {
            ShadowToast.reset();
            topUp(main, "09351234567", 23, 61);
            waitFor(() -> ShadowToast.getLatestToast() != null);
            assertEquals(1, DbManager.accountModelDao.count());
        } finally {
            // Restarted on the same port so the app's configured endpoint reaches it again. This
            // runs even if the assertions failed.
            backend = Backend.start(backend.port());
        }
        topUp(startMain(), "09351234567", 23, 61);
        waitFor(() -> DbManager.accountModelDao.count() == 0);
    }
}
