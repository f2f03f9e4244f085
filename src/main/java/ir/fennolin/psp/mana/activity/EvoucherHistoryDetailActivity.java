/*
 * Shows the details of one charge (e-voucher) transaction that arrives as JSON in the intent, and
 * picks the rows, colours and texts from the result code, the top-up flag and any bolt-on details.
 * onCreate parses the extra into voucherResponse, which the clipboard listener and the pin handler
 * read later. The pin toggle sends a pin or unpin request depending on pinnedToTop and shows a
 * cancellable progress dialog. The Volley callback then sets pinnedToTop, the icon and the PIN_ID
 * preference from the server's reply. Sharing captures the trx_body view as an image, but only
 * once write-storage permission is held, and resumes through onRequestPermissionsResult with
 * request code 4.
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
import android.support.annotation.Nullable;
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
import ir.fennolin.psp.mana.model.EVoucherResponse;
import ir.fennolin.psp.mana.model.HistoryTransactionResponse;
import ir.fennolin.psp.mana.model.PinToTopTrx;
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
import ir.fennolin.psp.mana.util.PrefsHelper;
import ir.fennolin.psp.mana.util.ScreenshotUtils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class EvoucherHistoryDetailActivity extends Activity {
    /**
     * Tracks the server's pinned state: set in onCreate from the parsed record and in the pin
     * callback from the reply, and read by onClickPin to choose between pin and unpin.
     */
    private boolean pinnedToTop = false;
    private AppCompatImageView pinIcon;
    /**
     * Built at construction time with this activity; its wave view is set up in onCreate after the
     * layout is set.
     */
    public LevelWaveController screenHelper = new LevelWaveController(this);
    /**
     * Parsed once in onCreate; the PIN copy listener and onClickPin read it again for the PIN, the
     * record id and the charge kind.
     */
    EVoucherResponse voucherResponse;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy can apply its custom fonts to every view this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    AnalyticsTracker eventLogger;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.evoucher_history_detail_dialog);
        eventLogger = new AnalyticsTracker(this);
        HeaderBinder.setupHeader(this);

        screenHelper.setupWaveView();
        Gson gson = new Gson();
        // TRXDETAIL must hold an EVoucherResponse as JSON; Gson returns null for a null string,
        // and all code below dereferences the result.
        String trxResult = getIntent().getStringExtra("TRXDETAIL");

        voucherResponse = gson.fromJson(trxResult, EVoucherResponse.class);

        TextView traceNumberTextView = findViewById(R.id.traceNumberTextView);
        TextView cardNumberTextView = findViewById(R.id.cardNumberTextView);
        TextView transactionStatusTextView = findViewById(R.id.transactionStatusTextView);
        TextView errorMessageTextView = findViewById(R.id.errorMessageTextView);
        TextView voucherMobileNumberTextView = findViewById(R.id.voucherMobileNumberTextView);
        TextView voucherPinTextView = findViewById(R.id.voucherPinTextView);
        TextView voucherSerialTextView = findViewById(R.id.voucherSerialTextView);
        TextView voucherOperatorTextView = findViewById(R.id.voucherOperatorTextView);
        TextView amountTextView = findViewById(R.id.amountTextView);
        TextView dateTextView = findViewById(R.id.dateTextView);
        TextView referenceNumberTextView = findViewById(R.id.referenceNumberTextView);
        TextView terminalNumberTV = findViewById(R.id.evoucher_terminal_number);

        TextView amountTV = findViewById(R.id.amountTextViewLabel);

        TextView chargeTitleTV = findViewById(R.id.history_charge_type_title) ;

        LinearLayout voucherMobileNumberLayout = findViewById(R.id.voucherMobileNumberLayout);
        LinearLayout voucherPinLayout = findViewById(R.id.voucherPinLayout);
        LinearLayout voucherSerialLayout = findViewById(R.id.voucherSerialLayout);
        LinearLayout voucherChargeTypeLayout = findViewById(R.id.voucher_charge_type_layout);
        LinearLayout transactionStatusLayout = findViewById(R.id.transactionStatusLayout);
        LinearLayout errorMessageLayout = findViewById(R.id.errorMessageLayout);
        LinearLayout referenceNumberLayout = findViewById(R.id.referenceNumberLayout);
        LinearLayout traceNumberLayout = findViewById(R.id.traceNumberLayout);

        TextView voucherCodeTv = findViewById(R.id.chargeHistoryVoucherCodeTextView);
        LinearLayout voucherCodeLayout = findViewById(R.id.charge_history_voucher_code_layout);

        pinIcon = findViewById(R.id.trx_pin_icon);
        LinearLayout pinLayout = findViewById(R.id.pin_layout);

        // Only pinnable records get an enabled, clickable pin button. The icon shows what the next
        // tap does: ic_pin_off when already pinned, ic_pin_on otherwise.
        if (voucherResponse.isPinnable()) {
            pinIcon.setVisibility(View.VISIBLE);
            pinLayout.setBackgroundResource(R.drawable.grey_border_button_selector);
            pinLayout.setClickable(true);
            if (voucherResponse.isPinned_to_top()) {
                pinIcon.setImageResource(R.drawable.ic_pin_off);
                pinnedToTop = true;
            } else {
                pinIcon.setImageResource(R.drawable.ic_pin_on);
                pinnedToTop = false;
            }
        } else {
            // For records that can't be pinned, pinnedToTop keeps its false default and the icon's
            // visibility is left as the layout sets it.
            pinLayout.setBackgroundResource(R.drawable.disable_favorite_trx_background);
            pinLayout.setClickable(false);
        }


        amountTV.setTypeface(FontUtils.getTypeface(this));
        terminalNumberTV.setText(voucherResponse.getTerminalCode());

        // Result code "0" is the success case on this screen; the message row then gets a fixed
        // string, and otherwise gets the metadata or an empty text.
        if ("0".equals(voucherResponse.getResultCode())) {
            errorMessageTextView.setText(getResources().getString(R.string.trx_detail_msg));
        } else {
            errorMessageTextView.setText(!InputValidator.isEmpty(voucherResponse.getMetadata()) ? voucherResponse.getMetadata() : "");
        }

        cardNumberTextView.setText(!InputValidator.isEmpty(voucherResponse.getPan()) ? voucherResponse.getPan() : "");
        amountTextView.setText(
                !InputValidator.isEmpty(voucherResponse.getAmount()) ? NumberFormatter.addThousandsSeparators(voucherResponse.getAmount()) + " " +
                        getResources().getString(R.string.rial) : "");
        amountTextView.setTypeface(FontUtils.getTypeface(this));
        dateTextView.setText(!InputValidator.isEmpty(voucherResponse.getTransDate()) ? DateFormatter.toPersianDateTimeSpaced(voucherResponse.getTransDate()) : "");

        // An empty reference number or "0" counts as absent: the text becomes "0" and the row's
        // visibility is left as the layout sets it. Only a real value such as "123456" is shown
        // and makes the row visible.
        if (!InputValidator.isEmpty(voucherResponse.getReferenceNumber()) && !"0".equals(voucherResponse.getReferenceNumber())) {
            referenceNumberTextView.setText(voucherResponse.getReferenceNumber());
            referenceNumberLayout.setVisibility(View.VISIBLE);
        } else {
            referenceNumberTextView.setText("0");
        }

        // Same rule as the reference number, applied to the STAN trace number.
        if (!InputValidator.isEmpty(voucherResponse.getStan()) && !"0".equals(voucherResponse.getStan())) {
            traceNumberTextView.setText(voucherResponse.getStan());
            traceNumberLayout.setVisibility(View.VISIBLE);
        } else {
            traceNumberTextView.setText("0");
        }

        // Top-up records show the mobile number. All others show PIN and serial, and tapping the
        // PIN copies it to the clipboard.
        if (voucherResponse.isTopUp()) { // direct charge
            voucherMobileNumberTextView.setText(voucherResponse.getMobileNumber());
            voucherMobileNumberLayout.setVisibility(View.VISIBLE);
            voucherPinLayout.setVisibility(View.GONE);
            voucherSerialLayout.setVisibility(View.GONE);
        } else { // pin charge
            voucherMobileNumberLayout.setVisibility(View.GONE);
            voucherPinTextView.setText(voucherResponse.getCardPin());
            voucherPinTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ClipboardManager clipboard = (ClipboardManager)
                            getSystemService(Context.CLIPBOARD_SERVICE);
                    // The PIN is read from voucherResponse when the user taps, not when the
                    // listener is created.
                    ClipData clip = ClipData.newPlainText("label: ", voucherResponse.getCardPin());
                    clipboard.setPrimaryClip(clip);
                    DialogHelper.showToast(getString(R.string.card_pin_copied_to_clipboard), EvoucherHistoryDetailActivity.this);
                }
            });
            voucherSerialTextView.setText(voucherResponse.getCardSerial());
            voucherPinLayout.setVisibility(View.VISIBLE);
            voucherSerialLayout.setVisibility(View.VISIBLE);
        }

        // This has to run after the top-up branch. For a missing or non-"0" result code it hides
        // PIN and serial even for pin charges; placed earlier, the branch above would show them
        // again.
        if (!InputValidator.isEmpty(voucherResponse.getResultCode())) {
            if (!voucherResponse.getResultCode().equals("0")) {
                voucherPinLayout.setVisibility(View.GONE);
                voucherSerialLayout.setVisibility(View.GONE);

            }
        } else {
            voucherPinLayout.setVisibility(View.GONE);
            voucherSerialLayout.setVisibility(View.GONE);
        }

        transactionStatusTextView.setTypeface(FontUtils.getTypeface(this));
        // Empty code gives "unknown" with default styling. "0" gives white on green success. Any
        // other code gives white on red failure and reveals the error row filled in above.
        if (InputValidator.isEmpty(voucherResponse.getResultCode())) {
            transactionStatusTextView.setText(getResources().getText(R.string.unknown));
        } else {
            if (voucherResponse.getResultCode().equals("0")) {
                transactionStatusTextView.setText(getResources().getText(R.string.trnx_success));
                transactionStatusTextView.setTextColor(getResources().getColor(R.color.colorWhite));
                transactionStatusTextView.setBackgroundResource(R.drawable.green_button_selector);
            } else {
                transactionStatusTextView.setText(getResources().getText(R.string.trnx_failed));
                transactionStatusTextView.setTextColor(getResources().getColor(R.color.colorWhite));
                transactionStatusTextView.setBackgroundResource(R.drawable.red_button_selector);
                errorMessageLayout.setVisibility(View.VISIBLE);
            }
        }

        // Bolt-on details take precedence and also change the row title. Top-ups name the operator
        // from its code and top-up type. Pin charges join the charge type name with the operator
        // looked up by numeric id, so getOperator must be a decimal integer string there or
        // parseInt throws NumberFormatException.
        if (voucherResponse.getBoltOnDetails() != null) {
            chargeTitleTV.setText(getString(R.string.data_type));
            voucherOperatorTextView.setText(voucherResponse.getBoltOnDetails().getTitle());
        }
        else if (voucherResponse.isTopUp()) {
            voucherOperatorTextView.setText(ChargeUtil.getOperatorNameFromCode(EvoucherHistoryDetailActivity.this, voucherResponse.getOperator(), voucherResponse.isTopUp(), voucherResponse.getTopUpType()));
        } else {
            voucherOperatorTextView.setText(ChargeUtil.getChargeTypeName(EvoucherHistoryDetailActivity.this, voucherResponse.isTopUp()) + " " +
                    ChargeUtil.getOperatorNameById(EvoucherHistoryDetailActivity.this, Integer.parseInt(voucherResponse.getOperator())));
        }

        // The voucher code row appears only when a voucher value is present; for non-top-up
        // records its background is also set to white.
        if (voucherResponse.getVoucher() != null) {
             voucherCodeTv.setText(voucherResponse.getVoucher());
             voucherCodeLayout.setVisibility(View.VISIBLE);
            if (!voucherResponse.isTopUp())
                voucherCodeLayout.setBackgroundColor(getResources().getColor(R.color.colorWhite));
         }
    }

      /**
       * Shares at once when write permission is already held. Otherwise it requests it with code
       * 4, and sharing happens later in onRequestPermissionsResult if granted.
       */
      public void onClickShare(View view) {
        // Check permission and request if necessary
        if (PermissionHelper.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            shareScreenshot();
        } else {
            PermissionHelper.requestPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, 4, getString(R.string.write_permission_message), null);
        }
    }

    private void shareScreenshot() {
        // Only the trx_body view is captured, and it is saved under the fixed name shareImage.png
        // before the file is handed to the share helper.
        View capturedView = findViewById(R.id.trx_body);
        Bitmap bitmap = ScreenshotUtils.captureView(capturedView);
        java.io.File pictureUri = ScreenshotUtils.saveBitmap(bitmap, "shareImage.png");
        ScreenshotUtils.shareFile(pictureUri, this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, matching the single permission requested. Code 4 links
        // it to onClickShare; a denial does nothing.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 4) {
                shareScreenshot();
            }
        }
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in but does not place the call; any
     * exception from starting it is caught and nothing is shown.
     */
    public void callCenter(View view) {
        Intent intent;
        try {
            String dial = "tel:" + "02155501234";
            Uri uri = Uri.parse(dial);
            intent = new Intent(Intent.ACTION_DIAL, uri);
            startActivity(intent);
        } catch (Exception e) {
        }
    }

    public void onClickPin(View v) {
        VolleyCallback callback = new VolleyCallback() {

            @Override
            public void onSuccess(Object result) {
                onPinResponse((HistoryTransactionResponse) result);
            }

            // Both dialogs are closed first. The reply's pinned flag, not the request that was
            // sent, sets the new state: pinned stores the record id under PIN_ID, unpinned stores
            // an empty string.
            public void onPinResponse(HistoryTransactionResponse trxResponse) {
                DialogHelper.dismissCancelDialog();
                DialogHelper.dismissProgressDialog();

                if (trxResponse.isPinned_to_top()) {
                    pinnedToTop = true;
                    pinIcon.setImageResource(R.drawable.ic_pin_off);
                    PrefsHelper.putString(getApplicationContext(), "PIN_ID", trxResponse.get_id());
                    DialogHelper.showToast(getString(R.string.successful_pin), EvoucherHistoryDetailActivity.this);

                } else {
                    pinnedToTop = false;
                    pinIcon.setImageResource(R.drawable.ic_pin_on);
                    PrefsHelper.putString(getApplicationContext(), "PIN_ID", "");
                    DialogHelper.showToast(getString(R.string.successful_un_pin), EvoucherHistoryDetailActivity.this);
                }
            }

            @Override
            public void onError(VolleyError result) {
                try {
                    // With no networkResponse (for example a connection failure) or an unparsable
                    // body, the catch shows ApiUtils' message instead. The body is decoded with
                    // the charset from its headers. Every square bracket is then removed, so a
                    // one-element array such as [{"x":1}] parses as the single object {"x":1}.
                    String json = new String(result.networkResponse.data, HttpHeaderParser.parseCharset(result.networkResponse.headers));
                    json = json.replace("[", "").replace("]", "");

                    Gson gson = new Gson();
                    PinToTopTrx trx = gson.fromJson(json, PinToTopTrx.class);
                    showPinError(trx, EvoucherHistoryDetailActivity.this);
                } catch (Exception err) {
                    DialogHelper.showToast(ApiUtils.getErrorMessage(EvoucherHistoryDetailActivity.this, result), EvoucherHistoryDetailActivity.this);
                    err.getMessage();
                }
            }

        };

        // The request body carries only this record's id.
        PinToTopTrx pin = new PinToTopTrx();
        pin.setMongo_id(voucherResponse.get_id());
        // Connectivity is checked first; when offline, no request or dialog is created, only a
        // toast.
        if (NetworkUtils.isConnected(this)) {
            // pinnedToTop picks pin or unpin. Only pin requests are logged, named by kind: a
            // top-up with bolt-on details, a plain top-up, or a pin charge.
            if (!pinnedToTop) {
                ChargeHistoryService.pinToTop(this, pin, callback);
                if(voucherResponse.isTopUp())
                    if(voucherResponse.getBoltOnDetails() != null)
                        eventLogger.logUserSelect("boltOnPined", "boltOnPined");
                    else
                        eventLogger.logUserSelect("directChargePined", "directChargePined");
                else
                    eventLogger.logUserSelect("pinChargePined", "pinChargePined");

            } else
                ChargeHistoryService.unpinFromTop(this, pin, callback);
            // Shown after the request is queued. onEnable cancels this activity's
            // ChargeHistoryService requests, and onDisable only closes the dialog.
            DialogHelper.showProgressDialog(this, true, getString(R.string.please_wait), new ToggleCallbacks() {
                @Override
                public void onEnable() {
                    ChargeHistoryService.cancelRequests(EvoucherHistoryDetailActivity.this);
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

    /**
     * Shows the parsed error in a dialog whose single confirm button closes it.
     */
    private void showPinError(PinToTopTrx pinObj, Context context) {

        // A null value becomes an empty string, so trim never runs on null.
        String Msg = pinObj.getMongo_id() != null ? pinObj.getMongo_id() : "";
        Msg = Msg.trim();

        DialogHelper.showCustomDialog(context, context.getString(R.string.error), Msg
                , null, true, false, null, context.getString(R.string.confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        DialogHelper.dismissCurrentDialog();
                    }
                }, null, null, null, null);
    }
}
