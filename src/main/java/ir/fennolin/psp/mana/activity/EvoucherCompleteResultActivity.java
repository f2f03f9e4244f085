/*
 * Shows the outcome of a charge or voucher purchase, read as a serialized EVoucherResponse from
 * the "payment_result" intent extra. onCreate binds the response to the views and picks success or
 * failure styling from the result code "0". It reveals the card pin and serial for successful
 * non-top-up purchases and the mobile number for top-ups. The same code sets returnToMain and
 * resultSuccess, which later decide where back navigation goes. Other handlers toggle the
 * server-side pin state, share a screenshot after the storage permission is granted, or return the
 * mobile number and an operator index to the calling activity.
 */
package ir.fennolin.psp.mana.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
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

import java.io.File;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.api.ChargeHistoryService;
import ir.fennolin.psp.mana.api.UserService;
import ir.fennolin.psp.mana.callback.CompletionCallback;
import ir.fennolin.psp.mana.callback.ToggleCallbacks;
import ir.fennolin.psp.mana.firebase.AnalyticsTracker;
import ir.fennolin.psp.mana.model.EVoucherResponse;
import ir.fennolin.psp.mana.model.HistoryTransactionResponse;
import ir.fennolin.psp.mana.model.PinToTopTrx;
import ir.fennolin.psp.mana.model.UserProfileInfo;
import ir.fennolin.psp.mana.networking.volley.VolleyCallback;
import ir.fennolin.psp.mana.util.ApiUtils;
import ir.fennolin.psp.mana.util.ChargeUtil;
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

/**
 * This class shows result of paymentType.
 */

public class EvoucherCompleteResultActivity extends Activity {

    AnalyticsTracker logger;
    /**
     * Created in the constructor with this activity. Its wave view is set up in onCreate only
     * after setContentView, and refreshScore is called from loadUserProfile.
     */
    public LevelWaveController helper;
    /**
     * Null until onCreate reads the extra. showChargeDetails, onClickPin and the TaraBoard
     * handlers dereference it without a null check.
     */
    private EVoucherResponse result;
    /**
     * Defaults to true. Only updateReturnFlag clears it, for the listed failure codes, and
     * handleBack reads it.
     */
    private boolean returnToMain;
    /**
     * Set only for result code "0". When set, back navigation shows a dialog before going to
     * MainActivity.
     */
    private boolean resultSuccess;
    private TextView messageView;
    private AppCompatImageView pinIcon;
    /**
     * Mirrors the server's pin state. It chooses between pin and unpin in onClickPin and is
     * overwritten from each successful response.
     */
    private boolean pinnedToTop;

    /**
     * Fields get their defaults here, before any view exists. The LevelWaveController gets this
     * activity now but builds its views later in onCreate.
     */
    public EvoucherCompleteResultActivity() {
        helper = new LevelWaveController(this);
        returnToMain = true;
        resultSuccess = false;
        pinnedToTop = false;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so inflated views get the Calligraphy library's font handling.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.complete_result_activity);

        logger = new AnalyticsTracker(this);
        HeaderBinder.setupHeader(this);

        // Must follow setContentView so the wave view can find its layout views.
        helper.setupWaveView();
        // Runs outside the try, so the profile request and score refresh happen even when the
        // result extra is missing or broken.
        loadUserProfile();
        try {
            Intent intent = getIntent();
            // A missing extra yields null here. The next call then throws and the outer catch ends
            // all binding.
            result = (EVoucherResponse) intent.getSerializableExtra("payment_result");
            pinIcon = (AppCompatImageView) findViewById(R.id.trx_pin_icon);
            LinearLayout pinLayout = (LinearLayout) findViewById(R.id.pin_layout);

            // The return flag is set before any view is bound, so the back behaviour holds even if
            // a later step throws into the outer catch. A null result throws here, leaving
            // returnToMain true and nothing bound. A null result code keeps returnToMain true.
            updateReturnFlag(result.getResultCode());

            // Success is an exact string match on "0". A null or other code leaves resultSuccess
            // false.
            if ("0".equals(result.getResultCode())) {
                markSuccess();
            }

            TextView amountTitle = (TextView) findViewById(R.id.amount_title);
            amountTitle.setTypeface(FontUtils.getTypeface(this));
            TextView amountTitle1 = (TextView) findViewById(R.id.taraboard_title);
            amountTitle1.setTypeface(FontUtils.getTypeface(this));
            messageView = findViewById(R.id.messageTextView);
            // On success a fixed message is shown; on any other code the server's metadata text is
            // shown instead.
            messageView.setText("0".equals(result.getResultCode())
                    ? getResources().getString(R.string.trx_detail_msg) : result.getMetadata());
            TextView cardNumberView = findViewById(R.id.cardNumberTextView);
            cardNumberView.setText(result.getPan() != null ? result.getPan() : "");

            LinearLayout line = findViewById(R.id.referenceNumberLayout);
            TextView referenceNumberView = line.findViewById(R.id.referenceNumberTextView);
            // Empty and "0" both display "0". For example "" becomes "0", while "123456" is shown
            // as is.
            if (!TextUtils.isEmpty(result.getReferenceNumber()) && !"0".equals(result.getReferenceNumber()))
                referenceNumberView.setText(result.getReferenceNumber());
            else
                referenceNumberView.setText("0");


            LinearLayout traceLinearLayout = findViewById(R.id.traceNumberLayout);
            TextView traceNumberView = traceLinearLayout.findViewById(R.id.traceNumberTextView);

            // The trace layout is made visible only for a real stan. Otherwise the text is "0" and
            // the layout keeps whatever visibility the XML gives it.
            if (!TextUtils.isEmpty(result.getStan()) && !"0".equals(result.getStan())) {
                traceNumberView.setText(result.getStan());
                traceLinearLayout.setVisibility(View.VISIBLE);
            } else {
                traceNumberView.setText("0");
            }

            TextView terminalNumberView = findViewById(R.id.terminalNumberTextView);
            terminalNumberView.setText(result.getTerminalCode());

            TextView amountView = findViewById(R.id.amountTextView);
            // The amount string gets thousands separators, then a space and the rial label. A null
            // amount shows an empty string.
            amountView.setText(result.getAmount() != null
                    ? NumberFormatter.addThousandsSeparators(result.getAmount()) + " " + getString(R.string.rial) : "");
            amountView.setTypeface(FontUtils.getTypeface(this));
            TextView dateView = findViewById(R.id.dateTextView);
            dateView.setText(result.getTransDate() != null ? DateFormatter.toPersianDateTimeSpaced(result.getTransDate()) : "");

            // Needs messageView, which is bound a few lines above. Calling it earlier would fail
            // on a null view.
            applyResultColor();

            showChargeDetails();

            TextView transactionStatus = findViewById(R.id.transactionStatusTextView);
            // A null or empty code shows unknown.
            if (InputValidator.isEmpty(result.getResultCode())) {
                transactionStatus.setText(getResources().getText(R.string.unknown));
            } else {
                if (result.getResultCode().equals("0")) {
                    transactionStatus.setText(getResources().getText(R.string.trnx_success));
                    transactionStatus.setTextColor(getResources().getColor(R.color.colorWhite));
                    transactionStatus.setBackgroundResource(R.drawable.green_button_selector);
                } else {
                    transactionStatus.setText(getResources().getText(R.string.trnx_failed));
                    transactionStatus.setTextColor(getResources().getColor(R.color.colorWhite));
                    transactionStatus.setBackgroundResource(R.drawable.red_button_selector);
                }
            }
            // The taraboard section appears only for result code "27". Its buttons call the three
            // TaraBoard handlers below.
            LinearLayout taraboard = findViewById(R.id.taraboard);
            if ("27".equals(result.getResultCode())) {
                taraboard.setVisibility(View.VISIBLE);
            }

            TextView charge_voucher_code = findViewById(R.id.chargeVocherCodeTextView);
            LinearLayout charge_voucher_code_layout = findViewById(R.id.charge_voucher_code_layout);

            // The voucher row is shown whenever a voucher is present, whatever the result code.
            // Non-top-up purchases also get a white background.
            if (result.getVoucher() != null) {
                charge_voucher_code_layout.setVisibility(View.VISIBLE);
                charge_voucher_code.setText(result.getVoucher());
                if (!result.isTopUp())
                    charge_voucher_code_layout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
            }
            // The rating prompt is offered only after a successful purchase.
            if ("0".equals(result.getResultCode())) RateAppHelper.showRateAppIfNeeded(EvoucherCompleteResultActivity.this);
            // A failure while setting up the pin controls disables the pin layout but keeps
            // everything bound so far. A non-pinnable result leaves the layout as the XML defines
            // it.
            try {
                if (result.isPinnable()) {
                    pinIcon.setVisibility(View.VISIBLE);
                    pinLayout.setBackgroundResource(R.drawable.grey_border_button_selector);
                    pinLayout.setClickable(true);
                    // The icon shows the action now available: an already pinned result shows
                    // ic_pin_off, meaning unpin.
                    if (result.isPinned_to_top()) {
                        pinIcon.setImageResource(R.drawable.ic_pin_off);
                        pinnedToTop = true;
                    } else {
                        pinIcon.setImageResource(R.drawable.ic_pin_on);
                        pinnedToTop = false;
                    }
                }
            } catch (Exception e) {
                pinLayout.setBackgroundResource(R.drawable.disable_favorite_trx_background);
                pinLayout.setClickable(false);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null result or any code other than "0" gives red text. Only success gives green.
     */
    public void applyResultColor() {
        if (result != null && "0".equals(result.getResultCode())) {
            messageView.setTextColor(ContextCompat.getColor(this, R.color.GreenLight));
        } else {
            messageView.setTextColor(ContextCompat.getColor(this, R.color.red));
        }
    }

    /**
     * Called only from onCreate after the result has been dereferenced, so result is non-null
     * here.
     */
    private void showChargeDetails() {
        LinearLayout chargePinLayout = (LinearLayout) findViewById(R.id.chargePinLayout);
        LinearLayout chargeSerialLayout = (LinearLayout) findViewById(R.id.chargeSerialLayout);
        TextView chargePinTV = (TextView) findViewById(R.id.chargePinTextView);
        TextView chargeSerialTV = (TextView) findViewById(R.id.chargeSerialTextView);
        LinearLayout mobileNumberLayout = findViewById(R.id.mobileNumberLayout);
        TextView mobileTV = (TextView) findViewById(R.id.mobileNumberTextView);
        TextView chargeOperatorTextView = (TextView) findViewById(R.id.chargeOperatorTextView);
        TextView chargeTypeTitle = (TextView) findViewById(R.id.charge_type_title);

        // Non-top-up shows the charge type name followed by the operator name and hides the mobile
        // row. Top-up shows the bolt-on title with the data_type label if bolt-on details exist,
        // otherwise the operator name alone, and fills in the mobile number.
        if (!result.isTopUp()) {
            chargeOperatorTextView
                    .setText(ChargeUtil.getChargeTypeName(this, result.isTopUp())
                            + " " + ChargeUtil.getOperatorNameFromCode(this, result.getOperator(),
                            result.isTopUp(), result.getTopUpType()));
            mobileNumberLayout.setVisibility(View.GONE);
        } else {
            if (result.getBoltOnDetails() != null) {
                chargeOperatorTextView.setText(result.getBoltOnDetails().getTitle());
                chargeTypeTitle.setText(getString(R.string.data_type));
            } else {
                chargeOperatorTextView.setText(
                        ChargeUtil.getOperatorNameFromCode(this, result.getOperator(),
                                result.isTopUp(), result.getTopUpType()));
            }
            mobileTV.setText(result.getMobileNumber());
        }


        // The pin and serial are revealed only for a successful non-top-up purchase.
        if ("0".equals(result.getResultCode())) {
            if (!result.isTopUp()) {
                chargePinTV.setText(result.getCardPin());
                chargeSerialTV.setText(result.getCardSerial());
                chargePinTV.setVisibility(View.VISIBLE);
                chargePinTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                        // Copies the card pin as plain text under the label "label: ", then
                        // confirms with a toast.
                        ClipData clip = ClipData.newPlainText("label: ", result.getCardPin());
                        clipboard.setPrimaryClip(clip);
                        DialogHelper.showToast(EvoucherCompleteResultActivity.this.getString(R.string.card_pin_copied_to_clipboard),
                                EvoucherCompleteResultActivity.this);
                    }
                });
                chargePinLayout.setVisibility(View.VISIBLE);
                chargeSerialLayout.setVisibility(View.VISIBLE);
            } else {
                // A successful top-up hides pin and serial and makes the mobile row visible, with
                // its text already set above.
                chargePinLayout.setVisibility(View.GONE);
                chargeSerialLayout.setVisibility(View.GONE);
                mobileNumberLayout.setVisibility(View.VISIBLE);
            }

        } else {
            // On failure the mobile row keeps the visibility set by the type branch above: hidden
            // for non-top-up, unchanged for top-up.
            chargePinLayout.setVisibility(View.GONE);
            chargeSerialLayout.setVisibility(View.GONE);
        }
        LinearLayout chargeResultLayout = findViewById(R.id.chargeResultLayout);
        // The charge section is always made visible once this method runs.
        chargeResultLayout.setVisibility(View.VISIBLE);

    }

    public void onClickShare(View view) {
        // Sharing goes ahead at once if storage write permission is held. Otherwise the permission
        // is requested with code 4, and onRequestPermissionsResult resumes the share when it is
        // granted.
        if (PermissionHelper.hasPermission(EvoucherCompleteResultActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            shareScreenshot();
        } else {

            PermissionHelper.requestPermission(EvoucherCompleteResultActivity.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, 4,
                    getString(R.string.write_permission_message), null);
        }
    }

    private void shareScreenshot() {
        View view = findViewById(R.id.screen_shot_layout);
        // Captures the screen_shot_layout view as a bitmap, saves it as "shareImage.png" and hands
        // the file to a share flow.
        Bitmap b = ScreenshotUtils.captureView(view);
        File imageFile = ScreenshotUtils.saveBitmap(b, "shareImage.png");
        ScreenshotUtils.shareFile(imageFile, this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only one permission is requested, so only the first grant result is checked. A denial,
        // or any request code other than 4, does nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {

                case 4:
                    shareScreenshot();
                    break;
            }
        }
    }

    /**
     * The three TaraBoard handlers differ only in TARA_OP (1, 2 or 3). Each returns RESULT_OK with
     * the mobile number, plus the top-up type for top-ups, and closes this screen.
     */
    public void irancellTaraBoard(View view) {
        Intent intent = new Intent();
        intent.putExtra("ISTARA", true);
        intent.putExtra("TARA_OP", 1);
        intent.putExtra("TRXNUM", result.getMobileNumber());
        if (result.isTopUp())
            intent.putExtra("DIR_CH_TYPE", result.getTopUpType());
        setResult(RESULT_OK, intent);
        finish();
    }

    public void mciTaraBoard(View view) {
        Intent intent = new Intent();
        intent.putExtra("ISTARA", true);
        intent.putExtra("TARA_OP", 2);
        intent.putExtra("TRXNUM", result.getMobileNumber());
        if (result.isTopUp())
            intent.putExtra("DIR_CH_TYPE", result.getTopUpType());
        setResult(RESULT_OK, intent);
        finish();
    }

    public void rightelTaraBoard(View view) {
        Intent intent = new Intent();
        intent.putExtra("ISTARA", true);
        intent.putExtra("TARA_OP", 3);
        intent.putExtra("TRXNUM", result.getMobileNumber());
        if (result.isTopUp())
            intent.putExtra("DIR_CH_TYPE", result.getTopUpType());
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back is routed through handleBack so the result code decides the destination.
        handleBack();
    }

    /**
     * The listed codes make back navigation just finish this activity. Any other code, including
     * unknown ones and a null code, keeps the return to MainActivity.
     */
    private void updateReturnFlag(String resultCode) {
        // Switching on a null String throws NullPointerException in Java, so a null code returns
        // early and keeps the default.
        if (resultCode == null) {
            return;
        }
        switch (resultCode) {
            case "2": 
            case "32":
            case "7":
            case "12":
            case "24":
            case "49":
            case "46":
            case "48":
            case "23":
                // There is no default branch, so codes outside this list, including "0", leave
                // returnToMain true.
                returnToMain = false;
                break;
        }
    }

    private void markSuccess() {
        resultSuccess = true;
    }

    /**
     * Examples: code "0" goes to MainActivity after the next-message dialog completes; code "12"
     * just finishes; code "5" goes to MainActivity directly.
     */
    private void handleBack() {
        if (returnToMain) {
            if (resultSuccess) {
                DialogHelper.showNextMessage(this, new CompletionCallback() {
                    @Override
                    public void onComplete() {
                        goToMain();
                    }
                });
            } else {
                goToMain();
            }
        } else {
            finish();
        }
    }

    private void goToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity to the front and removes activities above it.
        // The action string "resetWizard" is passed along for MainActivity to read.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction("resetWizard");
        startActivity(intent);
        // Finishing here keeps this result screen off the back stack.
        finish();
    }

    public void loadUserProfile() {

        // The callback's parameter named result shadows the activity field of the same name.
        VolleyCallback callback = new VolleyCallback() {
            @Override
            public void onSuccess(Object result) {
                onProfileReceived((UserProfileInfo) result);
            }

            @Override
            public void onError(VolleyError error) {
            }

            public void onProfileReceived(UserProfileInfo userProfileInfo) {
                helper.refreshScore();
            }
        };
        UserService.getProfile(getApplicationContext(), callback);
        // The score refreshes right away from current data, and again if the profile request
        // succeeds.
        helper.refreshScore();
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in; it places no call. Exceptions,
     * such as having no dialer app, are swallowed.
     */
    public void callCenter(View view) {
        try {
            Uri number = Uri.parse("tel:" + "02100000000");
            Intent dialIntent = new Intent(Intent.ACTION_DIAL, number);
            startActivity(dialIntent);
        } catch (Exception ex) {

        }
    }
    public void onClickPin(View view) {
        VolleyCallback callback = new VolleyCallback() {
            @Override
            public void onSuccess(Object result) {
                applyPinResult((HistoryTransactionResponse) result);
            }

            @Override
            public void onError(VolleyError error) {
                try {
                    // Decodes the error body with the charset from the response headers. Every '['
                    // and ']' is stripped so a body wrapped in a JSON array parses as one
                    // PinToTopTrx object.
                    String res = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                    res = res.replace("[", "");
                    res = res.replace("]", "");
                    PinToTopTrx pinToTopTrx = new Gson().fromJson(res, PinToTopTrx.class);
                    showPinError(pinToTopTrx, EvoucherCompleteResultActivity.this);
                } catch (Exception e) {
                    // Reached when there was no network response or the body could not be parsed;
                    // a generic message from the error is shown instead.
                    DialogHelper.showToast(ApiUtils.getErrorMessage(EvoucherCompleteResultActivity.this, error),
                            EvoucherCompleteResultActivity.this);
                    e.getMessage();
                }
            }

            public void applyPinResult(HistoryTransactionResponse result){
                DialogHelper.dismissCancelDialog();
                DialogHelper.dismissProgressDialog();
                // The new state comes from the server's flag rather than from flipping the local
                // value, so the icon follows the server.
                if (result.isPinned_to_top()) {
                    pinnedToTop=true;
                    pinIcon.setImageResource(R.drawable.ic_pin_off);
                    DialogHelper.showToast(getString(R.string.successful_pin), EvoucherCompleteResultActivity.this);
                } else {
                    pinnedToTop=false;
                    pinIcon.setImageResource(R.drawable.ic_pin_on);
                    DialogHelper.showToast(getString(R.string.successful_un_pin), EvoucherCompleteResultActivity.this);
                }
            }
        };
        PinToTopTrx pinToTopTrx=new PinToTopTrx();
        // The request carries only the result's _id. Whether to pin or unpin is decided from
        // pinnedToTop.
        pinToTopTrx.setMongo_id(result.get_id());
        if (NetworkUtils.isConnected(this)) {
            if (!pinnedToTop) {
                ChargeHistoryService.pinToTop(this, pinToTopTrx, callback);
                // Analytics are logged only on pin, with an event name by kind: bolt-on top-up,
                // plain top-up, or non-top-up.
                if(result.isTopUp()){
                    if(result.getBoltOnDetails()!=null) logger.logUserSelect("boltOnPined", "boltOnPined");
                    else logger.logUserSelect("directChargePined", "directChargePined");
                }else {
                    logger.logUserSelect("pinChargePined", "pinChargePined");
                }
            } else {
                ChargeHistoryService.unpinFromTop(this, pinToTopTrx, callback);
            }

            // The progress dialog is shown after the request is sent. Its onEnable callback
            // cancels pending ChargeHistoryService requests.
            DialogHelper.showProgressDialog(EvoucherCompleteResultActivity.this, true,
                    EvoucherCompleteResultActivity.this.getString(R.string.please_wait), new ToggleCallbacks() {
                        @Override
                        public void onEnable() {
                            ChargeHistoryService.cancelRequests(EvoucherCompleteResultActivity.this);
                        }

                        @Override
                        public void onDisable() {
                            DialogHelper.dismissProgressDialog();
                        }
                    });
        } else {
            // When offline no request is sent and no progress dialog appears.
            DialogHelper.showToast(EvoucherCompleteResultActivity.this.getString(R.string.error_internet_access),
                    getApplicationContext());
        }
    }

    private void showPinError(PinToTopTrx response, Context context) {
        // The error text is read from the parsed object's mongo_id field. Null becomes empty and
        // whitespace is trimmed before it is shown in a dialog whose confirm button dismisses it.
        String message = response.getMongo_id() != null ? response.getMongo_id() : "";
        message = message.trim();
        DialogHelper.showCustomDialog(context, context.getString(R.string.error),
                message, null, true, false, null, context.getString(R.string.confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DialogHelper.dismissCurrentDialog();
                    }
                }, null, null, null, null);
    }


}
