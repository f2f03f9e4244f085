/*
 * Shows the outcome of a charge purchase from an EVoucherResponse passed as a Serializable extra,
 * and decides where leaving the screen leads. onCreate fills the status icon, message, reference
 * and trace rows. For a successful purchase whose chargeType extra is 40 it also shows serial and
 * PIN, with copy-to-clipboard and shake animations. It sets two flags through handleResultCode and
 * markSuccess. goToMain runs from the main-page button and the back key, and reads those flags to
 * either finish or open MainActivity, showing a message first after a success.
 */
package ir.fennolin.psp.mana.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.callback.CompletionCallback;
import ir.fennolin.psp.mana.model.EVoucherResponse;
import ir.fennolin.psp.mana.util.DialogHelper;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class EvoucherResultActivity extends Activity {
    /**
     * Cleared only by handleResultCode for its listed codes; when false, leaving just finishes
     * this activity instead of opening MainActivity.
     */
    private boolean returnToMain = true;
    /**
     * Set only by markSuccess when the result code is "0"; makes goToMain show a message dialog
     * before opening MainActivity.
     */
    private boolean showSuccess = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.charge_result_activity);
        final Bundle bundle = getIntent().getExtras();
        // With no extras nothing is bound and the main-page button gets no listener. The back key
        // still calls goToMain with the defaults (true, false) and so opens MainActivity directly.
        if (bundle != null) {
            final EVoucherResponse response = (EVoucherResponse) bundle.getSerializable("chargeResponse");

            ImageView chargeStatusImageView = findViewById(R.id.charge_status_icon);
            TextView chargeMessageTextView = findViewById(R.id.charge_message);
            LinearLayout referenceLayout = findViewById(R.id.charge_ref_layout);
            TextView referenceTextView = findViewById(R.id.charge_ref);
            LinearLayout traceLayout = findViewById(R.id.charge_trace_layout);
            TextView traceTextView = findViewById(R.id.charge_trace);
            LinearLayout serialLayout = findViewById(R.id.charge_serial_layout);
            TextView serialTextView = findViewById(R.id.charge_serial);
            LinearLayout pinLayout = findViewById(R.id.charge_pin_layout);
            TextView pinTextView = findViewById(R.id.charge_pin);

            Button paymentDetailsButton = findViewById(R.id.payment_details);
            TextView scoreDesc = findViewById(R.id.score_description);




            final LinearLayout pinContainer = findViewById(R.id.charge_pin_panel);

            // Attached before the null check on response, so a missing response is forwarded as a
            // null extra.
            paymentDetailsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(EvoucherResultActivity.this, EvoucherCompleteResultActivity.class);
                    intent.putExtra("payment_result", response);
                    startActivity(intent);
                    finish();
                }
            });

            if (response != null) {
                // Runs before the success test so both flags are set by the time the user leaves.
                // The result code must be non-null, since a switch on a null String throws
                // NullPointerException.
                handleResultCode(response.getResultCode());
                if (!TextUtils.isEmpty(response.getMetadata())) {
                    chargeMessageTextView.setText(response.getMetadata());
                    chargeMessageTextView.setVisibility(View.VISIBLE);
                }

                // Empty or "0" hides the row; any other value is shown.
                if (TextUtils.isEmpty(response.getReferenceNumber()) || "0".equals(response.getReferenceNumber())) {
                    referenceLayout.setVisibility(View.GONE);
                } else {
                    referenceTextView.setText(response.getReferenceNumber());
                    referenceLayout.setVisibility(View.VISIBLE);
                }

                if (TextUtils.isEmpty(response.getStan()) || "0".equals(response.getStan())) {
                    traceLayout.setVisibility(View.GONE);
                } else {
                    traceTextView.setText(response.getStan());
                    traceLayout.setVisibility(View.VISIBLE);
                }

                // The constant-first equals also handles a null code, which falls to the failure
                // icon.
                if ("0".equals(response.getResultCode())) {
                    markSuccess();
                    chargeStatusImageView.setImageResource(R.drawable.ic_done);
                    scoreDesc.setText(response.getScoreDescription());
                    scoreDesc.setVisibility(View.VISIBLE);

                    final Animation shakeAnimation = AnimationUtils.loadAnimation(EvoucherResultActivity.this, R.anim.shake);
                    // A repeat count of 20 plays the shake 21 times in all.
                    shakeAnimation.setRepeatCount(20);
                    // The PIN and serial rows, the copy action and the second animation apply only
                    // when chargeType is exactly 40. getInt returns 0 for a missing key, so an
                    // absent extra skips them.
                    if (bundle.getInt("chargeType") == 40) {
                        pinContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ClipboardManager clipboard = (ClipboardManager)
                                        getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("label: ", response.getCardPin());
                                clipboard.setPrimaryClip(clip);
                                DialogHelper.showToast(getString(R.string.card_pin_copied_to_clipboard), EvoucherResultActivity.this);
                            }
                        });
                        // Chains a second shake onto the copy icon inside the PIN panel, with 14
                        // repeats, once the status icon stops. Only this branch sets the listener,
                        // so other charge types get only the first shake.
                        shakeAnimation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                Animation animationCopyText;
                                animationCopyText = AnimationUtils.loadAnimation(EvoucherResultActivity.this, R.anim.shake);
                                animationCopyText.setRepeatCount(14);
                                View copyChargePinImageView = pinContainer.findViewById(R.id.copy_charge_pin);
                                copyChargePinImageView.startAnimation(animationCopyText);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        serialTextView.setText(response.getCardSerial());
                        pinTextView.setText(response.getCardPin());
                        serialLayout.setVisibility(View.VISIBLE);
                        pinLayout.setVisibility(View.VISIBLE);
                    }
                    chargeStatusImageView.setAnimation(shakeAnimation);
                } else {
                    chargeStatusImageView.setImageResource(R.drawable.ic_failed);
                }
            }

            Button backToMain = findViewById(R.id.main_page);
            backToMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToMain();
                }
            });
        }
    }

    private void handleResultCode(String code) {
        // The listed codes clear returnToMain; every other code, including "0", leaves it true.
        switch (code) {
            case "2":
            case "7":
            case "12":
            case "23":
            case "24":
            case "32":
            case "46":
            case "48":
            case "49":
                returnToMain = false;
                break;
            default:
                break;
        }
    }

    private void markSuccess() {
        this.showSuccess = true;
    }

    /**
     * returnToMain false finishes. True with success shows the next-message dialog and opens
     * MainActivity from its completion callback. True without success opens MainActivity at once.
     */
    private void goToMain() {
        if (returnToMain) {
            if (showSuccess) {
                DialogHelper.showNextMessage(EvoucherResultActivity.this, new CompletionCallback() {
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

    /**
     * FLAG_ACTIVITY_CLEAR_TOP reuses an existing MainActivity and removes the activities above it,
     * this one included, and the resetWizard action travels with the intent.
     */
    private void openMainActivity() {
        Intent intent = new Intent(EvoucherResultActivity.this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction("resetWizard");
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        goToMain();
    }
}
