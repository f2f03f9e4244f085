/*
 * Shows a card-to-card transfer for confirmation and sends it. onCreateView fills the summary from
 * mainActivity.wizardData and wires the confirm button and the expiry field. The expiry field
 * opens a year/month picker in the activity's overlay container, and submitTransfer later reads
 * the pickers from fields. submitTransfer builds a CardToCardModel, checks the password, expiry
 * and CVV2, sends the model through MoneyTransferService and shows a progress dialog. A success
 * fills the response with display data and opens the result screen, while an error body is parsed
 * into a dialog; the resultReceived flag is shared between the request callbacks and the progress
 * dialog's callbacks.
 */
package ir.fennolin.psp.mana.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.api.MoneyTransferService;
import ir.fennolin.psp.mana.callback.ToggleCallbacks;
import ir.fennolin.psp.mana.component.CustomNumberPicker;
import ir.fennolin.psp.mana.firebase.AnalyticsTracker;
import ir.fennolin.psp.mana.model.CardToCardErrorResponseModel;
import ir.fennolin.psp.mana.model.CardToCardModel;
import ir.fennolin.psp.mana.model.CardToCardResponse;
import ir.fennolin.psp.mana.networking.volley.VolleyCallback;
import ir.fennolin.psp.mana.util.ApiUtils;
import ir.fennolin.psp.mana.util.CardValidator;
import ir.fennolin.psp.mana.util.DateFormatter;
import ir.fennolin.psp.mana.util.DialogHelper;
import ir.fennolin.psp.mana.util.FontUtils;
import ir.fennolin.psp.mana.util.InputValidator;
import ir.fennolin.psp.mana.util.NetworkUtils;
import ir.fennolin.psp.mana.util.NumberFormatter;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;

/**
 * Confirm screen for a card-to-card transfer: reads its data from mainActivity.wizardData,
 * collects password, CVV2 and expiry, sends the transfer and stores the response back into
 * wizardData.
 */
public class CardToCardConfirmFragment extends BottomFragment {
    /**
     * Its checked state is sent as save_expiration_date with each transfer.
     */
    private Switch saveExpirationSwitch;
    /**
     * Set to false after a request is sent and to true in both the success and the error callback;
     * the progress dialog's onDisable callback dismisses the dialog only while it is true.
     */
    private boolean resultReceived;
    /**
     * Looked up from the activity the first time the picker is shown and null until then, which
     * onRetry checks before using it.
     */
    private LinearLayout overlayContainer;
    /**
     * Both pickers stay null until showExpirationPicker runs, and they keep their last values
     * after the overlay is hidden; submitTransfer treats null as no expiry chosen.
     */
    private CustomNumberPicker yearPicker;
    private CustomNumberPicker monthPicker;

    Button confirmButton;
    TextView destinationCardText;
    TextView cardHolderText;
    TextView amountText;
    TextView sourceCardText;
    EditText passwordInput;
    EditText cvv2Input;
    TextView expirationText;
    ImageView bankLogo;
    TextView cvv2Title;

    /**
     * Six consecutive years starting at the current Persian year: yearValues are the picker's real
     * values and yearLabels the shown text, one label for each value in the 6-value range.
     */
    private int[] yearValues = new int[6];
    private String[] yearLabels = new String[6];
    /**
     * Labels for month values 1 to 12, filled by fillMonthValues.
     */
    private String[] monthLabels = new String[12];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsTracker analytics = new AnalyticsTracker(mainActivity);
        analytics.logActivityView("Money Transfer Page", "25");
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.money_transfer_confirm_fragment, container, false);
        destinationCardText = (TextView) viewGroup.findViewById(R.id.confirm_destination_card);
        cardHolderText = (TextView) viewGroup.findViewById(R.id.confirm_card_holder);
        amountText = (TextView) viewGroup.findViewById(R.id.confirm_amount);
        sourceCardText = (TextView) viewGroup.findViewById(R.id.confirm_source_card);
        passwordInput = (EditText) viewGroup.findViewById(R.id.password);
        cvv2Input = (EditText) viewGroup.findViewById(R.id.cardToCardCvv2);
        expirationText = (TextView) viewGroup.findViewById(R.id.year);
        bankLogo = (ImageView) viewGroup.findViewById(R.id.bank_card_logo);
        cvv2Title = (TextView) viewGroup.findViewById(R.id.cvv2_title);

        saveExpirationSwitch = (Switch) viewGroup.findViewById(R.id.save_expiration_switch_card_to_card);

        destinationCardText.setText(mainActivity.wizardData.destinationCardNumber);

        cardHolderText.setText(mainActivity.wizardData.cardHolder);
        // A null amount leaves the text empty; otherwise the amount gets thousands separators and
        // the rial unit appended.
        amountText.setText(mainActivity.wizardData.cardToCardAmount != null ? NumberFormatter.addThousandsSeparators(mainActivity.wizardData.cardToCardAmount) + " " + mainActivity.getResources().getString(R.string.rial) : "");
        sourceCardText.setText(mainActivity.wizardData.bankCardPan);
        confirmButton = (Button) viewGroup.findViewById(R.id.confirm_transfer);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitTransfer();
            }
        });


        if (mainActivity.wizardData.isExpirationDateSaved)
        {//if the expiration date is saved
            expirationText.setText("**/**");
        }
        //show appropriate icon for card prefix
        bankLogo.setImageResource(CardValidator.getCardIconId(mainActivity.wizardData.destinationCardNumber, mainActivity));
        cvv2Title.setTypeface(Typeface.SANS_SERIF);

        expirationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FontUtils.hideKeyboard(view, mainActivity);
                showExpirationPicker();
            }
        });

        return viewGroup;
    }

    /**
     * Builds the request model from wizardData and the inputs, then validates it: an empty
     * password is checked first, then the expiry. Each failure shows a toast or leaves the
     * reaction to the validator and returns before any request is made. The model is only sent
     * when a network connection is available.
     */
    private void submitTransfer()
    {
        final CardToCardModel model = new CardToCardModel();
        model.setAmount(mainActivity.wizardData.cardToCardAmount);
        model.setCvv2(cvv2Input.getText().toString());
        model.setPassword(passwordInput.getText().toString());
        model.setSourceComment(mainActivity.wizardData.transferDescription);
        model.setDestinationComment(mainActivity.wizardData.transferDescription);
        model.setSourceCardId(mainActivity.wizardData.sourceCardId);
        model.setDestinationCardId(mainActivity.wizardData.destinationCardId);
        model.setSave_expiration_date(saveExpirationSwitch.isChecked());
        model.setReferenceNumber(mainActivity.wizardData.cardEnqueryReferenceNumber);

        if (InputValidator.isEmpty(passwordInput.getText().toString()))
        {
            DialogHelper.showToast(mainActivity.getResources().getString(R.string.error_empty_fields), mainActivity);
            return;
        }

        // The check is skipped only when the field still shows the saved-expiry mask and
        // wizardData says the expiry is saved; month and year then stay unset in the model and
        // CVV2 isn't checked here. Picking a date replaces the mask, so the picked values are
        // validated and sent.
        if (!(expirationText.getText().toString().equals("**/**") && mainActivity.wizardData.isExpirationDateSaved))
        {
            if (monthPicker != null && yearPicker != null)
            {
                // Month and year are passed as two-digit strings: a year value ending in 05 gives
                // value % 100 = 5, then "05"; month 7 gives "07".
                if (!CardValidator.validateCvvExpiry(cvv2Input.getText().toString(),
                        formatMonth(monthPicker.getValue()), formatYear(yearPicker.getValue() % 100), mainActivity))
                {//checking correctness of inputs
                    return;
                }
                else
                {
                    // The same two-digit strings that passed validation are stored in the model.
                    model.setMonth(formatMonth(monthPicker.getValue()));
                    model.setYear(formatYear(yearPicker.getValue() % 100));
                }
            }
            else
            {//user did not select expiry date
                DialogHelper.showToast(mainActivity.getResources().getString(R.string.error_empty_fields), mainActivity);
                return;
            }
        }

        if (NetworkUtils.isConnected(mainActivity)) {
            // Both callbacks capture model, so on success its amount is still set; only its
            // password is blanked after sending.
            final VolleyCallback transferCallBack = new VolleyCallback() {
                @Override
                public void onSuccess(Object result) {
                    handleTransferResult((CardToCardResponse) result);
                }
                @Override
                public void onError(VolleyError error) {
                    try {//parsing error related to cardToCard transfer
                        // The body is decoded with the charset from the response headers, and
                        // every '[' and ']' is removed. A body wrapped in a JSON array is
                        // therefore parsed as a single object, and brackets inside values are
                        // removed too.
                        String jsonError = new String(error.networkResponse.data,
                                HttpHeaderParser.parseCharset(error.networkResponse.headers)).replace("[", "").replace("]", "");
                        Gson gson = new Gson();
                        CardToCardErrorResponseModel errorModel = gson.fromJson(jsonError, CardToCardErrorResponseModel
                                .class);
                        showErrorDialog(errorModel,mainActivity);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (Exception e) {//json parsing did not work
                        DialogHelper.showToast(ApiUtils.getErrorMessage(mainActivity,error),mainActivity);
                    }
                    // This path doesn't dismiss any dialog itself; it only sets the flag that the
                    // progress dialog's onDisable checks.
                    resultReceived = true;//to dismiss the progress dialog
                }

                // Dismisses both dialogs and sets resultReceived before anything else. Revenue is
                // reported only on success, but the response is stored in wizardData and the
                // result screen opened for failed results as well.
                private void handleTransferResult(CardToCardResponse result) {
                    DialogHelper.dismissCancelDialog();
                    DialogHelper.dismissProgressDialog();
                    resultReceived = true;

                    if (result.isSuccess())
                    {
                        AdjustEvent adjustEvent = new AdjustEvent("5c8nlg");
                        // The amount must be an integer string within long range, or parseLong
                        // throws here.
                        adjustEvent.setRevenue(Long.parseLong(model.getAmount()), "IRR");
                        Adjust.trackEvent(adjustEvent);
                    }
                    // The response is filled with display data from wizardData before the result
                    // screen reads it.
                    result.setAmount(model.getAmount());
                    result.setSourceCardNumber(mainActivity.wizardData.bankCardPan);
                    result.setDestinationCardNumber(mainActivity.wizardData.destinationCardNumber);
                    result.setCardHolder(mainActivity.wizardData.cardHolder);
                    mainActivity.wizardData.cardToCardResponse = result;
                    mainActivity.openResultScreen();
                }
            };

            // After the send call returns, the password is blanked in the model and in the input,
            // and resultReceived is reset before the progress dialog appears.
            MoneyTransferService.transferCardToCard(mainActivity, model, transferCallBack);
            model.setPassword("");
            passwordInput.setText("");
            resultReceived = false;

            // The onEnable callback cancels MoneyTransferService's requests for this activity.
            // onDisable dismisses the dialog only after a result or an error has set
            // resultReceived.
            DialogHelper.showProgressDialog(mainActivity, false, getString(R.string.please_wait), new ToggleCallbacks() {
                @Override
                public void onEnable() {
                    MoneyTransferService.cancelRequests(mainActivity);
                }
                @Override
                public void onDisable() {
                    if (resultReceived)
                        DialogHelper.dismissProgressDialog();
                }
            });
        } else {
            // Without a connection nothing is sent, but the password is still cleared.
            model.setPassword("");
            passwordInput.setText("");
            DialogHelper.showToast(getString(R.string.error_internet_access), mainActivity);
        }
    }
    /**
     * Shows the error message of a failed card-to-card request; only the last reported field message is shown.
     */
    private void showErrorDialog(CardToCardErrorResponseModel model,Context context)
    {
        // The checks run in a fixed order and each non-null field overwrites temp. If both the
        // source card number and the CVV2 carry messages, the CVV2 message is shown; with every
        // field null, the dialog body is empty.
        String temp = "";
        if (model.getSourceCardNumber() != null)
            temp = model.getSourceCardNumber() + "\n";
        if (model.getDestinationCardNumber() != null)
            temp = model.getDestinationCardNumber() + "\n";
        if (model.getAmount() != null)
            temp = model.getAmount() + "\n";
        if (model.getPassword() != null)
            temp = model.getPassword() + "\n";
        if (model.getSourceCardId() != null)
            temp = model.getSourceCardId() + "\n";
        if (model.getMonth() != null)
            temp = model.getMonth() + "\n";
        if (model.getYear() != null)
            temp = model.getYear() + "\n";
        if (model.getCvv2() != null)
            temp = model.getCvv2() + "\n";
        if (model.getCardName() != null)
            temp = model.getCardName() + "\n";
        if (model.getSourceComment() != null)
            temp = model.getSourceComment() + "\n";
        if (model.getDestinationComment() != null)
            temp = model.getDestinationComment() + "\n";
        if (model.getDestinationCardId() != null)
            temp = model.getDestinationCardId() + "\n";
        // The message is trimmed of its trailing newline, and the confirm button just closes the
        // dialog.
        DialogHelper.showCustomDialog(context,getString(R.string.error),temp.trim(),
                null, true, false, null, getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DialogHelper.dismissCurrentDialog();
                    }
                },null,null,null,null);
    }

    /**
     * Each call clears the overlay and inflates a fresh picker layout, so new picker views replace
     * the ones in yearPicker and monthPicker. The label arrays are refilled first, so the year
     * range starts at the current year.
     */
    private void showExpirationPicker() {
        overlayContainer = (LinearLayout) mainActivity.findViewById(R.id.overlay_container);
        overlayContainer.removeAllViews();
        overlayContainer.setVisibility(View.VISIBLE);
        fillYearValues();
        fillMonthValues();
        LayoutInflater.from(mainActivity).inflate(R.layout.card_expiration_date_picker, overlayContainer, true);
        yearPicker = (CustomNumberPicker) overlayContainer.findViewById(R.id.card_year);
        monthPicker = (CustomNumberPicker) overlayContainer.findViewById(R.id.card_month);

        Button selectDateButton = (Button) overlayContainer.findViewById(R.id.select_date_btn);
        yearPicker.setVisibility(View.VISIBLE);
        // The picker's values are real years from yearValues[0] to yearValues[5], and the labels
        // array holds one entry per value in that range.
        yearPicker.setMinValue(yearValues[0]);
        yearPicker.setMaxValue(yearValues[5]);
        yearPicker.setDisplayedValues(yearLabels);
        removeDividerFromPicker(yearPicker);

        monthPicker.setVisibility(View.VISIBLE);
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        monthPicker.setDisplayedValues(monthLabels);
        removeDividerFromPicker(monthPicker);

        selectDateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                expirationText.setText(formatYear(yearPicker.getValue() % 100) + "/" + formatMonth(monthPicker.getValue()));
                hideExpirationPicker();
            }
        });

    }

    /**
     * Only hides the overlay; the pickers and their values stay in the fields for submitTransfer.
     */
    private void hideExpirationPicker() {
        overlayContainer.setVisibility(View.GONE);
    }

    /**
     * Values and labels hold the same numbers: starting at the current Persian year Y, they step
     * by one six times to give Y through Y+5. DateFormatter's result must parse as an integer.
     */
    private void fillYearValues()
    {
        int counter = 0;
        int year = Integer.parseInt(DateFormatter.getCurrentPersianYear());
        int label = Integer.parseInt(DateFormatter.getCurrentPersianYear());
        while (counter < 6)
        {
            yearLabels[counter] = String.valueOf(label);
            yearValues[counter] = year;
            year++;
            label++;
            counter++;
        }
    }

    /**
     * Values below 10 get a leading zero: 3 gives "03", and 12 gives "12". Callers pass year %
     * 100, so the result has two digits.
     */
    private String formatYear(int value) {

        String formattedYear;

        if (value < 10)
            formattedYear = "0" + value;
        else
            formattedYear = String.valueOf(value);
        return formattedYear;
    }

    /**
     * Pads months 1 to 9 to "01" through "09" and leaves 10 to 12 unchanged.
     */
    private String formatMonth(int value) {
        String formattedMonth;
        if (value < 10)
            formattedMonth = "0" + value;
        else
            formattedMonth = String.valueOf(value);
        return formattedMonth;
    }

    /**
     * Labels are "1" to "12" without padding and match picker values 1 to 12; formatMonth adds
     * padding only for the field text and the model.
     */
    private void fillMonthValues()
    {
        int counter = 0;
        int label = 1;
        while (counter < 12)
        {
            monthLabels[counter] = String.valueOf(label);
            counter++;
            label++;
        }
    }

    /**
     * While the expiry picker is open, the retry action only hides it; otherwise the base
     * behaviour runs.
     */
    @Override
    public void onRetry() {
        if (overlayContainer != null && overlayContainer.getVisibility() == View.VISIBLE)
            hideExpirationPicker();
        else
            super.onRetry();
    }

    /**
     * Uses reflection to find NumberPicker's private field mSelectionDivider and set it to the
     * app's number_picker_divider drawable. If no field has that name, nothing changes, and any
     * error is only logged. The loop stops at the first match.
     */
    private void removeDividerFromPicker(NumberPicker picker)
    {
        Field[] pickerFields = NumberPicker.class.getDeclaredFields();
        for (Field pf : pickerFields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    Drawable colorDrawable = getResources().getDrawable(R.drawable.number_picker_divider);
                    pf.set(picker, colorDrawable);
                } catch (IllegalArgumentException e) {
                    Log.v("hgj","Illegal Argument Exception");
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    Log.v("hgj","Resources NotFound");
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    Log.v("hgj","Illegal Access Exception");
                    e.printStackTrace();
                }
                break;
            }
        }
    }
}
