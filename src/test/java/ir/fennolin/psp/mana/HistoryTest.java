/*
 * Fills the transaction history through the app's API classes rather than its screens, then checks
 * the history list in MainActivity and the detail screen each entry opens. start signs in, builds
 * the activity under a controller kept for pause and resume, and adds the source card whose id
 * every payment helper uses, so it must run before any of them. The list shows newest first with a
 * pinned row on top, so each test's row indices follow the order its helpers pay in. The list's
 * user-action receivers are counted to show that one is registered only while the list is resumed.
 */
package ir.fennolin.psp.mana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import ir.fennolin.psp.mana.activity.AccountBalanceResultActivity;
import ir.fennolin.psp.mana.activity.AntiVirusResultActivity;
import ir.fennolin.psp.mana.activity.BillHistoryDetailActivity;
import ir.fennolin.psp.mana.activity.CardToCardHistoryActivity;
import ir.fennolin.psp.mana.activity.CharityHistoryDetailActivity;
import ir.fennolin.psp.mana.activity.EvoucherHistoryDetailActivity;
import ir.fennolin.psp.mana.activity.InsuranceResultActivity;
import ir.fennolin.psp.mana.activity.MainActivity;
import ir.fennolin.psp.mana.api.AntiVirusApi;
import ir.fennolin.psp.mana.api.BillApi;
import ir.fennolin.psp.mana.api.CardApi;
import ir.fennolin.psp.mana.api.ChargeApi;
import ir.fennolin.psp.mana.api.CharityApi;
import ir.fennolin.psp.mana.api.InsuranceService;
import ir.fennolin.psp.mana.api.MoneyTransferService;
import ir.fennolin.psp.mana.model.AddCardResponse;
import ir.fennolin.psp.mana.model.AntiVirusResponse;
import ir.fennolin.psp.mana.model.BillResponse;
import ir.fennolin.psp.mana.model.CardEnquiry;
import ir.fennolin.psp.mana.model.CardToCardModel;
import ir.fennolin.psp.mana.model.CardToCardResponse;
import ir.fennolin.psp.mana.model.CharityResponse;
import ir.fennolin.psp.mana.model.EVoucherResponse;
import ir.fennolin.psp.mana.model.GetBalanceModel;
import ir.fennolin.psp.mana.model.GetBalanceResponse;
import ir.fennolin.psp.mana.model.InsuranceAddResponse;
import ir.fennolin.psp.mana.model.InsuranceCheckModel;
import ir.fennolin.psp.mana.model.InsuranceListModel;
import ir.fennolin.psp.mana.model.InsuranceResponse;
import ir.fennolin.psp.mana.model.InternetPaymentModel;
import ir.fennolin.psp.mana.model.PaymentModel;
import ir.fennolin.psp.mana.model.PhoneBillCheckResponse;
import ir.fennolin.psp.mana.model.PhoneBillCycleResponse;
import ir.fennolin.psp.mana.networking.volley.VolleyCallback;

/** The transaction history, each entry's screen, pin and unpin, share and call centre. */
public class HistoryTest extends AppTestCase {
    /**
     * Kept so tests can pause and resume MainActivity and watch the list react.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * Id of the card added in start, which every payment draws on.
     */
    private int cardId;

    @Test
    public void historyShowsPagesOfTenAndLoadsTheNextAtTheEnd() throws Exception {
        start();
        // Eleven charges of 10,000 up to 110,000 rial, one more than a page.
        for (int i = 1; i <= 11; i++) payCharge(i * 10000, false);
        ListView list = openHistory();
        assertEquals(10, list.getCount());
        // Kind, amount in toman, Persian date, time and status.
        List<String> first = texts(row(list, 0));
        // The newest charge, 110,000 rial, shows as 11,000: the row gives a tenth of the rial
        // amount.
        assertEquals(List.of("همراه اول", "شارژ کد 11,000 تومانی", "موفق"), List.of(first.get(0), first.get(1), first.get(4)));
        assertTrue(first.get(2) + first.get(3), first.get(2).matches("14\\d\\d/\\d\\d/\\d\\d") && first.get(3).matches("\\d\\d:\\d\\d:\\d\\d"));
        // A row that is not pinned shows the ic_pin_on icon.
        assertEquals(R.drawable.ic_pin_on, pinIcon(row(list, 0)));
        // Laying out the last row of the page makes the list ask for the next page.
        row(list, 9);
        waitFor(() -> list.getCount() == 11);
        // The oldest charge, 10,000 rial, shows as 1,000.
        assertEquals("شارژ کد 1,000 تومانی", texts(row(list, 10)).get(1));
        // The list's receiver is registered while it shows, and only once however often it resumes.
        controller.pause();
        // Pausing unregisters the receiver, and resuming registers exactly one.
        assertEquals(0, userActionReceivers());
        controller.resume();
        assertEquals(1, userActionReceivers());
    }

    @Test
    public void eachRowOpensTheScreenOfItsKindShowingEveryField() throws Exception {
        start();
        payEachKind();
        ListView list = openHistory();
        Map<String, Class<?>> screens = Map.of("CARD_TRANSFER_REQUEST", CardToCardHistoryActivity.class,
                "CARD_BALANCE_REQUEST", AccountBalanceResultActivity.class, "INSURANCE", InsuranceResultActivity.class,
                "ANTI_VIRUS", AntiVirusResultActivity.class, "CHARITY", CharityHistoryDetailActivity.class,
                "BILL", BillHistoryDetailActivity.class, "CHARGE", EvoucherHistoryDetailActivity.class);
        // payEachKind makes nine payments, and each one gets a row.
        assertEquals(9, list.getCount());
        for (int i = 0; i < 9; i++) {
            tap(row(list, i));
            // Peeked rather than taken, so next can still open the screen from it.
            Intent intent = shadowOf(main).peekNextStartedActivity();
            JsonObject trx = JsonParser.parseString(intent.getStringExtra("TRXDETAIL")).getAsJsonObject();
            String kind = trx.get("eventType").getAsString();
            List<String> shown = texts(next(main));
            assertEquals(screens.get(kind).getName(), intent.getComponent().getClassName());
            // Only these three kinds are opened with result_type set to history; the others carry
            // none.
            assertEquals(kind.matches("INSURANCE|ANTI_VIRUS|CARD_BALANCE_REQUEST") ? "history" : null, intent.getStringExtra("result_type"));
            assertTrue(kind + shown, shown.contains("تراکنش موفق"));
            JsonObject result = trx.has("result") ? trx.getAsJsonObject("result") : new JsonObject();
            // A balance row shows the available amount in place of the charged amount.
            long amount = trx.get(trx.has("availableAmount") ? "availableAmount" : "amount").getAsLong();
            assertTrue(kind + shown, shown.contains(String.format("%,d ریال", amount)));
            for (String key : new String[]{"pan", "referenceNumber", "stan", "terminalCode", "billID", "payID", "mobileNumber",
                    "cardPin", "cardSerial", "companyTitle", "license", "purchaseTransactionId", "webimeReferenceCode",
                    "sourceCardNumber", "destinationCardNumber", "cardholder", "referenceId", "traceId"}) {
                // Each key is looked for in the result object first and then in the row itself; a
                // key found in neither is skipped.
                JsonObject from = result.has(key) ? result : trx;
                if (from.has(key)) assertTrue(kind + " " + key + shown, shown.contains(from.get(key).getAsString()));
            }
            if (trx.has("boltOnDetails")) assertTrue(shown.contains(trx.getAsJsonObject("boltOnDetails").get("title").getAsString()));
            if (trx.has("insurance_package")) assertTrue(shown.contains(trx.getAsJsonObject("insurance_package").get("package_name").getAsString()));
        }
    }

    @Test
    public void pinningARowMovesItToTheTopForQuickChargeAndUnpinningReleasesIt() throws Exception {
        start();
        payCharge(20000, false);
        payCharge(50000, true);
        ListView list = openHistory();
        // Newest first, so the earlier PIN charge is row 1.
        assertEquals("شارژ کد 2,000 تومانی", texts(row(list, 1)).get(1));
        tap(row(list, 1).findViewById(R.id.favorite_trx_pin));
        // Pinning moves the row to the top and switches its icon to ic_pin_off.
        waitFor(() -> list.getCount() == 2 && pinIcon(row(list, 0)) == R.drawable.ic_pin_off);
        assertEquals("شارژ کد 2,000 تومانی", texts(row(list, 0)).get(1));
        assertEquals(R.drawable.ic_pin_on, pinIcon(row(list, 1)));
        // The pinned one is what quick charge (menu 7) offers to pay again.
        tap(main.findViewById(R.id.logoImageView));
        tapItem(main, 7);
        // Its dialog follows the lookup's "please wait".
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("همراه اول\nشارژ کد 2,000 تومانی"));
        ShadowDialog.getLatestDialog().dismiss();
        // Unpinned from its screen, the list finds it out when it shows again.
        ListView again = openHistory();
        tap(row(again, 0));
        // Paused before the detail opens, as the list would be behind it, so the change reaches
        // the list only when it resumes.
        controller.pause();
        Activity detail = next(main);
        tap(detail.findViewById(R.id.pin_layout));
        waitFor(() -> "سنجاق تراکنش برداشته شد".equals(ShadowToast.getTextOfLatestToast()));
        controller.resume();
        // Back on the list, nothing is pinned and the newest payment, the top-up, heads it again.
        waitFor(() -> again.getCount() == 2 && "شارژ مستقیم 5,000 تومانی".equals(texts(row(again, 0)).get(1)));
        assertEquals(R.drawable.ic_pin_on, pinIcon(row(again, 1)));
    }

    @Test
    public void insuranceAndAntiVirusScreensUnpinAPinnedRow() throws Exception {
        start();
        payCharge(20000, false);
        payEachKind();
        for (Class<? extends Activity> type : List.of(InsuranceResultActivity.class, AntiVirusResultActivity.class)) {
            ListView list = openHistory();
            // Row 9 is the oldest, the first charge. Once pinned it moves to row 0, which makes
            // rows 3 and 4 the insurance and anti-virus entries.
            tap(row(list, 9).findViewById(R.id.favorite_trx_pin));
            waitFor(() -> list.getCount() == 10 && pinIcon(row(list, 0)) == R.drawable.ic_pin_off);
            tap(row(list, type == InsuranceResultActivity.class ? 3 : 4));
            // Taken rather than peeked, since the screen is built here from this intent after it
            // is changed.
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(type.getName(), intent.getComponent().getClassName());
            // The stand-in pins no such row; as if it did, the screen is handed the row pinned.
            intent.putExtra("TRXDETAIL", intent.getStringExtra("TRXDETAIL").replace("\"pinnable\":false,\"pinned_to_top\":false", "\"pinnable\":true,\"pinned_to_top\":true"));
            Activity screen = Robolectric.buildActivity(type, intent).setup().get();
            ImageView pin = screen.findViewById(R.id.trx_pin_icon);
            // ic_pin_off on the screen means the row is pinned.
            assertEquals(R.drawable.ic_pin_off, shadowOf(pin.getDrawable()).getCreatedFromResId());
            // A tap unpins it (DELETE: the stand-in unpins the user's pinned one) and does not pin it again.
            tap(screen.findViewById(R.id.pin_layout));
            waitFor(() -> shadowOf(pin.getDrawable()).getCreatedFromResId() == R.drawable.ic_pin_on);
            assertEquals("سنجاق تراکنش برداشته شد", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aReceiptIsSharedAsAPictureAndTheCallCentreDialled() throws Exception {
        start();
        payCharge(20000, false);
        tap(row(openHistory(), 0));
        Activity detail = next(main);
        ViewGroup actions = (ViewGroup) detail.findViewById(R.id.pin_layout).getParent();
        // Child 1 of the actions row is share, and child 2 is dial.
        tap(actions.getChildAt(1));
        // The picture is written to storage, so the permission is asked for first.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(detail).getLastRequestedPermission().requestedPermissions[0]);
        // The user allows it.
        shadowOf(detail).getNextStartedActivity();
        shadowOf((Application) context()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is delivered by calling the callback directly with request code 4.
        detail.onRequestPermissionsResult(4, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent share = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri picture = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The picture is served through the app's file provider under its screenshots path.
        assertEquals("content://ir.fennolin.psp.mana.fileprovider/screenshots/shareImage.png", picture.toString());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "shareImage.png").length() > 0);
        tap(actions.getChildAt(2));
        Intent dial = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:02155501234", dial.getDataString());
    }

    // ---- helpers

    private void start() throws IOException {
        signIn();
        // setup takes the activity through create, start and resume, so the history list later
        // opens in a resumed activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // Waits for the features to load before any tap reaches the menu.
        waitFor(() -> main.wizardData.activeFeatureModel != null);
        AddCardResponse card = call((VolleyCallback<AddCardResponse> done) -> CardApi.addCard(main, done, "6037991234567890", "علی", 0));
        cardId = card.getCard().getId();
    }

    /** The history from the header's profile button: dashboard, history (52), its first page in. */
    private ListView openHistory() {
        tap(main.findViewById(R.id.profile));
        tapItem(main, 52);
        ListView list = main.findViewById(R.id.transactionListView);
        waitFor(() -> list.getCount() > 0);
        return list;
    }

    /** The row at the position, scrolled to and laid out on a screen of five or so rows. */
    private static View row(ListView list, int position) {
        // setSelection alone creates no child views here; measuring and laying out at 480 by 600
        // pixels does.
        list.setSelection(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 600);
        // Children are indexed from the first visible row, hence the subtraction.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static int pinIcon(View row) {
        ImageView pin = row.findViewById(R.id.favorite_trx_pin);
        // A hidden icon gives 0, which matches no drawable id.
        return pin.getVisibility() == View.VISIBLE ? shadowOf(pin.getDrawable()).getCreatedFromResId() : 0;
    }

    private static long userActionReceivers() {
        // Counts registered receivers whose filter takes the app's user-action broadcast.
        return shadowOf((Application) context()).getRegisteredReceivers().stream().filter(each -> each.intentFilter.hasAction("ir.fennolin.psp.mana.USER_ACTION")).count();
    }

    private PaymentModel payment(long amount) {
        PaymentModel payment = new PaymentModel();
        payment.setCardId(cardId);
        payment.setAmount(String.valueOf(amount));
        payment.setPin("1234");
        return payment;
    }

    /** A PIN-code charge of MCI, or a direct top-up of Irancell. */
    private void payCharge(long amount, boolean topUp) {
        PaymentModel charge = payment(amount);
        // Operator "1" goes with a top-up and "2" with a PIN charge, and only the top-up carries a
        // phone number.
        charge.setChargeOperator(topUp ? "1" : "2");
        charge.setTopUp(topUp);
        if (topUp) charge.setMobileNumber("09121234567");
        call((VolleyCallback<EVoucherResponse> done) -> ChargeApi.payCharge(main, charge, done));
    }

    /** One payment of each kind, newest last: charge, top-up, data, bill, charity, anti-virus, insurance, balance, card-to-card. */
    private void payEachKind() {
        payCharge(20000, false);
        payCharge(50000, true);
        InternetPaymentModel data = new InternetPaymentModel();
        data.setCardId(cardId);
        data.setBoltOnId(2);
        data.setPin("1234");
        data.setMobileNumber("09121234567");
        call((VolleyCallback<EVoucherResponse> done) -> ChargeApi.payInternet(main, data, done));
        PhoneBillCycleResponse cycles = call((VolleyCallback<PhoneBillCycleResponse> done) -> BillApi.fetchPhoneBillCycle(main, done, "09121234567"));
        PhoneBillCheckResponse cycle = cycles.getCycles().getCurrent();
        // The bill amount is the pay id without its last five digits, times a thousand: a pay id
        // of 186040780 would give 1,860,000.
        PaymentModel bill = payment(Long.parseLong(cycle.getPayId().substring(0, cycle.getPayId().length() - 5) + "000"));
        bill.setBillId(cycle.getBillId());
        bill.setPayId(cycle.getPayId());
        call((VolleyCallback<BillResponse> done) -> BillApi.payBill(main, bill, done));
        PaymentModel charity = payment(50000);
        charity.setCharity_id(2);
        call((VolleyCallback<CharityResponse> done) -> CharityApi.payCharity(main, done, charity));
        PaymentModel antiVirus = payment(1500000);
        antiVirus.setBitdefender_anti_virus_code("AV-1U-1Y");
        antiVirus.setPrice(1500000);
        call((VolleyCallback<AntiVirusResponse> done) -> AntiVirusApi.submitAntiVirus(main, done, antiVirus));
        InsuranceCheckModel check = new InsuranceCheckModel();
        check.setCountry_id(1);
        check.setDuration_id(1);
        check.setCommitment_value("10000");
        check.setBirthday("1370/1/1");
        check.setFirst_name("علی");
        check.setLast_name("رضایی");
        check.setNational_code("0012345679");
        check.setCellphone("09121234567");
        InsuranceListModel offers = call((VolleyCallback<InsuranceListModel> done) -> InsuranceService.fetchInsuranceList(main, done, check));
        // Orders the first package of the first offer group.
        check.setManapay_insurance_package_id(offers.getInsurances().get(0).getList().get(0).getManapay_insurance_package_id());
        InsuranceAddResponse order = call((VolleyCallback<InsuranceAddResponse> done) -> InsuranceService.addInsurance(main, done, check));
        PaymentModel insurance = payment(0);
        insurance.setManapay_insurance_package_id(order.getDetail().getManapay_insurance_package_id());
        call((VolleyCallback<InsuranceResponse> done) -> InsuranceService.purchaseInsurance(main, done, insurance));
        GetBalanceModel balance = new GetBalanceModel();
        balance.setCardId(String.valueOf(cardId));
        balance.setPin("1234");
        balance.setCvv2("123");
        balance.setMonth("12");
        balance.setYear("09");
        balance.setSave_expiration_date(true);
        call((VolleyCallback<GetBalanceResponse> done) -> MoneyTransferService.getBalance(main, balance, done));
        // A second card, used as the transfer destination.
        int destination = call((VolleyCallback<AddCardResponse> done) -> CardApi.addCard(main, done, "6219861234567891", "رضا", 1)).getCard().getId();
        CardEnquiry enquiry = call((VolleyCallback<CardEnquiry> done) -> MoneyTransferService.enquireCard(main, cardId, destination, done));
        CardToCardModel transfer = new CardToCardModel();
        transfer.setAmount("100000");
        transfer.setPassword("1234");
        transfer.setCvv2("123");
        transfer.setSourceCardId(cardId);
        transfer.setDestinationCardId(destination);
        // The transfer reuses the enquiry's reference number, so the enquiry must come first.
        transfer.setReferenceNumber(enquiry.getReferenceNumber());
        call((VolleyCallback<CardToCardResponse> done) -> MoneyTransferService.transferCardToCard(main, transfer, done));
    }
}
