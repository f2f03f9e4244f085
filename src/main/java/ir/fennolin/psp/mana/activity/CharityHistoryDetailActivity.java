/*
 * Shows the details of one charity payment passed in as JSON, and lets the user share a screenshot
 * of it, dial a support number, or pin and unpin it. onCreate parses the "TRXDETAIL" extra into
 * charityResponse and fills the views from it. onClickPin later reads the transaction id from that
 * same object. The pinnedToTop flag is set from the response in onCreate and then updated by each
 * pin or unpin reply, so it decides whether the next click pins or unpins. Sharing needs storage
 * write permission; when it is missing, the request uses code 4, which onRequestPermissionsResult
 * checks before capturing the screenshot.
 */
package ir.fennolin.psp.mana.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.api.ChargeHistoryService;
import ir.fennolin.psp.mana.callback.ToggleCallbacks;
import ir.fennolin.psp.mana.firebase.AnalyticsTracker;
import ir.fennolin.psp.mana.model.CharityResponse;
import ir.fennolin.psp.mana.model.HistoryTransactionResponse;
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
import ir.fennolin.psp.mana.util.PrefsHelper;
import ir.fennolin.psp.mana.util.ScreenshotUtils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class CharityHistoryDetailActivity extends Activity {

    CharityResponse charityResponse;
    AnalyticsTracker firebaseLogger;
    /**
     * Created during field initialisation with this activity; its setupWaveView is called only
     * after setContentView in onCreate, so the views exist by then.
     */
    public LevelWaveController activityHelper = new LevelWaveController(this);
    private AppCompatImageView pinIcon;
    /**
     * Whether the shown transaction is currently pinned; onCreate sets it from the response,
     * showPinResult flips it, and onClickPin reads it to choose pin or unpin.
     */
    private boolean pinnedToTop = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with Calligraphy so the custom fonts apply to the views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.charity_history_activity);
        HeaderBinder.setupHeader(this);
        activityHelper.setupWaveView();

        firebaseLogger = new AnalyticsTracker(this);

        // The caller must pass the whole transaction as a JSON string under "TRXDETAIL"; Gson
        // returns null for a null string, and every getter call below depends on charityResponse.
        String json = getIntent().getStringExtra("TRXDETAIL");

        Gson gson = new Gson();
        charityResponse = gson.fromJson(json, CharityResponse.class);

        TextView referenceNumberTv = (TextView) findViewById(R.id.referenceNumberTextView);
        LinearLayout referenceNumberLayout = (LinearLayout) findViewById(R.id.referenceNumberLayout);
        TextView traceNumberTv = (TextView) findViewById(R.id.traceNumberTextView);
        LinearLayout traceNumberLayout = (LinearLayout) findViewById(R.id.traceNumberLayout);
        TextView cardNumberTv = (TextView) findViewById(R.id.cardNumberTextView);
        TextView errorTv = (TextView) findViewById(R.id.errorMessageTextView);
        LinearLayout errorTvLayout = (LinearLayout) findViewById(R.id.errorMessageLayout);
        TextView transactionStatusTv = (TextView) findViewById(R.id.transactionStatusTextView);
        LinearLayout transactionStatusLayout = (LinearLayout) findViewById(R.id.transactionStatusLayout);

        TextView date = (TextView) findViewById(R.id.charity_dateTextView);
        TextView terminalCode = (TextView) findViewById(R.id.charity_terminal_number);
        TextView companyTitle = (TextView) findViewById(R.id.charity_name);

        TextView amountLabelTv = (TextView) findViewById(R.id.amountTextViewLabel);
        TextView amountTV = (TextView) findViewById(R.id.amountTextView);
        // The amount goes into the rial_amount format string after NumberFormatter adds thousands
        // separators.
        amountTV.setText(getResources().getString(R.string.rial_amount, NumberFormatter.addThousandsSeparators(charityResponse.getAmount())));
        date.setText(DateFormatter.toPersianDateTime(charityResponse.getTransDate()));
        terminalCode.setText(charityResponse.getTerminalCode());
        amountLabelTv.setTypeface(FontUtils.getTypeface(this));
        amountTV.setTypeface(FontUtils.getTypeface(this));

        pinIcon = (AppCompatImageView) findViewById(R.id.trx_pin_icon);
        LinearLayout pinLayout = (LinearLayout) findViewById(R.id.pin_layout);
        // A non-pinnable transaction gets an unclickable pin layout with a disabled background. A
        // pinnable one shows ic_pin_off when already pinned, so a tap unpins, and ic_pin_on
        // otherwise.
        if (charityResponse.isPinnable()) {
            pinIcon.setVisibility(View.VISIBLE);
            pinLayout.setBackgroundResource(R.drawable.grey_border_button_selector);
            pinLayout.setClickable(true);
            if (charityResponse.isPinned_to_top()) {
                pinIcon.setImageResource(R.drawable.ic_pin_off);
                pinnedToTop = true;
            } else {
                pinIcon.setImageResource(R.drawable.ic_pin_on);
                pinnedToTop = false;
            }
        } else {
            pinLayout.setBackgroundResource(R.drawable.disable_favorite_trx_background);
            pinLayout.setClickable(false);
        }

        TextView voucherCodeTextView = (TextView) findViewById(R.id.charityHistoryVoucherCodeTextView);
        LinearLayout voucherCodeLayout = (LinearLayout) findViewById(R.id.charity_history_voucher_code_layout);
        // These first assignments are provisional: the reference number and error text are
        // overwritten below, so only the card number keeps the value set here.
        referenceNumberTv.setText((!InputValidator.isEmpty(charityResponse.getReferenceNumber()) ? charityResponse.getReferenceNumber() : ""));
        cardNumberTv.setText((!InputValidator.isEmpty(charityResponse.getPan()) ? charityResponse.getPan() : ""));
        errorTv.setText((!InputValidator.isEmpty(charityResponse.getMetadata()) ? charityResponse.getMetadata() : ""));

        // A reference number counts as present only when it is non-empty and not "0"; only then is
        // its row made visible. Otherwise the text becomes "0" and the row keeps its layout
        // visibility. The trace number (stan) follows the same rule.
        if (!InputValidator.isEmpty(charityResponse.getReferenceNumber()) && !"0".equals(charityResponse.getReferenceNumber())) {
            referenceNumberTv.setText(charityResponse.getReferenceNumber());
            referenceNumberLayout.setVisibility(View.VISIBLE);
        } else {
            referenceNumberTv.setText("0");
        }
        if (!InputValidator.isEmpty(charityResponse.getStan()) && !"0".equals(charityResponse.getStan())) {
            traceNumberTv.setText(charityResponse.getStan());
            traceNumberLayout.setVisibility(View.VISIBLE);
        } else {
            traceNumberTv.setText("0");
        }

        // Result code "0" shows the fixed trx_detail_msg text; any other code, including a missing
        // one, shows the metadata or a blank.
        if ("0".equals(charityResponse.getResultCode())) {
            errorTv.setText(getResources().getString(R.string.trx_detail_msg));
        } else {
            errorTv.setText((!InputValidator.isEmpty(charityResponse.getMetadata()) ? charityResponse.getMetadata() : ""));
        }
        // Status badge: an empty result code shows unknown with default styling, "0" shows a
        // white-on-green success badge, and anything else shows a white-on-red failure badge.
        if (InputValidator.isEmpty(charityResponse.getResultCode())) {
            transactionStatusTv.setText(getResources().getText(R.string.unknown));
        } else if (charityResponse.getResultCode().equals("0")) {
            transactionStatusTv.setText(getResources().getText(R.string.trnx_success));
            transactionStatusTv.setTextColor(getResources().getColor(R.color.colorWhite));
            transactionStatusTv.setBackgroundResource(R.drawable.green_button_selector);
        } else {
            transactionStatusTv.setText(getResources().getText(R.string.trnx_failed));
            transactionStatusTv.setTextColor(getResources().getColor(R.color.colorWhite));
            transactionStatusTv.setBackgroundResource(R.drawable.red_button_selector);
        }
        companyTitle.setText(charityResponse.getCompanyTitle());
        // The voucher row appears whenever the voucher is non-null, so an empty string still shows
        // an empty row.
        if (charityResponse.getVoucher() != null) {
            voucherCodeLayout.setVisibility(View.VISIBLE);
            voucherCodeTextView.setText(charityResponse.getVoucher());
        }
    }

    public void onClickShare(View v) {
        // The screenshot is saved to a file before it is shared, so write permission is checked
        // first. Request code 4 must match the one tested in onRequestPermissionsResult.
        if (PermissionHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            shareScreenshot();
        } else {
            PermissionHelper.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 4, getString(R.string.write_permission_message), null);
        }
    }

    private void shareScreenshot() {
        // Captures the trx_body view as a bitmap, saves it as shareImage.png and hands the saved
        // file to the share helper.
        ScreenshotUtils.shareFile(ScreenshotUtils.saveBitmap(ScreenshotUtils.captureView(findViewById(R.id.trx_body)), "shareImage.png"), this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
// Checking whether user granted the permission or not.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Only the first result is checked because a single permission was requested; a denial
            // does nothing.
            if (requestCode == 4) {
                shareScreenshot();
            }
        }
    }

    public void callCenter(View view) {
        try {
            // ACTION_DIAL only opens the dialler with the number filled in, so no call permission
            // is needed. Any exception, such as no app handling the intent, is caught and ignored.
            String callNumber = "021" + "55501";
            Uri uri = Uri.parse("tel:" + callNumber);
            Intent intent = new Intent(Intent.ACTION_DIAL, uri);
            startActivity(intent);
        } catch (Exception e) {

        }
    }

    public void onClickPin(View v) {
        // One callback serves both pin and unpin requests; the reply's isPinned_to_top, not which
        // request was sent, decides the new state.
        VolleyCallback callback = new VolleyCallback() {
            @Override
            public void onSuccess(Object success) {
                HistoryTransactionResponse response = (HistoryTransactionResponse) success;
                showPinResult(response);
            }

            @Override
            public void onError(VolleyError error) {
                try {
                    // Square brackets are stripped so that a one-element JSON array such as
                    // [{...}] parses as a single PinToTopTrx object. A null networkResponse or an
                    // unparsable body throws here and falls through to the generic error toast.
                    String errorBody = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers)).replace("[", "").replace("]", "");
                    PinToTopTrx response = new Gson().fromJson(errorBody, PinToTopTrx.class);
                    showPinError(response, CharityHistoryDetailActivity.this);
                } catch (Exception ex) {
                    String message = ApiUtils.getErrorMessage(CharityHistoryDetailActivity.this, error);
                    DialogHelper.showToast(message, CharityHistoryDetailActivity.this);
                    ex.getMessage();
                }
            }

            public void showPinResult(HistoryTransactionResponse trx) {
                // Pinning stores the transaction id under PIN_ID in preferences, and unpinning
                // resets that key to an empty string. The icon flips so it always offers the
                // opposite action.
                if (trx.isPinned_to_top()) {
                    pinnedToTop = true;
                    pinIcon.setImageResource(R.drawable.ic_pin_off);
                    String key = "PIN_ID";
                    PrefsHelper.putString(getApplicationContext(), key, trx.get_id());
                    DialogHelper.showToast(getString(R.string.successful_pin), CharityHistoryDetailActivity.this);
                } else {
                    pinnedToTop = false;
                    pinIcon.setImageResource(R.drawable.ic_pin_on);
                    PrefsHelper.putString(getApplicationContext(), "PIN_ID", "");
                    DialogHelper.showToast(getString(R.string.successful_un_pin), CharityHistoryDetailActivity.this);

                }
            }
        };

        PinToTopTrx pinTrx = new PinToTopTrx();
        // The request identifies the transaction by the response's _id, passed through
        // setMongo_id.
        pinTrx.setMongo_id(charityResponse.get_id());

        if (NetworkUtils.isConnected(this)) {
            // Only pinning is logged to analytics; unpinning is not.
            if (!pinnedToTop) {
                ChargeHistoryService.pinToTop(this, pinTrx, callback);
                firebaseLogger.logUserSelect("charityPined", "charityPined");
            } else {
                ChargeHistoryService.unpinFromTop(this, pinTrx, callback);
            }
            // The progress dialog opens after the request is queued. Its onEnable callback cancels
            // this activity's pending ChargeHistoryService requests, and onDisable dismisses the
            // dialog.
            DialogHelper.showProgressDialog(this, true, getString(R.string.please_wait),
                    new ToggleCallbacks() {
                        @Override
                        public void onEnable() {
                            ChargeHistoryService.cancelRequests(CharityHistoryDetailActivity.this);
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
     * The dialog body is the parsed error's mongo_id field, trimmed, or empty when that field is
     * null; confirming only dismisses the current dialog.
     */
    private void showPinError(PinToTopTrx trx, Context context) {

        String message = trx.getMongo_id() != null ? trx.getMongo_id() : "";
        message = message.trim();
        DialogHelper.showCustomDialog(context, context.getString(R.string.error), message,
                null, true, false, null, context.getString(R.string.confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DialogHelper.dismissCurrentDialog();
                    }
                }, null, null, null, null);
    }

}
