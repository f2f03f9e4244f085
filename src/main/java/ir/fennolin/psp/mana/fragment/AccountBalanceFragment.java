/*
 * Collects a card, its PIN, CVV2 and expiry, and asks the server for that card's balance. The card
 * is chosen in a separate card-list activity, whose JSON result sets cardId and tells whether the
 * expiry is already stored. If the expiry is not stored, month and year come from two number
 * pickers shown in the activity's overlay container. The button copies the fields into the shared
 * GetBalanceModel, and requestBalance validates, sends and then clears the PIN. On success the
 * response goes into wizardData and the result screen opens; on error the server message is shown
 * in a dialog or a toast. balanceReceived links both callbacks to the cancellable progress dialog.
 */
package ir.fennolin.psp.mana.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.activity.MoneyTransferCardList;
import ir.fennolin.psp.mana.api.MoneyTransferService;
import ir.fennolin.psp.mana.callback.ToggleCallbacks;
import ir.fennolin.psp.mana.component.CustomNumberPicker;
import ir.fennolin.psp.mana.firebase.AnalyticsTracker;
import ir.fennolin.psp.mana.model.CardModel;
import ir.fennolin.psp.mana.model.GetBalanceModel;
import ir.fennolin.psp.mana.model.GetBalanceResponse;
import ir.fennolin.psp.mana.model.PaymentErrorResponseModel;
import ir.fennolin.psp.mana.networking.volley.VolleyCallback;
import ir.fennolin.psp.mana.util.ApiUtils;
import ir.fennolin.psp.mana.util.CardValidator;
import ir.fennolin.psp.mana.util.DateFormatter;
import ir.fennolin.psp.mana.util.DialogHelper;
import ir.fennolin.psp.mana.util.FontUtils;
import ir.fennolin.psp.mana.util.InputValidator;
import ir.fennolin.psp.mana.util.NetworkUtils;

import java.lang.reflect.Field;

public class AccountBalanceFragment extends BottomFragment {

    TextView cardNumberView;
    EditText passwordField;
    EditText cvv2Field;
    TextView expirationView;
    TextView cvv2TitleView;
    /**
     * Stays 0 until a card is picked. The button sends String.valueOf(cardId) whether or not a
     * card was chosen.
     */
    int cardId;
    String cardNumber;
    /**
     * Created once in onCreateView and refilled on every button press. Month and year are written
     * only when the expiry is not stored on the card, so older values stay until they are
     * overwritten.
     */
    GetBalanceModel balanceModel;
    /**
     * Set to false right after a request is sent and to true in either callback. The progress
     * dialog's onDisable dismisses the dialog only once this is true.
     */
    private boolean balanceReceived;
    private LinearLayout overlayContainer;
    private CustomNumberPicker yearPicker;
    private CustomNumberPicker monthPicker;
    private Switch saveExpirationSwitch;
    /**
     * Filled each time the picker opens. It holds six consecutive years starting from
     * DateFormatter's current year, and yearLabels holds the same numbers as text.
     */
    private int[] yearValues = new int[6];
    private String[] yearLabels = new String[6];
    private String[] monthLabels = new String[12];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AnalyticsTracker(mainActivity).logActivityView("Account Balance Page", "31");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.account_balance_fragment, container, false);
        cardNumberView = (TextView) rootView.findViewById(R.id.account_balance_card);
        passwordField = (EditText) rootView.findViewById(R.id.account_balance_password);
        cvv2Field = (EditText) rootView.findViewById(R.id.account_balance_Cvv2);
        expirationView = (TextView) rootView.findViewById(R.id.account_balance_year);
        cvv2TitleView = (TextView) rootView.findViewById(R.id.account_balance_cvv2_title);
        Button getAccountBalance = (Button) rootView.findViewById(R.id.get_account_balance);
        cvv2TitleView.setTypeface(Typeface.SANS_SERIF);
        saveExpirationSwitch = (Switch) rootView.findViewById(R.id.save_expiration_switch_account_balance);
        // Opens the card list with request code 0; the chosen card comes back through
        // onActivityResult.
        cardNumberView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCardList(0, cardNumberView);
            }
        });

        balanceModel = new GetBalanceModel();

        getAccountBalance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fields are read at click time. The expiry is added later in requestBalance,
                // and only when the card does not store it.
                balanceModel.setCardId(String.valueOf(cardId));
                balanceModel.setCvv2(cvv2Field.getText().toString());
                balanceModel.setPin(passwordField.getText().toString());
                balanceModel.setSave_expiration_date(saveExpirationSwitch.isChecked());
                requestBalance(balanceModel);
            }
        });

        expirationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FontUtils.hideKeyboard(v, mainActivity);
                // Show the overlay container
                showExpirationPicker();
            }
        });

        return rootView;
    }

    /**
     * destinationCard is passed both as the isDestination extra and as the request code. This
     * fragment always passes 0.
     */
    private void openCardList(int destinationCard, TextView cardTV) {
        Intent intent = new Intent(mainActivity, MoneyTransferCardList.class);
        intent.putExtra("isDestination", destinationCard);
        intent.putExtra("isCardToCard", 0);
        startActivityForResult(intent, destinationCard);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // The card JSON is read from the "response" extra. requestCode is not checked, and only a
        // resultCode of 0 changes the selection.
        if (intent != null) {
            Gson gson = new Gson();
            String cardJson = intent.getStringExtra("response");
            CardModel card = gson.fromJson(cardJson, CardModel.class);

            if (resultCode == 0) {
                cardId = card.getId();
                cardNumberView.setText(card.getNumber());
                cardNumber = card.getNumber();

                    expirationView.setText(card.isExpiration_date() ? "**/**" : "");
                    mainActivity.wizardData.isExpirationDateSaved = card.isExpiration_date();
            }
        }
    }

    /**
     * Checks run in order: a non-empty PIN, then, if the expiry is not stored, the picker values
     * plus CVV2 validation, then connectivity. The PIN is cleared from the model and the field
     * after dispatch, and also when offline.
     */
    private void requestBalance(GetBalanceModel model) {
        if (InputValidator.isEmpty(passwordField.getText().toString())) {
            DialogHelper.showToast(mainActivity.getResources().getString(R.string.error_empty_fields), mainActivity);
        } else {

            if (!mainActivity.wizardData.isExpirationDateSaved){
                // The pickers are null until showExpirationPicker has run at least once. A user
                // who never opened the picker therefore gets the empty-fields toast.
                if (monthPicker == null || yearPicker == null) {
                    DialogHelper.showToast(mainActivity.getResources().getString(R.string.error_empty_fields), mainActivity);
                    return;
                }
                // Only the last two digits of the year are sent, padded like the month. A picker
                // value of 1405 becomes "05", and month 3 becomes "03".
                if (!CardValidator.validateCvvExpiry(cvv2Field.getText().toString(), formatMonth(monthPicker.getValue()), formatYear(yearPicker.getValue() % 100), mainActivity)) {
                    return;
                }
                // The values are read even after the overlay is hidden, because hiding leaves the
                // pickers in place.
                balanceModel.setMonth(formatMonth(monthPicker.getValue()));
                balanceModel.setYear(formatYear(yearPicker.getValue() % 100));
            }

            if (NetworkUtils.isConnected(mainActivity)) {

                VolleyCallback callback = new VolleyCallback() {

                    @Override
                    public void onSuccess(Object result) {
                        GetBalanceResponse getBalanceResponse = (GetBalanceResponse) result;
                        onBalanceLoaded(getBalanceResponse);
                    }

                    public void onBalanceLoaded(GetBalanceResponse getBalanceResponse) {
                        DialogHelper.dismissCancelDialog();
                        DialogHelper.dismissProgressDialog();
                        // This is set before the null check, so the progress dialog can still
                        // close when the response is null.
                        balanceReceived = true;
                        if (getBalanceResponse != null) {
                            mainActivity.refreshUserData();
                            // The response is stored in wizardData before openResultScreen is
                            // called.
                            mainActivity.wizardData.balanceResponse = getBalanceResponse;
                            mainActivity.openResultScreen();
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {

                        // This is set before parsing starts, so the dialog can close even if
                        // parsing throws.
                        balanceReceived = true;
                        String errorReason = null;
                        try {
                            // For connection or timeout failures Volley leaves networkResponse
                            // null. The resulting exception falls to the catch block and shows the
                            // generic message instead.
                            errorReason = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                            // All square brackets are removed, so a one-element JSON array such as
                            // [{"pin":"x"}] parses as the single object {"pin":"x"}.
                            errorReason = errorReason.replace("[", "");
                            errorReason = errorReason.replace("]", "");
                            Gson gson = new Gson();
                            PaymentErrorResponseModel errorResponse = gson.fromJson(errorReason, PaymentErrorResponseModel.class);
                            showErrorDialog(errorResponse, mainActivity);
                        } catch (Exception e) {
                            e.printStackTrace();
                            DialogHelper.showToast(ApiUtils.getErrorMessage(mainActivity, error), mainActivity);
                        }
                    }
                };

                // The request is dispatched first. Then the PIN is cleared from both the model and
                // the field, and only after that is the progress dialog shown.
                MoneyTransferService.getBalance(mainActivity, model, callback);
                model.setPin("");
                passwordField.setText("");
                balanceReceived = false;
                // onEnable cancels the pending balance requests. onDisable dismisses the dialog
                // only after one of the callbacks has run.
                DialogHelper.showProgressDialog(mainActivity, true, getString(R.string.please_wait), new ToggleCallbacks() {
                    @Override
                    public void onEnable() {
                        MoneyTransferService.cancelRequests(mainActivity);
                    }

                    @Override
                    public void onDisable() {
                        if (balanceReceived) {
                            DialogHelper.dismissProgressDialog();
                        }
                    }
                });
            } else {
                // The offline path also clears the PIN, so the user has to type it again.
                model.setPin("");
                passwordField.setText("");
                DialogHelper.showToast(getString(R.string.error_internet_access), mainActivity);
            }
        }
    }

    private void showErrorDialog(PaymentErrorResponseModel response, Context context) {
        // Later fields take precedence; only one message is shown
        String error = "";
        if (response.getPan() != null)
            error = response.getPan() + "\n";
        if (response.getPin() != null)
            error = response.getPin() + "\n";
        if (response.getMonth() != null)
            error = response.getMonth() + "\n";
        if (response.getYear() != null)
            error = response.getYear() + "\n";
        if (response.getCvv2() != null)
            error = response.getCvv2() + "\n";
        if (response.getCardId() != null)
            error = response.getCardId() + "\n";

        // trim drops the trailing newline. If every field was null, the dialog shows an empty
        // message.
        error = error.trim();

        DialogHelper.showCustomDialog(context, getString(R.string.error), error, null, true, false, null, getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                DialogHelper.dismissCurrentDialog();
            }
        }, null, null, null, null);
    }

    /**
     * The overlay belongs to the host activity. It is emptied first so repeated opens do not stack
     * picker layouts, and re-inflating resets the pickers to their start values.
     */
    private void showExpirationPicker() {
        overlayContainer = (LinearLayout) mainActivity.findViewById(R.id.overlay_container);
        overlayContainer.removeAllViews();
        overlayContainer.setVisibility(View.VISIBLE);

        fillYearValues();
        fillMonthLabels();
        // Inflate the date picker layout into the overlay container
        LayoutInflater.from(mainActivity).inflate(R.layout.card_expiration_date_picker, overlayContainer, true);
        yearPicker = (CustomNumberPicker) overlayContainer.findViewById(R.id.card_year);
        monthPicker = (CustomNumberPicker) overlayContainer.findViewById(R.id.card_month);
        Button selectDateBtn = (Button) overlayContainer.findViewById(R.id.select_date_btn);

        yearPicker.setVisibility(View.VISIBLE);
        // The range spans six values, which matches the six displayed labels. NumberPicker needs
        // at least max - min + 1 labels.
        yearPicker.setMinValue(yearValues[0]);
        yearPicker.setMaxValue(yearValues[5]);
        yearPicker.setDisplayedValues(yearLabels);
        applyDividerDrawable(yearPicker);

        monthPicker.setVisibility(View.VISIBLE);
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        monthPicker.setDisplayedValues(monthLabels);
        applyDividerDrawable(monthPicker);

        selectDateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is shown as year/month. For example, year 1405 and month 3 display as
                // "05/03".
                expirationView.setText(formatYear(yearPicker.getValue() % 100) + "/" + formatMonth(monthPicker.getValue()));
                hideExpirationPicker();
            }
        });
    }

    /**
     * The overlay is only hidden. The picker instances stay alive so requestBalance can still read
     * their values.
     */
    private void hideExpirationPicker() {
        overlayContainer.setVisibility(View.GONE);
    }

    /**
     * The year string is parsed twice, so labels and values are identical. For example, "1403"
     * gives 1403 through 1408. A non-numeric string throws NumberFormatException.
     */
    private void fillYearValues() {
        int yearInternal = Integer.parseInt(DateFormatter.getCurrentPersianYear());
        int index = Integer.parseInt(DateFormatter.getCurrentPersianYear());
        for (int i = 0; i < 6; i++) {
            yearLabels[i] = String.valueOf(index++);
            yearValues[i] = yearInternal++;
        }
    }

    /**
     * Pads single digits to two characters. It is meant for values 0–99 after % 100; for example,
     * 5 becomes "05".
     */
    private String formatYear(int i) {
        if (i < 10)
            return "0" + i;
        else
            return String.valueOf(i);
    }

    private String formatMonth(int i) {
        if (i < 10)
            return "0" + i;
        else
            return String.valueOf(i);
    }

    /**
     * The labels are unpadded ("1" to "12") and only for display. The request uses the padded
     * formatMonth values.
     */
    private void fillMonthLabels() {
        int j = 1;
        for (int i = 0; i < 12; i++) {
            monthLabels[i] = String.valueOf(j++);
        }
    }

    @Override
    public void onRetry() {
        // While the expiry overlay is open, this only closes the overlay and skips the inherited
        // behaviour.
        if (overlayContainer != null && overlayContainer.getVisibility() == View.VISIBLE) {
            hideExpirationPicker();
        } else {
            super.onRetry();
        }
    }

    // Replaces the picker's private selection divider drawable via reflection
    private void applyDividerDrawable(NumberPicker numberPicker) {
        // If no field has this name, the loop ends without a change and the default divider stays.
        // Exceptions are logged and ignored, and the loop stops after the first match.
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    pf.set(numberPicker, getResources().getDrawable(R.drawable.number_picker_divider));
                } catch (IllegalArgumentException e) {
                    Log.v("hgj", "Illegal Argument Exception");
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    Log.v("hgj", "Resources NotFound");
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    Log.v("hgj", "Illegal Access Exception");
                    e.printStackTrace();
                }
                break;
            }
        }
    }
}
