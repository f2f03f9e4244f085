/*
 * Shows the details of one card-to-card transfer from JSON text passed as "TRXDETAIL", and lets
 * the user share a screenshot of it or dial a support number. onCreate decodes the JSON into
 * CardToCardHistoryResponse and fills each view. When the nested result or a value is missing, it
 * falls back to "0", an alternate date source or empty text. Sharing needs external storage write
 * permission: onClickShare shares at once or requests it with code 4, and
 * onRequestPermissionsResult shares once that request is granted.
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
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.model.CardToCardHistoryResponse;
import ir.fennolin.psp.mana.util.DateFormatter;
import ir.fennolin.psp.mana.util.FontUtils;
import ir.fennolin.psp.mana.util.HeaderBinder;
import ir.fennolin.psp.mana.util.LevelWaveController;
import ir.fennolin.psp.mana.util.NumberFormatter;
import ir.fennolin.psp.mana.util.PermissionHelper;
import ir.fennolin.psp.mana.util.ScreenshotUtils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class CardToCardHistoryActivity extends Activity {

    public LevelWaveController helper = new LevelWaveController(this);

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_to_card_history_activity);
        HeaderBinder.setupHeader(this);
        helper.setupWaveView();
        String trxDetail = getIntent().getStringExtra("TRXDETAIL");

        // Decoding and binding share one try, so a decoding failure or any exception while binding
        // stops the rest and leaves the remaining views with their layout defaults.
        try {

            Gson gson = new Gson();

            CardToCardHistoryResponse cardToCardHistory =
                    gson.fromJson(trxDetail, CardToCardHistoryResponse.class);

            TextView errorMessageTextView = (TextView) findViewById(R.id.errorMessageTextView);
            TextView sourceCardNumberTextView = (TextView) findViewById(R.id.sourceCardNumberTextView);
            TextView destinationCardTextView = (TextView) findViewById(R.id.destinationCardTextView);
            TextView referenceNumberTextView = (TextView) findViewById(R.id.referenceNumberTextView);
            TextView traceNumberTextView = (TextView) findViewById(R.id.traceNumberTextView);
            TextView dateTextView = (TextView) findViewById(R.id.dateTextView);
            TextView amountTextView = (TextView) findViewById(R.id.amountTextView);
            TextView fixTextView = (TextView) findViewById(R.id.amountTextViewLabel);
            TextView transactionStatusTextView = (TextView) findViewById(R.id.transactionStatusTextView);
            TextView cardHolderTextView = (TextView) findViewById(R.id.cardHolderTextView);
            LinearLayout cardHolderLayout = (LinearLayout) findViewById(R.id.cardHolderLayout);

            // The top line shows the success message or the error message, depending on isSuccess;
            // with no result object it stays as in the layout.
            if (cardToCardHistory.getResult() != null
                    && cardToCardHistory.getResult().isSuccess()) {
                errorMessageTextView.setText(cardToCardHistory.getResult().getMessage());
            } else if (cardToCardHistory.getResult() != null) {
                errorMessageTextView.setText(cardToCardHistory.getResult().getErrorMessage());
            }

            sourceCardNumberTextView.setText(cardToCardHistory.getSourceCardNumber());
            destinationCardTextView.setText(cardToCardHistory.getDestinationCardNumber());
            if (cardToCardHistory.getResult() != null
                    && cardToCardHistory.getResult().getReferenceId() != null) {
                referenceNumberTextView.setText(cardToCardHistory.getResult().getReferenceId());
            } else {
                // A missing result or id shows "0" rather than an empty field; the trace number
                // below follows the same rule.
                referenceNumberTextView.setText("0");
            }
            if (cardToCardHistory.getResult() != null
                    && cardToCardHistory.getResult().getTraceId() != null) {
                traceNumberTextView.setText(cardToCardHistory.getResult().getTraceId());
            } else {
                traceNumberTextView.setText("0");
            }
            // With a result, the date comes from its epoch time; without one, it comes from the
            // transfer's own transDate value.
            if (cardToCardHistory.getResult() != null) {
                dateTextView.setText(DateFormatter.toPersianDateTimeFromEpoch(cardToCardHistory.getResult().getTime()));
            } else {
                dateTextView.setText(DateFormatter.toPersianDateTimeSpaced(cardToCardHistory.getTransDate()));
            }
            // Adds thousands separators and the rial label; a null amount leaves the field empty.
            amountTextView.setText(
                    cardToCardHistory.getAmount() != null
                            ? NumberFormatter.addThousandsSeparators(
                            cardToCardHistory.getAmount()) + " " + getString(R.string.rial)
                            : "");
            amountTextView.setTypeface(FontUtils.getTypeface(this));
            fixTextView.setTypeface(FontUtils.getTypeface(this));

            // A missing result counts as failed, so the status turns green only when a result
            // exists and reports success.
            if (cardToCardHistory.getResult() != null && cardToCardHistory.getResult().isSuccess()) {
                transactionStatusTextView.setText(getResources().getText(R.string.trnx_success));
                transactionStatusTextView.setBackgroundResource(R.drawable.green_button_selector);
            } else {
                transactionStatusTextView.setText(getResources().getText(R.string.trnx_failed));
                transactionStatusTextView.setBackgroundResource(R.drawable.red_button_selector);
            }

            // The cardholder row stays in its layout state unless a holder name is present, in
            // which case it is shown.
            if (cardToCardHistory.getCardholder() != null) {
                cardHolderLayout.setVisibility(View.VISIBLE);
                cardHolderTextView.setText(cardToCardHistory.getCardholder());
            }

            AppCompatImageView pinImage = (AppCompatImageView) findViewById(R.id.trx_pin_icon);
            LinearLayout pinLayout = (LinearLayout) findViewById(R.id.pin_layout);

            // Pinnable transfers get a visible, clickable pin button whose icon is ic_pin_off when
            // already pinned and ic_pin_on otherwise. Other transfers get a disabled background
            // and ignore clicks.
            if (cardToCardHistory.isPinnable()) {
                pinImage.setVisibility(View.VISIBLE);
                pinLayout.setBackgroundResource(R.drawable.grey_border_button_selector);
                pinLayout.setClickable(true);

                if (cardToCardHistory.isPinned_to_top()) {
                    pinImage.setImageResource(R.drawable.ic_pin_off);
                } else {
                    pinImage.setImageResource(R.drawable.ic_pin_on);
                }
            } else {
                pinLayout.setBackgroundResource(R.drawable.disable_favorite_trx_background);
                pinLayout.setClickable(false);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void onClickShare(View view) {
        // Shares immediately if write permission is already held; otherwise it asks with request
        // code 4, the code onRequestPermissionsResult checks.
        if (PermissionHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            shareTransactionImage();
        } else {
            PermissionHelper.requestPermission(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    4,
                    getString(R.string.write_permission_message), null);
        }
    }

    private void shareTransactionImage() {
        // Captures the trx_body view as a bitmap, saves it as shareImage.png and passes the saved
        // file to the share helper.
        ScreenshotUtils.shareFile(
                ScreenshotUtils.saveBitmap(
                        ScreenshotUtils.captureView(findViewById(R.id.trx_body)),
                        "shareImage.png"),
                this);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String permissions[],
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Shares only when the first result is granted and the code is 4; a denied or empty result
        // does nothing.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && requestCode == 4) {
            shareTransactionImage();
        }
    }

    public void callCenter(View v) {
        try {
            Uri number = Uri.parse("tel:" + "5550100");
            // ACTION_DIAL opens the dialer with the fixed number filled in but does not place the
            // call; any exception while starting it is caught and the screen stays as it was.
            Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
            startActivity(callIntent);
        } catch (Exception e) {

        }
    }
}
