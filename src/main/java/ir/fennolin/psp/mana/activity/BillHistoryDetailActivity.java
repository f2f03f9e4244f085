/*
 * Shows one past bill transaction, rebuilt with Gson from the JSON string in the "TRXDETAIL"
 * intent extra and bound to the detail views once in onCreate. Result code "0" selects the success
 * message and a green status badge; other codes show the metadata text and a red badge, and an
 * empty code shows as unknown. When the bill is pinnable, onClickPin pins or unpins it on the
 * server according to pinnedToTop. The reply then updates that flag, the icon and, on pinning, the
 * stored PIN_ID preference. Sharing captures the trx_body view as an image once the storage
 * permission is granted.
 */
package ir.fennolin.psp.mana.activity;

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

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.api.ChargeHistoryService;
import ir.fennolin.psp.mana.callback.ToggleCallbacks;
import ir.fennolin.psp.mana.model.BillResponse;
import ir.fennolin.psp.mana.model.HistoryTransactionResponse;
import ir.fennolin.psp.mana.model.PinToTopTrx;
import ir.fennolin.psp.mana.networking.volley.VolleyCallback;
import ir.fennolin.psp.mana.util.ApiUtils;
import ir.fennolin.psp.mana.util.BillIdentifier;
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

public class BillHistoryDetailActivity extends Activity {

    /**
     * Package-private; set once in onCreate and read by onClickPin for the id it sends.
     */
    BillResponse billResponse;
    private AppCompatImageView pinIcon;
    public LevelWaveController delegate = new LevelWaveController(this);

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Runs when the activity is first created.
     *
     * @param savedInstanceState instance state
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bill_history_detail_dialog);
        HeaderBinder.setupHeader(this);
        delegate.setupWaveView();
        // Precondition: the extra holds BillResponse JSON, because nothing below checks
        // billResponse for null before reading it.
        String bailHistoryDetail = getIntent().getStringExtra("TRXDETAIL");
        Gson gson = new Gson();

        billResponse = gson.fromJson(bailHistoryDetail, BillResponse.class);
        TextView referenceNumberTextView = findViewById(R.id.referenceNumberTextView);
        LinearLayout referenceNumberLayout = findViewById(R.id.referenceNumberLayout);

        TextView traceNumberTextView = findViewById(R.id.traceNumberTextView);
        LinearLayout traceNumberLayout = findViewById(R.id.traceNumberLayout);

        TextView cardNumberTextView = findViewById(R.id.cardNumberTextView);

        TextView errorMessageTextView = findViewById(R.id.errorMessageTextView);
        LinearLayout errorMessageLayout = findViewById(R.id.errorMessageLayout);

        TextView transactionStatusTextView = findViewById(R.id.transactionStatusTextView);
        LinearLayout transactionStatusLayout = findViewById(R.id.transactionStatusLayout);

        TextView billDateTextView = findViewById(R.id.bill_dateTextView);
        TextView billTerminalTextView = findViewById(R.id.bill_terminal_number);
        TextView bill_type = findViewById(R.id.bill_type);
        TextView amountTextViewLabel = findViewById(R.id.amountTextViewLabel);

        TextView billIdText = findViewById(R.id.billIdTextView);
        TextView payIdText = findViewById(R.id.payIdTextView);
        billIdText.setText(billResponse.getBillID());
        payIdText.setText(billResponse.getPayID());

        TextView amountText = findViewById(R.id.amountTextView);
        // The amount is computed from the pay ID, not read from an amount field.
        // BillIdentifier.roundToThousands(payID) is turned into a string by appending "", then
        // digit-grouped and followed by a space and the rial label.
        String amountOfBill = NumberFormatter.addThousandsSeparators(BillIdentifier.roundToThousands(billResponse.getPayID()) + "") + " " + getResources().getString(R.string.rial);
        amountText.setText(amountOfBill);
        String date = DateFormatter.toPersianDateTime(billResponse.getTransDate());
        billDateTextView.setText(date);
        billTerminalTextView.setText(billResponse.getTerminalCode());
        amountTextViewLabel.setTypeface(FontUtils.getTypeface(this));
        amountText.setTypeface(FontUtils.getTypeface(this));


        pinIcon = findViewById(R.id.trx_pin_icon);
        LinearLayout pinLayout = findViewById(R.id.pin_layout);
        // Non-pinnable bills get the disabled background and an unclickable row; pinnable ones
        // show the icon for their current pinned state, which also seeds pinnedToTop.
        if (billResponse.isPinnable()) {
            pinIcon.setVisibility(View.VISIBLE);
            pinLayout.setBackgroundResource(R.drawable.grey_border_button_selector);
            pinLayout.setClickable(true);
            if (billResponse.isPinned_to_top()) {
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

        TextView billVoucherCodeTextView = findViewById(R.id.billHistoryVoucherCodeTextView);
        LinearLayout bill_history_voucher_code_layout = findViewById(R.id.bill_history_voucher_code_layout);

        if (!InputValidator.isEmpty(billResponse.getReferenceNumber())) {
            referenceNumberTextView.setText(billResponse.getReferenceNumber());

        } else {
            referenceNumberTextView.setText("");
        }

        if (!InputValidator.isEmpty(billResponse.getPan())) {
            cardNumberTextView.setText(billResponse.getPan());

        } else {
            cardNumberTextView.setText("");
        }

        if (!InputValidator.isEmpty(billResponse.getMetadata())) {
            errorMessageTextView.setText(billResponse.getMetadata());

        } else {
            errorMessageTextView.setText("");
        }

        // Only a non-empty reference number other than "0" reveals its row; otherwise the text is
        // "0" and the row keeps the layout's visibility.
        if (!InputValidator.isEmpty(billResponse.getReferenceNumber()) && !"0".equals(billResponse.getReferenceNumber())) {
            referenceNumberTextView.setText(billResponse.getReferenceNumber());
            referenceNumberLayout.setVisibility(View.VISIBLE);

        } else {
            referenceNumberTextView.setText("0");
        }

        // The trace number (stan) follows the same rule: its row is revealed only for a non-empty
        // value other than "0".
        if (!InputValidator.isEmpty(billResponse.getStan()) && !"0".equals(billResponse.getStan())) {
            traceNumberTextView.setText(billResponse.getStan());
            traceNumberLayout.setVisibility(View.VISIBLE);

        } else {
            traceNumberTextView.setText("0");
        }


        // The result code may be null here; a null code is treated as not successful. This block
        // overwrites the error text set earlier: success shows
        // trx_detail_msg.
        if ("0".equals(billResponse.getResultCode())) {
            errorMessageTextView.setText(getResources().getString(R.string.trx_detail_msg));

        } else {
            if (!InputValidator.isEmpty(billResponse.getMetadata())) {
                errorMessageTextView.setText(billResponse.getMetadata());

            } else {
                errorMessageTextView.setText("");
            }
        }

        // An empty code shows unknown without changing colors; "0" gives the white-on-green badge
        // and any other code the white-on-red one.
        if (InputValidator.isEmpty(billResponse.getResultCode())) {
            transactionStatusTextView.setText(getResources().getText(R.string.unknown));
        } else {
            if (billResponse.getResultCode().equals("0")) {
                transactionStatusTextView.setText(getResources().getText(R.string.trnx_success));
                transactionStatusTextView.setTextColor(getResources().getColor(R.color.colorWhite));
                transactionStatusTextView.setBackgroundResource(R.drawable.green_button_selector);

            } else {
                transactionStatusTextView.setText(getResources().getText(R.string.trnx_failed));
                transactionStatusTextView.setTextColor(getResources().getColor(R.color.colorWhite));
                transactionStatusTextView.setBackgroundResource(R.drawable.red_button_selector);
            }
        }

        // BillIdentifier derives the bill type name from the bill ID.
        bill_type.setText(BillIdentifier.getBillTypeName(billResponse.getBillID()));

        // The voucher row appears only when a voucher is present; otherwise it keeps the layout's
        // visibility.
        if (billResponse.getVoucher() != null) {
            bill_history_voucher_code_layout.setVisibility(View.VISIBLE);
            billVoucherCodeTextView.setText(billResponse.getVoucher());
        }

    }


    /**
     * onClickShare event
     *
     * @param view clicked view
     */
    public void onClickShare(View view) {

        /* Check permission and request it if it has not already granted */
        if (PermissionHelper.hasPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            shareScreenshot();
        } else {
            PermissionHelper.requestPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE", 4, getString(R.string.write_permission_message), null);
        }
    }

    /**
     * capture body screen shot then share it
     */
    private void shareScreenshot() {
        // Captures the trx_body view and saves it as shareImage.png before sharing; the same file
        // name is reused on every share.
        Bitmap bitmap = ScreenshotUtils.captureView(findViewById(R.id.trx_body));
        java.io.File imageUri = ScreenshotUtils.saveBitmap(bitmap, "shareImage.png");
        ScreenshotUtils.shareFile(imageUri, this);
    }

    /**
     * When user grants WRITE_EXTERNAL_STORAGE for the share request (code 4) we have to call shareScreenshot manually
     *
     * @param requestCode  request code
     * @param permissions  permissions
     * @param grantResults grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Sharing resumes only for request code 4 when the first result is granted; a denial does
        // nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == 4) {
            shareScreenshot();
        }
    }

    public void callCenter(View view) {
        // ACTION_DIAL fills in the number for the user to confirm; no call is placed and no call
        // permission is needed.
        String phone = "02100000";
        try {
            Uri call = Uri.parse("tel:" + phone);
            Intent surf = new Intent(Intent.ACTION_DIAL, call);
            startActivity(surf);
        } catch (Exception ex) {

        }


    }

    /**
     * Seeded in onCreate from the BillResponse and replaced by each pin reply; it decides whether
     * the next tap pins or unpins.
     */
    private boolean pinnedToTop = false;

    public void onClickPin(View view) {

        VolleyCallback callback = new VolleyCallback() {

            @Override
            public void onSuccess(Object obj) {
                onPinResult((HistoryTransactionResponse) obj);
            }

            // The flag follows the server's isPinned_to_top, and the toast text is chosen from the
            // updated flag, so the message matches the server's answer.
            void onPinResult(HistoryTransactionResponse response) {
                DialogHelper.dismissCancelDialog();
                DialogHelper.dismissProgressDialog();
                if (response.isPinned_to_top()) {
                    pinnedToTop = true;
                    pinIcon.setImageResource(R.drawable.ic_pin_off);
                    // Only pinning stores the returned id under PIN_ID; unpinning leaves any
                    // stored value as it was.
                    PrefsHelper.putString(getApplicationContext(), "PIN_ID", response.get_id());
                } else {
                    pinnedToTop = false;
                    pinIcon.setImageResource(R.drawable.ic_pin_on);
                }
                DialogHelper.showToast(getString(pinnedToTop ? R.string.successful_pin : R.string.successful_un_pin), BillHistoryDetailActivity.this);
            }

            @Override
            public void onError(VolleyError error) {
                try {
                    // With no HTTP reply, networkResponse is null; that exception and any parse
                    // failure fall to the catch, which toasts ApiUtils' error message.
                    String body = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                    // Stripping every bracket unwraps a one-element JSON array such as [{...}]
                    // into the single object that Gson expects.
                    body = body.replace("[", "");
                    body = body.replace("]", "");
                    Gson gson = new Gson();
                    PinToTopTrx pinToTopTrx = gson.fromJson(body, PinToTopTrx.class);
                    showPinError(pinToTopTrx, BillHistoryDetailActivity.this);
                } catch (Exception e) {
                    DialogHelper.showToast(ApiUtils.getErrorMessage(BillHistoryDetailActivity.this, error), BillHistoryDetailActivity.this);
                    e.getMessage();
                }
            }
        };

        PinToTopTrx pinToTopTrx = new PinToTopTrx();
        pinToTopTrx.setMongo_id(billResponse.get_id());
        // Offline, only a toast is shown and no request is made. Otherwise the request is queued
        // first and the progress dialog shown after it; its onEnable cancels this activity's
        // ChargeHistoryService requests.
        if (NetworkUtils.isConnected(this)) {


            if (!pinnedToTop) {
                ChargeHistoryService.pinToTop(this, pinToTopTrx, callback);
            } else {
                ChargeHistoryService.unpinFromTop(this, pinToTopTrx, callback);
            }

            DialogHelper.showProgressDialog(this, true, getString(R.string.please_wait), new ToggleCallbacks() {
                @Override
                public void onEnable() {
                    ChargeHistoryService.cancelRequests(BillHistoryDetailActivity.this);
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
     * The dialog text is the error's mongo_id field, trimmed, or empty when that field is null;
     * its confirm button dismisses the current dialog.
     */
    private void showPinError(PinToTopTrx trx, Context context) {
        String desc = trx.getMongo_id() != null ? trx.getMongo_id() : "";
        desc = desc.trim().toString();
        DialogHelper.showCustomDialog(context, context.getString(R.string.error), desc,
                null, true, false, null, context.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DialogHelper.dismissCurrentDialog();
                    }
                }, null, null, null, null);

    }
}
