/*
 * Shows the outcome of a bill payment passed in as a serialized BillResponse, and decides where
 * the user goes on leaving. onCreate binds the response to the views. It shows reference and trace
 * numbers only when they are meaningful, and treats a result code of "0" as success.
 * applyResultCode and markSucceeded set two flags that handleExit reads later. Both the main-page
 * button and the back key go through handleExit, which finishes back to the previous screen,
 * returns to MainActivity directly, or first shows a follow-up message on success.
 */
package ir.fennolin.psp.mana.activity;

import android.app.Activity;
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
import ir.fennolin.psp.mana.model.BillResponse;
import ir.fennolin.psp.mana.util.DialogHelper;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BillResultActivity extends Activity {

    /**
     * Cleared by applyResultCode for a fixed set of result codes; when false, leaving just
     * finishes this activity instead of opening the main page.
     */
    private boolean returnToMain = true;
    /**
     * Set only when the result code is "0"; it makes handleExit show a message before returning to
     * the main page.
     */
    private boolean paymentSucceeded = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bill_result_activity);

        // With no extras, no view is bound and the main-page button gets no listener; back still
        // works and, with both flags at their defaults, goes straight to the main page.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            final BillResponse resultOfBillPayment =
                    (BillResponse) extras.getSerializable("billResponse");
            ImageView billStatusIcon = (ImageView) findViewById(R.id.bill_status_icon);
            LinearLayout billRefLayout = (LinearLayout) findViewById(R.id.bill_ref_layout);
            TextView billRef = (TextView) findViewById(R.id.bill_ref);
            LinearLayout billTraceLayout = (LinearLayout) findViewById(R.id.bill_trace_layout);
            TextView billTrace = (TextView) findViewById(R.id.bill_trace);
            TextView billMessage = (TextView) findViewById(R.id.bill_message);
            Button billPaymentDetails = (Button) findViewById(R.id.payment_details);
            TextView scoreDescription = (TextView) findViewById(R.id.score_description);

            // The listener passes the response under "payment_result" even when it is null, so the
            // details screen receives whatever was in the extras.
            billPaymentDetails.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent completeResult = new Intent(BillResultActivity.this,
                            BillCompleteResultActivity.class);
                    completeResult.putExtra("payment_result", resultOfBillPayment);
                    startActivity(completeResult);
                }
            });

            if (resultOfBillPayment != null) {
                // Runs before the success check; "0" is not among the listed codes, so a
                // successful payment keeps returnToMain true.
                applyResultCode(resultOfBillPayment.getResultCode());

                if (!TextUtils.isEmpty(resultOfBillPayment.getMetadata())) {
                    billMessage.setText(resultOfBillPayment.getMetadata());
                    billMessage.setVisibility(View.VISIBLE);
                }

                // A reference number of "0" counts as absent, so "0" hides the row while "123456"
                // shows it; the trace number below follows the same rule.
                if (!TextUtils.isEmpty(resultOfBillPayment.getReferenceNumber())
                        && !"0".equals(resultOfBillPayment.getReferenceNumber())) {
                    billRef.setText(resultOfBillPayment.getReferenceNumber());
                    billRefLayout.setVisibility(View.VISIBLE);
                } else {
                    billRefLayout.setVisibility(View.GONE);
                }

                if (!TextUtils.isEmpty(resultOfBillPayment.getStan())
                        && !"0".equals(resultOfBillPayment.getStan())) {
                    billTrace.setText(resultOfBillPayment.getStan());
                    billTraceLayout.setVisibility(View.VISIBLE);
                } else {
                    billTraceLayout.setVisibility(View.GONE);
                }
                if (resultOfBillPayment.getResultCode().equals("0")) {
                    markSucceeded();
                    billStatusIcon.setImageResource(R.drawable.ic_done);
                    Animation shake =
                            AnimationUtils.loadAnimation(BillResultActivity.this, R.anim.shake);
                    // A repeat count of 20 plays the shake 21 times in total: the first run plus
                    // twenty repeats.
                    shake.setRepeatCount(20);
                    billStatusIcon.setAnimation(shake);

                    scoreDescription.setText(resultOfBillPayment.getScoreDescription());
                    scoreDescription.setVisibility(View.VISIBLE);
                } else {
                    billStatusIcon.setImageResource(R.drawable.ic_failed);
                }
            }

            Button mainPage = (Button) findViewById(R.id.main_page);
            mainPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    handleExit();
                }
            });
        }
    }

    private void applyResultCode(String code) {
        // A string switch compares with equals, so "02" would not match "2"; any unlisted code
        // leaves the flag unchanged.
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
        }
    }

    private void markSucceeded() {
        paymentSucceeded = true;
    }

    /**
     * Decision order: a listed code means finish(); otherwise success means message then main
     * page; otherwise the main page opens at once.
     */
    private void handleExit() {
        if (returnToMain) {
            if (paymentSucceeded) {
                DialogHelper.showNextMessage(
                        BillResultActivity.this,
                        new CompletionCallback() {
                            @Override
                            public void onComplete() {
                                goToMainPage();
                            }
                        });
            } else {
                goToMainPage();
            }
        } else {
            finish();
        }
    }

    private void goToMainPage() {
        Intent mainIntent = new Intent(BillResultActivity.this, MainActivity.class);
        // CLEAR_TOP finishes the activities above an existing MainActivity in the task, and the
        // "resetWizard" action travels on the intent for the receiver to read.
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mainIntent.setAction("resetWizard");
        startActivity(mainIntent);
    }

    /**
     * Back uses the same exit logic as the main-page button rather than a plain finish.
     */
    @Override
    public void onBackPressed() {
        handleExit();
    }
}
