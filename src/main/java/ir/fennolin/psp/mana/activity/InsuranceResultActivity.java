/*
 * Shows the outcome of one insurance transaction and lets the user share it as an image or pin it
 * in history. onCreate builds an InsuranceResponse from the launching intent and fills the receipt
 * views from it: a JSON string when result_type is "history", otherwise a serialized object. The
 * pinned field holds the pin state. onCreate sets it from the response, onClickPin reads it to
 * choose between pinning and unpinning, and the pin callback writes the state the server returns.
 * Request code 4 links the permission request in onClickShare to onRequestPermissionsResult, which
 * then shares the image.
 */
package ir.fennolin.psp.mana.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

import java.io.File;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.api.ChargeHistoryService;
import ir.fennolin.psp.mana.callback.ToggleCallbacks;
import ir.fennolin.psp.mana.model.HistoryTransactionResponse;
import ir.fennolin.psp.mana.model.InsuranceResponse;
import ir.fennolin.psp.mana.model.PinToTopTrx;
import ir.fennolin.psp.mana.networking.volley.VolleyCallback;
import ir.fennolin.psp.mana.util.ApiUtils;
import ir.fennolin.psp.mana.util.DateFormatter;
import ir.fennolin.psp.mana.util.DialogHelper;
import ir.fennolin.psp.mana.util.FontUtils;
import ir.fennolin.psp.mana.util.HeaderBinder;
import ir.fennolin.psp.mana.util.InputValidator;
import ir.fennolin.psp.mana.util.LevelWaveController;
import ir.fennolin.psp.mana.util.NetworkUtils;
import ir.fennolin.psp.mana.util.NumberFormatter;
import ir.fennolin.psp.mana.util.PermissionHelper;
import ir.fennolin.psp.mana.util.RateAppHelper;
import ir.fennolin.psp.mana.util.ScreenshotUtils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class InsuranceResultActivity extends Activity {

    /**
     * Created during field initialisation with this activity; onCreate calls setupWaveView only
     * after setContentView, so the views it needs already exist.
     */
    public LevelWaveController activityHelper = new LevelWaveController(this);
    InsuranceResponse insuranceResponse;
    private AppCompatImageView pinIcon;
    /**
     * Local copy of the server pin state: set from the response only when the transaction is
     * pinnable, and updated only by a successful pin or unpin response.
     */
    private boolean pinned = false;
    /**
     * Read from the result_type extra. Its value selects the data source in onCreate, turns off
     * the rate prompt for "history", and triggers the wizard reset on back for "result".
     */
    String resultType;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy can apply its fonts to every view this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.insurance_result_activity);

        HeaderBinder.setupHeader(this);
        activityHelper.setupWaveView();

        Intent intent = this.getIntent();
        // equals is called directly on this extra, so every launching intent must set result_type.
        resultType = intent.getStringExtra("result_type");
        if (resultType.equals("history")) {
            // History entries carry the transaction as JSON text under TRXDETAIL, which Gson maps
            // onto InsuranceResponse.
            String insuranceResp = intent.getStringExtra("TRXDETAIL");
            Gson gson = new Gson();
            insuranceResponse = gson.fromJson(insuranceResp, InsuranceResponse.class);

        } else {
            // Any other result_type expects the response as a Serializable extra under
            // insurance_result.
            insuranceResponse = (InsuranceResponse) this.getIntent().getSerializableExtra("insurance_result");
        }

        TextView traceNumberTextView = findViewById(R.id.traceNumberTextView);
        TextView cardNumberTextView = findViewById(R.id.cardNumberTextView);
        TextView transactionStatusTextView = findViewById(R.id.transactionStatusTextView);
        TextView errorMessageTextView = findViewById(R.id.errorMessageTextView);
        TextView amountTextView = findViewById(R.id.amountTextView);
        TextView dateTextView = findViewById(R.id.dateTextView);
        TextView referenceNumberTextView = findViewById(R.id.referenceNumberTextView);
        TextView balanceTextView = findViewById(R.id.balance_terminal_number);
        TextView amountLabel = findViewById(R.id.amountTextViewLabel);
        TextView webime_reference_number = findViewById(R.id.webime_reference_number);
        TextView insuranceDetailTextView = findViewById(R.id.insurance_detail_text);

        LinearLayout errorMessageLayout = findViewById(R.id.errorMessageLayout);
        LinearLayout referenceNumberLayout = findViewById(R.id.referenceNumberLayout);
        LinearLayout traceNumberLayout = findViewById(R.id.traceNumberLayout);
        LinearLayout voucherLayout = findViewById(R.id.insurance_voucher_code_layout);
        LinearLayout insuranceDetailLayout = findViewById(R.id.insurance_detail_layout);
        LinearLayout webimeLayout = findViewById(R.id.webime_layout);
        TextView insuranceVoucherCode = findViewById(R.id.InsuranceVoucherCodeTextView);

        amountLabel.setTypeface(FontUtils.getTypeface(this));
        balanceTextView.setText(insuranceResponse.getTerminalCode());
        cardNumberTextView.setText(!InputValidator.isEmpty(insuranceResponse.getPan()) ? insuranceResponse.getPan() : "");

        String date;
        if (InputValidator.isEmpty(insuranceResponse.getTransDate())) {
            date = "";
        } else {
            date = DateFormatter.toPersianDateTime(insuranceResponse.getTransDate());
        }
        dateTextView.setText(date);

        // The reference number and its layout are shown only when the value is non-empty and not
        // "0". Otherwise the text becomes "0" and the layout keeps the visibility set in the
        // layout file.
        if (!InputValidator.isEmpty(insuranceResponse.getReferenceNumber()) && !"0".equals(insuranceResponse.getReferenceNumber())) {
            referenceNumberTextView.setText(insuranceResponse.getReferenceNumber());
            referenceNumberLayout.setVisibility(View.VISIBLE);
        } else {
            referenceNumberTextView.setText("0");
        }

        // For result code "0" a fixed success message is shown; for any other code the server
        // metadata text is shown, or an empty string.
        if (insuranceResponse.getResultCode() != null && insuranceResponse.getResultCode().equals("0")) {
            errorMessageTextView.setText(getResources().getString(R.string.trx_detail_msg));
        } else {
            errorMessageTextView.setText(!InputValidator.isEmpty(insuranceResponse.getMetadata()) ? insuranceResponse.getMetadata() : "");
        }

        // Same rule as the reference number: the trace number (stan) is shown only when it is
        // non-empty and not "0".
        if (!InputValidator.isEmpty(insuranceResponse.getStan()) && !"0".equals(insuranceResponse.getStan())) {
            traceNumberTextView.setText(insuranceResponse.getStan());
            traceNumberLayout.setVisibility(View.VISIBLE);
        } else {
            traceNumberTextView.setText("0");
        }



        transactionStatusTextView.setTypeface(FontUtils.getTypeface(this));
        // The status checks run in order: reversed first, then a missing result code, then "0",
        // then failure. For example, a reversed transaction with code "0" still shows as failed,
        // and its reverse message replaces the success text.
        if (insuranceResponse.isReversed()) {
            transactionStatusTextView.setText(getResources().getText(R.string.trnx_failed));
            transactionStatusTextView.setTextColor(getResources().getColor(R.color.colorWhite));
            transactionStatusTextView.setBackgroundResource(R.drawable.red_button_selector);
            webimeLayout.setVisibility(View.GONE);
            errorMessageTextView.setText(!InputValidator.isEmpty(String.valueOf(insuranceResponse.getReverse_message())) ? insuranceResponse.getReverse_message() : "");

        } else if (InputValidator.isEmpty(insuranceResponse.getResultCode())) {
            transactionStatusTextView.setText(getResources().getText(R.string.unknown));
            transactionStatusTextView.setTextColor(getResources().getColor(R.color.colorWhite));
            webimeLayout.setVisibility(View.GONE);
        } else if (insuranceResponse.getResultCode().equals("0")) {
            transactionStatusTextView.setText(getResources().getText(R.string.trnx_success));
            transactionStatusTextView.setTextColor(getResources().getColor(R.color.colorWhite));
            transactionStatusTextView.setBackgroundResource(R.drawable.green_button_selector);
        } else {
            transactionStatusTextView.setText(getResources().getText(R.string.trnx_failed));
            transactionStatusTextView.setTextColor(getResources().getColor(R.color.colorWhite));
            transactionStatusTextView.setBackgroundResource(R.drawable.red_button_selector);
            webimeLayout.setVisibility(View.GONE);
        }

        webime_reference_number.setText(!InputValidator.isEmpty(String.valueOf(insuranceResponse.getWebimeReferenceCode())) ? insuranceResponse.getWebimeReferenceCode() : "");


        amountTextView.setText(!InputValidator.isEmpty(String.valueOf(insuranceResponse.getAmount())) ? NumberFormatter.addThousandsSeparators(insuranceResponse.getAmount()) + " " + getString(R.string.rial) : "");
        amountTextView.setTypeface(FontUtils.getTypeface(this));


        //region pin

        pinIcon = (AppCompatImageView) findViewById(R.id.trx_pin_icon);
        LinearLayout pinLayout = (LinearLayout) findViewById(R.id.pin_layout);
        // A pinnable transaction gets a clickable bordered button. The icon shows the available
        // action: ic_pin_off when already pinned, ic_pin_on when not. A transaction that cannot be
        // pinned gets the disabled background and no click handling.
        if (insuranceResponse.isPinnable()) {
            pinIcon.setVisibility(View.VISIBLE);
            pinLayout.setBackgroundResource(R.drawable.grey_border_button_selector);
            pinLayout.setClickable(true);
            pinned = insuranceResponse.isPinned_to_top();
            if (pinned)
                pinIcon.setImageResource(R.drawable.ic_pin_off);
            else
                pinIcon.setImageResource(R.drawable.ic_pin_on);
        } else {
            pinLayout.setBackgroundResource(R.drawable.disable_favorite_trx_background);
            pinLayout.setClickable(false);
        }

        //endregion

        if (insuranceResponse.getVoucher() != null) {
            insuranceVoucherCode.setText(insuranceResponse.getVoucher());
            voucherLayout.setVisibility(View.VISIBLE);
        }

        // The insurance package detail appears only when the response has a package object; its
        // name falls back to an empty string.
        if (insuranceResponse.getInsurance_package() != null) {
            insuranceDetailLayout.setVisibility(View.VISIBLE);
            insuranceDetailTextView.setText(!InputValidator.isEmpty(String.valueOf(insuranceResponse.getInsurance_package().getPackage_name())) ? insuranceResponse.getInsurance_package().getPackage_name() : "");

        }
        // The rate-app prompt is considered only for fresh results (not history) whose result code
        // is exactly "0".
        if (!resultType.equals("history")) {
            if ("0".equals(insuranceResponse.getResultCode()))
                RateAppHelper.showRateAppIfNeeded(this);
        }

    }

    /**
     * If write access is missing, asks for it with request code 4; onRequestPermissionsResult then
     * finishes the share when the user grants it.
     */
    public void onClickShare(View view) {
        if (PermissionHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            shareTransactionImage();
        } else {
            PermissionHelper.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    4,
                    getString(R.string.write_permission_message), null);
        }
    }

    /**
     * Captures the trx_body view as a bitmap, saves it under the fixed name shareImage.png (so
     * each share writes the same file name), and hands the file to ScreenshotUtils for sharing.
     */
    private void shareTransactionImage() {
        View view = findViewById(R.id.trx_body);
        Bitmap bitmap = ScreenshotUtils.captureView(view);
        File file = ScreenshotUtils.saveBitmap(bitmap, "shareImage.png");
        ScreenshotUtils.shareFile(file, this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked because onClickShare asks for a single permission. Code
        // 4 ties the grant back to a pending share.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // permission was granted
            if (requestCode == 4)
                shareTransactionImage();
        }
    }

    public void callCenter(View view) {
        try {
            // ACTION_DIAL only opens the dialer with the number filled in; it does not place the
            // call. Any exception, such as having no dialer app, is swallowed.
            Uri number = Uri.parse("tel:" + "5550100");
            Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
            startActivity(callIntent);
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed runs first. Only a fresh result then restarts MainActivity's wizard;
        // a history view just goes back.
        if (resultType.equals("result")) {
            restartWizard();
        }
    }

    private void restartWizard() {
        Intent mainActivityIntent = new Intent(InsuranceResultActivity.this, MainActivity.class);
        // CLEAR_TOP removes activities stacked above MainActivity, and the resetWizard action
        // tells MainActivity why it was reopened.
        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mainActivityIntent.setAction("resetWizard");
        startActivity(mainActivityIntent);
    }

    /**
     * Builds the callback, sends a pin or unpin request based on the current pinned value, and
     * then shows a cancellable progress dialog. The request is sent before the dialog is shown,
     * and cancelling the dialog cancels the pending ChargeHistoryService requests.
     */
    public void onClickPin(View view) {

        VolleyCallback generatePinCallback = new VolleyCallback() {
            @Override
            public void onSuccess(Object result) {
                handlePinSuccess((HistoryTransactionResponse) result);
            }

            public void handlePinSuccess(HistoryTransactionResponse pinToTopTrxResponse) {
                DialogHelper.dismissCancelDialog();
                DialogHelper.dismissProgressDialog();
                // The toast and the new state come from the returned isPinned_to_top value, not
                // from the action that was requested.
                DialogHelper.showToast(getString(pinToTopTrxResponse.isPinned_to_top() ? R.string.successful_pin : R.string.successful_un_pin), InsuranceResultActivity.this);

                if (pinToTopTrxResponse.isPinned_to_top()) {
                    pinned = true;
                    pinIcon.setImageResource(R.drawable.ic_pin_off);
                } else {
                    pinned = false;
                    pinIcon.setImageResource(R.drawable.ic_pin_on);
                }
            }

            @Override
            public void onError(VolleyError error) {
                try {

                    // Decodes the error body using the charset from the response headers. If
                    // networkResponse is null this throws, and the catch below shows the generic
                    // API error toast.
                    String response = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));

                    // Removing the square brackets lets a body wrapped in a JSON array be parsed
                    // as a single PinToTopTrx object.
                    response = response.replace("[", "");
                    response = response.replace("]", "");

                    Gson gson = new Gson();
                    PinToTopTrx pinToTopTrx = gson.fromJson(response, PinToTopTrx.class);

                    showPinDialog(pinToTopTrx, InsuranceResultActivity.this);

                } catch (Exception e1) {
                    DialogHelper.showToast(ApiUtils.getErrorMessage(InsuranceResultActivity.this, error), InsuranceResultActivity.this);
                    e1.getMessage();
                }

            }
        };


        // The request body carries only the transaction's _id, placed in the mongo_id field.
        PinToTopTrx pinToTopTrx = new PinToTopTrx();
        pinToTopTrx.setMongo_id(insuranceResponse.get_id());

        // Without a connection no request is sent; only a toast using the application context is
        // shown.
        if (NetworkUtils.isConnected(InsuranceResultActivity.this)) {

            if (!pinned)
                ChargeHistoryService.pinToTop(this, pinToTopTrx, generatePinCallback);
            else
                ChargeHistoryService.unpinFromTop(this, pinToTopTrx, generatePinCallback);

            DialogHelper.showProgressDialog(this, true, getString(R.string.please_wait), new ToggleCallbacks() {
                @Override
                public void onEnable() {
                    ChargeHistoryService.cancelRequests(InsuranceResultActivity.this);
                }

                @Override
                public void onDisable() {
                    DialogHelper.dismissProgressDialog();
                }
            });
        } else
            DialogHelper.showToast(getString(R.string.error_internet_access), getApplicationContext());

    }

    /**
     * The dialog text comes from the mongo_id field of the parsed error object, trimmed, or an
     * empty string when it is null. The single confirm button dismisses the current dialog.
     */
    private void showPinDialog(PinToTopTrx pinToTopTrx, final Context context) {
        String error;
        if (pinToTopTrx.getMongo_id() != null)
            error = pinToTopTrx.getMongo_id();
        else
            error = "";

        error = error.trim();

        DialogHelper.showCustomDialog(context,
                context.getString(R.string.error),
                error,
                null, true, false, null, context.getString(R.string.confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        DialogHelper.dismissCurrentDialog();
                    }
                }, null, null, null, null);

    }

}
