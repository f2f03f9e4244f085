/*
 * Collects a second mobile number and sends it, together with the user's number from the "umn"
 * extra, through UserService.registerUser. A "0" result code moves the user on to
 * ActivationCodeActivity. onLoginRequest drives the request and a cancellable progress dialog, and
 * the responseReceived flag decides when that dialog may be dismissed. Non-zero result codes are
 * turned into a VolleyError and reported the same way as network errors.
 */
package ir.fennolin.psp.mana.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.VolleyError;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.api.UserService;
import ir.fennolin.psp.mana.callback.ToggleCallbacks;
import ir.fennolin.psp.mana.firebase.AnalyticsTracker;
import ir.fennolin.psp.mana.networking.volley.EsbBaseResponse;
import ir.fennolin.psp.mana.networking.volley.VolleyCallback;
import ir.fennolin.psp.mana.util.ApiUtils;
import ir.fennolin.psp.mana.util.DialogHelper;
import ir.fennolin.psp.mana.util.NetworkUtils;
import ir.fennolin.psp.mana.util.PrefsHelper;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ReagentActivity extends Activity {
    private EditText mobileNumberInput;

    /**
     * The user's own number from the "umn" extra; it is sent with the request, saved to
     * preferences and forwarded to the next screen.
     */
    String userNumber;
    /**
     * Reset to false right after the request is sent and set to true in both the success and error
     * paths; the dialog's onDisable dismisses the dialog only once it is true.
     */
    private boolean responseReceived;
    private Button registerButton;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reagent_activity);
        userNumber = getIntent().getStringExtra("umn");
        registerButton = findViewById(R.id.registerButton2);
        new AnalyticsTracker(this).logActivityView("Reagent Page", "17");
        mobileNumberInput = findViewById(R.id.reagentMobileNumberEditText);
        // Uses the platform sans-serif face for this field instead of the font wrapped in through
        // Calligraphy.
        mobileNumberInput.setTypeface(Typeface.SANS_SERIF);
    }


    /**
     * Offline, only a toast is shown and no request is made. The typed number is trimmed but not
     * otherwise checked here.
     */
    public void onLoginRequest(final View view) {

        final String mobileNumber = mobileNumberInput.getText().toString().trim();
        if (!NetworkUtils.isConnected(this)) {
            DialogHelper.showToast(getResources().getString(R.string.error_internet_access), this);
        } else {

            final VolleyCallback<EsbBaseResponse> loginCallback = new VolleyCallback<EsbBaseResponse>() {

                @Override
                public void onSuccess(EsbBaseResponse response) {
                    handleLoginResponse(response);
                }

                public void handleLoginResponse(EsbBaseResponse responseModel) {

                    DialogHelper.dismissCancelDialog();
                    DialogHelper.dismissProgressDialog();
                    responseReceived = true;
                    // A null response or an empty result code closes the dialogs and shows nothing
                    // else.
                    if (responseModel != null) {
                        final String resultCode = responseModel.getResultCode();
                        if (!TextUtils.isEmpty(resultCode)) {
                            if ("0".equals(resultCode)) {
                                DialogHelper.showToast(getString(R.string.ac_request_sent), ReagentActivity.this);
                                openActivationCode();
                            } else {
                                // Wraps the response metadata in a VolleyError and passes it to
                                // onError, so server-side failures show the same toast as network
                                // errors.
                                final VolleyError volleyError = new VolleyError(responseModel.getMetadata());
                                onError(volleyError);
                            }
                        }
                    }
                }


                @Override
                public void onError(VolleyError error) {
                    responseReceived = true;
                    DialogHelper.showToast(ApiUtils.getErrorMessage(ReagentActivity.this, error), ReagentActivity.this);
                }
            };

            // The request is sent before the dialog appears; responseReceived is cleared only
            // after the call is made.
            UserService.registerUser(this, userNumber, mobileNumber, loginCallback);
            responseReceived = false;
            DialogHelper.showProgressDialog(this, true, getString(R.string.please_wait), new ToggleCallbacks() {
                @Override
                public void onEnable() {
                    // Cancels pending UserService requests from the dialog's onEnable callback.
                    UserService.cancelRequests(ReagentActivity.this);
                }

                @Override
                public void onDisable() {
                    if (responseReceived)
                        DialogHelper.dismissProgressDialog();
                }
            });
        }
    }


    private void openActivationCode() {
        Log.i("RegistrationActivity", "/** startLoginActivity */");
        final Intent intent = new Intent(this, ActivationCodeActivity.class);
        // Saves the user's number under "umn" and passes the typed number as
        // "invitedMobileNumber". finish then removes this screen from the back stack.
        PrefsHelper.putString(this, "umn", userNumber);
        intent.putExtra("mobileNumber", userNumber);
        intent.putExtra("invitedMobileNumber", mobileNumberInput.getText().toString());
        startActivity(intent);
        finish();
    }


    @Override
    @SuppressLint("InflateParams")
    public void onBackPressed() {

        // Back does not call super; it opens a confirmation dialog, and only the "yes" button
        // finishes the activity.
        DialogHelper.showCustomDialog(this,
                getString(R.string.change_mobile),
                getString(R.string.want_change_mobile),
                null, true, false, null, getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                }, getString(R.string.no), null, null, null
        );
    }
}
