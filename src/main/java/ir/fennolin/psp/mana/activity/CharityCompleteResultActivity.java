/*
 * Shows the outcome of a charity payment passed in as the serialized "payment_result" extra.
 * onCreate fills the card, reference, trace, terminal, amount, date, charity name, status and
 * voucher views, and colours them by whether the result code is "0". The same result code decides
 * back navigation through navigateToMainOnBack and isSuccessful, which handleBackPress reads. A
 * pin toggle sends the response id to ChargeHistoryService and keeps isPinned and the pin icon in
 * line with the server's reply. A share action captures the result layout as an image once storage
 * permission is granted, and a LevelWaveController created with the activity is set up on create
 * and refreshed around the user-profile request.
 */
package ir.fennolin.psp.mana.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.firebase.AnalyticsTracker;
import ir.fennolin.psp.mana.api.ChargeHistoryService;
import ir.fennolin.psp.mana.api.UserService;
import ir.fennolin.psp.mana.callback.CompletionCallback;
import ir.fennolin.psp.mana.callback.ToggleCallbacks;
import ir.fennolin.psp.mana.model.CharityResponse;
import ir.fennolin.psp.mana.model.HistoryTransactionResponse;
import ir.fennolin.psp.mana.model.PinToTopTrx;
import ir.fennolin.psp.mana.model.UserProfileInfo;
import ir.fennolin.psp.mana.networking.volley.VolleyCallback;
import ir.fennolin.psp.mana.util.NumberFormatter;
import ir.fennolin.psp.mana.util.DateFormatter;
import ir.fennolin.psp.mana.util.FontUtils;
import ir.fennolin.psp.mana.util.NetworkUtils;
import ir.fennolin.psp.mana.util.DialogHelper;
import ir.fennolin.psp.mana.util.PermissionHelper;
import ir.fennolin.psp.mana.util.LevelWaveController;
import ir.fennolin.psp.mana.util.RateAppHelper;
import ir.fennolin.psp.mana.util.ApiUtils;
import ir.fennolin.psp.mana.util.ScreenshotUtils;
import ir.fennolin.psp.mana.util.HeaderBinder;
import ir.fennolin.psp.mana.util.InputValidator;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class CharityCompleteResultActivity extends Activity {
    /**
     * Read from the intent in onCreate. The views, the colour logic and the pin request all use
     * it, and it stays null if the extra is missing.
     */
    private CharityResponse charityResponse;


    private TextView messageTextView;

    /**
     * handleResultCode clears this for a fixed set of result codes; back then only closes this
     * screen.
     */
    private boolean navigateToMainOnBack = true;
    private boolean isSuccessful = false;
    /**
     * Follows the server's pin state: set from the response in onCreate and from each pin or unpin
     * reply, and read by onClickPin to choose between the two calls.
     */
    private boolean isPinned = false;

    private AppCompatImageView pinIcon;

    AnalyticsTracker analyticsLogger;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.complete_result_activity);
        HeaderBinder.setupHeader(this);

        // loader already exists here because it is a field initialised at construction.
        loader.setupWaveView();
        loadUserProfile();
        analyticsLogger = new AnalyticsTracker(this);

        // A missing extra throws inside this block. The exception is printed
        // and the remaining views stay unpopulated.
        try {
            charityResponse = (CharityResponse) getIntent().getSerializableExtra("payment_result");
            pinIcon = (AppCompatImageView) findViewById(R.id.trx_pin_icon);

            LinearLayout pinLayout = (LinearLayout) findViewById(R.id.pin_layout);

            // Runs before the views are filled, so the back behaviour is decided even if a later
            // step throws.
            handleResultCode(charityResponse.getResultCode());
            if ("0".equals(charityResponse.getResultCode()))
                markSuccessful();

            TextView titleTextView = (TextView) findViewById(R.id.amount_title);
            Typeface typefaceFont = FontUtils.getTypeface(this);
            titleTextView.setTypeface(typefaceFont);

            // show message
            messageTextView = (TextView) findViewById(R.id.messageTextView);

            if ("0".equals(charityResponse.getResultCode())) {

                messageTextView.setText(getResources().getString(R.string.trx_detail_msg));
            } else {
                messageTextView.setText(charityResponse.getMetadata());
            }

            // Card number
            TextView cardNumberTextView = (TextView) findViewById(R.id.cardNumberTextView);
            String cardAsteriskNumber = charityResponse.getPan() != null ? charityResponse.getPan() : "";
            cardNumberTextView.setText(cardAsteriskNumber);

            // Reference number
            LinearLayout referenceNumberLayout = (LinearLayout) findViewById(R.id.referenceNumberLayout);
            TextView referenceNumberTextView = (TextView) referenceNumberLayout.findViewById(R.id.referenceNumberTextView);
            // A null, empty or "0" reference number is shown as "0"; the trace number below
            // follows the same rule.
            if (!TextUtils.isEmpty(charityResponse.getReferenceNumber()) && !"0".equals(charityResponse.getReferenceNumber())) {
                referenceNumberTextView.setText(charityResponse.getReferenceNumber());
            } else {
                referenceNumberTextView.setText("0");
            }

            // Trace number
            LinearLayout traceNumberLayout = (LinearLayout) findViewById(R.id.traceNumberLayout);
            TextView traceNumberTextView = (TextView) traceNumberLayout.findViewById(R.id.traceNumberTextView);
            if (!TextUtils.isEmpty(charityResponse.getStan()) && !"0".equals(charityResponse.getStan())) {
                traceNumberTextView.setText(charityResponse.getStan());
            } else {
                traceNumberTextView.setText("0");
            }

            // Terminal number
            TextView terminalNumberTextView = (TextView) findViewById(R.id.terminalNumberTextView);
            String terminalNumber = charityResponse.getTerminalCode();
            terminalNumberTextView.setText(terminalNumber);

            // amount
            TextView amountTextView = (TextView) findViewById(R.id.amountTextView);
            // A non-null amount is shown with thousands separators and the rial label, for example
            // "50000" as "50,000" followed by the label; a null amount leaves the view empty.
            String price = charityResponse.getAmount() != null ? NumberFormatter.addThousandsSeparators(charityResponse.getAmount()) + " " + getString(R.string.rial) : "";
            amountTextView.setText(price);
            amountTextView.setTypeface(FontUtils.getTypeface(this));

            //date
            TextView dateTextView = (TextView) findViewById(R.id.dateTextView);
            String dateTime = charityResponse.getTransDate() != null ? DateFormatter.toPersianDateTimeSpaced(charityResponse.getTransDate()) : "";
            dateTextView.setText(dateTime);

            // Called only after messageTextView has been looked up above, because it sets that
            // view's colour.
            updateResultColor();

            populateCharityName();

            // transaction status
            TextView transactionStatusTextView = (TextView) findViewById(R.id.transactionStatusTextView);
            // Shows the unknown status for an empty code, success on a green background for "0",
            // and failure on red for any other code.
            if (InputValidator.isEmpty(charityResponse.getResultCode())) {
                transactionStatusTextView.setText(getResources().getText(R.string.unknown));
            } else {
                if (charityResponse.getResultCode().equals("0")) {
                    transactionStatusTextView.setText(getResources().getText(R.string.trnx_success));
                    transactionStatusTextView.setTextColor(getResources().getColor(R.color.colorWhite));
                    transactionStatusTextView.setBackgroundResource(R.drawable.green_button_selector);
                } else {
                    transactionStatusTextView.setText(getResources().getText(R.string.trnx_failed));
                    transactionStatusTextView.setTextColor(getResources().getColor(R.color.colorWhite));
                    transactionStatusTextView.setBackgroundResource(R.drawable.red_button_selector);
                }
            }

            TextView charityVoucherTextView = (TextView) findViewById(R.id.charityVoucherTextView);
            LinearLayout charityVoucherLayout = (LinearLayout) findViewById(R.id.charity_voucher);
            // The voucher layout is made visible only when a voucher is present; otherwise it
            // keeps the visibility set in the layout.
            if (charityResponse.getVoucher() != null) {
                charityVoucherLayout.setVisibility(View.VISIBLE);
                charityVoucherTextView.setText(charityResponse.getVoucher());
            }
            if ("0".equals(charityResponse.getResultCode())) {
                // The rating prompt is considered only after a successful result.
                RateAppHelper.showRateAppIfNeeded(this);
            }
            //handle pin icon
            pinLayout.setBackgroundResource(R.drawable.disable_favorite_trx_background);
            pinLayout.setClickable(false);

            // Has its own try, so a failure while reading the pin flags is printed without
            // reaching the outer handler.
            try {
                if (charityResponse.isPinnable()) {
                    pinIcon.setVisibility(View.VISIBLE);
                    pinLayout.setBackgroundResource(R.drawable.grey_border_button_selector);
                    pinLayout.setClickable(true);

                    // A pinned result shows ic_pin_off and sets isPinned, so the next tap unpins;
                    // otherwise it shows ic_pin_on and the next tap pins.
                    if (charityResponse.isPinned_to_top()) {
                        pinIcon.setImageResource(R.drawable.ic_pin_off);
                        isPinned = true;
                    } else {
                        pinIcon.setImageResource(R.drawable.ic_pin_on);
                        isPinned = false;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    public void updateResultColor() {
        // A missing response is treated as a failure and coloured red.
        if (charityResponse == null || !"0".equals(charityResponse.getResultCode())) {
            messageTextView.setTextColor(ContextCompat.getColor(this, R.color.red));
        } else {
            messageTextView.setTextColor(ContextCompat.getColor(this, R.color.GreenLight));
        }
    }

    private void populateCharityName() {
        TextView charityNameTextView = (TextView) findViewById(R.id.charityNameTextView);
        charityNameTextView.setText(charityResponse.getCompanyTitle());
        LinearLayout layout = (LinearLayout) findViewById(R.id.charity_layout);
        layout.setVisibility(View.VISIBLE);
    }

    /**
     * A null code leaves the default. The listed codes turn off the return to the main screen, and
     * any other value keeps it.
     */
    private void handleResultCode(String resultCode) {
        if (resultCode == null)
            return;
        switch (resultCode) {
            case "2":
            case "7":
            case "12":
            case "23":
            case "24":
            case "32":
            case "46":
            case "48":
            case "49":
                navigateToMainOnBack = false;
                break;
        }
    }

    private void markSuccessful() {
        isSuccessful = true;
    }

    /**
     * Three outcomes: for the listed result codes it just finishes, returning to the previous
     * screen; a success first shows a message dialog and opens the main screen when that
     * completes; any other result opens the main screen directly.
     */
    private void handleBackPress() {
        if (navigateToMainOnBack) {
            if (isSuccessful) {
                DialogHelper.showNextMessage(this, new CompletionCallback() {
                    @Override
                    public void onComplete() {
                        openMainActivity();
                    }
                });
            } else {
                openMainActivity();
            }
        } else {
            finish();
        }
    }

    private void openMainActivity() {
        // CLEAR_TOP closes any activities above an existing MainActivity in the task, and the
        // resetWizard action is delivered with the intent.
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction("resetWizard");
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // handleBackPress decides what opens next and finishes this activity.
        handleBackPress();
    }

    public void callCenter(View view) {
        try {
            // ACTION_DIAL only opens the dialer with the number filled in; any failure to start it
            // is ignored.
            Uri number = Uri.parse("tel:" + "0210000000");
            Intent callIntent = new Intent(Intent.ACTION_DIAL, number);
            startActivity(callIntent);
        } catch (Exception e) {

        }
    }

    // share
    public void onClickShare(View view) {
        // Request code 4 links this request to the case in onRequestPermissionsResult that shares
        // once the permission is granted.
        if (PermissionHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            shareScreenshot();
        } else {
            PermissionHelper.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 4,
                    getString(R.string.write_permission_message), null);
        }
    }

    /**
     * Renders screen_shot_layout to a bitmap, saves it as shareImage.png and hands the file to
     * ScreenshotUtils to share.
     */
    private void shareScreenshot() {
        final View view = findViewById(R.id.screen_shot_layout);
        Bitmap bitmap = ScreenshotUtils.captureView(view);
        java.io.File fileDirectory = ScreenshotUtils.saveBitmap(bitmap, "shareImage.png");
        ScreenshotUtils.shareFile(fileDirectory, this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 4:
                    shareScreenshot();
            }
        }
    }

    public void loadUserProfile() {

        // Errors are ignored, and on success only the score is refreshed; the profile object
        // itself is not used.
        VolleyCallback CallbackLoadInfo = new VolleyCallback() {
            @Override
            public void onSuccess(Object result) {
                UserProfileInfo userProfile = (UserProfileInfo) result;
                onProfileLoaded(userProfile);
            }

            @Override
            public void onError(VolleyError error) {


            }

            public void onProfileLoaded(UserProfileInfo userProfile) {
                loader.refreshScore();
            }

        };

        UserService.getProfile(getApplicationContext(), CallbackLoadInfo);
        // Also refreshes right away, so the score updates once before the profile reply arrives
        // and again after it.
        loader.refreshScore();
    }


    /**
     * Created with the activity during construction, which is why onCreate can call setupWaveView
     * before any other setup.
     */
    public LevelWaveController loader = new LevelWaveController(this);


    public void onClickPin(View view) {

        VolleyCallback responseCallbacks;
        responseCallbacks = new VolleyCallback() {
            @Override
            public void onSuccess(Object result) {
                HistoryTransactionResponse res = (HistoryTransactionResponse) result;
                onPinToggled(res);
            }

            public void onPinToggled(HistoryTransactionResponse result) {
                // Both dialogs are dismissed, and the new state comes from the server's response
                // rather than from flipping isPinned locally.
                DialogHelper.dismissCancelDialog();
                DialogHelper.dismissProgressDialog();
                if (result.isPinned_to_top()) {
                    isPinned = true;
                    pinIcon.setImageResource(R.drawable.ic_pin_off);
                    DialogHelper.showToast(getString(R.string.successful_pin), CharityCompleteResultActivity.this);
                } else {
                    isPinned = false;
                    pinIcon.setImageResource(R.drawable.ic_pin_on);
                    DialogHelper.showToast(getString(R.string.successful_un_pin), CharityCompleteResultActivity.this);
                }
            }

            @Override
            public void onError(VolleyError error) {
                try {
                    // The error body is decoded with the charset from its headers, and square
                    // brackets are removed so that a one-element JSON array parses as a single
                    // PinToTopTrx object.
                    String errorResponse = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                    errorResponse = errorResponse.replace("[", "").replace("]", "");
                    Gson gson = new Gson();
                    PinToTopTrx msg = gson.fromJson(errorResponse, PinToTopTrx.class);
                    showTransactionDialog(msg, CharityCompleteResultActivity.this);

                } catch (Exception ex) {
                    DialogHelper.showToast(ApiUtils.getErrorMessage(CharityCompleteResultActivity.this, error), CharityCompleteResultActivity.this);
                    ex.getMessage();

                }
            }


        };
        PinToTopTrx pinToTopTrx = new PinToTopTrx();
        // The response's id identifies the transaction to pin or unpin.
        pinToTopTrx.setMongo_id(charityResponse.get_id());

        // When offline, no request is sent and only a toast is shown.
        if (NetworkUtils.isConnected(this)) {
            if (!isPinned) {
                ChargeHistoryService.pinToTop(this, pinToTopTrx, responseCallbacks);
                // The analytics event is logged only for pinning, not for unpinning.
                analyticsLogger.logUserSelect("charityPined", "charityPined");
            } else {
                ChargeHistoryService.unpinFromTop(this, pinToTopTrx, responseCallbacks);
            }
            // Shown after the request has been queued. One callback cancels this activity's
            // ChargeHistoryService requests, and the other dismisses the dialog.
            DialogHelper.showProgressDialog(this, true, getString(R.string.please_wait), new ToggleCallbacks() {
                @Override
                public void onEnable() {
                    ChargeHistoryService.cancelRequests(CharityCompleteResultActivity.this);
                }

                @Override
                public void onDisable() {
                    DialogHelper.dismissProgressDialog();
                }
            });
        } else {
            DialogHelper.showToast(getString(R.string.error_internet_access), getApplicationContext());
        }

    }

    private void showTransactionDialog(PinToTopTrx pinTrx, Context context) {
        // The error text is read from the mongo id field of the parsed object; null becomes empty,
        // and surrounding whitespace is trimmed.
        String message = pinTrx.getMongo_id() != null ? pinTrx.getMongo_id() : "";
        message = message.trim();

        DialogHelper.showCustomDialog(context, context.getString(R.string.error), message, null, true, false,
                null, context.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DialogHelper.dismissCurrentDialog();
                    }
                }, null, null, null, null);

    }

}
