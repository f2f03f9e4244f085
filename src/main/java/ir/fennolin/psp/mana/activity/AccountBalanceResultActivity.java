/*
 * Displays the outcome of a balance enquiry that the launching intent carries, either as JSON
 * parsed with Gson or as a serializable extra. onCreate fills the status, card, date, reference,
 * trace, terminal and two amount views from it. The result type read in onCreate is kept in a
 * field, and later decides whether the rating prompt appears and where back navigation leads.
 * Sharing captures the transaction body as an image, but first needs write storage permission;
 * when it is missing, permission is requested with code 4 and onRequestPermissionsResult finishes
 * the share once it is granted.
 */
package ir.fennolin.psp.mana.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.model.GetBalanceResponse;
import ir.fennolin.psp.mana.util.DateFormatter;
import ir.fennolin.psp.mana.util.HeaderBinder;
import ir.fennolin.psp.mana.util.LevelWaveController;
import ir.fennolin.psp.mana.util.NumberFormatter;
import ir.fennolin.psp.mana.util.PermissionHelper;
import ir.fennolin.psp.mana.util.RateAppHelper;
import ir.fennolin.psp.mana.util.ScreenshotUtils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Shows a card balance enquiry: a fresh one as the serializable "balance_result" extra when
 * "result_type" is "result", or a history row as JSON in "TRXDETAIL" when it is "history".
 */
public class AccountBalanceResultActivity extends Activity {

    /**
     * Created during field initialisation, before onCreate runs; its wave view is only set up in
     * onCreate, after the layout and header are in place.
     */
    public LevelWaveController activityDelegate = new LevelWaveController(this);
    GetBalanceResponse balanceResult;
    String resultType;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to every view this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the header binding and any findViewById call, or those
        // lookups return null.
        setContentView(R.layout.account_balance_result_activity);
        HeaderBinder.setupHeader(this);
        activityDelegate.setupWaveView();

        // A missing extra leaves resultType null, which takes the serializable-extra branch and
        // makes onBackPressed only close the screen.
        resultType = getIntent().getStringExtra("result_type");
        if ("history".equals(resultType)) {
            // The history path relies on the stored JSON field names matching GetBalanceResponse,
            // since Gson maps by name.
            balanceResult = new Gson().fromJson(getIntent().getStringExtra("TRXDETAIL"), GetBalanceResponse.class);
        } else {
            balanceResult = (GetBalanceResponse) getIntent().getSerializableExtra("balance_result");
        }

        TextView transactionStatusTextView = (TextView) findViewById(R.id.transactionStatusTextView);
        TextView errorMessageTextView = (TextView) findViewById(R.id.errorMessageTextView);
        // Success means the result code is exactly the string "0", so a null code or "00" counts
        // as failure; for example "0" gives the green status with the detail message, while "51"
        // gives red with the server's metadata.
        boolean success = "0".equals(balanceResult.getResultCode());
        if (success) {
            transactionStatusTextView.setText(R.string.trnx_success);
            transactionStatusTextView.setBackgroundResource(R.drawable.green_button_selector);
            errorMessageTextView.setText(R.string.trx_detail_msg);
        } else {
            transactionStatusTextView.setText(R.string.trnx_failed);
            transactionStatusTextView.setBackgroundResource(R.drawable.red_button_selector);
            errorMessageTextView.setText(balanceResult.getMetadata());
        }
        ((TextView) findViewById(R.id.cardNumberTextView)).setText(balanceResult.getPan());
        ((TextView) findViewById(R.id.dateTextView)).setText(DateFormatter.toPersianDateTime(balanceResult.getTransDate()));
        ((TextView) findViewById(R.id.referenceNumberTextView)).setText(balanceResult.getReferenceNumber());
        ((TextView) findViewById(R.id.traceNumberTextView)).setText(balanceResult.getStan());
        ((TextView) findViewById(R.id.balance_terminal_number)).setText(balanceResult.getTerminalCode());
        ((TextView) findViewById(R.id.amountTextView)).setText(formatRial(balanceResult.getAvailableAmount()));
        ((TextView) findViewById(R.id.ledgerAmountTextView)).setText(formatRial(balanceResult.getLedgerAmount()));

        // As on the other result screens, only a fresh success offers the rating prompt.
        if (success && !"history".equals(resultType)) {
            RateAppHelper.showRateAppIfNeeded(this);
        }
    }

    /**
     * A null amount becomes an empty string rather than "null" plus the rial label; otherwise a
     * value such as "2500000" has its thousands grouped and gets the rial label after one space.
     */
    private String formatRial(String amount) {
        return amount != null ? NumberFormatter.addThousandsSeparators(amount) + " " + getString(R.string.rial) : "";
    }

    /**
     * Shares at once when permission is already held; otherwise the share waits for the permission
     * callback.
     */
    public void onClickShare(View view) {
        if (PermissionHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            shareScreenshot();
        } else {
            // Request code 4 must match the check in onRequestPermissionsResult.
            PermissionHelper.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 4, getString(R.string.write_permission_message), null);
        }
    }

    private void shareScreenshot() {
        // Capture, save and share run in that order on the calling thread: the trx_body view
        // becomes a bitmap, is saved under one fixed file name, and that file is handed to the
        // share helper.
        ScreenshotUtils.shareFile(ScreenshotUtils.saveBitmap(ScreenshotUtils.captureView(findViewById(R.id.trx_body)), "shareImage.png"), this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty grantResults array, as when the request is interrupted, means no share; only
        // the first result is checked because one permission is requested.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == 4) {
            shareScreenshot();
        }
    }

    public void callCenter(View view) {
        try {
            // ACTION_DIAL only opens the dialer with the number filled in and needs no call
            // permission; any failure, such as no app handling the intent, is swallowed.
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + "02100000000")));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onBackPressed() {
        // super finishes this screen first; for a fresh result, CLEAR_TOP then removes whatever
        // sits above an existing MainActivity in the task, and the resetWizard action travels with
        // the intent.
        super.onBackPressed();
        // A fresh result returns to a reset MainActivity; a history entry just closes.
        if ("result".equals(resultType)) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setAction("resetWizard");
            startActivity(intent);
        }
    }
}
