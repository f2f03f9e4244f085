/*
 * Covers data packages, utility and phone bills and quick charge through MainActivity's screens,
 * ending each purchase on the result screen and checking its texts. Bill and payment ids are
 * either typed or scanned. The payment id carries the amount, which
 * BillIdentifier.roundToThousands reads, and each invalid id raises the toast of a named string
 * resource. Contacts permission is granted before every test. The quick charge tests either pin a
 * package and replay it in a second MainActivity, or, with nothing pinned, top up the stored own
 * number.
 */
package ir.fennolin.psp.mana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ir.fennolin.psp.mana.activity.BarcodeScanActivity;
import ir.fennolin.psp.mana.activity.MainActivity;
import ir.fennolin.psp.mana.fragment.PaymentFragment2;
import ir.fennolin.psp.mana.dao.BillNumber;
import ir.fennolin.psp.mana.dao.DbManager;
import ir.fennolin.psp.mana.fragment.InternetPackageFragment;
import ir.fennolin.psp.mana.model.InternetDataModel;
import ir.fennolin.psp.mana.util.BillIdentifier;
import ir.fennolin.psp.mana.util.PrefsHelper;

/** Data packages, utility and phone bills, quick charge. */
public class DataAndBillsTest extends AppTestCase {
    /** A bill id of type 2 (electricity) and two payment ids for it: 1,860,000 and 12,345,000 rial. */
    private static final String BILL = "111705321", PAY = "186040780", PAY_LARGE = "1234540905";
    /**
     * The card number added for every payment in these tests.
     */
    private static final String CARD = "6037991452367812";

    /** The number steps ask for the contacts first; the user allows them. */
    @Before
    public void allowContacts() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    @Test
    public void dataPackageForATypedNumber() throws Exception {
        MainActivity main = startMain();
        tapItem(main, 6);
        ((EditText) main.findViewById(R.id.phoneNumberEditText)).setText("09201234567");
        // Lets the number field's listeners run before the next tap.
        shadowOf(Looper.getMainLooper()).idle();
        tapItem(main, 74);
        tapItem(main, 76);
        waitFor(() -> texts(main).contains("100 گیگابایت 365 روزه"));
        // Exactly one package matches the chosen operator, category and duration.
        assertEquals(1, ((ListView) main.findViewById(R.id.internetPackageListView)).getCount());
        tapPackage(main, 0);
        Dialog dialog = addCard(main, CARD, false);
        TextView warning = dialog.findViewById(R.id.warning);
        assertEquals(main.getString(R.string.tax_warning), warning.getText().toString());
        // The dialog shows the package price with grouping commas.
        assertEquals("3,270,000", ((TextView) dialog.findViewById(R.id.pay_amount)).getText().toString());
        // The cost is above 2,000,000 rial: CVV2 and expiry; the tax notice stays while typing them.
        ((EditText) dialog.findViewById(R.id.cvvEditText)).setText("123");
        assertEquals(View.VISIBLE, warning.getVisibility());
        pickExpiry(main, dialog);
        // The picked expiry month is shown zero-padded.
        assertEquals("01", ((TextView) dialog.findViewById(R.id.monthEditText)).getText().toString());
        List<String> result = texts(pay(main, dialog));
        assertTrue(result.toString(), result.containsAll(List.of("تراکنش موفق", "100 گیگابایت 365 روزه", "09201234567", "3,270,000 ریال")));
    }

    @Test
    public void packageListKeepsTheOperatorCategoryAndDuration() throws Exception {
        MainActivity main = startMain();
        Object[][] cases = {{2, "pre-paid", 16, "[1 گیگابایت 1 روزه, 3 گیگابایت 7 روزه]"},
                {2, "pre-paid", 30, "[10 گیگابایت 30 روزه, 30 گیگابایت 90 روزه]"},
                {2, "post-paid", 30, "[12 گیگابایت 30 روزه, 30 گیگابایت 90 روزه]"},
                {2, "post-paid", 365, "[100 گیگابایت 365 روزه]"},
                {3, "post-paid", 365, "[]"}};
        for (Object[] each : cases) {
            // The fields are set directly and a new fragment is shown on each pass, so the list
            // reflects only this case.
            main.wizardData.chargeOperator = (int) each[0];
            main.wizardData.dataCategory = (String) each[1];
            main.wizardData.dataDuration = (int) each[2];
            main.showTopFragment(new InternetPackageFragment());
            waitFor(() -> main.wizardData.dataPackageList != null && main.findViewById(R.id.internetPackageListView) != null);
            List<String> titles = new ArrayList<>();
            ListView list = main.findViewById(R.id.internetPackageListView);
            // The adapter check keeps a case with no packages from failing before its titles are
            // compared.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
                titles.add(((InternetDataModel) list.getAdapter().getItem(i)).getTitle());
            assertEquals(each[3], titles.toString());
        }
        // Checked after the loop, so it reads the last case, the one with no packages, which must
        // therefore stay last.
        assertEquals(main.getString(R.string.there_is_no_package), ((TextView) main.findViewById(R.id.thereIsNoPackage)).getText().toString());
    }

    @Test
    public void utilityBillTyped() throws Exception {
        MainActivity main = startMain();
        tapItem(main, 1);
        tapItem(main, 16);
        typeBill(main, BILL, PAY);
        // The confirm screen shows the bill kind and its amount from PAY: 186040780 without its
        // last five digits is 1860, and times a thousand that is 1,860,000.
        assertTrue(texts(main).contains("برق\n1,860,000 ریال"));
        List<String> result = texts(pay(main, addCard(main, CARD, false)));
        assertTrue(result.toString(), result.containsAll(List.of("تراکنش موفق", "برق", BILL, PAY, "1,860,000 ریال")));
        // The id is kept in the local table and comes back from myBillPath as a suggestion.
        boolean saved = false;
        // A match in any row counts, whatever else the table holds.
        for (BillNumber each : DbManager.billNumberDao.loadAll()) saved |= each.getBillid().equals(BILL);
        assertTrue(saved);
        // Waits until the fetched suggestions include the paid id.
        waitFor(() -> main.wizardData.billIdList != null && main.wizardData.billIdList.contains(BILL));
    }

    @Test
    public void utilityBillScanned() throws Exception {
        MainActivity main = startMain();
        tapItem(main, 1);
        tapItem(main, 16);
        // Camera permission is granted before the scan item is tapped, so the scanner opens
        // without asking.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        tapItem(main, 28);
        BarcodeScanActivity scanner = next(main);
        // This barcode differs from the good one only in the last digit of its payment id, so it
        // is rejected and the scanner stays open.
        scanner.handleResult(new Result("00001117053210001234540906", null, null, BarcodeFormat.CODE_128));
        assertEquals(main.getString(R.string.error_barcode), ShadowToast.getTextOfLatestToast());
        assertFalse(scanner.isFinishing());
        // Robolectric's shadow MediaPlayer needs media info for any data source it is given, and
        // the good scan below reaches it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // The 26 digits are the bill id and then the payment id, each zero-padded to 13 digits, as
        // the two asserts below show.
        scanner.handleResult(new Result("0000111705321000" + PAY_LARGE, null, null, BarcodeFormat.CODE_128));
        handBack(main, scanner);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BILL, main.wizardData.billNumber);
        assertEquals(PAY_LARGE, main.wizardData.billPaymentNumber);
        // 12,345,000 is PAY_LARGE without its last five digits, times a thousand.
        assertTrue(texts(main).toString(), texts(main).contains("برق\n12,345,000 ریال"));
    }

    @Test
    public void billAndPaymentIdChecks() throws Exception {
        MainActivity main = startMain();
        tapItem(main, 1);
        tapItem(main, 16);
        // Each case is a bill id, a payment id and the name of the string its toast must show. The
        // bad ids are either too short or differ from a valid one in a single digit.
        String[][] cases = {{"", PAY, "error_empty_bill_id"}, {BILL, "", "error_empty_pay_id"},
                {"111705320", PAY, "error_empty_bill_validation"}, {"000000", PAY, "error_empty_bill_validation"},
                {BILL, "186040770", "error_empty_pay_validation"}, {BILL, "186040781", "error_empty_pay_validation"},
                {BILL, "80", "error_empty_pay_validation"}};
        for (String[] each : cases) {
            typeBill(main, each[0], each[1]);
            // The message is looked up by resource name, so renaming the string makes this check
            // fail.
            int message = main.getResources().getIdentifier(each[2], "string", main.getPackageName());
            assertEquals(String.join(",", each), main.getString(message), ShadowToast.getTextOfLatestToast());
        }
        // The amount is the payment id without its last five digits, in thousands of rial.
        assertEquals(12345000L, (long) BillIdentifier.roundToThousands(PAY_LARGE));
        // Fewer than five digits leave nothing, so the amount is 0.
        assertEquals(0L, (long) BillIdentifier.roundToThousands("1234"));
    }

    @Test
    public void phoneBillOfOwnNumber() throws Exception {
        MainActivity main = startMain();
        tapItem(main, 1);
        tap(main.findViewById(R.id.my_number));
        // View 18 holds this bill's pay id and amount once the lookup returns.
        View endTerm = main.findViewById(R.id.top_fragment_container).findViewById(18);
        waitFor(() -> !((TextView) endTerm.findViewById(R.id.payId)).getText().toString().isEmpty());
        String payId = ((TextView) endTerm.findViewById(R.id.payId)).getText().toString();
        String amount = BillIdentifier.roundToThousands(payId).toString();
        // The row shows a tenth of the amount: a pay id starting 1860 gives 1,860,000 rial and
        // shows 186,000.
        assertEquals(String.format(Locale.US, "%,d", Long.parseLong(amount) / 10), ((TextView) endTerm.findViewById(R.id.bill_amount)).getText().toString());
        tapItem(main, 18);
        List<String> result = texts(pay(main, addCard(main, CARD, false)));
        assertTrue(result.toString(), result.containsAll(List.of("تراکنش موفق", "همراه اول", payId, String.format(Locale.US, "%,d ریال", Long.parseLong(amount)))));
    }

    @Test
    public void quickChargeReplaysThePinnedPackageWithItsCard() throws Exception {
        MainActivity main = startMain();
        tapItem(main, 6);
        tapItem(main, 71);
        tapItem(main, 72);
        tapItem(main, 77);
        waitFor(() -> texts(main).contains("10 گیگابایت 30 روزه"));
        tapPackage(main, 0);
        Activity result = pay(main, addCard(main, CARD, true));
        // Pinning this result is what quick charge later replays.
        result.findViewById(R.id.pin_layout).performClick();
        waitFor(() -> main.getString(R.string.successful_pin).equals(ShadowToast.getTextOfLatestToast()));
        // The user opens the app again and takes the quick charge: the pinned package, its card.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The second activity must finish loading its features before the quick charge key is
        // tapped.
        waitFor(() -> again.wizardData.activeFeatureModel != null);
        tapItem(again, 7);
        Dialog dialog = pinDialog();
        // The dialog comes filled with the card the pinned payment used.
        assertEquals(CARD, ((TextView) dialog.findViewById(R.id.cardNum)).getText().toString());
        List<String> replay = texts(pay(again, dialog));
        // The replayed payment must show the pinned package, the own number and that package's
        // price.
        assertTrue(replay.toString(), replay.containsAll(List.of("تراکنش موفق", "10 گیگابایت 30 روزه", ownNumber(), "436,000 ریال")));
    }

    @Test
    public void quickChargeWithNothingPinnedTopsUpOwnNumber() throws Exception {
        MainActivity main = startMain();
        tapItem(main, 7);
        waitFor(() -> step(main) instanceof PaymentFragment2);
        Dialog dialog = addCard(main, CARD, false);
        // With nothing pinned, the amount offered is 10,000.
        assertEquals("10,000", ((TextView) dialog.findViewById(R.id.pay_amount)).getText().toString());
        List<String> result = texts(pay(main, dialog));
        assertTrue(result.toString(), result.containsAll(List.of("تراکنش موفق", ownNumber())));
    }

    private static String ownNumber() {
        // The "umn" preference holds the number that quick charge results are matched against.
        return PrefsHelper.getString(context(), "umn");
    }

    private static void typeBill(MainActivity main, String billId, String payId) {
        ((EditText) main.findViewById(R.id.new_bill_number)).setText(billId);
        ((EditText) main.findViewById(R.id.new_bill_payment_number)).setText(payId);
        tap(main.findViewById(R.id.confirm_and_payment_btn));
    }

    private static void tapPackage(MainActivity main, int position) {
        ListView list = main.findViewById(R.id.internetPackageListView);
        // getChildAt takes the position directly, which holds only while the list is not scrolled.
        list.performItemClick(list.getChildAt(position), position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
