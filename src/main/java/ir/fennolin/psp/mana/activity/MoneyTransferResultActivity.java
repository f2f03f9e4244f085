/*
 * Shows the receipt of a card-to-card transfer from the CardToCardResponse passed as the
 * serializable "transfer_result" extra. The receipt covers the message, card numbers, holder,
 * reference and trace ids, date, amount, a success or failure badge and the pin state. Share
 * captures the receipt view as an image once storage write permission is granted. Back returns to
 * MainActivity with the "resetWizard" action. Any exception while binding is caught and printed,
 * so the screen may end up only partly filled.
 */
package ir.fennolin.psp.mana.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.model.CardToCardResponse;
import ir.fennolin.psp.mana.util.DateFormatter;
import ir.fennolin.psp.mana.util.FontUtils;
import ir.fennolin.psp.mana.util.HeaderBinder;
import ir.fennolin.psp.mana.util.LevelWaveController;
import ir.fennolin.psp.mana.util.NumberFormatter;
import ir.fennolin.psp.mana.util.PermissionHelper;
import ir.fennolin.psp.mana.util.RateAppHelper;
import ir.fennolin.psp.mana.util.ScreenshotUtils;

import java.io.File;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MoneyTransferResultActivity extends Activity {

    /**
     * Read once in onCreate. If the extra is absent, the first call on it throws inside the try
     * block.
     */
    CardToCardResponse transferResult;
    public LevelWaveController activityDelegate = new LevelWaveController(this);
    /**
     * Set from isPinned_to_top in onCreate; it stays false when the transaction is not pinnable.
     */
    boolean isPinned = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.money_transfer_result_activity);
        HeaderBinder.setupHeader(this);
        activityDelegate.setupWaveView();

        try {
            transferResult = (CardToCardResponse) getIntent().getSerializableExtra("transfer_result");

            TextView errorMessage = findViewById(R.id.errorMessageTextView);
            TextView sourceCardNumberTextView = findViewById(R.id.sourceCardNumberTextView);
            TextView destinationCardTextView = findViewById(R.id.destinationCardTextView);
            TextView cardHolderTextView = findViewById(R.id.cardHolder);
            TextView referenceNumberTextView = findViewById(R.id.referenceNumberTextView);
            TextView traceNumberTextView = findViewById(R.id.traceNumberTextView);
            TextView dateTextView = findViewById(R.id.dateTextView);
            TextView amountTextView = findViewById(R.id.amountTextView);
            TextView serviceFeeTextView = findViewById(R.id.amountTextViewLabel);
            TextView transactionStatusTextView = findViewById(R.id.transactionStatusTextView);


            // One text view shows getMessage on success and getErrorMessage on failure.
            if (transferResult.isSuccess()) {
                errorMessage.setText(transferResult.getMessage());
            } else {
                errorMessage.setText(transferResult.getErrorMessage());
            }

            sourceCardNumberTextView.setText(transferResult.getSourceCardNumber());
            destinationCardTextView.setText(transferResult.getDestinationCardNumber());
            cardHolderTextView.setText(transferResult.getCardHolder());
            // A missing reference or trace id is shown as "0".
            if (transferResult.getReferenceId() != null) {
                referenceNumberTextView.setText(transferResult.getReferenceId());
            } else {
                referenceNumberTextView.setText("0");
            }

            if (transferResult.getTraceId() != null) {
                traceNumberTextView.setText(transferResult.getTraceId());
            } else {
                traceNumberTextView.setText("0");
            }

            dateTextView.setText(DateFormatter.toPersianDateTimeFromEpoch(transferResult.getTime()));

            // A null amount gives empty text; otherwise the digits get thousands separators and
            // are followed by the rial string.
            String amountViewAndCurrency = transferResult.getAmount() != null ? NumberFormatter.addThousandsSeparators(transferResult.getAmount()) + " " + getString(R.string.rial) : "";
            amountTextView.setText(amountViewAndCurrency);

            amountTextView.setTypeface(FontUtils.getTypeface(this));
            serviceFeeTextView.setTypeface(FontUtils.getTypeface(this));

            if (transferResult.isSuccess()) {
                transactionStatusTextView.setText(getResources().getText(R.string.trnx_success));
                transactionStatusTextView.setBackgroundResource(R.drawable.green_button_selector);

            } else {
                transactionStatusTextView.setText(getResources().getText(R.string.trnx_failed));
                transactionStatusTextView.setBackgroundResource(R.drawable.red_button_selector);
            }

            final AppCompatImageView pinImage = findViewById(R.id.trx_pin_icon);
            final LinearLayout pinLayout = findViewById(R.id.pin_layout);

            // A pinnable result gets a clickable bordered pin area. A pinned one shows ic_pin_off
            // and an unpinned one shows ic_pin_on. A non-pinnable result gets a disabled
            // background and no clicks.
            if (transferResult.isPinnable()) {
                pinImage.setVisibility(View.VISIBLE);
                pinLayout.setBackgroundResource(R.drawable.grey_border_button_selector);
                pinLayout.setClickable(true);
                if (transferResult.isPinned_to_top()) {
                    pinImage.setImageResource(R.drawable.ic_pin_off);
                    isPinned = true;
                } else {
                    pinImage.setImageResource(R.drawable.ic_pin_on);
                    isPinned = false;
                }
            } else {
                pinLayout.setBackgroundResource(R.drawable.disable_favorite_trx_background);
                pinLayout.setClickable(false);
            }
            if (transferResult.isSuccess()) {
                // Asks whether to show the rating prompt only after a successful transfer.
                RateAppHelper.showRateAppIfNeeded(this);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Shares at once if write permission is held; otherwise it asks for permission with request
     * code 4, which onRequestPermissionsResult matches.
     */
    public void onClickShare(View view) {
        if (PermissionHelper.hasPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            shareTransferImage();
        } else {
            PermissionHelper.requestPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, 4, getString(R.string.write_permission_message), null);
        }
    }

    private void shareTransferImage() {
        // Draws the trx_body view into a bitmap, saves it as "shareImage.png" and passes the file
        // to ScreenshotUtils.shareFile.
        Bitmap shotBitmp = ScreenshotUtils.captureView(findViewById(R.id.trx_body));
        File shareImage = ScreenshotUtils.saveBitmap(shotBitmp, "shareImage.png");
        ScreenshotUtils.shareFile(shareImage, this);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final @NonNull String[] permissions, final @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Shares only when the reply is for request code 4 and the first permission was granted; a
        // denial does nothing.
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) && (requestCode == 4)) {
            shareTransferImage();
        }
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this screen, and openMainActivity then brings MainActivity
        // forward.
        super.onBackPressed();
        openMainActivity();
    }

    private void openMainActivity() {
        final Intent intent = new Intent(MoneyTransferResultActivity.this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction("resetWizard");
        startActivity(intent);
    }

    public void callCenter(View view) {
        try {
            // ACTION_DIAL only opens the dialer with the number filled in and places no call. Any
            // exception, such as no dialer being available, is ignored.
            final Uri dialUri = Uri.parse("tel:" + "02100000");
            startActivity(new Intent(Intent.ACTION_DIAL, dialUri));
        } catch (Exception e) {
        }
    }
}
