/*
 * Lets the user set up a charge home-screen widget. It reads the widget id from the launching
 * intent, restores any saved configuration, and collects a mobile number, a charge amount and an
 * optional contact name. The mobile-number watcher checks the number through InputValidator and
 * uses its operator code to switch the amount input: a fixed-list spinner for code 2, otherwise a
 * free-text field that gains thousands separators as the user types. The contact path goes through
 * a permission request, the picker result and a contacts query, and ends by filling the same
 * fields. Saving checks the inputs, applies per-operator amount ranges, draws the widget through
 * ChargeWidgetProvider and returns RESULT_OK with the widget id.
 */
package ir.fennolin.psp.mana.activity;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.filter.InputFilters;
import ir.fennolin.psp.mana.model.ChargeWidgetConfiguration;
import ir.fennolin.psp.mana.util.FontUtils;
import ir.fennolin.psp.mana.util.DialogHelper;
import ir.fennolin.psp.mana.util.PermissionHelper;
import ir.fennolin.psp.mana.util.InputValidator;
import ir.fennolin.psp.mana.widget.ChargeWidgetProvider;

import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ChargeWidgetConfigurationActivity extends AppCompatActivity {

    /**
     * Tint applied to a field's icon while that field or the spinner has focus; a null filter
     * removes it when focus is lost.
     */
    private static final int HIGHLIGHT_COLOR = Color.parseColor("#AE6118");
    /**
     * Keeps Java's default int value when the intent carries no extras, because it is only
     * assigned inside the extras check.
     */
    private int appWidgetId;

    private EditText mobileNumberEditText;
    private ImageView mobileNumberImageView;

    private EditText chargeAmountEditText;
    private ImageView chargeAmountImageView;
    private Spinner chargeAmountSpinner;

    private TextView contactNameTextView;

    /**
     * Written by the mobile watcher and by loadContactPhone; onClickSaveConfiguration reads this
     * flag instead of repeating the full check.
     */
    private boolean isMobileNumberValid = false;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set first so that finishing or backing out at any point reports a cancelled
        // configuration to the widget host; only the save path replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.charge_widget_configuration_activity);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // Without a usable widget id there is nothing to configure, so the activity is finished.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        mobileNumberImageView = (ImageView) findViewById(R.id.mobile_number_imageView);
        mobileNumberEditText = (EditText) findViewById(R.id.mobile_number_editText);
        // Digits only, at most 11 characters, which matches the length of 11 the watcher requires
        // before it treats a number as complete.
        mobileNumberEditText.setFilters(new InputFilter[]{InputFilters.digitsOnlyFilter(),
                new InputFilter.LengthFilter(11)});
        mobileNumberEditText.addTextChangedListener(createMobileNumberWatcher());
        mobileNumberEditText.setOnFocusChangeListener(createMobileFocusListener());

        chargeAmountImageView = (ImageView) findViewById(R.id.charge_amount_imageView);
        chargeAmountEditText = (EditText) findViewById(R.id.charge_amount_editText);
        // Seven characters fit a formatted amount up to "999,999", which covers the largest range
        // bound checked on save (200,000).
        chargeAmountEditText.setFilters(new InputFilter[]{InputFilters.digitsAndCommaFilter(),
                new InputFilter.LengthFilter(7)});
        chargeAmountEditText.addTextChangedListener(createAmountWatcher());
        chargeAmountEditText.setOnFocusChangeListener(createAmountFocusListener());

        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(this,
                R.array.mci_charge_list,
                R.layout.spinner_item);
        spinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        chargeAmountSpinner = (Spinner) findViewById(R.id.charge_amount_spinner);
        chargeAmountSpinner.setAdapter(spinnerAdapter);
        chargeAmountSpinner.setFocusableInTouchMode(true);
        chargeAmountSpinner.setOnFocusChangeListener(createSpinnerFocusListener());

        contactNameTextView = (TextView) findViewById(R.id.contact_name_textView);

        // Returns the saved settings for this widget id, or null for a new widget, in which case
        // the fields stay empty.
        final ChargeWidgetConfiguration configuration = ChargeWidgetProvider.loadConfiguration(this, appWidgetId);

        if (configuration != null) {
            // Setting the text fires the mobile watcher, which may swap the amount inputs, move
            // focus and clear the contact name; the statements below run after it and override
            // those effects.
            mobileNumberEditText.setText(configuration.getMobileNumber());

            // Operator code 2 uses the fixed amount list, and getPosition finds the stored amount
            // string among the array entries.
            int operatorMode = InputValidator.getOperatorCode(configuration.getMobileNumber(), this);
            if (operatorMode == 2) {
                int position = spinnerAdapter.getPosition(configuration.getChargeAmount());
                chargeAmountSpinner.setSelection(position);
                chargeAmountSpinner.setVisibility(View.VISIBLE);
                chargeAmountEditText.setVisibility(View.GONE);
            } else {
                chargeAmountEditText.setText(configuration.getChargeAmount());
                chargeAmountSpinner.setVisibility(View.GONE);
            }

            // Restored last because the watcher triggered by setText above has just cleared this
            // view.
            if (!TextUtils.isEmpty(configuration.getContactName())) {
                contactNameTextView.setText(configuration.getContactName());
            }

        }
    }

    /**
     * Permission request code 1 is matched in onRequestPermissionsResult, which opens the picker
     * once the permission is granted.
     */
    public void onClickShowContactPicker(View view) {
        if (PermissionHelper.hasPermission(this, Manifest.permission.READ_CONTACTS)) {
            startContactPicker();
        } else {
            PermissionHelper.requestPermission(this, Manifest.permission.READ_CONTACTS, 1,
                    getString(R.string.contact_permission_message), null);
        }
    }

    public void onClickSaveConfiguration(View view) {
        final String contactName = contactNameTextView.getText().toString();
        final String mobileNumber = mobileNumberEditText.getText().toString();

        final String chargeAmount;
        // The amount source follows the operator of the number currently typed, so it matches
        // whichever input the watcher made visible.
        if (InputValidator.getOperatorCode(mobileNumber, this) == 2) {
            chargeAmount = (String) chargeAmountSpinner.getSelectedItem();
        } else {
            chargeAmount = chargeAmountEditText.getText().toString();
        }

        // Checks run in this order: amount present (commas ignored, so "," alone counts as empty),
        // then mobile present, then the watcher's validity flag. Only the first failure is shown
        // as a toast.
        if (chargeAmount.replaceAll(",", "").length() == 0) {
            DialogHelper.showToast(getString(R.string.error_empty_amount), this);
        } else if (mobileNumber.length() == 0) {
            DialogHelper.showToast(getString(R.string.error_empty_mobile_number), this);
        } else if (!isMobileNumberValid) {
            DialogHelper.showToast(getString(R.string.invalid_mobile_number), this);
        } else {
            boolean isAmountValid = true;
            Context context = view.getContext();

            // Commas are stripped before parsing, so "50,000" becomes 50000; with the amount field
            // capped at seven characters, the value fits in an int.
            int amount = Integer.parseInt(chargeAmount.replaceAll(",", ""));



            // Only codes 1 and 3 get a range check, 1000–100000 and 1000–200000 respectively. Code
            // 2 takes its value from the spinner list, and any other code passes unchecked. For
            // example, 150,000 fails for code 1 but passes for code 3.
            switch (InputValidator.getOperatorCode(mobileNumber, this)) {
                case 1:
                    if (amount < 1000 || amount > 100000) {
                        isAmountValid = false;
                        DialogHelper.showToast(getString(R.string.invalid_charge_amount_irancell), this);
                    }
                    break;
                case 3:
                    if (amount < 1000 || amount > 200000) {
                        isAmountValid = false;
                        DialogHelper.showToast(getString(R.string.invalid_charge_amount_rightel), this);
                    }
                    break;
            }

            if (isAmountValid) {
                // The widget receives the amount string exactly as shown, commas included, not the
                // parsed number.
                ChargeWidgetProvider.showChargeWidget(context,
                        AppWidgetManager.getInstance(context),
                        appWidgetId,
                        contactName,
                        mobileNumber,
                        chargeAmount);

                // The widget host expects the widget id back in the result intent before it adds
                // the widget.
                Intent resultValue = new Intent();
                resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                setResult(RESULT_OK, resultValue);
                finish();
            }
        }
    }

    private TextWatcher createMobileNumberWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String mobileNumber = s.toString();
                int operatorMode = InputValidator.getOperatorCode(mobileNumber, ChargeWidgetConfigurationActivity.this);

                // A number counts as valid only when it is complete (11 digits), passes
                // isValidMobileInput and maps to a positive operator code; only then is the amount
                // input switched to match that operator.
                if (mobileNumber.length() == 11 && InputValidator.isValidMobileInput(ChargeWidgetConfigurationActivity.this, mobileNumber) && operatorMode > 0) {
                    isMobileNumberValid = true;
                    showChargeInputForMode(operatorMode);
                    mobileNumberEditText.setTextColor(ContextCompat.getColor(ChargeWidgetConfigurationActivity.this, R.color.black));
                } else {
                    isMobileNumberValid = false;
                    mobileNumberEditText.setTextColor(ContextCompat.getColor(ChargeWidgetConfigurationActivity.this, R.color.ErrorColor));
                    // A toast appears only for a complete, well-formed number whose operator code
                    // is 0; shorter or malformed input is just shown in the error colour.
                    if (mobileNumber.length() == 11) {


                        if (InputValidator.isValidMobileInput(ChargeWidgetConfigurationActivity.this, mobileNumber) &&
                                operatorMode == 0) {
                            DialogHelper.showToast(getString(R.string.invalid_mobile_number), ChargeWidgetConfigurationActivity.this);
                        }
                    }
                }

                // Any edit, including setText from code, clears the contact name, so callers that
                // set both the number and the name must set the name afterwards.
                contactNameTextView.setText("");
            }
        };
    }

    private TextWatcher createAmountWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Detached while the text is rewritten, because setText would otherwise call this
                // watcher again and recurse.
                chargeAmountEditText.removeTextChangedListener(this);

                try {
                    String originalString = s.toString();
                    // Reformats the whole text, so "12345" and "1,2345" both become "12,345", and
                    // moves the cursor to the end. Empty text fails to parse and is left as it is
                    // by the empty catch.
                    long longVal = Long.parseLong(originalString.replaceAll(",", ""));
                    String formattedString = String.format(Locale.US, "%,d", longVal);

                    chargeAmountEditText.setText(formattedString);
                    chargeAmountEditText.setSelection(formattedString.length());
                } catch (NumberFormatException nfe) {

                }

                chargeAmountEditText.addTextChangedListener(this);
            }
        };
    }

    private View.OnFocusChangeListener createMobileFocusListener() {
        return new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mobileNumberImageView.setColorFilter(HIGHLIGHT_COLOR);
                    mobileNumberEditText.setSelection(mobileNumberEditText.length());
                    // Hides the keyboard whenever this field gains focus, which overrides the
                    // visible soft-input mode set in onCreate.
                    FontUtils.hideKeyboard(v, ChargeWidgetConfigurationActivity.this);
                } else {
                    mobileNumberImageView.setColorFilter(null);
                }
            }
        };
    }

    private View.OnFocusChangeListener createAmountFocusListener() {
        return new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    chargeAmountImageView.setColorFilter(HIGHLIGHT_COLOR);
                    chargeAmountEditText.setSelection(chargeAmountEditText.length());
                } else {
                    chargeAmountImageView.setColorFilter(null);
                }
            }
        };
    }

    private View.OnFocusChangeListener createSpinnerFocusListener() {
        return new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    chargeAmountImageView.setColorFilter(HIGHLIGHT_COLOR);

                    // performClick opens the dropdown, which needs the spinner attached to a
                    // window. A focus gain before attachment, such as one requested while onCreate
                    // restores settings, only tints the icon.
                    if (chargeAmountSpinner.getWindowToken() != null) {
                        chargeAmountSpinner.performClick();
                        FontUtils.hideKeyboard(v, ChargeWidgetConfigurationActivity.this);
                    }
                } else {
                    chargeAmountImageView.setColorFilter(null);
                }
            }
        };
    }

    private void startContactPicker() {
        // With the phone content type, the picker returns a URI for a single phone row, and
        // loadContactPhone uses its last segment as Phone._ID.
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);

        // Request code 5432 is matched in onActivityResult.
        startActivityForResult(intent, 5432);
    }

    /**
     * A valid mobile fills the number and then the name, in that order because setting the number
     * clears the name. A missing row, a contact without a phone number or an invalid number clears
     * both fields, marks the number invalid and returns focus to the number field. The cursor is
     * closed on every path before the keyboard is hidden.
     */
    private void loadContactPhone(String contactId) {
        String selection = ContactsContract.CommonDataKinds.Phone._ID + " = ?";

        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null, selection, new String[]{contactId}, null);

        if (cursor != null && cursor.moveToFirst()) {
            int hasPhoneNumber = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER));

            if (hasPhoneNumber > 0) {
                String contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

                String contactPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                // After normalizing, the number goes through the same 11-digit, format and
                // operator checks that the mobile watcher applies.
                contactPhone = InputValidator.normalizePhone(contactPhone);
                int operatorMode = InputValidator.getOperatorCode(contactPhone, ChargeWidgetConfigurationActivity.this);

                if (contactPhone.length() == 11 && InputValidator.isValidMobileInput(ChargeWidgetConfigurationActivity.this, contactPhone) && operatorMode > 0) {
                    isMobileNumberValid = true;
                    mobileNumberEditText.setText(contactPhone);
                    contactNameTextView.setText(contactName);
                } else {
                    isMobileNumberValid = false;
                    mobileNumberEditText.setText("");
                    contactNameTextView.setText("");
                    mobileNumberEditText.requestFocus();
                    DialogHelper.showToast(getString(R.string.invalid_mobile_number), this);
                }

            } else {
                isMobileNumberValid = false;
                mobileNumberEditText.setText("");
                contactNameTextView.setText("");
                mobileNumberEditText.requestFocus();
            }
        } else {
            isMobileNumberValid = false;
            mobileNumberEditText.setText("");
            contactNameTextView.setText("");
            mobileNumberEditText.requestFocus();
        }

        if (cursor != null) {
            cursor.close();
        }

        hideKeyboardDelayed();
    }

    /**
     * Code 2 shows and focuses the spinner, and the spinner focus listener then opens its
     * dropdown; any other code shows and focuses the text field.
     */
    private void showChargeInputForMode(int operatorMode) {
        if (operatorMode == 2) {
            chargeAmountSpinner.setVisibility(View.VISIBLE);
            chargeAmountEditText.setVisibility(View.GONE);
            chargeAmountSpinner.requestFocus();
        } else {
            chargeAmountSpinner.setVisibility(View.GONE);
            chargeAmountEditText.setVisibility(View.VISIBLE);
            chargeAmountEditText.requestFocus();
        }
    }

    /**
     * The Handler is bound to the calling thread's looper, so the hide runs there 200 ms later,
     * using the window's decor view.
     */
    private void hideKeyboardDelayed() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                FontUtils.hideKeyboard(getWindow().getDecorView(), ChargeWidgetConfigurationActivity.this);
            }
        }, 200);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Clearing the spinner's focus when the window regains focus lets the next focus gain fire
        // the spinner listener again and reopen the dropdown.
        if (hasFocus && chargeAmountSpinner.hasFocus()) {
            chargeAmountSpinner.clearFocus();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 5432:
                    // The last path segment of the returned URI is the id of the picked phone row.
                    String contactId = data.getData().getLastPathSegment();
                    loadContactPhone(contactId);
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first grant result is checked, because each request asks for a single
        // permission.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    startContactPicker();
            }
        }
    }
}
