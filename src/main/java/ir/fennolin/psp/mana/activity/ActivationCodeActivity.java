package ir.fennolin.psp.mana.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.android.volley.VolleyError;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.api.UserService;
import ir.fennolin.psp.mana.callback.ResultCallback;
import ir.fennolin.psp.mana.callback.ToggleCallbacks;
import ir.fennolin.psp.mana.filter.InputFilters;
import ir.fennolin.psp.mana.networking.volley.EsbBaseResponse;
import ir.fennolin.psp.mana.networking.volley.VolleyCallback;
import ir.fennolin.psp.mana.util.ApiUtils;
import ir.fennolin.psp.mana.util.DialogHelper;
import ir.fennolin.psp.mana.util.NetworkUtils;
import ir.fennolin.psp.mana.util.PermissionHelper;
import ir.fennolin.psp.mana.util.PrefsHelper;
import ir.fennolin.psp.mana.util.SmsUtil;
import ir.fennolin.psp.mana.util.UserStateStore;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Takes the activation code sent by SMS to the "mobileNumber" extra, typed or read from the SMS
 * while this screen is in front, and validates it. Result code "0" carries the account token in
 * metadata: the credentials and APPVER are stored and MainActivity starts. Any other code shows
 * the server's metadata.
 */
public class ActivationCodeActivity extends Activity {

    private EditText activationCodeEditText;
    private String mobileNumber;
    private boolean responseReceived;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activation_code_activity);
        mobileNumber = getIntent().getStringExtra("mobileNumber");
        activationCodeEditText = (EditText) findViewById(R.id.activationCodeEditText);
        activationCodeEditText.setFilters(new InputFilter[]{InputFilters.digitsOnlyFilter()});
        // Without the permission no SMS arrives, and the code can still be typed.
        if (!PermissionHelper.hasPermission(this, Manifest.permission.RECEIVE_SMS)) {
            PermissionHelper.requestPermission(this, Manifest.permission.RECEIVE_SMS, 5, getString(R.string.sms_permission_message), null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The code is the first run of 4 to 6 digits in the SMS (a mobile number has 11); it is
        // filled in and sent.
        SmsUtil.enableSmsListener(this, new ResultCallback<String>() {
            @Override
            public void onResult(String message) {
                Matcher code = Pattern.compile("(?<!\\d)\\d{4,6}(?!\\d)").matcher(message);
                if (code.find()) {
                    activationCodeEditText.setText(code.group());
                    onActivate(activationCodeEditText);
                }
            }
        });
    }

    @Override
    protected void onPause() {
        SmsUtil.disableSmsListener(this);
        super.onPause();
    }

    public void onActivate(View view) {
        String activationCode = activationCodeEditText.getText().toString().trim();
        if (!NetworkUtils.isConnected(this))
            DialogHelper.showToast(getString(R.string.error_internet_access), this);

        else if (TextUtils.isEmpty(activationCode))
            DialogHelper.showToast(getString(R.string.error_empty_activation_code), this);

        else {
            VolleyCallback<EsbBaseResponse> callback = new VolleyCallback<EsbBaseResponse>() {
                @Override
                public void onSuccess(EsbBaseResponse response) {
                    DialogHelper.dismissCancelDialog();
                    DialogHelper.dismissProgressDialog();
                    responseReceived = true;
                    if (response != null && !TextUtils.isEmpty(response.getResultCode())) {
                        if ("0".equals(response.getResultCode()))
                            completeActivation(response.getMetadata());
                        else
                            onError(new VolleyError(response.getMetadata()));
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    responseReceived = true;
                    DialogHelper.showToast(ApiUtils.getErrorMessage(ActivationCodeActivity.this, error), ActivationCodeActivity.this);
                }
            };
            UserService.activateUser(this, activationCode, callback);
            responseReceived = false;
            DialogHelper.showProgressDialog(this, true, getString(R.string.please_wait), new ToggleCallbacks() {
                @Override
                public void onEnable() {
                    UserService.cancelRequests(ActivationCodeActivity.this);
                }

                @Override
                public void onDisable() {
                    if (responseReceived)
                        DialogHelper.dismissProgressDialog();
                }
            });
        }
    }

    /**
     * MainActivity's gate sends anyone without an APPVER of at least 10200 back to login, so the
     * installed versionCode is stored here.
     */
    private void completeActivation(String token) {
        UserStateStore.saveCredentials(this, mobileNumber, token);
        int versionCode = 0;
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        PrefsHelper.putInt("APPVER", this, versionCode);
        // A new task leaves login and this screen behind.
        startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        finish();
    }
}
