/*
 * Lets the user pick or add a bank card for a pending payment, then pay it through a PIN dialog.
 * onCreateView sends any locally stored cards with syncCards, fetches the pending transaction into
 * wizardData when none is held, and then fetches the card list. A tapped card, a newly added card,
 * or a listed card whose id matches the transaction's card reaches setCardDetails, which opens the
 * bill, charge, bolt-on or charity dialog. Each dialog asks the server for the terminal type to
 * decide whether CVV2 and expiry are required, sends a voucher check, then the payment, and opens
 * the result screen with the response. The dialogs share the yearInput, monthInput,
 * expirationSwitch and needs-CVV fields with the date picker result handler.
 */
package ir.fennolin.psp.mana.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.AppCompatImageView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.activity.DatePickerOverlayActivity;
import ir.fennolin.psp.mana.adapter.CardListAdapter;
import ir.fennolin.psp.mana.api.BillApi;
import ir.fennolin.psp.mana.api.CardApi;
import ir.fennolin.psp.mana.api.ChargeApi;
import ir.fennolin.psp.mana.api.ChargeHistoryService;
import ir.fennolin.psp.mana.api.CharityApi;
import ir.fennolin.psp.mana.api.UpdateChecker;
import ir.fennolin.psp.mana.application.ApiEndpoints;
import ir.fennolin.psp.mana.callback.ToggleCallbacks;
import ir.fennolin.psp.mana.component.NonScrollListView;
import ir.fennolin.psp.mana.dao.AccountModel;
import ir.fennolin.psp.mana.dao.DbManager;
import ir.fennolin.psp.mana.filter.InputFilters;
import ir.fennolin.psp.mana.firebase.AnalyticsTracker;
import ir.fennolin.psp.mana.model.AddCardResponse;
import ir.fennolin.psp.mana.model.BillResponse;
import ir.fennolin.psp.mana.model.CardListResponse;
import ir.fennolin.psp.mana.model.CardModel;
import ir.fennolin.psp.mana.model.CharityResponse;
import ir.fennolin.psp.mana.model.CheckVoucherValidationResponse;
import ir.fennolin.psp.mana.model.DetectTerminalResponse;
import ir.fennolin.psp.mana.model.EVoucherResponse;
import ir.fennolin.psp.mana.model.HistoryTransactionResponse;
import ir.fennolin.psp.mana.model.InternetPaymentModel;
import ir.fennolin.psp.mana.model.PaymentErrorResponseModel;
import ir.fennolin.psp.mana.model.PaymentModel;
import ir.fennolin.psp.mana.networking.volley.VolleyCallback;
import ir.fennolin.psp.mana.util.ApiUtils;
import ir.fennolin.psp.mana.util.BillIdentifier;
import ir.fennolin.psp.mana.util.CardValidator;
import ir.fennolin.psp.mana.util.ChargeUtil;
import ir.fennolin.psp.mana.util.DialogHelper;
import ir.fennolin.psp.mana.util.FontUtils;
import ir.fennolin.psp.mana.util.InputValidator;
import ir.fennolin.psp.mana.util.NetworkUtils;
import ir.fennolin.psp.mana.util.NumberFormatter;
import ir.fennolin.psp.mana.util.PrefsHelper;

import java.util.List;

import org.json.JSONObject;

/**
 * Registered as the card list's item listener, so a tapped card goes through onItemClick into
 * setCardDetails. The fragment reads and writes mainActivity.wizardData throughout: the chosen
 * card's number, id and expiry flag, the pending transaction, and the payment responses that
 * openResultScreen reads.
 */
public class PaymentFragment extends BottomFragment implements AdapterView.OnItemClickListener {
    private ScrollView cardsScrollView;
    private EditText cardNumberInput;
    private ViewGroup rootView;
    private Switch saveCardSwitch;
    private View cardFragmentView;
    /**
     * The pending transaction the dialogs pay. It is taken from wizardData in onCreateView and
     * replaced by loadTransactionDetail when that method has to fetch it; its bolt-on details and
     * event type choose the dialog in setCardDetails.
     */
    private HistoryTransactionResponse transactionDetail;
    /**
     * False from the moment a payment request is sent until its success or error callback runs.
     * The progress dialogs' onDisable hooks dismiss the dialog only while it is true.
     */
    private boolean paymentDone;
    /**
     * Point at the expiry fields of whichever PIN dialog was built last, because onActivityResult
     * writes the date picker's year and month into these fields rather than into a particular
     * dialog.
     */
    private TextView yearInput;
    private TextView monthInput;
    /**
     * The save-expiry switch of the latest PIN dialog; its state goes into the payment model only
     * on the path where CVV2 is required.
     */
    private Switch expirationSwitch;
    /**
     * Set by loadCards. cardAdapter stays null until the first card list arrives, which is why the
     * number field's watcher checks it before filtering.
     */
    NonScrollListView cardsList;
    CardListAdapter cardAdapter;
    List<CardModel> cards;
    AnalyticsTracker analytics;

    /**
     * Creates the analytics tracker before onCreateView, whose listeners and dialogs all log
     * through it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = new AnalyticsTracker(mainActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base layout is the fragment's root; the card layout is placed inside it on the next
        // line.
        rootView = (ViewGroup) inflater.inflate(R.layout.base_fragment, container, false);
        // inflate with attachToRoot true returns the root it attached to, so cardFragmentView is
        // rootView itself and findViewById on either searches the same tree.
        cardFragmentView = inflater.inflate(R.layout.bank_card_fragment, rootView, true);
        // Starts the card sync and the transaction or card loading before the remaining views are
        // wired; syncCards decides whether the transaction has to be fetched before the cards.
        syncCards(rootView, cardFragmentView);
        cardNumberInput = (EditText) cardFragmentView.findViewById(R.id.new_card_number);

        cardNumberInput.setTypeface(FontUtils.getTypeface(mainActivity));
        saveCardSwitch = (Switch) rootView.findViewById(R.id.save_card);

        cardNumberInput.setTypeface(FontUtils.getTypeface(mainActivity));

        // Narrows the card list while the user types, by passing the field's full text, dashes
        // included, to the adapter's filter.
        cardNumberInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Before the card list has loaded there is no adapter, and typing only runs the
                // formatting watcher.
                if (cardAdapter != null) {
                    cardAdapter.getFilter().filter(s.toString());
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Logs a selection event each time the number field gains focus; losing focus logs
        // nothing.
        cardNumberInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b){
                    analytics.logUserSelect("bankCardSearch", "34");
                }
            }
        });

        // Adds the digit-and-hyphen filter, the 23-character limit and the dash-formatting watcher
        // to the same new_card_number field.
        setupCardNumberFormatting(rootView);
        cardsScrollView = (ScrollView) cardFragmentView.findViewById(R.id.cards_scroll_view);
        // Touching the card area hides the keyboard; returning false leaves the event unconsumed
        // so the ScrollView still scrolls.
        cardsScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                FontUtils.hideKeyboard(view, mainActivity);
                return false;
            }
        });

        // Read after syncCards has started. When the transaction still has to be fetched this is
        // null here, and loadTransactionDetail assigns the field once the response arrives.
        transactionDetail = mainActivity.wizardData.quickTransactionDetail;
        // check the clipboard for card number
        if (PrefsHelper.getString(mainActivity, "CARDNUMCLIP") == null || !PrefsHelper.getString(mainActivity, "CARDNUMCLIP").equals(FontUtils.getClipboardText(mainActivity))) {
            // The clipboard text is saved under CARDNUMCLIP whenever it differs from the saved
            // value, so each clipboard content is offered once; opening the screen again with the
            // same clipboard leaves the field empty. The field is prefilled, focused and given the
            // keyboard only when the text passes isPanLengthValid.
            PrefsHelper.putString(mainActivity, "CARDNUMCLIP", FontUtils.getClipboardText(mainActivity));
            if (CardValidator.isPanLengthValid(FontUtils.getClipboardText(mainActivity))) {
                cardNumberInput.setText(CardValidator.formatCardNumber(FontUtils.getClipboardText(mainActivity)));
                cardNumberInput.requestFocus();
                FontUtils.showKeyboard(cardNumberInput, mainActivity);
            }
        }

        return rootView;
    }

    /**
     * Builds the bill PIN dialog from transactionDetail and the card chosen in wizardData. The
     * payment runs as a voucher check followed by the bill payment, and the result is handed to
     * the next step.
     */
    private void showBillPinDialog() {
        // Amount, card id and the bill and pay identifiers go into the model now; PIN, CVV2,
        // expiry, the save-expiry flag and the voucher are added when accept is pressed.
        final PaymentModel paymentModel = new PaymentModel();
        paymentModel.setAmount(transactionDetail.getAmount());
        paymentModel.setCardId(mainActivity.wizardData.sourceCardId);
        paymentModel.setBillId(transactionDetail.getBillID());
        paymentModel.setPayId(transactionDetail.getPayID());
        // Inflated with no parent because the view is handed to DialogHelper.showCustomDialog
        // further down.
        View v = LayoutInflater.from(mainActivity).inflate(R.layout.enter_pin_dialog, null);
        final EditText pinInput = (EditText) v.findViewById(R.id.pinEditText);
        final RelativeLayout cvvLayout = (RelativeLayout) v.findViewById(R.id.cvvLayout);
        final EditText cvv2Input = (EditText) v.findViewById(R.id.cvvEditText);
        yearInput = (TextView) v.findViewById(R.id.yearEditText);
        monthInput = (TextView) v.findViewById(R.id.monthEditText);
        EditText voucherInput = (EditText) v.findViewById(R.id.voucher_code_EditText);
        AppCompatImageView voucherIcon = (AppCompatImageView) v.findViewById(R.id.voucher_code_icon);
        voucherIcon.setColorFilter(getResources().getColor(R.color.gift_icon_drawable_color), PorterDuff.Mode.SRC_IN);
        voucherInput.setTypeface(FontUtils.getTypeface(mainActivity));
        // First value of the CVV2 requirement, from the amount alone. With cvvAmountThreshold at
        // 2000000, an amount of 1999999 gives false and 2000000 gives true.
        // handleDetectTerminalResponse overwrites it from the terminal type. parseInt throws if
        // the amount is not a plain integer.
        billNeedsCvv = Integer.parseInt(transactionDetail.getAmount()) >= cvvAmountThreshold;
        AppCompatImageView serviceImage = (AppCompatImageView) v.findViewById(R.id.logo);
        TextView desc = (TextView) v.findViewById(R.id.desc);
        desc.setTypeface(FontUtils.getTypeface(mainActivity));
        TextView cardNo = (TextView) v.findViewById(R.id.cardNum);
        ImageView cardImage = (ImageView) v.findViewById(R.id.bankLogo);
        TextView priceTxt = (TextView) v.findViewById(R.id.pay_amount);
        Button acceptBtn = (Button) v.findViewById(R.id.accept_btn);
        Button denyBtn = (Button) v.findViewById(R.id.deny_btn);
        final TextView warning = (TextView) v.findViewById(R.id.warning);
        expirationSwitch = (Switch) v.findViewById(R.id.save_expiration_switch);
        // Cancel resets actionInProgress and closes the dialog without sending any request.
        denyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analytics.logUserSelect("BillPinDialog", "cancel");
                actionInProgress = false;
                DialogHelper.dismissCurrentDialog();
            }
        });

        // Action id 5 is EditorInfo.IME_ACTION_NEXT: Next on the voucher keyboard moves focus to
        // CVV2. Other actions return false, so the system handles them.
        voucherInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == 5) {
                    cvv2Input.requestFocus();
                    handled = true;
                }
                return handled;
            }

        });

        // Both expiry fields open the date picker activity instead of taking typed text; the
        // result comes back through onActivityResult into yearInput and monthInput.
        monthInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDatePicker();
            }
        });

        yearInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDatePicker();
            }
        });

        acceptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All inputs are read at click time, so dates the picker wrote into the expiry
                // fields are included.
                analytics.logUserSelect("BillPinDialog", "accept");
                String pin = pinInput.getText().toString();
                String cvv2 = cvv2Input.getText().toString();
                String month = monthInput.getText().toString();
                String year = yearInput.getText().toString();

                // An empty PIN always fails. CVV2, month and year must be filled only when
                // billNeedsCvv is true at click time, that is after the terminal answer if it has
                // arrived. A saved expiry shows '**', which counts as filled.
                if (InputValidator.isEmpty(pin) || (billNeedsCvv && (TextUtils.isEmpty(cvv2) || TextUtils.isEmpty(month) || TextUtils.isEmpty(year)))) {
                    showWarning(getString(R.string.error_empty_fields), warning);
                    return;
                }
                // The PIN filter already caps input at 12 digits, so this mostly rejects short
                // PINs: '123' fails, '1234' passes.
                if (pin.length() > 12 || pin.length() < 4) {
                    showWarning(getString(R.string.error_pin_length), warning);
                    return;
                }

                if (billNeedsCvv) {
                    // CVV2 must have exactly 3 or 4 characters; once CVV2 is required its field
                    // takes digits only, up to 4.
                    if (cvv2.length() != 4 && cvv2.length() != 3) {
                        showWarning(getString(R.string.error_cvv_length), warning);
                        return;
                    }
                    // All-zero values of either length are refused on their own, even though their
                    // length passes.
                    if (cvv2.equals("000") || cvv2.equals("0000")) {
                        showWarning(getString(R.string.error_cvv), warning);
                        return;
                    }
                    // The 1–12 month range is checked only without a saved expiry, because with a
                    // saved one the field can hold '**' and parseInt would throw. Without a saved
                    // expiry, '13' and '00' fail and '07' passes.
                    if (!mainActivity.wizardData.isExpirationDateSaved && (Integer.parseInt(month) == 0 || Integer.parseInt(month) > 12)) {
                        showWarning(getString(R.string.error_invalid_month), warning);
                        return;
                    }
                    // Year and month go into the model unless an expiry is saved and both fields
                    // still show the '**' mask. If the user picked a new date, the picked values
                    // are sent, with no month range check.
                    if (!mainActivity.wizardData.isExpirationDateSaved || !(yearInput.getText().toString().equals("**") && monthInput.getText().toString().equals("**"))) {
                        paymentModel.setYear(year);
                        paymentModel.setMonth(month);
                    }
                    // CVV2 and the save-expiry choice are set only on this path, so a dialog that
                    // needs no CVV2 leaves them unset in the model.
                    paymentModel.setCvv2(cvv2);
                    paymentModel.setSave_expiration_date(expirationSwitch.isChecked());
                }

                // The PIN is placed in the model before the connectivity check; the offline branch
                // wipes it again.
                paymentModel.setPin(pin);
                // Two requests run in order: checkVoucher first, and only its success sends
                // payBill. A failed voucher check shows the server's error and nothing is paid.
                if (NetworkUtils.isConnected(mainActivity)) {
                    paymentModel.setVoucher(voucherInput.getText().toString());
                    FontUtils.hideKeyboard(v, mainActivity);
                    VolleyCallback checkCallback = new VolleyCallback() {

                        @Override
                        public void onSuccess(Object obj) {
                            CheckVoucherValidationResponse pinResponse = (CheckVoucherValidationResponse) obj;
                            handleVoucherResponse(pinResponse);
                        }

                        // On voucher success the first progress dialog closes and payBill is sent
                        // with the same model, which now also carries the voucher text.
                        public void handleVoucherResponse(CheckVoucherValidationResponse pinResponse) {
                            DialogHelper.dismissCancelDialog();
                            DialogHelper.dismissProgressDialog();
                            VolleyCallback callback = new VolleyCallback() {
                                @Override
                                public void onSuccess(Object obj) {
                                    BillResponse payBillModel = (BillResponse) obj;
                                    handleBillResponse(payBillModel);
                                }

                                // Closes the PIN dialog and both progress dialogs, and marks the
                                // payment finished before the response is examined.
                                public void handleBillResponse(BillResponse payBillModel) {
                                    DialogHelper.dismissCurrentDialog();
                                    DialogHelper.dismissCancelDialog();
                                    DialogHelper.dismissProgressDialog();
                                    paymentDone = true;
                                    if (payBillModel != null) {
                                        // Result code '0' counts as success for analytics: a
                                        // revenue event with the response amount in IRR, plus a
                                        // first- or second-payment event when the transaction
                                        // count is 1 or 2. Other counts add nothing. The result
                                        // screen opens for every non-null response, successful or
                                        // not.
                                        if (payBillModel.getResultCode().equals("0")) {
                                            AdjustEvent eventPaySuccess = new AdjustEvent("ADJUST_PAYMENT_EVENT_TOKEN");
                                            eventPaySuccess.setRevenue(Integer.parseInt(payBillModel.getAmount()), "IRR");

                                            Adjust.trackEvent(eventPaySuccess);

                                            if (payBillModel.getTransactionCount() == 1) {
                                                eventPaySuccess = new AdjustEvent("ADJUST_FIRST_PAYMENT_EVENT_TOKEN");
                                                Adjust.trackEvent(eventPaySuccess);
                                            } else if (payBillModel.getTransactionCount() == 2) {
                                                eventPaySuccess = new AdjustEvent("ADJUST_SECOND_PAYMENT_EVENT_TOKEN");
                                                Adjust.trackEvent(eventPaySuccess);
                                            }
                                        }
                                        // The response and operation are stored after
                                        // refreshUserData, for openResultScreen to read.
                                        mainActivity.refreshUserData();
                                        mainActivity.wizardData.billResponse = payBillModel;
                                        // Fetched again after a payment, before the result screen
                                        // opens.
                                        mainActivity.fetchBillIds();
                                        mainActivity.wizardData.currentOperation = 20;
                                        mainActivity.openResultScreen();
                                        // Kept for onResume, which reloads the card list when this
                                        // code is '32'.
                                        resultCode = payBillModel.getResultCode();
                                    }
                                }

                                @Override
                                public void onError(VolleyError error) {
                                    // Marks the payment finished so the progress dialog's
                                    // onDisable hook may dismiss it.
                                    paymentDone = true;
                                    try {
                                        // networkResponse is null when Volley got no response, and
                                        // Gson fails on a body that is not an object of this
                                        // shape; both end in the catch and show ApiUtils' generic
                                        // message.
                                        String json = new String(error.networkResponse.data,
                                                HttpHeaderParser.parseCharset(error.networkResponse.headers));
                                        // Removing square brackets lets list-valued fields parse
                                        // as plain strings: {"pin":["Wrong PIN"]} becomes
                                        // {"pin":"Wrong PIN"}. Brackets inside a message's text
                                        // are removed too.
                                        json = json.replace("[","").replace("]","");
                                        PaymentErrorResponseModel paymentError = new Gson().fromJson(json,PaymentErrorResponseModel.class);
                                        showPaymentError(paymentError,mainActivity);
                                    } catch (Exception ignored) {
                                        DialogHelper.showToast(ApiUtils.getErrorMessage(mainActivity, error), mainActivity);
                                        ignored.getMessage();
                                    }

                                }
                            };
                            // payBill receives the model while it still holds the PIN. Right after
                            // the call the PIN is blanked in the model and in the field, so a
                            // retry needs the PIN typed again.
                            BillApi.payBill(mainActivity, paymentModel, callback);
                            // Reset for the payment request just sent; its success and error
                            // handlers set it back to true.
                            paymentDone = false;
                            paymentModel.setPin("");
                            pinInput.setText("");
                            // The payment's progress dialog passes false where the voucher check's
                            // passes true. Both send onEnable to cancelling BillApi requests, and
                            // onDisable closes the dialog only once paymentDone is true.
                            DialogHelper.showProgressDialog(mainActivity, false, getString(R.string.please_wait), new ToggleCallbacks() {
                                @Override
                                public void onEnable() {
                                    BillApi.cancelRequests(mainActivity);
                                }

                                @Override
                                public void onDisable() {
                                    if (paymentDone) {
                                        DialogHelper.dismissProgressDialog();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onError(VolleyError error) {
                            try {
                                String json = new String(error.networkResponse.data,
                                        HttpHeaderParser.parseCharset(error.networkResponse.headers));
                                json = json.replace("[","").replace("]","");
                                PaymentErrorResponseModel paymentError = new Gson().fromJson(json,PaymentErrorResponseModel.class);
                                showPaymentError(paymentError,mainActivity);
                            } catch (Exception ignored) {
                                DialogHelper.showToast(ApiUtils.getErrorMessage(mainActivity, error), mainActivity);
                                ignored.getMessage();
                            }
                        }
                    };

                    // Shown before checkVoucher is sent. Its onDisable dismisses it only while
                    // paymentDone is true, which holds when an earlier payment in this fragment
                    // has finished.
                    DialogHelper.showProgressDialog(mainActivity, true, getString(R.string.please_wait), new ToggleCallbacks() {
                        @Override
                        public void onEnable() {
                            BillApi.cancelRequests(mainActivity);
                        }

                        @Override
                        public void onDisable() {
                            if (paymentDone) {
                                DialogHelper.dismissProgressDialog();
                            }
                        }
                    });
                    // The voucher check is sent with the model as filled above; its callback holds
                    // the whole payment path.
                    BillApi.checkVoucher(mainActivity, checkCallback, paymentModel);
                } else {
                    // Offline: the PIN is wiped from the model and the field, the dialog stays
                    // open, and only a toast is shown.
                    paymentModel.setPin("");
                    pinInput.setText("");
                    DialogHelper.showToast(getString(R.string.error_internet_access), mainActivity);
                }
                // Reached on every path that passes validation, directly after the requests are
                // sent and not when they finish. The early returns above leave actionInProgress
                // unchanged.
                actionInProgress = false;
            }
        });
        // The dialog header comes from the bill id and the card chosen in setCardDetails, with the
        // amount shown through addThousandsSeparators.
        serviceImage.setImageResource(BillIdentifier.getBillIconFor(transactionDetail.getBillID()));
        desc.setText(BillIdentifier.getBillTypeName(transactionDetail.getBillID()));
        cardNo.setText(mainActivity.wizardData.bankCardPan);
        cardImage.setImageResource(CardValidator.getCardIconId(mainActivity.wizardData.bankCardPan, mainActivity));
        priceTxt.setTypeface(FontUtils.getTypeface(mainActivity));
        priceTxt.setText(NumberFormatter.addThousandsSeparators(transactionDetail.getAmount()));
        // PIN input is limited to digits, at most 12.
        pinInput.setFilters(new InputFilter[]{InputFilters.digitsOnlyFilter(), new InputFilter.LengthFilter(12)});
        // Any PIN or CVV2 edit hides the warning, so a validation message disappears as soon as
        // the user changes the field.
        pinInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                warning.setVisibility(View.GONE);

            }
        });
        cvv2Input.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                warning.setVisibility(View.GONE);

            }
        });

        // The first six characters of the card number go to detectTerminal; substring throws if
        // bankCardPan is shorter than six.
        final String cardPrefix = mainActivity.wizardData.bankCardPan.substring(0, 6);
        VolleyCallback detectCallback = new VolleyCallback() {
            @Override
            public void onSuccess(Object obj) {
                DetectTerminalResponse detectResponse = (DetectTerminalResponse) obj;
                handleDetectTerminalResponse(detectResponse);
            }

            // Only the terminal value 'internet' requires CVV2 and expiry. Any other value hides
            // the CVV2 block, and the accept handler then skips those checks. This replaces the
            // amount-based value set when the dialog was built.
            public void handleDetectTerminalResponse(DetectTerminalResponse detectResponse) {
                if (!detectResponse.getTerminal().equals("internet")) {
                    billNeedsCvv = false;
                } else {
                    billNeedsCvv = true;
                }

                // Accept is enabled once the terminal answer has been handled.
                acceptBtn.setEnabled(true);

                if (billNeedsCvv) {
                    cvvLayout.setVisibility(View.VISIBLE);
                    // These filters and watchers are added only when CVV2 is required: CVV2 takes
                    // up to four digits, each expiry field up to two characters, and edits to them
                    // hide the warning.
                    cvv2Input.setFilters(new InputFilter[]{InputFilters.digitsOnlyFilter(), new InputFilter.LengthFilter(4)});

                    yearInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
                    yearInput.addTextChangedListener(new TextWatcher() {
                        public void afterTextChanged(Editable s) {
                        }

                        public void beforeTextChanged(CharSequence s, int start,
                                                      int count, int after) {

                        }

                        public void onTextChanged(CharSequence s, int start,
                                                  int before, int count) {

                            warning.setVisibility(View.GONE);

                        }
                    });

                    monthInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
                    monthInput.addTextChangedListener(new TextWatcher() {
                        public void afterTextChanged(Editable s) {
                        }

                        public void beforeTextChanged(CharSequence s, int start,
                                                      int count, int after) {

                        }

                        public void onTextChanged(CharSequence s, int start,
                                                  int before, int count) {

                            warning.setVisibility(View.GONE);

                        }
                    });
                    // With a saved expiry both fields show '**', which the accept handler takes as
                    // keeping the saved date.
                    if (mainActivity.wizardData.isExpirationDateSaved) {
                        monthInput.setText("**");
                        yearInput.setText("**");
                    }
                } else {
                    cvvLayout.setVisibility(View.GONE);
                }
            }

            // A failed terminal lookup changes nothing: billNeedsCvv keeps its amount-based value
            // and the accept button is not enabled from here.
            @Override
            public void onError(VolleyError error) {

            }
        };
        // Sent before the dialog is shown; its callback updates the dialog's views whenever it
        // arrives.
        BillApi.detectTerminal(mainActivity, detectCallback, cardPrefix, Integer.parseInt(transactionDetail.getAmount()), mainActivity.wizardData.sourceCardId);
        // Shows the inflated PIN view through DialogHelper; its accept and cancel buttons, wired
        // above, drive the flow.
        DialogHelper.showCustomDialog(mainActivity,
                null,
                null,
                null,
                false,
                true,
                v,
                null,
                null,
                null,
                null,
                null,
                null
        );
        // Reads billNeedsCvv as it is now, either the amount-based value or the terminal result if
        // that callback has already run. When true, it sets a Next-to-CVV2 listener that behaves
        // like the one set earlier and replaces it.
        if (billNeedsCvv)
            voucherInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == 5) {
                        cvv2Input.requestFocus();
                        handled = true;
                    }
                    return handled;
                }

            });
    }

    /**
     * Builds the PIN dialog for a charge to transactionDetail's mobile number, following the bill
     * dialog's steps with chargeNeedsCvv, ChargeApi.checkVoucher and payCharge, and an
     * EVoucherResponse as the result. The model's amount is computed further down from the
     * transaction's credit, not from getAmount.
     */
    private void showChargePinDialog() {
        final PaymentModel paymentModel = new PaymentModel();
        paymentModel.setCardId(mainActivity.wizardData.sourceCardId);
        paymentModel.setMobileNumber(transactionDetail.getMobileNumber());
        paymentModel.setTopUp(transactionDetail.isTopUp());
        paymentModel.setChargeOperator(transactionDetail.getOperator());
        paymentModel.setTopUpType(transactionDetail.getTopUpType());
        View v = LayoutInflater.from(mainActivity).inflate(R.layout.enter_pin_dialog, null);
        final EditText pinInput = (EditText) v.findViewById(R.id.pinEditText);
        final RelativeLayout cvvLayout = (RelativeLayout) v.findViewById(R.id.cvvLayout);
        final EditText cvv2Input = (EditText) v.findViewById(R.id.cvvEditText);
        yearInput = (TextView) v.findViewById(R.id.yearEditText);
        monthInput = (TextView) v.findViewById(R.id.monthEditText);
        EditText voucherInput = (EditText) v.findViewById(R.id.voucher_code_EditText);
        AppCompatImageView serviceImage = (AppCompatImageView) v.findViewById(R.id.logo);
        TextView desc = (TextView) v.findViewById(R.id.desc);
        desc.setTypeface(FontUtils.getTypeface(mainActivity));
        TextView cardNo = (TextView) v.findViewById(R.id.cardNum);
        ImageView cardImage = (ImageView) v.findViewById(R.id.bankLogo);
        TextView priceTxt = (TextView) v.findViewById(R.id.pay_amount);
        final TextView warning = (TextView) v.findViewById(R.id.warning);
        // chargeNeedsCvv is shared with the bolt-on dialog; as in the bill dialog, its first value
        // comes from the amount threshold.
        chargeNeedsCvv = Integer.parseInt(transactionDetail.getAmount()) >= cvvAmountThreshold;
        expirationSwitch = (Switch) v.findViewById(R.id.save_expiration_switch);
        AppCompatImageView voucherIcon = (AppCompatImageView) v.findViewById(R.id.voucher_code_icon);
        voucherIcon.setColorFilter(getResources().getColor(R.color.gift_icon_drawable_color), PorterDuff.Mode.SRC_IN);
        voucherInput.setTypeface(FontUtils.getTypeface(mainActivity));

        Button acceptBtn = (Button) v.findViewById(R.id.accept_btn);
        Button denyBtn = (Button) v.findViewById(R.id.deny_btn);
        denyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analytics.logUserSelect("ChargePinDialog", "cancel");
                actionInProgress = false;
                DialogHelper.dismissCurrentDialog();
            }
        });
        voucherInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == 5) {
                    cvv2Input.requestFocus();
                    handled = true;
                }
                return handled;
            }

        });

        monthInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDatePicker();
            }
        });

        yearInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDatePicker();
            }
        });
        acceptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation and model filling follow the bill dialog step for step, keyed on
                // chargeNeedsCvv.
                analytics.logUserSelect("ChargePinDialog", "accept");
                String pin = pinInput.getText().toString();
                String cvv2 = cvv2Input.getText().toString();
                String month = monthInput.getText().toString();
                String year = yearInput.getText().toString();

                if (InputValidator.isEmpty(pin) || (chargeNeedsCvv && (TextUtils.isEmpty(cvv2) || TextUtils.isEmpty(month) || TextUtils.isEmpty(year)))) {
                    showWarning(getString(R.string.error_empty_fields), warning);
                    return;
                }
                if (pin.length() > 12 || pin.length() < 4) {
                    showWarning(getString(R.string.error_pin_length), warning);
                    return;
                }
                if (chargeNeedsCvv) {
                    if (cvv2.length() != 4 && cvv2.length() != 3) {
                        showWarning(getString(R.string.error_cvv_length), warning);
                        return;
                    }
                    if (cvv2.equals("000") || cvv2.equals("0000")) {
                        showWarning(getString(R.string.error_cvv), warning);
                        return;
                    }
                    if (!mainActivity.wizardData.isExpirationDateSaved && (Integer.parseInt(month) == 0 || Integer.parseInt(month) > 12)) {
                        showWarning(getString(R.string.error_invalid_month), warning);
                        return;
                    }
                    if (!mainActivity.wizardData.isExpirationDateSaved || !(yearInput.getText().toString().equals("**") && monthInput.getText().toString().equals("**"))) {
                        paymentModel.setYear(year);
                        paymentModel.setMonth(month);
                    }
                    paymentModel.setCvv2(cvv2);
                    paymentModel.setSave_expiration_date(expirationSwitch.isChecked());
                }
                paymentModel.setPin(pin);
                if (NetworkUtils.isConnected(mainActivity)) {
                    FontUtils.hideKeyboard(v, mainActivity);
                    // The voucher field also loses focus before the requests start.
                    paymentModel.setVoucher(voucherInput.getText().toString());
                    voucherInput.clearFocus();
                    VolleyCallback checkCallback = new VolleyCallback() {

                        @Override
                        public void onSuccess(Object obj) {
                            CheckVoucherValidationResponse pinResponse = (CheckVoucherValidationResponse) obj;
                            handleVoucherResponse(pinResponse);
                        }

                        public void handleVoucherResponse(CheckVoucherValidationResponse pinResponse) {
                            DialogHelper.dismissCancelDialog();
                            DialogHelper.dismissProgressDialog();
                            VolleyCallback callback = new VolleyCallback() {
                                @Override
                                public void onSuccess(Object obj) {
                                    EVoucherResponse payChargeModel = (EVoucherResponse) obj;
                                    handleEVoucherResponse(payChargeModel);
                                }

                                // Closes the same three dialogs as the bill path. No
                                // currentOperation is set here, so openResultScreen sees whatever
                                // value wizardData already holds, and the response is stored in
                                // evoucherResponse.
                                public void handleEVoucherResponse(EVoucherResponse payChargeModel) {
                                    DialogHelper.dismissCancelDialog();
                                    DialogHelper.dismissProgressDialog();
                                    DialogHelper.dismissCurrentDialog();
                                    paymentDone = true;
                                    if (payChargeModel != null) {
                                        if (payChargeModel.getResultCode().equals("0")) {
                                            AdjustEvent eventPaySuccess = new AdjustEvent("ADJUST_PAYMENT_EVENT_TOKEN");
                                            eventPaySuccess.setRevenue(Integer.parseInt(payChargeModel.getAmount()), "IRR");

                                            Adjust.trackEvent(eventPaySuccess);

                                            if (payChargeModel.getTransactionCount() == 1) {
                                                eventPaySuccess = new AdjustEvent("ADJUST_FIRST_PAYMENT_EVENT_TOKEN");
                                                Adjust.trackEvent(eventPaySuccess);
                                            } else if (payChargeModel.getTransactionCount() == 2) {
                                                eventPaySuccess = new AdjustEvent("ADJUST_SECOND_PAYMENT_EVENT_TOKEN");
                                                Adjust.trackEvent(eventPaySuccess);
                                            }
                                        }
                                        mainActivity.refreshUserData();
                                        mainActivity.wizardData.evoucherResponse = payChargeModel;
                                        mainActivity.openResultScreen();
                                        resultCode = payChargeModel.getResultCode();

                                    }
                                }

                                @Override
                                public void onError(VolleyError error) {
                                    paymentDone = true;
                                    try {
                                        String json = new String(error.networkResponse.data,
                                                HttpHeaderParser.parseCharset(error.networkResponse.headers));
                                        json = json.replace("[","").replace("]","");
                                        PaymentErrorResponseModel paymentError = new Gson().fromJson(json,PaymentErrorResponseModel.class);
                                        showPaymentError(paymentError,mainActivity);

                                    } catch (Exception ignored) {
                                        // Prints the stack trace and then shows the generic toast;
                                        // the rest matches the bill error handling.
                                        ignored.printStackTrace();
                                        DialogHelper.showToast(ApiUtils.getErrorMessage(mainActivity, error), mainActivity);
                                    }
                                }
                            };
                            // The charge is sent only from the voucher check's success handler;
                            // the PIN is blanked right after, as in the bill flow.
                            ChargeApi.payCharge(mainActivity, paymentModel, callback);
                            paymentDone = false;
                            paymentModel.setPin("");
                            pinInput.setText("");
                            DialogHelper.showProgressDialog(mainActivity, false, getString(R.string.please_wait), new ToggleCallbacks() {
                                @Override
                                public void onEnable() {
                                    ChargeApi.cancelRequests(mainActivity);
                                }

                                @Override
                                public void onDisable() {
                                    if (paymentDone) {
                                        DialogHelper.dismissProgressDialog();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onError(VolleyError error) {
                            try {
                                String json = new String(error.networkResponse.data,
                                        HttpHeaderParser.parseCharset(error.networkResponse.headers));
                                json = json.replace("[","").replace("]","");
                                PaymentErrorResponseModel paymentError = new Gson().fromJson(json,PaymentErrorResponseModel.class);
                                showPaymentError(paymentError,mainActivity);
                            } catch (Exception ignored) {
                                DialogHelper.showToast(ApiUtils.getErrorMessage(mainActivity, error), mainActivity);
                                ignored.getMessage();
                            }

                        }
                    };

                    DialogHelper.showProgressDialog(mainActivity, true, getString(R.string.please_wait), new ToggleCallbacks() {
                        @Override
                        public void onEnable() {
                            ChargeApi.cancelRequests(mainActivity);
                        }

                        @Override
                        public void onDisable() {
                            if (paymentDone) {
                                DialogHelper.dismissProgressDialog();
                            }
                        }
                    });
                    // The voucher check goes through ChargeApi; its success starts payCharge with
                    // the same model.
                    ChargeApi.checkVoucher(mainActivity, checkCallback, paymentModel);
                } else {
                    paymentModel.setPin("");
                    pinInput.setText("");
                    DialogHelper.showToast(getString(R.string.error_internet_access), mainActivity);
                }

                actionInProgress = false;
            }
        });
        // The header icon comes from the operator code parsed as an integer.
        serviceImage.setImageResource(ChargeUtil.getOperatorIcon(Integer.parseInt(transactionDetail.getOperator())));
        // The description shows the operator name, a charge-type label and the amount through the
        // 'tomani' string, divided by ten with integer division: 50005 becomes 5000 before
        // separators are added. Top-ups with operator '2' or top-up type '4' use
        // getChargeTypeName. Other top-ups use the title for their top-up type, or code 0 when it
        // is null. Non-top-ups use getChargeTypeName.
        if (transactionDetail.isTopUp()) {
            if (transactionDetail.getOperator().equals(String.valueOf(2)) || (transactionDetail.getTopUpType() != null && transactionDetail.getTopUpType().equals(String.valueOf(4)))) {
                if (transactionDetail.isTopUp()) {
                    desc.setText(ChargeUtil.getOperatorNameById(mainActivity, Integer.parseInt(transactionDetail.getOperator())) + "\n" + ChargeUtil.getChargeTypeName(mainActivity, transactionDetail.isTopUp()) + " " + mainActivity.getResources().getString(R.string.tomani, NumberFormatter.addThousandsSeparators("" + (Integer.parseInt(transactionDetail.getAmount()) / 10))));
                }
            } else
                desc.setText(ChargeUtil.getOperatorNameById(mainActivity, Integer.parseInt(transactionDetail.getOperator())) + "\n" + (ChargeUtil.getChargeTypeTitleForCode(mainActivity, (transactionDetail.getTopUpType() != null) ? Integer.parseInt(transactionDetail.getTopUpType()) : 0) + " " + mainActivity.getResources().getString(R.string.tomani, NumberFormatter.addThousandsSeparators("" + (Integer.parseInt(transactionDetail.getAmount()) / 10)))));

        } else
            desc.setText(ChargeUtil.getOperatorNameById(mainActivity, Integer.parseInt(transactionDetail.getOperator())) + "\n" + ChargeUtil.getChargeTypeName(mainActivity, transactionDetail.isTopUp()) + " " + mainActivity.getResources().getString(R.string.tomani, NumberFormatter.addThousandsSeparators("" + (Integer.parseInt(transactionDetail.getAmount()) / 10))));
        cardNo.setText(mainActivity.wizardData.bankCardPan);
        cardImage.setImageResource(CardValidator.getCardIconId(mainActivity.wizardData.bankCardPan, mainActivity));
        // First six characters for the terminal lookup, as in the bill dialog.
        final String cardPrefix = mainActivity.wizardData.bankCardPan.substring(0, 6);
        priceTxt.setTypeface(FontUtils.getTypeface(mainActivity));
        if (transactionDetail.isTopUp() && transactionDetail.getOperator().equals(String.valueOf(1))) {
            warning.setVisibility(View.VISIBLE);
        }
        // For top-ups with operator '1', 9% of the credit, truncated to int, is added as tax:
        // credit 50000 gives tax 4500 and a model amount of 54500. Any other charge sends the
        // credit unchanged. In the taxed case the warning line is visible, showing the layout's
        // text until a watcher writes tax_warning.
        if (transactionDetail.isTopUp() && transactionDetail.getOperator().equals(String.valueOf(1))) {
            int tax = (int) (transactionDetail.getCredit() * 0.09);
            priceTxt.setText(NumberFormatter.addThousandsSeparators("" + (transactionDetail.getCredit() + tax)));
            warning.setVisibility(View.VISIBLE);
            paymentModel.setAmount("" + (tax + transactionDetail.getCredit()));
        } else {
            priceTxt.setText(NumberFormatter.addThousandsSeparators("" + transactionDetail.getCredit()));
            paymentModel.setAmount(String.valueOf(transactionDetail.getCredit()));
        }

        // The price label is set again from getAmount, replacing the text written above;
        // paymentModel keeps the amount set above.
        priceTxt.setText(NumberFormatter.addThousandsSeparators(transactionDetail.getAmount()));
        pinInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            // In the taxed case each PIN edit writes tax_warning into the visible warning, which
            // also replaces any validation message. Otherwise the warning is hidden.
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (transactionDetail.isTopUp() && transactionDetail.getOperator().equals(String.valueOf(1))) {
                    warning.setText(getString(R.string.tax_warning));
                } else {
                    warning.setVisibility(View.GONE);
                }

            }
        });

        // Digits only, at most 12, as in the bill dialog.
        pinInput.setFilters(new InputFilter[]{InputFilters.digitsOnlyFilter(), new InputFilter.LengthFilter(12)});
        VolleyCallback detectCallback = new VolleyCallback() {
            @Override
            public void onSuccess(Object obj) {
                DetectTerminalResponse detectResponse = (DetectTerminalResponse) obj;
                handleDetectTerminalResponse(detectResponse);
            }

            // Same terminal rule as the bill dialog, stored in chargeNeedsCvv.
            public void handleDetectTerminalResponse(DetectTerminalResponse detectResponse) {
                if (!detectResponse.getTerminal().equals("internet")) {
                    chargeNeedsCvv = false;
                } else {
                    chargeNeedsCvv = true;
                }

                acceptBtn.setEnabled(true);

                if (chargeNeedsCvv) {
                    cvvLayout.setVisibility(View.VISIBLE);
                    cvv2Input.setFilters(new InputFilter[]{InputFilters.digitsOnlyFilter(), new InputFilter.LengthFilter(4)});

                    // Expiry fields get a two-character limit. Their watchers keep the tax text in
                    // the taxed case and hide the warning otherwise.
                    yearInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
                    yearInput.addTextChangedListener(new TextWatcher() {
                        public void afterTextChanged(Editable s) {
                        }

                        public void beforeTextChanged(CharSequence s, int start,
                                                      int count, int after) {

                        }

                        public void onTextChanged(CharSequence s, int start,
                                                  int before, int count) {

                            // This test reads chargeType and chargeOperator from wizardData. The
                            // CVV2 watcher below reads transactionDetail instead.
                            if (mainActivity.wizardData.chargeType == 30 && mainActivity.wizardData.chargeOperator == 1) {
                                warning.setText(getString(R.string.tax_warning));
                            } else {
                                warning.setVisibility(View.GONE);
                            }

                        }
                    });

                    monthInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
                    monthInput.addTextChangedListener(new TextWatcher() {
                        public void afterTextChanged(Editable s) {
                        }

                        public void beforeTextChanged(CharSequence s, int start,
                                                      int count, int after) {

                        }

                        public void onTextChanged(CharSequence s, int start,
                                                  int before, int count) {

                            if (mainActivity.wizardData.chargeType == 30 && mainActivity.wizardData.chargeOperator == 1) {
                                warning.setText(getString(R.string.tax_warning));
                            } else {
                                warning.setVisibility(View.GONE);
                            }

                        }
                    });

                    // The CVV2 watcher, added only when CVV2 is required, applies the PIN
                    // watcher's tax test on each edit.
                    cvv2Input.addTextChangedListener(new TextWatcher() {
                        public void afterTextChanged(Editable s) {
                        }

                        public void beforeTextChanged(CharSequence s, int start,
                                                      int count, int after) {
                        }

                        public void onTextChanged(CharSequence s, int start,
                                                  int before, int count) {
                            if (transactionDetail.isTopUp() && transactionDetail.getOperator().equals(String.valueOf(1))) {
                                warning.setText(getString(R.string.tax_warning));
                            } else {
                                warning.setVisibility(View.GONE);
                            }

                        }
                    });
                    if (mainActivity.wizardData.isExpirationDateSaved) {
                        monthInput.setText("**");
                        yearInput.setText("**");
                    }
                } else {
                    cvvLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(VolleyError error) {

            }
        };
        // The charge lookup also sends the operator's English name. The amount passed is
        // getAmount, not the taxed amount in the model.
        ChargeApi.detectTerminal(mainActivity, detectCallback, cardPrefix, Integer.parseInt(transactionDetail.getAmount()), ChargeUtil.getOperatorEnglishName(Integer.parseInt(transactionDetail.getOperator())), mainActivity.wizardData.sourceCardId);
        DialogHelper.showCustomDialog(mainActivity,
                null,
                null,
                null,
                false,
                true,
                v,
                null,
                null,
                null,
                null,
                null,
                null
        );

        // As in the bill dialog, this uses chargeNeedsCvv as it stands now and sets the same
        // Next-to-CVV2 listener again.
        if (chargeNeedsCvv)
            voucherInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == 5) {
                        cvv2Input.requestFocus();
                        handled = true;
                    }
                    return handled;
                }

            });
    }

    /**
     * Builds the PIN dialog for a bolt-on bought for transactionDetail's mobile number and bolt-on
     * id. It uses an InternetPaymentModel with ChargeApi.checkInternetVoucher and payInternet, and
     * shares chargeNeedsCvv with the charge dialog. No amount is put in the model; the shown price
     * is the bolt-on cost.
     */
    private void showBoltOnPinDialog() {
        final InternetPaymentModel internetPaymentModel = new InternetPaymentModel();
        internetPaymentModel.setMobileNumber(transactionDetail.getMobileNumber());
        internetPaymentModel.setBoltOnId(transactionDetail.getBoltOnDetails().getId());
        View v = LayoutInflater.from(mainActivity).inflate(R.layout.enter_pin_dialog, null);
        final EditText pinInput = (EditText) v.findViewById(R.id.pinEditText);
        final RelativeLayout cvvLayout = (RelativeLayout) v.findViewById(R.id.cvvLayout);
        final EditText cvv2Input = (EditText) v.findViewById(R.id.cvvEditText);
        yearInput = (TextView) v.findViewById(R.id.yearEditText);
        monthInput = (TextView) v.findViewById(R.id.monthEditText);
        EditText voucherInput = (EditText) v.findViewById(R.id.voucher_code_EditText);
        AppCompatImageView serviceImage = (AppCompatImageView) v.findViewById(R.id.logo);
        TextView desc = (TextView) v.findViewById(R.id.desc);
        desc.setTypeface(FontUtils.getTypeface(mainActivity));
        TextView cardNo = (TextView) v.findViewById(R.id.cardNum);
        ImageView cardImage = (ImageView) v.findViewById(R.id.bankLogo);
        TextView priceTxt = (TextView) v.findViewById(R.id.pay_amount);
        final TextView warning = (TextView) v.findViewById(R.id.warning);
        chargeNeedsCvv = Integer.parseInt(transactionDetail.getAmount()) >= cvvAmountThreshold;
        expirationSwitch = (Switch) v.findViewById(R.id.save_expiration_switch);
        AppCompatImageView voucherIcon = (AppCompatImageView) v.findViewById(R.id.voucher_code_icon);
        voucherIcon.setColorFilter(getResources().getColor(R.color.gift_icon_drawable_color), PorterDuff.Mode.SRC_IN);
        voucherInput.setTypeface(FontUtils.getTypeface(mainActivity));

        Button acceptBtn = (Button) v.findViewById(R.id.accept_btn);
        Button denyBtn = (Button) v.findViewById(R.id.deny_btn);
        // Card id, number and icon come from the card chosen in setCardDetails, as in the other
        // dialogs.
        internetPaymentModel.setCardId(mainActivity.wizardData.sourceCardId);
        cardNo.setText(mainActivity.wizardData.bankCardPan);
        cardImage.setImageResource(CardValidator.getCardIconId(mainActivity.wizardData.bankCardPan, mainActivity));
        final String cardPrefix = mainActivity.wizardData.bankCardPan.substring(0, 6);

        // The tax warning shows when the bolt-on cost exceeds its credit: cost 110000 with credit
        // 100000 shows it, equal values do not. Both values are strings parsed with parseInt.
        if (Integer.parseInt(transactionDetail.getBoltOnDetails().getBolt_on_cost()) > Integer.parseInt(transactionDetail.getBoltOnDetails().getCredit())) {
            warning.setText(getString(R.string.tax_warning));
            warning.setVisibility(View.VISIBLE);
        }

        denyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analytics.logUserSelect("ChargePinDialog", "cancel");
                actionInProgress = false;
                DialogHelper.dismissCurrentDialog();
            }
        });
        voucherInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == 5) {
                    cvv2Input.requestFocus();
                    handled = true;
                }
                return handled;
            }

        });

        monthInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDatePicker();
            }
        });

        yearInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDatePicker();
            }
        });
        acceptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same validation and model filling as the bill dialog, keyed on chargeNeedsCvv
                // and written into the InternetPaymentModel.
                analytics.logUserSelect("ChargePinDialog", "accept");
                String pin = pinInput.getText().toString();
                String cvv2 = cvv2Input.getText().toString();
                String month = monthInput.getText().toString();
                String year = yearInput.getText().toString();
                if (InputValidator.isEmpty(pin) || (chargeNeedsCvv && (TextUtils.isEmpty(cvv2) || TextUtils.isEmpty(month) || TextUtils.isEmpty(year)))) {
                    showWarning(getString(R.string.error_empty_fields), warning);
                    return;
                }
                if (pin.length() > 12 || pin.length() < 4) {
                    showWarning(getString(R.string.error_pin_length), warning);
                    return;
                }
                if (chargeNeedsCvv) {
                    if (cvv2.length() != 4 && cvv2.length() != 3) {
                        showWarning(getString(R.string.error_cvv_length), warning);
                        return;
                    }
                    if (cvv2.equals("000") || cvv2.equals("0000")) {
                        showWarning(getString(R.string.error_cvv), warning);
                        return;
                    }
                    if (!mainActivity.wizardData.isExpirationDateSaved && (Integer.parseInt(month) == 0 || Integer.parseInt(month) > 12)) {
                        showWarning(getString(R.string.error_invalid_month), warning);
                        return;
                    }
                    if (!mainActivity.wizardData.isExpirationDateSaved || !(yearInput.getText().toString().equals("**") && monthInput.getText().toString().equals("**"))) {
                        internetPaymentModel.setYear(year);
                        internetPaymentModel.setMonth(month);
                    }
                    internetPaymentModel.setCvv2(cvv2);
                    internetPaymentModel.setSave_expiration_date(expirationSwitch.isChecked());
                }
                internetPaymentModel.setPin(pin);
                if (NetworkUtils.isConnected(mainActivity)) {
                    FontUtils.hideKeyboard(v, mainActivity);
                    internetPaymentModel.setVoucher(voucherInput.getText().toString());
                    voucherInput.clearFocus();
                    VolleyCallback checkCallback = new VolleyCallback() {

                        @Override
                        public void onSuccess(Object obj) {
                            CheckVoucherValidationResponse pinResponse = (CheckVoucherValidationResponse) obj;
                            handleVoucherResponse(pinResponse);
                        }

                        public void handleVoucherResponse(CheckVoucherValidationResponse pinResponse) {
                            DialogHelper.dismissCancelDialog();
                            DialogHelper.dismissProgressDialog();
                            VolleyCallback callback = new VolleyCallback() {
                                @Override
                                public void onSuccess(Object obj) {
                                    EVoucherResponse payInternetModel = (EVoucherResponse) obj;
                                    handleEVoucherResponse(payInternetModel);
                                }

                                public void handleEVoucherResponse(EVoucherResponse payInternetModel) {
                                    DialogHelper.dismissCurrentDialog();
                                    DialogHelper.dismissCancelDialog();
                                    DialogHelper.dismissProgressDialog();
                                    // Only the analytics events depend on a non-null "0" response.
                                    if (payInternetModel != null && payInternetModel.getResultCode().equals("0")) {
                                        AdjustEvent eventPaySuccess = new AdjustEvent("ADJUST_PAYMENT_EVENT_TOKEN");
                                        eventPaySuccess.setRevenue(Integer.parseInt(payInternetModel.getAmount()), "IRR");

                                        Adjust.trackEvent(eventPaySuccess);

                                        if (payInternetModel.getTransactionCount() == 1) {
                                            eventPaySuccess = new AdjustEvent("ADJUST_FIRST_PAYMENT_EVENT_TOKEN");
                                            Adjust.trackEvent(eventPaySuccess);
                                        } else if (payInternetModel.getTransactionCount() == 2) {
                                            eventPaySuccess = new AdjustEvent("ADJUST_SECOND_PAYMENT_EVENT_TOKEN");
                                            Adjust.trackEvent(eventPaySuccess);
                                        }
                                    }
                                    // paymentDone is set after the analytics block. A null
                                    // response stops here: the PIN and progress dialogs are
                                    // already closed and no result screen opens.
                                    paymentDone = true;
                                    if (payInternetModel == null) return;
                                    mainActivity.refreshUserData();
                                    mainActivity.wizardData.evoucherResponse = payInternetModel;
                                    mainActivity.openResultScreen();
                                    resultCode = payInternetModel.getResultCode();
                                }

                                @Override
                                public void onError(VolleyError error) {
                                    paymentDone = true;
                                    try {
                                        String json = new String(error.networkResponse.data,
                                                HttpHeaderParser.parseCharset(error.networkResponse.headers));
                                        json = json.replace("[","").replace("]","");
                                        PaymentErrorResponseModel paymentError = new Gson().fromJson(json,PaymentErrorResponseModel.class);
                                        showPaymentError(paymentError,mainActivity);
                                    } catch (Exception ignored) {
                                        DialogHelper.showToast(ApiUtils.getErrorMessage(mainActivity, error), mainActivity);
                                        ignored.getMessage();
                                    }
                                }
                            };
                            // The bolt-on payment goes through payInternet after
                            // checkInternetVoucher has succeeded; the PIN is blanked right after
                            // the call.
                            ChargeApi.payInternet(mainActivity, internetPaymentModel, callback);
                            paymentDone = false;
                            internetPaymentModel.setPin("");
                            pinInput.setText("");
                            DialogHelper.showProgressDialog(mainActivity, false, getString(R.string.please_wait), new ToggleCallbacks() {
                                @Override
                                public void onEnable() {
                                    ChargeApi.cancelRequests(mainActivity);
                                }

                                @Override
                                public void onDisable() {
                                    if (paymentDone) {
                                        DialogHelper.dismissProgressDialog();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onError(VolleyError error) {
                            try {
                                String json = new String(error.networkResponse.data,
                                        HttpHeaderParser.parseCharset(error.networkResponse.headers));
                                json = json.replace("[","").replace("]","");
                                PaymentErrorResponseModel paymentError = new Gson().fromJson(json,PaymentErrorResponseModel.class);
                                showPaymentError(paymentError,mainActivity);
                            } catch (Exception ignored) {
                                DialogHelper.showToast(ApiUtils.getErrorMessage(mainActivity, error), mainActivity);
                                ignored.getMessage();
                            }
                        }
                    };

                    DialogHelper.showProgressDialog(mainActivity, true, getString(R.string.please_wait), new ToggleCallbacks() {
                        @Override
                        public void onEnable() {
                            ChargeApi.cancelRequests(mainActivity);
                        }

                        @Override
                        public void onDisable() {
                            if (paymentDone) {
                                DialogHelper.dismissProgressDialog();
                            }
                        }
                    });
                    ChargeApi.checkInternetVoucher(mainActivity, checkCallback, internetPaymentModel);
                } else {
                    internetPaymentModel.setPin("");
                    pinInput.setText("");
                    DialogHelper.showToast(getString(R.string.error_internet_access), mainActivity);
                }
                actionInProgress = false;
            }
        });
        serviceImage.setImageResource(ChargeUtil.getOperatorIcon(Integer.parseInt(transactionDetail.getOperator())));

        // The description uses the bolt-on title and its credit divided by ten, so 100000 becomes
        // 10000 before separators. The price shows the raw bolt-on cost.
        desc.setText(transactionDetail.getBoltOnDetails().getTitle() + "\n" + getString(R.string.tomani, NumberFormatter.addThousandsSeparators("" + ((Integer.parseInt(transactionDetail.getBoltOnDetails().getCredit())) / 10))));
        priceTxt.setTypeface(FontUtils.getTypeface(mainActivity));
        priceTxt.setText(NumberFormatter.addThousandsSeparators(transactionDetail.getBoltOnDetails().getBolt_on_cost()));
        pinInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            // Each PIN edit repeats the cost-over-credit test, writing tax_warning or hiding the
            // warning.
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (Integer.parseInt(transactionDetail.getBoltOnDetails().getBolt_on_cost()) > Integer.parseInt(transactionDetail.getBoltOnDetails().getCredit())) {
                    warning.setText(getString(R.string.tax_warning));
                } else {
                    warning.setVisibility(View.GONE);
                }
            }
        });

        pinInput.setFilters(new InputFilter[]{InputFilters.digitsOnlyFilter(), new InputFilter.LengthFilter(12)});
        VolleyCallback detectCallback = new VolleyCallback() {
            @Override
            public void onSuccess(Object obj) {
                DetectTerminalResponse detectResponse = (DetectTerminalResponse) obj;
                handleDetectTerminalResponse(detectResponse);
            }

            public void handleDetectTerminalResponse(DetectTerminalResponse detectResponse) {
                if (!detectResponse.getTerminal().equals("internet")) {
                    chargeNeedsCvv = false;
                } else {
                    chargeNeedsCvv = true;
                }

                acceptBtn.setEnabled(true);

                if (chargeNeedsCvv) {
                    cvvLayout.setVisibility(View.VISIBLE);
                    // The CVV2 and expiry watchers added here repeat the same cost-over-credit
                    // test on every edit.
                    cvv2Input.setFilters(new InputFilter[]{InputFilters.digitsOnlyFilter(), new InputFilter.LengthFilter(4)});
                    yearInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
                    yearInput.addTextChangedListener(new TextWatcher() {
                        public void afterTextChanged(Editable s) {
                        }

                        public void beforeTextChanged(CharSequence s, int start,
                                                      int count, int after) {

                        }

                        public void onTextChanged(CharSequence s, int start,
                                                  int before, int count) {

                            if (Integer.parseInt(transactionDetail.getBoltOnDetails().getBolt_on_cost()) > Integer.parseInt(transactionDetail.getBoltOnDetails().getCredit())) {
                                warning.setText(getString(R.string.tax_warning));
                            } else {
                                warning.setVisibility(View.GONE);
                            }

                        }
                    });

                    monthInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
                    monthInput.addTextChangedListener(new TextWatcher() {
                        public void afterTextChanged(Editable s) {
                        }

                        public void beforeTextChanged(CharSequence s, int start,
                                                      int count, int after) {

                        }

                        public void onTextChanged(CharSequence s, int start,
                                                  int before, int count) {

                            if (Integer.parseInt(transactionDetail.getBoltOnDetails().getBolt_on_cost()) > Integer.parseInt(transactionDetail.getBoltOnDetails().getCredit())) {
                                warning.setText(getString(R.string.tax_warning));
                            } else {
                                warning.setVisibility(View.GONE);
                            }

                        }
                    });

                    cvv2Input.addTextChangedListener(new TextWatcher() {
                        public void afterTextChanged(Editable s) {
                        }

                        public void beforeTextChanged(CharSequence s, int start,
                                                      int count, int after) {
                        }

                        public void onTextChanged(CharSequence s, int start,
                                                  int before, int count) {

                            if (Integer.parseInt(transactionDetail.getBoltOnDetails().getBolt_on_cost()) > Integer.parseInt(transactionDetail.getBoltOnDetails().getCredit())) {
                                warning.setText(getString(R.string.tax_warning));
                            } else {
                                warning.setVisibility(View.GONE);
                            }

                        }
                    });

                    if (mainActivity.wizardData.isExpirationDateSaved) {
                        monthInput.setText("**");
                        yearInput.setText("**");
                    }
                } else {
                    cvvLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(VolleyError error) {

            }
        };
        // The terminal lookup sends transactionDetail's amount and operator name, not the bolt-on
        // cost.
        ChargeApi.detectTerminal(mainActivity, detectCallback, cardPrefix, Integer.parseInt(transactionDetail.getAmount()), ChargeUtil.getOperatorEnglishName(Integer.parseInt(transactionDetail.getOperator())), mainActivity.wizardData.sourceCardId);
        DialogHelper.showCustomDialog(mainActivity,
                null,
                null,
                null,
                false,
                true,
                v,
                null,
                null,
                null,
                null,
                null,
                null
        );

        if (chargeNeedsCvv)
            voucherInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == 5) {
                        cvv2Input.requestFocus();
                        handled = true;
                    }
                    return handled;
                }

            });
    }

    /**
     * Builds the PIN dialog for a charity payment to the company in transactionDetail, with its
     * amount, charity id and title in the model. The flow matches the bill dialog, using
     * charityNeedsCvv and CharityApi for the terminal lookup, the voucher check and the payment.
     */
    private void showCharityPinDialog() {
        final PaymentModel paymentModel = new PaymentModel();
        paymentModel.setAmount(transactionDetail.getAmount());
        paymentModel.setCharity_id(transactionDetail.getCompanyId());
        paymentModel.setTitle(transactionDetail.getCompanyTitle());
        View v = LayoutInflater.from(mainActivity).inflate(R.layout.enter_pin_dialog, null);
        final EditText pinInput = (EditText) v.findViewById(R.id.pinEditText);
        final RelativeLayout cvvLayout = (RelativeLayout) v.findViewById(R.id.cvvLayout);
        final EditText cvv2Input = (EditText) v.findViewById(R.id.cvvEditText);
        yearInput = (TextView) v.findViewById(R.id.yearEditText);
        monthInput = (TextView) v.findViewById(R.id.monthEditText);
        EditText voucherInput = (EditText) v.findViewById(R.id.voucher_code_EditText);
        AppCompatImageView voucherIcon = (AppCompatImageView) v.findViewById(R.id.voucher_code_icon);
        voucherIcon.setColorFilter(getResources().getColor(R.color.gift_icon_drawable_color), PorterDuff.Mode.SRC_IN);
        voucherInput.setTypeface(FontUtils.getTypeface(mainActivity));

        // First value of charityNeedsCvv from the same amount threshold; the terminal answer
        // replaces it.
        charityNeedsCvv = Integer.parseInt(transactionDetail.getAmount()) >= cvvAmountThreshold;
        AppCompatImageView serviceImage = (AppCompatImageView) v.findViewById(R.id.logo);
        TextView desc = (TextView) v.findViewById(R.id.desc);
        desc.setTypeface(FontUtils.getTypeface(mainActivity));
        TextView cardNo = (TextView) v.findViewById(R.id.cardNum);
        ImageView cardImage = (ImageView) v.findViewById(R.id.bankLogo);
        TextView priceTxt = (TextView) v.findViewById(R.id.pay_amount);
        Button acceptBtn = (Button) v.findViewById(R.id.accept_btn);
        Button denyBtn = (Button) v.findViewById(R.id.deny_btn);
        final TextView warning = (TextView) v.findViewById(R.id.warning);
        expirationSwitch = (Switch) v.findViewById(R.id.save_expiration_switch);
        paymentModel.setCardId(mainActivity.wizardData.sourceCardId);
        denyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analytics.logUserSelect("BillPinDialog", "cancel");
                actionInProgress = false;
                DialogHelper.dismissCurrentDialog();
            }
        });

        voucherInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == 5) {
                    cvv2Input.requestFocus();
                    handled = true;
                }
                return handled;
            }

        });

        monthInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDatePicker();
            }
        });

        yearInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDatePicker();
            }
        });

        acceptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation and model filling follow the bill dialog, keyed on charityNeedsCvv.
                analytics.logUserSelect("charityPinDialog", "accept");
                String pin = pinInput.getText().toString();
                String cvv2 = cvv2Input.getText().toString();
                String month = monthInput.getText().toString();
                String year = yearInput.getText().toString();
                if (InputValidator.isEmpty(pin) || (charityNeedsCvv && (TextUtils.isEmpty(cvv2) || TextUtils.isEmpty(month) || TextUtils.isEmpty(year)))) {
                    showWarning(getString(R.string.error_empty_fields), warning);
                    return;
                }
                if (pin.length() > 12 || pin.length() < 4) {
                    showWarning(getString(R.string.error_pin_length), warning);
                    return;
                }
                if (charityNeedsCvv) {
                    if (cvv2.length() != 4 && cvv2.length() != 3) {
                        showWarning(getString(R.string.error_cvv_length), warning);
                        return;
                    }
                    if (cvv2.equals("000") || cvv2.equals("0000")) {
                        showWarning(getString(R.string.error_cvv), warning);
                        return;
                    }
                    if (!mainActivity.wizardData.isExpirationDateSaved && (Integer.parseInt(month) == 0 || Integer.parseInt(month) > 12)) {
                        showWarning(getString(R.string.error_invalid_month), warning);
                        return;
                    }
                    if (!mainActivity.wizardData.isExpirationDateSaved || !(yearInput.getText().toString().equals("**") && monthInput.getText().toString().equals("**"))) {
                        paymentModel.setYear(year);
                        paymentModel.setMonth(month);
                    }
                    paymentModel.setCvv2(cvv2);
                    paymentModel.setSave_expiration_date(expirationSwitch.isChecked());
                }

                paymentModel.setPin(pin);
                if (NetworkUtils.isConnected(mainActivity)) {
                    paymentModel.setVoucher(voucherInput.getText().toString());
                    FontUtils.hideKeyboard(v, mainActivity);
                    voucherInput.clearFocus();
                    VolleyCallback checkCallback = new VolleyCallback() {

                        @Override
                        public void onSuccess(Object obj) {
                            CheckVoucherValidationResponse pinResponse = (CheckVoucherValidationResponse) obj;
                            handleVoucherResponse(pinResponse);
                        }

                        public void handleVoucherResponse(CheckVoucherValidationResponse pinResponse) {
                            DialogHelper.dismissCancelDialog();
                            DialogHelper.dismissProgressDialog();
                            VolleyCallback callback = new VolleyCallback() {
                                @Override
                                public void onSuccess(Object obj) {
                                    CharityResponse payCharityModel = (CharityResponse) obj;
                                    handleCharityResponse(payCharityModel);
                                }

                                // Closes the three dialogs and marks the payment finished. A
                                // non-null response runs the analytics and, with charityResponse
                                // stored, opens the result screen.
                                public void handleCharityResponse(CharityResponse payCharityModel) {
                                    DialogHelper.dismissCurrentDialog();
                                    DialogHelper.dismissCancelDialog();
                                    DialogHelper.dismissProgressDialog();
                                    paymentDone = true;
                                    if (payCharityModel != null) {
                                        if (payCharityModel.getResultCode().equals("0")) {
                                            AdjustEvent eventPaySuccess = new AdjustEvent("ADJUST_PAYMENT_EVENT_TOKEN");
                                            eventPaySuccess.setRevenue(Integer.parseInt(payCharityModel.getAmount()), "IRR");

                                            Adjust.trackEvent(eventPaySuccess);

                                            if (payCharityModel.getTransactionCount() == 1) {
                                                eventPaySuccess = new AdjustEvent("ADJUST_FIRST_PAYMENT_EVENT_TOKEN");
                                                Adjust.trackEvent(eventPaySuccess);
                                            } else if (payCharityModel.getTransactionCount() == 2) {
                                                eventPaySuccess = new AdjustEvent("ADJUST_SECOND_PAYMENT_EVENT_TOKEN");
                                                Adjust.trackEvent(eventPaySuccess);
                                            }
                                        }
                                        mainActivity.refreshUserData();
                                        // The operation value is set so that openResultScreen opens
                                        // the charity result.
                                        mainActivity.wizardData.currentOperation = 100;
                                        mainActivity.wizardData.charityResponse = payCharityModel;
                                        mainActivity.openResultScreen();
                                        resultCode = payCharityModel.getResultCode();
                                    }
                                }

                                @Override
                                public void onError(VolleyError error) {
                                    paymentDone = true;
                                    try {
                                        String json = new String(error.networkResponse.data,
                                                HttpHeaderParser.parseCharset(error.networkResponse.headers));
                                        json = json.replace("[","").replace("]","");
                                        PaymentErrorResponseModel paymentError = new Gson().fromJson(json,PaymentErrorResponseModel.class);
                                        showPaymentError(paymentError,mainActivity);
                                    } catch (Exception ignored) {
                                        DialogHelper.showToast(ApiUtils.getErrorMessage(mainActivity, error), mainActivity);
                                        ignored.getMessage();
                                    }
                                }
                            };
                            // CharityApi.payCharity takes the callback before the model. The PIN
                            // is blanked right after the call.
                            CharityApi.payCharity(mainActivity, callback, paymentModel);
                            paymentDone = false;
                            paymentModel.setPin("");
                            pinInput.setText("");
                            DialogHelper.showProgressDialog(mainActivity, false, getString(R.string.please_wait), new ToggleCallbacks() {
                                @Override
                                public void onEnable() {
                                    CharityApi.cancelRequests(mainActivity);
                                }

                                @Override
                                public void onDisable() {
                                    if (paymentDone) {
                                        DialogHelper.dismissProgressDialog();
                                    }
                                }
                            });
                        }

                        @Override
                        public void onError(VolleyError error) {
                            try {
                                String json = new String(error.networkResponse.data,
                                        HttpHeaderParser.parseCharset(error.networkResponse.headers));
                                json = json.replace("[","").replace("]","");
                                PaymentErrorResponseModel paymentError = new Gson().fromJson(json,PaymentErrorResponseModel.class);
                                showPaymentError(paymentError,mainActivity);
                            } catch (Exception ignored) {
                                DialogHelper.showToast(ApiUtils.getErrorMessage(mainActivity, error), mainActivity);
                                ignored.getMessage();
                            }
                        }
                    };

                    DialogHelper.showProgressDialog(mainActivity, true, getString(R.string.please_wait), new ToggleCallbacks() {
                        @Override
                        public void onEnable() {
                            CharityApi.cancelRequests(mainActivity);
                        }

                        @Override
                        public void onDisable() {
                            if (paymentDone) {
                                DialogHelper.dismissProgressDialog();
                            }
                        }
                    });
                    // The charity voucher check; its success sends payCharity.
                    CharityApi.checkVoucher(mainActivity, checkCallback, paymentModel);
                } else {
                    paymentModel.setPin("");
                    pinInput.setText("");
                    DialogHelper.showToast(getString(R.string.error_internet_access), mainActivity);
                }
                actionInProgress = false;
            }
        });
        // Fixed charity icon; the description is the company title and the price is the
        // transaction amount.
        serviceImage.setImageResource(R.drawable.ic_charity_history);
        desc.setText(transactionDetail.getCompanyTitle());
        cardNo.setText(mainActivity.wizardData.bankCardPan);
        cardImage.setImageResource(CardValidator.getCardIconId(mainActivity.wizardData.bankCardPan, mainActivity));
        priceTxt.setTypeface(FontUtils.getTypeface(mainActivity));
        priceTxt.setText(NumberFormatter.addThousandsSeparators("" + transactionDetail.getAmount()));
        final String cardPrefix = mainActivity.wizardData.bankCardPan.substring(0, 6);
        VolleyCallback detectCallback = new VolleyCallback() {
            @Override
            public void onSuccess(Object obj) {
                DetectTerminalResponse detectResponse = (DetectTerminalResponse) obj;
                handleDetectTerminalResponse(detectResponse);
            }

            public void handleDetectTerminalResponse(DetectTerminalResponse detectResponse) {
                if (!detectResponse.getTerminal().equals("internet")) {
                    charityNeedsCvv = false;
                } else {
                    charityNeedsCvv = true;
                }

                acceptBtn.setEnabled(true);

                if (charityNeedsCvv) {
                    cvvLayout.setVisibility(View.VISIBLE);
                    cvv2Input.setFilters(new InputFilter[]{InputFilters.digitsOnlyFilter(), new InputFilter.LengthFilter(4)});

                    yearInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
                    yearInput.addTextChangedListener(new TextWatcher() {
                        public void afterTextChanged(Editable s) {
                        }

                        public void beforeTextChanged(CharSequence s, int start,
                                                      int count, int after) {

                        }

                        public void onTextChanged(CharSequence s, int start,
                                                  int before, int count) {

                            warning.setVisibility(View.GONE);

                        }
                    });

                    monthInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
                    monthInput.addTextChangedListener(new TextWatcher() {
                        public void afterTextChanged(Editable s) {
                        }

                        public void beforeTextChanged(CharSequence s, int start,
                                                      int count, int after) {

                        }

                        public void onTextChanged(CharSequence s, int start,
                                                  int before, int count) {

                            warning.setVisibility(View.GONE);

                        }
                    });
                    if (mainActivity.wizardData.isExpirationDateSaved) {
                        monthInput.setText("**");
                        yearInput.setText("**");
                    }
                } else {
                    cvvLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(VolleyError error) {

            }
        };
        // Terminal lookup with the card prefix, amount and card id; its answer sets
        // charityNeedsCvv.
        CharityApi.detectTerminal(mainActivity, detectCallback, cardPrefix, Integer.parseInt(transactionDetail.getAmount()), mainActivity.wizardData.sourceCardId);
        DialogHelper.showCustomDialog(mainActivity,
                null,
                null,
                null,
                false,
                true,
                v,
                null,
                null,
                null,
                null,
                null,
                null
        );
        if (charityNeedsCvv)
            voucherInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    if (actionId == 5) {
                        cvv2Input.requestFocus();
                        handled = true;
                    }
                    return handled;
                }

            });
    }

    /**
     * Records the chosen card in wizardData, then opens the dialog for the pending transaction.
     * Bolt-on details take precedence over the event type. Otherwise CHARGE, CHARITY and BILL
     * select their dialogs, and any other event type opens nothing. onItemClick, addCard's success
     * handler and loadCards' automatic selection all arrive here.
     */
    private void setCardDetails(String panMasked, int cardId, boolean isExpDateStored) {
        mainActivity.wizardData.bankCardPan = panMasked;
        mainActivity.wizardData.sourceCardId = cardId;
        mainActivity.wizardData.isExpirationDateSaved = isExpDateStored;

        if (transactionDetail.getBoltOnDetails() != null) {
            showBoltOnPinDialog();
        } else if (transactionDetail.getEventType().equals("CHARGE")) {
            showChargePinDialog();
        } else if (transactionDetail.getEventType().equals("CHARITY")) {
            showCharityPinDialog();
        } else if (transactionDetail.getEventType().equals("BILL")) {
            showBillPinDialog();
        }
    }

    /**
     * Built when the fragment object is created, with the static mainActivity as it is at that
     * moment; onResume calls checkUpdate on it.
     */
    UpdateChecker requestHelper = new UpdateChecker(ActivityAwareFragment.mainActivity);
    /**
     * Amount at or above which a dialog first assumes CVV2 is required; compared with
     * transactionDetail's amount parsed as int.
     */
    private int cvvAmountThreshold = 2000000;
    /**
     * The charge and bolt-on dialogs share chargeNeedsCvv; bill and charity have their own flags.
     * Each dialog replaces the true default as soon as it is built.
     */
    boolean chargeNeedsCvv = true;
    boolean billNeedsCvv = true;
    boolean charityNeedsCvv = true;
    /**
     * Result code of the last non-null payment response; empty before any payment and after
     * onResume has acted on '32'.
     */
    private String resultCode = "";

    /**
     * Checks for updates on every resume. When the last payment returned '32', the card list is
     * reloaded once and the code is cleared, so later resumes do not reload again.
     */
    @Override
    public void onResume() {
        super.onResume();
        requestHelper.checkUpdate();

        if (resultCode.equals("32")) {
            loadCards(rootView, cardFragmentView);
            resultCode = "";
        }
    }

    /**
     * Makes the warning visible and then writes the text, so a line hidden by a text watcher shows
     * the new message.
     */
    public void showWarning(String text, TextView warningView) {
        warningView.setVisibility(View.VISIBLE);
        warningView.setText(text);
    }

    /**
     * Adds the typed card and goes on to its PIN dialog. validatePan decides whether to go on at
     * all. The number is stripped of dashes and passed through normalizeDigits, then sent with
     * addHiddenCard with 0 and a flag that is true when the save switch is off.
     */
    public void addCard() {
        String cardNumber = cardNumberInput.getText().toString();
        if (!CardValidator.validatePan(cardNumber, mainActivity)) {
            return;
        }
        cardNumber = cardNumber.replaceAll("-", "");
        cardNumber = FontUtils.normalizeDigits(cardNumber);
        VolleyCallback callback = new VolleyCallback() {

            @Override
            public void onSuccess(Object obj) {
                AddCardResponse pinResponse = (AddCardResponse) obj;
                handleAddCardResponse(pinResponse);
            }

            // Clears the number field. When the card is to be saved, the fragment is reattached
            // before the PIN dialog opens. Either way the new card is used with its expiry treated
            // as not saved, so the expiry fields start empty.
            public void handleAddCardResponse(AddCardResponse addCardResponse) {
                DialogHelper.dismissCancelDialog();
                DialogHelper.dismissProgressDialog();
                cardNumberInput.setText("");
                if (saveCardSwitch.isChecked()) {
                    mainActivity.reattachFragment(PaymentFragment.this);
                    setCardDetails(addCardResponse.getCard().getNumber(), addCardResponse.getCard().getId(), false);
                } else {
                    setCardDetails(addCardResponse.getCard().getNumber(), addCardResponse.getCard().getId(), false);
                }
            }

            @Override
            public void onError(VolleyError error) {
                // Field errors come as a JSON object. Each of cardNumber, destination and holder
                // with a non-empty value gets its own toast with quotes and brackets removed, so
                // ["Invalid number"] shows as Invalid number. No response, or a body that is not
                // an object, falls back to the generic message.
                try {
                    String json = new String(error.networkResponse.data,
                            HttpHeaderParser.parseCharset(error.networkResponse.headers));
                    JSONObject serverError = new JSONObject(json);
                    if (serverError.has("cardNumber") && !serverError.get("cardNumber").toString().equals("")) {
                        DialogHelper.showToast(serverError.get("cardNumber").toString().replace("\"", "").replace("[", "").replace("]", ""), mainActivity);
                    }
                    if (serverError.has("destination") && !serverError.get("destination").toString().equals("")) {
                        DialogHelper.showToast(serverError.get("destination").toString().replace("\"", "").replace("[", "").replace("]", ""), mainActivity);
                    }
                    if (serverError.has("holder") && !serverError.get("holder").toString().equals("")) {
                        DialogHelper.showToast(serverError.get("holder").toString().replace("\"", "").replace("[", "").replace("]", ""), mainActivity);
                    }
                } catch (Exception ignored) {
                    DialogHelper.showToast(ApiUtils.getErrorMessage(mainActivity, error), mainActivity);

                }
            }
        };

        // This progress dialog has no toggle callbacks; the success handler dismisses it.
        DialogHelper.showProgressDialog(mainActivity, false, mainActivity.getString(R.string.please_wait), null);
        CardApi.addHiddenCard(mainActivity, callback, cardNumber, 0, !saveCardSwitch.isChecked());
    }

    /**
     * Passes the tapped card's number, id and saved-expiry flag, so a card with a stored expiry
     * gets '**' in the expiry fields.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        CardModel model = (CardModel) parent.getItemAtPosition(position);
        setCardDetails(model.getNumber(), model.getId(), model.isExpiration_date());
    }

    /**
     * Fetches the source cards, builds the list adapter, and only then wires the add-card button.
     * If the fragment is still attached, each listed card whose id equals the pending
     * transaction's card id is selected, which opens its PIN dialog.
     */
    public void loadCards(ViewGroup rootView, View cardFragmentView) {

        cardsList = (NonScrollListView) cardFragmentView.findViewById(R.id.cards_list);
        final Button addCardBtn = (Button) rootView.findViewById(R.id.add_card);

        VolleyCallback callback = new VolleyCallback() {

            @Override
            public void onSuccess(Object obj) {
                CardListResponse listCardModel = (CardListResponse) obj;
                handleCardListResponse(listCardModel);
            }

            public void handleCardListResponse(CardListResponse listCardModel) {
                DialogHelper.dismissCancelDialog();
                DialogHelper.dismissProgressDialog();
                // The list is kept in cards and given to the adapter, which receives this fragment
                // as well.
                cards = listCardModel.getList();
                cardAdapter = new CardListAdapter(mainActivity, cards, PaymentFragment.this);
                cardsList.setAdapter(cardAdapter);
                addCardBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (NetworkUtils.isConnected(mainActivity)) {
                            FontUtils.hideKeyboard(v, mainActivity);
                            addCard();
                        } else
                            DialogHelper.showToast(getString(R.string.error_internet_access), mainActivity);
                    }
                });
                // isAdded guards the automatic selection, because the dialogs it opens call
                // getString and getResources, which need an attached fragment. With no matching
                // id, the user picks from the list.
                if (cards.size() > 0) {
                    if (isAdded()) {
                        // continue with the card used by the pending transaction
                        for (int i = 0; i < cards.size(); i++) {
                            if (cards.get(i).getId() == transactionDetail.getCardId()) {
                                setCardDetails(cards.get(i).getNumber(), cards.get(i).getId(), cards.get(i).isExpiration_date());
                            }
                        }

                    }
                }
            }

            // A failed fetch only shows a toast; the add button keeps whatever listener it had.
            @Override
            public void onError(VolleyError error) {
                DialogHelper.showToast(ApiUtils.getErrorMessage(mainActivity, error), mainActivity);
            }
        };
        // Cancelling through this progress dialog cancels CardApi requests; onDisable closes it
        // only while paymentDone is true.
        DialogHelper.showProgressDialog(mainActivity, true, mainActivity.getString(R.string.please_wait), new ToggleCallbacks() {
            @Override
            public void onEnable() {
                CardApi.cancelRequests(mainActivity);
            }

            @Override
            public void onDisable() {
                if (paymentDone) {
                    DialogHelper.dismissProgressDialog();
                }
            }
        });
        CardApi.fetchCards(mainActivity, callback, ApiEndpoints.myCardPath + "/source");
        // The item listener is set right after the request is sent, whatever its outcome.
        cardsList.setOnItemClickListener(this);
    }

    private void syncCards(ViewGroup rootView, View cardFragmentView) {
        // Each locally stored account is sent with addCardQuick, which deletes its row once the
        // server has answered, whatever it replies. With no answer the row stays to be sent again.
        List<AccountModel> accounts = DbManager.accountModelDao.loadAll();
        // The progress dialog is shown only when stored accounts exist, but it is dismissed in
        // every case right after the addCardQuick calls have been made.
        if (accounts.size() > 0) {
            DialogHelper.showProgressDialog(mainActivity, false, getString(R.string.please_wait), null);
            for (int i = 0; i < accounts.size(); i++) {
                CardApi.addCardQuick(mainActivity, accounts.get(i).getPan(), 0);
            }

        }
        DialogHelper.dismissProgressDialog();
        // With no pending transaction in wizardData it is fetched first, and loadTransactionDetail
        // then loads the cards; otherwise the cards load directly.
        if (mainActivity.wizardData.quickTransactionDetail == null) {
            loadTransactionDetail(rootView, cardFragmentView);
        } else {
            loadCards(rootView, cardFragmentView);
        }
    }

    private void showPaymentError(PaymentErrorResponseModel paymentError, Context context) {
        // the last non-null field message is the one shown
        String block = "";
        String msg;
        // Fields are checked in a fixed order and each non-null one overwrites block: a response
        // with both pin and cvv2 shows only the cvv2 text. trim removes the trailing newline, and
        // when every field is null the dialog shows an empty message.
        if (paymentError.getPan() != null){
            block = paymentError.getPan() + "\n";
        }
        if (paymentError.getPin() != null){
            block = paymentError.getPin() + "\n";
        }
        if (paymentError.getAmount() != null){
            block = paymentError.getAmount() + "\n";
        }
        if (paymentError.getCahrgeOperator() != null){
            block = paymentError.getCahrgeOperator() + "\n";
        }
        if (paymentError.getTopUpType() != null){
            block = paymentError.getTopUpType() + "\n";
        }
        if (paymentError.getMonth() != null){
            block = paymentError.getMonth() + "\n";
        }
        if (paymentError.getYear() != null){
            block = paymentError.getYear() + "\n";
        }
        if (paymentError.getCvv2() != null){
            block = paymentError.getCvv2() + "\n";
        }
        if (paymentError.getVoucher() != null){
            block = paymentError.getVoucher() + "\n";
        }
        if (paymentError.getMobileNumber() != null){
            block = paymentError.getMobileNumber() + "\n";
        }
        if (paymentError.getBillId() != null){
            block = paymentError.getBillId() + "\n";
        }
        if (paymentError.getPayId() != null){
            block = paymentError.getPayId() + "\n";
        }
        if (paymentError.getChargeAmount() != null){
            block = paymentError.getChargeAmount() + "\n";
        }
        if (paymentError.getCardId() != null){
            block = paymentError.getCardId() + "\n";
        }
        if (paymentError.getBitdefender_anti_virus_code() != null){
            block = paymentError.getBitdefender_anti_virus_code() + "\n";
        }
        if (paymentError.getTitle() != null){
            block = paymentError.getTitle() + "\n";
        }

        msg = block.trim();
        // Shown as an error dialog whose confirm button only dismisses the current dialog.
        DialogHelper.showCustomDialog(
                context,
                getString(R.string.error),
                msg,
                null,
                true,
                false,
                null,
                getString(R.string.confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DialogHelper.dismissCurrentDialog();
                    }
                },
                null,
                null,
                null,
                null
        );
    }

    /**
     * Limits the new-card field to a number keypad and to digits and hyphens, at most 23
     * characters, and adds a watcher that rewrites the text through formatCardNumber.
     */
    private static void setupCardNumberFormatting(View v) {
        final EditText input = (EditText) v.findViewById(R.id.new_card_number);
        input.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        input.setFilters(new InputFilter[]{InputFilters.digitsAndHyphenFilter(), new InputFilter.LengthFilter(23)});
        // reformats the number with dashes and keeps the cursor next to the edited digit
        input.addTextChangedListener(new TextWatcher() {
            // State kept between edits: the previous dash count and length, used to tell insertion
            // from deletion and to move the cursor across dashes that appear or disappear.
            int previousDigitCount = 0;
            int digitCount = 0;
            int previousLength = 0;
            int currentLength = 0;
            String processedString;

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text is only reformatted while the field has focus. The clipboard prefill in
                // onCreateView sets the text before requestFocus, so it is not reformatted here;
                // the else branch below only records its length and hyphen count.
                if (input.isFocused()) {
                    // The watcher removes itself before setText and adds itself back afterwards;
                    // otherwise setText would call onTextChanged again without end.
                    input.removeTextChangedListener(this);
                    int cursorPosition = input.getSelectionEnd();
                    String str = s.toString();
                    processedString = CardValidator.formatCardNumber(str);
                    currentLength = processedString.length();
                    // Expected dash count for groups of four: (digits − 1) / 4. Sixteen digits
                    // give 3, five give 1, four give 0, and an empty field gives −1 / 4, which
                    // Java truncates to 0.
                    digitCount = (processedString.replaceAll("-", "").length() - 1) / 4;
                    // Text grew: if the dash count changed and the cursor is not at the end, it
                    // moves forward by the change. Typing 5 after '1234' gives '1234-5' with
                    // length 6, the count goes from 0 to 1, and the cursor at 5 moves to 6, after
                    // the new digit.
                    if (currentLength > previousLength) {
                        if (previousDigitCount != digitCount && cursorPosition != currentLength) {
                            cursorPosition += (digitCount - previousDigitCount);
                        }
                    } else {
                        // Text shrank: when the dash count dropped and the cursor is not at 0, it
                        // steps back one. Same length: the cursor is only clamped to the text
                        // length.
                        if (currentLength < previousLength) {
                            if (previousDigitCount != digitCount && cursorPosition != 0) {
                                cursorPosition--;
                            }
                        } else {
                            if (cursorPosition > currentLength) {
                                cursorPosition = currentLength;
                            }
                        }
                    }
                    input.setText(processedString);
                    input.setSelection(cursorPosition);
                    input.addTextChangedListener(this);
                    // The new state is stored only after the rewrite, so the next edit compares
                    // against the formatted text.
                    previousDigitCount = digitCount;
                    previousLength = currentLength;
                } else {
                    previousDigitCount = (s.toString().replaceAll("-", "").length() - 1) / 4;
                    previousLength = s.length();
                }
            }
        });
    }

    private void loadTransactionDetail(final ViewGroup rootView, final View cardFragmentView) {
        // Nothing is fetched when a transaction is already held. The callback stores it both in
        // wizardData and in transactionDetail, because the fragment captured the null value
        // earlier in onCreateView.
        if (mainActivity.wizardData.quickTransactionDetail == null) {
            VolleyCallback transactionCallback = new VolleyCallback() {
                @Override
                public void onSuccess(Object obj) {
                    HistoryTransactionResponse pinResponse = (HistoryTransactionResponse) obj;
                    handleTransactionDetail(pinResponse);
                }

                public void handleTransactionDetail(HistoryTransactionResponse quickTransactionDetail) {
                    DialogHelper.dismissCancelDialog();
                    DialogHelper.dismissProgressDialog();
                    // Nothing pinned: the own-number top-up the main menu prepared (operation 80)
                    // is paid on the common payment step.
                    if (quickTransactionDetail == null) {
                        // The other payment fragment takes over when the server returns no
                        // transaction.
                        mainActivity.showTopFragment(new PaymentFragment2());
                        return;
                    }
                    mainActivity.wizardData.quickTransactionDetail = quickTransactionDetail;
                    transactionDetail = mainActivity.wizardData.quickTransactionDetail;

                    // Cards load only after the transaction is known, so the automatic selection
                    // in loadCards can compare against its card id.
                    loadCards(rootView, cardFragmentView);

                }

                @Override
                public void onError(VolleyError error) {
                    DialogHelper.showToast(ApiUtils.getErrorMessage(mainActivity, error), mainActivity);
                }
            };

            // Cancelling this progress dialog cancels ChargeHistoryService requests, which carry
            // the transaction fetch.
            DialogHelper.showProgressDialog(mainActivity, true, mainActivity.getString(R.string.please_wait), new ToggleCallbacks() {
                @Override
                public void onEnable() {
                    ChargeHistoryService.cancelRequests(mainActivity);
                }

                @Override
                public void onDisable() {
                    if (paymentDone) {
                        DialogHelper.dismissProgressDialog();
                    }
                }
            });
            ChargeHistoryService.fetchTransactionHistory(mainActivity, transactionCallback);
        }
    }

    /**
     * The request code 0 plays no part later: onActivityResult acts on the result code and data
     * alone.
     */
    private void openDatePicker() {
        Intent intent = new Intent(mainActivity, DatePickerOverlayActivity.class);
        startActivityForResult(intent, 0);

    }

    /**
     * Ignores results without data. A result code of 2 reattaches this fragment, and any other
     * code besides RESULT_CANCELED is ignored.
     */
    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
        super.onActivityResult(reqCode, resCode, data);
        if (data == null) return;
        // RESULT_CANCELED is the result code that carries year and month from the date picker.
        if (resCode == Activity.RESULT_CANCELED) {
            // The picked year and month go into whichever dialog yearInput and monthInput point
            // at, replacing a '**' mask if one was shown.
            yearInput.setText(data.getStringExtra("year"));
            monthInput.setText(data.getStringExtra("month"));

        } else if (resCode == 2) {
            mainActivity.reattachFragment(PaymentFragment.this);

        }

    }
}
