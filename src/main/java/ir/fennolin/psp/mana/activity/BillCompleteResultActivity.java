/*
 * Shows the outcome of a bill payment passed in as a serialized BillResponse under the
 * "payment_result" extra. onCreate binds the receipt views once, and a result code of "0" drives
 * the success message, the status badge, the colors and the rate-app prompt. onCreate also sets
 * two back-navigation flags, returnToMain and wizardReset. onBackPressed and handleBack read them
 * to decide whether to finish, open MainActivity at once, or open it after a message dialog.
 * Sharing captures the receipt layout as an image once the storage permission is held, and the pin
 * button toggles the pinned state on the server.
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
import ir.fennolin.psp.mana.api.ChargeHistoryService;
import ir.fennolin.psp.mana.api.UserService;
import ir.fennolin.psp.mana.callback.CompletionCallback;
import ir.fennolin.psp.mana.callback.ToggleCallbacks;
import ir.fennolin.psp.mana.model.BillResponse;
import ir.fennolin.psp.mana.model.HistoryTransactionResponse;
import ir.fennolin.psp.mana.model.PinToTopTrx;
import ir.fennolin.psp.mana.model.UserProfileInfo;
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
import ir.fennolin.psp.mana.util.RateAppHelper;
import ir.fennolin.psp.mana.util.ScreenshotUtils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BillCompleteResultActivity extends Activity {

    /**
     * Set once in onCreate from the intent and read by every later method; its get_id() is the
     * only value sent when pinning or unpinning.
     */
    private BillResponse billResponse;
    private AppCompatImageView pinIcon;
    /**
     * Created with this activity; onCreate calls setupWaveView on it and loadUserProfile calls
     * refreshScore on it.
     */
    public LevelWaveController delegate = new LevelWaveController(this);
    private TextView messageView;
    /**
     * Mirrors the server's pinned state: seeded from the BillResponse in onCreate, then replaced
     * by each pin or unpin reply, and onClickPin reads it to choose the call.
     */
    private boolean pinnedToTop = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so Calligraphy can apply its configured fonts to the views this
        // activity inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Runs when the activity is first created.
     *
     * @param savedInstanceState instance state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.complete_result_activity);
        HeaderBinder.setupHeader(this);
        delegate.setupWaveView();
        // The profile request starts before the receipt is bound; its result only triggers a score
        // refresh and never touches the receipt views.
        loadUserProfile();

        // Any exception while binding, for instance a missing extra that leaves billResponse null,
        // is printed, and the views not yet reached keep their layout defaults.
        try {
            billResponse=(BillResponse)getIntent().getSerializableExtra("payment_result");
            pinIcon=findViewById(R.id.trx_pin_icon);
            LinearLayout pinLayout=findViewById(R.id.pin_layout);

            // A null result code leaves returnToMain at its default and is shown as unknown below.
            applyResultCode(billResponse.getResultCode());
            // Only success marks the wizard for reset, so back press then shows the next-message
            // dialog before returning to MainActivity.
            if ("0".equals(billResponse.getResultCode())){
                markWizardReset();
            }

            TextView amountTitle = findViewById(R.id.amount_title);
            amountTitle.setTypeface(FontUtils.getTypeface(this));

            messageView = findViewById(R.id.messageTextView);
            // Failures show the server's metadata text instead of the fixed success message;
            // updateMessageColor picks green or red to match later in onCreate.
            if ("0".equals(billResponse.getResultCode())){
                messageView.setText(getResources().getString(R.string.trx_detail_msg));
            }else {
                messageView.setText(billResponse.getMetadata());
            }

            TextView cardNumberTextView = findViewById(R.id.cardNumberTextView);
            cardNumberTextView.setText(billResponse.getPan()!=null?billResponse.getPan():"");
            LinearLayout refLayout = findViewById(R.id.referenceNumberLayout);
            TextView referenceNumberTextView = refLayout.findViewById(R.id.referenceNumberTextView);
            // Empty and "0" reference numbers both display as "0", so the field is never left
            // blank.
            if (!TextUtils.isEmpty(billResponse.getReferenceNumber()) && !"0".equals(billResponse.getReferenceNumber())) {
                referenceNumberTextView.setText(billResponse.getReferenceNumber());
            } else {
                referenceNumberTextView.setText("0");
            }

            LinearLayout tranceNumberLayout = findViewById(R.id.traceNumberLayout);
            TextView traceNumberTextView = tranceNumberLayout.findViewById(R.id.traceNumberTextView);
            // The trace number (stan) follows the same rule: empty or "0" shows "0".
            if (!TextUtils.isEmpty(billResponse.getStan()) && !"0".equals(billResponse.getStan())) {
                traceNumberTextView.setText(billResponse.getStan());
            } else {
                traceNumberTextView.setText("0");
            }

            TextView terminalNumberTextView = findViewById(R.id.terminalNumberTextView);
            terminalNumberTextView.setText(billResponse.getTerminalCode());

            TextView amountTextView = findViewById(R.id.amountTextView);
            // A null amount leaves the field empty; otherwise NumberFormatter groups the digits
            // and the rial label follows after a space.
            amountTextView.setText(billResponse.getAmount()!=null?NumberFormatter.addThousandsSeparators(billResponse.getAmount())+" "+ getString(R.string.rial):"");
            amountTextView.setTypeface(FontUtils.getTypeface(this));

            TextView dateTextView = findViewById(R.id.dateTextView);
            // A null transaction date shows as empty; otherwise
            // DateFormatter.toPersianDateTimeSpaced formats it.
            dateTextView.setText(billResponse.getTransDate()!=null?DateFormatter.toPersianDateTimeSpaced(billResponse.getTransDate()):"");

            // Must run after messageView is assigned above, because updateMessageColor writes its
            // text color.
            updateMessageColor();
            bindPayAndBillIds();

            // The bill company block is revealed for every result code, and the bill type name is
            // derived from the bill ID.
            LinearLayout detailLayout = findViewById(R.id.bill_company_layout);
            detailLayout.setVisibility(View.VISIBLE);
            TextView bill_type = findViewById(R.id.bill_type);
            bill_type.setText(BillIdentifier.getBillTypeName(billResponse.getBillID()));

            TextView statusTextView=findViewById(R.id.transactionStatusTextView);
            // Three states: an empty code shows unknown with the layout's own styling, "0" shows a
            // white-on-green success badge, and any other code shows a white-on-red failure badge.
            if(InputValidator.isEmpty(billResponse.getResultCode()))
            {
                statusTextView.setText(getResources().getText(R.string.unknown));
            }else {
                if (billResponse.getResultCode().equals("0")){
                    statusTextView.setText(getResources().getText(R.string.trnx_success));
                    statusTextView.setTextColor(getResources().getColor(R.color.colorWhite));
                    statusTextView.setBackgroundResource(R.drawable.green_button_selector);
                }else {
                    statusTextView.setText(getResources().getText(R.string.trnx_failed));
                    statusTextView.setTextColor(getResources().getColor(R.color.colorWhite));
                    statusTextView.setBackgroundResource(R.drawable.red_button_selector);
                }
            }

            TextView voucher_code = findViewById(R.id.billVoucherCodeTextView);
            LinearLayout voucher_code_layout = findViewById(R.id.bill_voucher_code_layout);

            // The voucher row is revealed only when a voucher exists; otherwise it keeps the
            // layout's visibility.
            if (billResponse.getVoucher() != null) {
                voucher_code_layout.setVisibility(View.VISIBLE);
                voucher_code.setText(billResponse.getVoucher());
            }

            // check and show rateApp Dialog
            if ("0".equals(billResponse.getResultCode()))
                RateAppHelper.showRateAppIfNeeded(this);

            // A non-pinnable result leaves the pin row as laid out; if reading the pin flags
            // throws, the row is given the disabled background and made unclickable.
            try {
                if (billResponse.isPinnable()){
                    pinIcon.setVisibility(View.VISIBLE);
                    pinLayout.setBackgroundResource(R.drawable.grey_border_button_selector);
                    pinLayout.setClickable(true);
                    // Pinned results show ic_pin_off and unpinned ones ic_pin_on, the same mapping
                    // onPinResult applies after each server reply.
                    if (billResponse.isPinned_to_top()){
                        pinIcon.setImageResource(R.drawable.ic_pin_off);
                        pinnedToTop=true;
                    }else {
                        pinIcon.setImageResource(R.drawable.ic_pin_on);
                        pinnedToTop=false;
                    }
                }
            }catch (Exception e){
                pinLayout.setBackgroundResource(R.drawable.disable_favorite_trx_background);
                pinLayout.setClickable(false);
            }



        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Green only for a non-null result whose code is "0"; a null result or any other code gives
     * red. messageView must already be found, so call it only after onCreate has assigned it.
     */
    public void updateMessageColor() {
        if (billResponse != null && "0".equals(billResponse.getResultCode())) {
            messageView.setTextColor(ContextCompat.getColor(this, R.color.GreenLight));
        } else {
            messageView.setTextColor(ContextCompat.getColor(this, R.color.red));
        }
    }

    /**
     * Needs billResponse to be non-null; it fills the pay ID and bill ID and reveals their
     * container.
     */
    private void bindPayAndBillIds() {
        TextView payIdTextView = findViewById(R.id.payIdTextView);
        payIdTextView.setText(billResponse.getPayID());
        TextView billIdTextView = findViewById(R.id.billIdTextView);
        billIdTextView.setText(billResponse.getBillID());
        LinearLayout identifiersLayout = findViewById(R.id.billResultLayout);
        identifiersLayout.setVisibility(View.VISIBLE);
    }

    /**
     * onClickShare event
     *
     * @param view clicked view
     */
    public void onClickShare(View view) {

        /* Check permission and request it if it has not already granted */
        if (PermissionHelper.hasPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            // With the permission already held, the screenshot is shared at once.
            shareScreenshot();
        } else {
            // Request code 4 is the value onRequestPermissionsResult checks to resume sharing
            // after the user answers.
            PermissionHelper.requestPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE", 4, getString(R.string.write_permission_message), null);
        }
    }

    /**
     * capture body screen shot then share it
     */
    private void shareScreenshot() {
        // Only the screen_shot_layout view is captured; it is written to shareImage.png and handed
        // to a share flow, and every share reuses that file name.
        Bitmap bitmap = ScreenshotUtils.captureView(findViewById(R.id.screen_shot_layout));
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
        // Only the first grant result is checked, which covers the single permission requested; a
        // denial or another request code does nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == 4) {
            shareScreenshot();
        }
    }

    /**
     * Both flags are set only in onCreate, through applyResultCode and markWizardReset, and read
     * on back press; returnToMain defaults to true, so a null or unlisted code leads back to
     * MainActivity.
     */
    private boolean returnToMain = true;
    private boolean wizardReset = false;

    /* For these result codes back press only closes this screen */
    private void applyResultCode(String resultCode) {
        if (resultCode == null) {
            return;
        }
        // Listed codes clear returnToMain; every other non-null code, "0" included, keeps the
        // default true. Example: "12" gives false, so back only finishes this screen.
        switch (resultCode) {
            case "24":
            case "12":
            case "23":
            case "49":
            case "7":
            case "2":
            case "46":
            case "48":
            case "32":
                returnToMain = false;
                break;

        }
    }

    private void markWizardReset() {
        wizardReset = true;
    }

    /**
     * Three outcomes. Code "0" sets both flags, so a dialog is shown and its completion opens
     * MainActivity and then finishes. An unlisted failure code keeps returnToMain true with
     * wizardReset false, so MainActivity opens straight away. A listed code clears returnToMain
     * and the screen just finishes.
     */
    private void handleBack() {
        if (returnToMain) {
            if (wizardReset) {
                // This branch runs only when onBackPressed skipped super, so the finish() in the
                // callback is what closes the screen after the dialog completes.
                DialogHelper.showNextMessage(this, new CompletionCallback() {
                    @Override
                    public void onComplete() {
                        openMainActivity();
                        finish();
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
        Intent goToMain = new Intent(this, MainActivity.class);
        // CLEAR_TOP removes any activities stacked above an existing MainActivity so the user
        // lands on it rather than on a new copy on top; the "resetWizard" action travels with the
        // intent.
        goToMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        goToMain.setAction("resetWizard");
        startActivity(goToMain);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() finishes this activity, except after a successful payment; then
        // handleBack() finishes it once the score messages are done. handleBack() decides whether
        // MainActivity is started as well. In the finish() branch it just finishes again.
        if (!(returnToMain && wizardReset)) {
            super.onBackPressed();
        }
        handleBack();
    }


    /**
     * The score is refreshed twice: immediately without waiting, and again when the profile
     * request succeeds; a failed request leaves only the first refresh.
     */
    public void loadUserProfile() {
        VolleyCallback callback = new VolleyCallback() {
            @Override
            public void onSuccess(Object obj) {
                onProfileLoaded((UserProfileInfo) obj);
            }

            private void onProfileLoaded(UserProfileInfo obj) {
                delegate.refreshScore();
            }

            @Override
            public void onError(VolleyError error) {

            }
        };
        UserService.getProfile(getApplicationContext(), callback);
        delegate.refreshScore();

    }
    public void callCenter(View view) {
        String phone = "02100000";
        try {
            Uri call = Uri.parse("tel:" + phone);
            // ACTION_DIAL opens the dialer with the number filled in but does not place the call,
            // so no call permission is needed.
            Intent surf = new Intent(Intent.ACTION_DIAL, call);
            startActivity(surf);
        } catch (Exception ex) {

        }


    }

    public void onClickPin(View view) {

        VolleyCallback callback = new VolleyCallback() {

            @Override
            public void onSuccess(Object obj) {
                onPinResult((HistoryTransactionResponse) obj);
            }

            // The new state comes from the server's isPinned_to_top rather than from inverting
            // pinnedToTop, so the flag and icon match what the server stored.
            void onPinResult(HistoryTransactionResponse response) {
                DialogHelper.dismissCancelDialog();
                DialogHelper.dismissProgressDialog();
                DialogHelper.showToast(getString(response.isPinned_to_top() ? R.string.successful_pin : R.string.successful_un_pin), BillCompleteResultActivity.this);
                if (response.isPinned_to_top()) {
                    pinnedToTop = true;
                    pinIcon.setImageResource(R.drawable.ic_pin_off);
                } else {
                    pinnedToTop = false;
                    pinIcon.setImageResource(R.drawable.ic_pin_on);
                }
            }

            @Override
            public void onError(VolleyError error) {
                try {
                    // networkResponse is null when no HTTP reply arrived; that exception, like any
                    // parse failure, falls to the catch, which toasts ApiUtils' error message.
                    String body = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                    // Removing every bracket turns a one-element JSON array such as [{...}] into
                    // the single object that Gson parses as PinToTopTrx.
                    body = body.replace("[", "");
                    body = body.replace("]", "");
                    Gson gson = new Gson();
                    PinToTopTrx pinToTopTrx = gson.fromJson(body, PinToTopTrx.class);
                    showPinError(pinToTopTrx, BillCompleteResultActivity.this);
                }catch (Exception e){
                    DialogHelper.showToast(ApiUtils.getErrorMessage(BillCompleteResultActivity.this,error),BillCompleteResultActivity.this);
                    e.getMessage();
                }
            }
        };

        PinToTopTrx pinToTopTrx = new PinToTopTrx();
        pinToTopTrx.setMongo_id(billResponse.get_id());
        if (NetworkUtils.isConnected(this)) {


            // pinnedToTop decides the call: false pins and true unpins; a failed request leaves
            // the flag unchanged.
            if (!pinnedToTop) {
                ChargeHistoryService.pinToTop(this, pinToTopTrx, callback);
            } else {
                ChargeHistoryService.unpinFromTop(this, pinToTopTrx, callback);
            }

            // The progress dialog is shown after the request is queued; onEnable cancels this
            // activity's ChargeHistoryService requests, and onDisable only dismisses the dialog.
            DialogHelper.showProgressDialog(this, true, getString(R.string.please_wait), new ToggleCallbacks() {
                @Override
                public void onEnable() {
                    ChargeHistoryService.cancelRequests(BillCompleteResultActivity.this);
                }

                @Override
                public void onDisable() {
                    DialogHelper.dismissProgressDialog();
                }
            });

        } else {
            // Offline taps only show a toast; no request is sent and pinnedToTop stays as it was.
            DialogHelper.showToast(getString(R.string.error_internet_access), getApplicationContext());
        }


    }
    /**
     * The dialog body is the mongo_id field of the parsed error, trimmed, or empty when that field
     * is null; its single confirm button dismisses the current dialog.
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
