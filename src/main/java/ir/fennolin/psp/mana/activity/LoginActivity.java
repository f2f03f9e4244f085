/*
 * Handles mobile-number sign-in. onCreate wipes local data and limits input to 11 digits.
 * onUserExistence asks the server whether the number is new: new numbers go to ReagentActivity,
 * and known numbers trigger onLoginRequest, which opens ActivationCodeActivity when the result
 * code is "0". On each resume, rooted or debuggable devices are checked against the server unless
 * ROOTDEBUG is false. A null reply shows an overlay, and accepting it posts the device data. The
 * rootChecked field is false while a request is pending and true once its callback runs.
 */
package ir.fennolin.psp.mana.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.api.UpdateChecker;
import ir.fennolin.psp.mana.api.UserService;
import ir.fennolin.psp.mana.callback.ToggleCallbacks;
import ir.fennolin.psp.mana.dao.DbManager;
import ir.fennolin.psp.mana.filter.InputFilters;
import ir.fennolin.psp.mana.firebase.AnalyticsTracker;
import ir.fennolin.psp.mana.model.RootDeviceDataModel;
import ir.fennolin.psp.mana.model.UserExistResponse;
import ir.fennolin.psp.mana.networking.volley.EsbBaseResponse;
import ir.fennolin.psp.mana.networking.volley.VolleyCallback;
import ir.fennolin.psp.mana.util.ApiUtils;
import ir.fennolin.psp.mana.util.DialogHelper;
import ir.fennolin.psp.mana.util.FontUtils;
import ir.fennolin.psp.mana.util.InputValidator;
import ir.fennolin.psp.mana.util.NetworkUtils;
import ir.fennolin.psp.mana.util.PrefsHelper;
import ir.fennolin.psp.mana.util.RootUtils;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class LoginActivity extends Activity {

    /**
     * Bound to this activity; checkUpdate runs on every onResume, not only on first creation.
     */
    UpdateChecker presenter = new UpdateChecker(this);
    private EditText mobileNumberEditText;
    private Button registerButton;
    private LinearLayout overlayContainer;
    /**
     * Set to false right after each request is sent and back to true in every callback. The
     * progress dialogs' onDisable handlers use it to decide whether to dismiss.
     */
    private boolean rootChecked;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onResume() {
        super.onResume();

        /* check for app update */
        presenter.checkUpdate();


        // Tests the FLAG_DEBUGGABLE bit in the application flags. A debuggable build is treated
        // like a rooted device.
        boolean isDebuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
        if (RootUtils.isDeviceRooted() || isDebuggable) {

            // Defaults to true, so the check runs until acceptRootRisk stores false.
            if (PrefsHelper.getBooleanOrDefault(LoginActivity.this, "ROOTDEBUG", true)) {

                /*
                 * Check Root & Debug Mode
                 */

                VolleyCallback rootCallback = new VolleyCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        handleRootCheck((RootDeviceDataModel) result);
                    }

                    public void handleRootCheck(RootDeviceDataModel deviceData) {

                        rootChecked = true;

                        // The overlay appears only when the server returns no data for this device
                        // id; any non-null record lets the user continue.
                        if (deviceData == null)
                            showRootOverlay();
                    }

                    @Override
                    public void onError(VolleyError error) {
                        rootChecked = true;
                        DialogHelper.showToast(ApiUtils.getErrorMessage(LoginActivity.this, error), LoginActivity.this);
                    }
                };

                UserService.getDeviceData(getApplicationContext(), rootCallback, RootUtils.getDeviceId(getApplicationContext()), "");
                rootChecked = false;
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        new AnalyticsTracker(this).logActivityView("Login Page", "2");
        // Runs on every creation: deletes all rewards and clears all preferences, then writes
        // OBRDNGCOMPLT back so the wipe does not bring back the intro.
        clearLocalData();

        mobileNumberEditText = (EditText) findViewById(R.id.mobileNumberEditText);
        registerButton = (Button) findViewById(R.id.registerButton);
        // Accepts digits only, at most 11 of them, which matches the exact length of 11 checked
        // before each request.
        mobileNumberEditText.setFilters(new InputFilter[]
                {
                        InputFilters.digitsOnlyFilter(),
                        new InputFilter.LengthFilter(11)
                });

        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Once the text forms a valid mobile number, focus jumps to the register button.
                // The isFocused check stops this from repeating after focus has left the field.
                if (InputValidator.isValidMobile(s.toString()) && mobileNumberEditText.isFocused()) {
                    moveFocus(mobileNumberEditText, registerButton);
                    FontUtils.showKeyboard(mobileNumberEditText, LoginActivity.this);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Recolours the field on every change: black while the input is acceptable so far,
                // the error colour otherwise.
                if (InputValidator.isValidMobileInput(LoginActivity.this, s.toString()))
                    mobileNumberEditText.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.black));
                else
                    mobileNumberEditText.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.ErrorColor));
            }
        };
        mobileNumberEditText.addTextChangedListener(textWatcher);
        mobileNumberEditText.requestFocus();

        TextView version = (TextView) findViewById(R.id.version);
        // Shown when the package lookup throws NameNotFoundException.
        String versionName = "0.00";
        try {
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        version.setText(getResources().getString(R.string.manaPay_version) + " " + versionName);
    }

    private static void moveFocus(EditText currentView, View nextView) {
        currentView.clearFocus();
        nextView.requestFocus();
    }

    private void clearLocalData() {
        DbManager.rewardDao.deleteAll();
        PrefsHelper.clearAll(LoginActivity.this);
        PrefsHelper.putBoolean(this, "OBRDNGCOMPLT", true);
    }

    /**
     * Checks connectivity first, then the exact length of the trimmed text; for example, a
     * 10-digit entry gets the mobile-number error toast and no request is sent.
     */
    public void onUserExistence(final View view) {
        final String mobileNumber = mobileNumberEditText.getText().toString().trim();
        if (!NetworkUtils.isConnected(LoginActivity.this))
            DialogHelper.showToast(getResources().getString(R.string.error_internet_access), LoginActivity.this);

        else if (!((mobileNumber.length() == 11)))
            DialogHelper.showToast(getResources().getString(R.string.error_mobile_phone), LoginActivity.this);

        else {
            VolleyCallback callback = new VolleyCallback() {
                @Override
                public void onSuccess(Object response) {
                    handleUserExistence((UserExistResponse) response);
                }

                public void handleUserExistence(UserExistResponse userExistResponse) {
                    DialogHelper.dismissCancelDialog();
                    DialogHelper.dismissProgressDialog();

                    FontUtils.hideKeyboard(view, LoginActivity.this);
                    // A null response only closes the dialogs and keyboard; no screen is opened.
                    if (userExistResponse != null) {
                        Boolean isNewRegistration = userExistResponse.isNewRegistration();
                        // A number the server already knows goes straight to onLoginRequest, which
                        // reads the field again and repeats the checks.
                        if (!isNewRegistration) {
                            onLoginRequest();
                        } else {
                            openReagentActivity(mobileNumber);
                        }
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    DialogHelper.showToast(ApiUtils.getErrorMessage(LoginActivity.this, error), LoginActivity.this);
                    rootChecked = true;
                }
            };
            UserService.checkUserExists(LoginActivity.this, mobileNumber, callback);
            rootChecked = false;
            // Cancelling the dialog cancels the UserService requests. onDisable does nothing here,
            // so only the success handler dismisses the dialog.
            DialogHelper.showProgressDialog(this, true, getString(R.string.please_wait), new ToggleCallbacks() {
                @Override
                public void onEnable() {
                    UserService.cancelRequests(LoginActivity.this);
                }

                @Override
                public void onDisable() {
                }
            });
        }
    }

    public void onLoginRequest() {
        final String mobileNumber = mobileNumberEditText.getText().toString().trim();

        if (!NetworkUtils.isConnected(LoginActivity.this))
            DialogHelper.showToast(getResources().getString(R.string.error_internet_access), LoginActivity.this);

        else if (!((mobileNumber.length() == 11)))
            DialogHelper.showToast(getResources().getString(R.string.error_mobile_phone), LoginActivity.this);

        else {
            VolleyCallback callback = new VolleyCallback() {
                @Override
                public void onSuccess(Object result) {
                    handleLoginResponse((EsbBaseResponse) result);
                }

                public void handleLoginResponse(EsbBaseResponse esbBaseResponse) {
                    DialogHelper.dismissCancelDialog();
                    DialogHelper.dismissProgressDialog();

                    rootChecked = true;

                    // A null response or an empty result code is ignored. Any code other than "0"
                    // is passed to onError with the metadata as its message, so it shows the same
                    // toast path.
                    if (esbBaseResponse != null && !TextUtils.isEmpty(esbBaseResponse.getResultCode())) {
                        if ("0".equals(esbBaseResponse.getResultCode())) {

                            DialogHelper.showToast(LoginActivity.this.getString(R.string.ac_request_sent), LoginActivity.this);
                            openActivationActivity();
                        } else
                            onError(new VolleyError(esbBaseResponse.getMetadata()));
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    rootChecked = true;
                    DialogHelper.showToast(ApiUtils.getErrorMessage(LoginActivity.this, error), LoginActivity.this);
                }
            };

            UserService.registerUser(LoginActivity.this, mobileNumber, "", callback);
            rootChecked = false;
            DialogHelper.showProgressDialog(LoginActivity.this, true, getString(R.string.please_wait), new ToggleCallbacks() {
                @Override
                public void onEnable() {
                    UserService.cancelRequests(LoginActivity.this);
                }

                @Override
                public void onDisable() {
                    // Dismisses only after a login callback has set rootChecked back to true.
                    if (rootChecked) {
                        DialogHelper.dismissProgressDialog();
                    }
                }
            });
        }
    }

    /**
     * Passes the number under the umn extra; CLEAR_TOP removes activities above an existing
     * ReagentActivity.
     */
    private void openReagentActivity(String mobileNumber) {
        Intent authenticationActivityIntent = new Intent(LoginActivity.this, ReagentActivity.class);
        authenticationActivityIntent.putExtra("umn", mobileNumber);
        authenticationActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(authenticationActivityIntent);
    }

    @Override
    @SuppressLint("InflateParams")
    public void onBackPressed() {
        DialogHelper.showCustomDialog(LoginActivity.this,
                getString(R.string.exit), getString(R.string.want_exit),
                null, true, false, null, getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Starting the home screen moves this task to the background instead of
                        // finishing the activity.
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }, getString(R.string.no), null, null, null);
    }

    private void openActivationActivity() {
        Log.i("RegistrationActivity", "/** startLoginActivity */");
        Intent activationIntent = new Intent(LoginActivity.this, ActivationCodeActivity.class);
        // The number is saved in preferences under umn and also passed as an extra;
        // invitedMobileNumber is always empty on this path.
        PrefsHelper.putString(LoginActivity.this, "umn", mobileNumberEditText.getText().toString());
        activationIntent.putExtra("mobileNumber", mobileNumberEditText.getText().toString());
        activationIntent.putExtra("invitedMobileNumber", "");
        startActivity(activationIntent);
    }

    private void showRootOverlay() {
        FontUtils.lockOrientation(this);

        overlayContainer = (LinearLayout) findViewById(R.id.overlay_container);
        overlayContainer.setVisibility(View.VISIBLE);
        // Removes earlier children before inflating, so repeated calls leave only one copy of the
        // overlay.
        overlayContainer.removeAllViews();
        LayoutInflater.from(this).inflate(R.layout.root_device_overlay, overlayContainer, true);
        overlayContainer.findViewById(R.id.accept_root_risk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptRootRisk();
            }
        });
    }

    /**
     * Posts this device's id to the server. A non-null reply hides the overlay and stores
     * ROOTDEBUG as false, so later onResume calls skip the check; a null reply leaves the overlay
     * in place.
     */
    private void acceptRootRisk() {
        VolleyCallback callback = new VolleyCallback() {
            @Override
            public void onSuccess(Object result) {
                handleRootAccepted((RootDeviceDataModel) result);
            }

            public void handleRootAccepted(RootDeviceDataModel deviceModel) {
                DialogHelper.dismissCancelDialog();
                DialogHelper.dismissProgressDialog();

                rootChecked = true;

                if (deviceModel != null) {

                    overlayContainer.setVisibility(View.GONE);
                    PrefsHelper.putBoolean(getApplicationContext(), "ROOTDEBUG", false);
                }
            }

            @Override
            public void onError(VolleyError error) {
                rootChecked = true;
                DialogHelper.showToast(ApiUtils.getErrorMessage(LoginActivity.this, error), LoginActivity.this);
            }
        };
        UserService.postDeviceData(getApplicationContext(), callback, RootUtils.getDeviceId(getApplicationContext()), "");
        rootChecked = false;
        DialogHelper.showProgressDialog(this, true, getString(R.string.please_wait), new ToggleCallbacks() {
            @Override
            public void onEnable() {
                UserService.cancelRequests(LoginActivity.this);
            }

            @Override
            public void onDisable() {
                // Same gate as in onLoginRequest: the dialog is dismissed only after the post
                // callback has run.
                if (rootChecked) {
                    DialogHelper.dismissProgressDialog();
                }
            }
        });
    }
}
