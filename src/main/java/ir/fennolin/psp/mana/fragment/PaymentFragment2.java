/*
 * Lets the user choose or add a paying bank card and then pay for one of six kinds of purchase
 * (bill, charge, internet package, charity, insurance, anti-virus) through a PIN dialog. Picking a
 * listed card and adding a new one both end in startPayment, which stores the card in the
 * activity's shared wizardData and opens the dialog for wizardData.currentOperation; each dialog
 * reads its amount and display data from that same wizardData. Each dialog calls a detectTerminal
 * method to set its terminal flag. On confirm it validates the PIN, plus CVV2 and expiry when the
 * flag is set, and then chains a voucher check and the payment request. Success handlers write the
 * response into wizardData, open the activity's result screen and keep the result code, which
 * onResume checks before reloading the card list. The shared fields waiting, monthView, yearView
 * and saveExpirationSwitch link the dialogs, their progress dialogs and the date picker result.
 */
package ir.fennolin.psp.mana.fragment;

import android.app.Activity;
import android.app.Fragment;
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
import android.view.inputmethod.EditorInfo;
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
import ir.fennolin.psp.mana.api.AntiVirusApi;
import ir.fennolin.psp.mana.api.BillApi;
import ir.fennolin.psp.mana.api.CardApi;
import ir.fennolin.psp.mana.api.CharityApi;
import ir.fennolin.psp.mana.api.ChargeApi;
import ir.fennolin.psp.mana.api.InsuranceService;
import ir.fennolin.psp.mana.api.UpdateChecker;
import ir.fennolin.psp.mana.application.ApiEndpoints;
import ir.fennolin.psp.mana.callback.ToggleCallbacks;
import ir.fennolin.psp.mana.component.NonScrollListView;
import ir.fennolin.psp.mana.dao.AccountModel;
import ir.fennolin.psp.mana.dao.DbManager;
import ir.fennolin.psp.mana.filter.InputFilters;
import ir.fennolin.psp.mana.firebase.AnalyticsTracker;
import ir.fennolin.psp.mana.model.AddCardResponse;
import ir.fennolin.psp.mana.model.AntiVirusResponse;
import ir.fennolin.psp.mana.model.BillResponse;
import ir.fennolin.psp.mana.model.CardListResponse;
import ir.fennolin.psp.mana.model.CardModel;
import ir.fennolin.psp.mana.model.CharityResponse;
import ir.fennolin.psp.mana.model.CheckVoucherValidationResponse;
import ir.fennolin.psp.mana.model.DetectTerminalResponse;
import ir.fennolin.psp.mana.model.EVoucherResponse;
import ir.fennolin.psp.mana.model.InsuranceResponse;
import ir.fennolin.psp.mana.model.InternetPaymentModel;
import ir.fennolin.psp.mana.model.PaymentErrorResponseModel;
import ir.fennolin.psp.mana.model.PaymentModel;
import ir.fennolin.psp.mana.networking.volley.VolleyCallback;
import ir.fennolin.psp.mana.util.BillIdentifier;
import ir.fennolin.psp.mana.util.CardValidator;
import ir.fennolin.psp.mana.util.ChargeUtil;
import ir.fennolin.psp.mana.util.DialogHelper;
import ir.fennolin.psp.mana.util.ApiUtils;
import ir.fennolin.psp.mana.util.FontUtils;
import ir.fennolin.psp.mana.util.InputValidator;
import ir.fennolin.psp.mana.util.NetworkUtils;
import ir.fennolin.psp.mana.util.NumberFormatter;
import ir.fennolin.psp.mana.util.PrefsHelper;

import java.util.List;

import org.json.JSONObject;

/**
 * Card-selection screen built on BottomFragment, whose mainActivity and actionInProgress members
 * it uses throughout. It is registered as the card list's item click listener, so tapping a saved
 * card goes through onItemClick to startPayment. Every dialog method below is private and is
 * reached only through startPayment.
 */
public class PaymentFragment2 extends BottomFragment implements AdapterView.OnItemClickListener {


    /**
     * Created in onCreate and used only for logUserSelect calls from the focus, cancel and confirm
     * handlers.
     */
    AnalyticsTracker analytics;
    /**
     * Created in onCreate; its checkUpdate runs on every onResume.
     */
    UpdateChecker presenter;
    /**
     * Per-flow terminal flags, read by that flow's confirm handler to decide whether CVV2, month
     * and year are required and sent. Each dialog seeds its flag from amountThreshold (the
     * anti-virus dialog does not), and the detectTerminal callback then overwrites it with whether
     * the reported terminal equals "internet". The charge and internet dialogs share
     * chargeInternetTerminal.
     */
    boolean chargeInternetTerminal = true;
    boolean billInternetTerminal = true;
    boolean charityInternetTerminal = true;
    boolean insuranceInternetTerminal = true;
    boolean antiVirusInternetTerminal = true;
    /**
     * Set to false when a payment request is queued and set back to true by that payment's
     * callback, on success or error. The progress dialogs' onDisable callbacks dismiss only while
     * it is true. It starts false and is not reset before a voucher check, so a voucher-check
     * progress dialog sees the value left by the last payment. The card-list progress dialog in
     * loadCards also reads it.
     */
    private boolean waiting;
    /**
     * Entry field for a new card number. It carries two watchers, the list filter added in
     * onCreateView and the hyphen formatter from attachCardNumberFormatter. addCard reads its text
     * and clears it on success.
     */
    private EditText cardNumberEditText;
    private ViewGroup rootView;
    private View cardFragmentView;
    /**
     * These are fields rather than locals because onActivityResult writes the picked date into
     * them. Each dialog reassigns them to its own freshly inflated views, so they point at the
     * most recently opened dialog.
     */
    private TextView yearView, monthView;
    /**
     * Reassigned by each dialog, like monthView and yearView. Its checked state is sent as
     * save_expiration_date only when that flow's terminal flag is set.
     */
    private Switch saveExpirationSwitch;
    /**
     * Read twice by addCard: its inverse is sent to addHiddenCard, and on success a checked switch
     * also reattaches this fragment before the payment dialog opens.
     */
    private Switch saveCardSwitch;
    private ScrollView cardsScrollView;
    /**
     * Result code of the last payment response. It starts as "", so the equals test in onResume
     * needs no null check, and onResume resets it to "" after acting on it.
     */
    private String resultCode = "";
    /**
     * Null until the first card list loads; the card-number watcher checks for that before
     * filtering.
     */
    CardListAdapter cardAdapter;
    NonScrollListView cardsList;
    /**
     * Replaced by loadCards on each successful fetch, and the same list is handed to the new
     * adapter.
     */
    List<CardModel> cards;
    /**
     * Amounts at or above this value seed a flow's terminal flag as true before detectTerminal
     * answers. 2500000 gives true, 1999999 gives false, and exactly 2000000 gives true because the
     * test is >=. The comparison uses whatever units each flow's amount is in.
     */
    private int amountThreshold = 2000000;

    /**
     * Makes the dialog's warning line visible with the given message. The watchers on the PIN,
     * CVV2, month and year fields hide it again on the next edit, or in the taxed-charge and
     * costly-internet cases replace its text with the tax warning.
     */
    public  void showError(String errorMessage, TextView warning) {
        warning.setVisibility(View.VISIBLE);
        warning.setText(errorMessage);
    }

    /**
     * Builds the analytics tracker and update checker once per fragment instance, before
     * onCreateView and onResume use them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        analytics = new AnalyticsTracker(mainActivity);
        presenter = new UpdateChecker(mainActivity);
    }

    /**
     * Builds the card screen, starts loading the card list, wires the card-number field and scroll
     * view, and may prefill the field from the clipboard.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = (ViewGroup) inflater.inflate(R.layout.base_fragment, container, false);

        // With attachToRoot true, LayoutInflater.inflate returns the root it attached to. So
        // cardFragmentView is the same ViewGroup as rootView, and findViewById through either one
        // searches the whole inflated tree.
        cardFragmentView = inflater.inflate(R.layout.bank_card_fragment, rootView, true);

        // Runs before the views below are wired. The card list arrives through loadCards'
        // callback, so cardAdapter may still be null while the rest of this method runs.
        clearAccountsAndLoadCards(rootView, cardFragmentView);

        cardNumberEditText = (EditText) cardFragmentView.findViewById(R.id.new_card_number);
        cardNumberEditText.setTypeface(FontUtils.getTypeface(mainActivity));
        saveCardSwitch = (Switch) rootView.findViewById(R.id.save_card);

        cardNumberEditText.setTypeface(FontUtils.getTypeface(mainActivity));

        // This watcher is added before the formatter watcher, so on each focused edit it first
        // filters with the raw text. The formatter's setText then fires it again with the
        // hyphenated text, and that second pass sets the filter that remains.
        cardNumberEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Filtering is skipped until the first list has arrived.
                if (cardAdapter != null) {
                    cardAdapter.getFilter().filter(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        cardNumberEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                if (hasFocus) {
                    // Logs a bankCardSearch selection each time the field gains focus. The
                    // clipboard prefill's requestFocus below can trigger it too.
                    analytics.logUserSelect("bankCardSearch", "34");
                }

            }
        });

        // Looks the field up again by id inside rootView and adds the hyphen-formatting watcher as
        // its second watcher.
        attachCardNumberFormatter(rootView);

        cardsScrollView = (ScrollView) cardFragmentView.findViewById(R.id.cards_scroll_view);

        // Hides the keyboard when the card list is touched. Returning false leaves the event
        // unconsumed, so the scroll view still scrolls.
        cardsScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                FontUtils.hideKeyboard(v, mainActivity);

                return false;
            }
        });

        // A card number copied to the clipboard is offered once.
        if (PrefsHelper.getString(mainActivity, "CARDNUMCLIP") == null ||
                (!PrefsHelper.getString(mainActivity, "CARDNUMCLIP")
                        .equals(FontUtils.getClipboardText(mainActivity)))) {

            // The clipboard text is stored before its length is checked. A clipboard value that is
            // not a card number is therefore also recorded, and it is not examined again until the
            // clipboard changes.
            PrefsHelper.putString(mainActivity, "CARDNUMCLIP", FontUtils.getClipboardText(mainActivity));

            // Only text accepted by isPanLengthValid is placed in the field, formatted with
            // dashes.
            if (CardValidator.isPanLengthValid(FontUtils.getClipboardText(mainActivity))) {

                // setText runs before requestFocus. Unless the field already has focus, the
                // formatter watcher takes its unfocused branch and only records this text's hyphen
                // count and length as its baseline.
                cardNumberEditText.setText(CardValidator.formatCardNumber(FontUtils.getClipboardText(mainActivity)));
                cardNumberEditText.requestFocus();
                FontUtils.showKeyboard(cardNumberEditText, mainActivity);
            }
        }


        return rootView;
    }

    /**
     * Shows the bill payment dialog for the selected card.
     */
    private void showBillPinDialog() {

        // Request model for the bill flow, filled from wizardData before the dialog opens. The
        // confirm handler later adds the PIN, the voucher and, for an internet terminal, CVV2 and
        // expiry.
        final PaymentModel paymentModel = new PaymentModel();

        // billAmount is a String here. It is also parsed with Integer.parseInt for the terminal
        // flag and for detectTerminal, so it must hold a decimal integer within int range.
        paymentModel.setAmount(mainActivity.wizardData.billAmount);
        // The request gets the PAN without dashes, while the dialog shows bankCardPan as stored.
        paymentModel.setPan(CardValidator.stripDashes(mainActivity.wizardData.bankCardPan));
        // The bankCardPan is the pan of the card which user has selected or entered.
        paymentModel.setCardId(mainActivity.wizardData.sourceCardId);
        paymentModel.setBillId(mainActivity.wizardData.billNumber);
        paymentModel.setPayId(mainActivity.wizardData.billPaymentNumber);

        // Inflated without a parent; DialogHelper.showCustomDialog hosts it further down.
        View pinView = LayoutInflater.from(mainActivity).inflate(R.layout.enter_pin_dialog, null);

        final EditText pin = (EditText) pinView.findViewById(R.id.pinEditText);
        final RelativeLayout cvvLayout = (RelativeLayout) pinView.findViewById(R.id.cvvLayout);
        final EditText cvv2 = (EditText) pinView.findViewById(R.id.cvvEditText);
        // Repoints the shared date fields at this dialog, so a date returned by the picker lands
        // here.
        yearView = (TextView) pinView.findViewById(R.id.yearEditText);
        monthView = (TextView) pinView.findViewById(R.id.monthEditText);
        final EditText voucherCode = (EditText) pinView.findViewById(R.id.voucher_code_EditText);
        final AppCompatImageView voucherCodeIcon = (AppCompatImageView) pinView.findViewById(R.id.voucher_code_icon);

        // Tints the voucher icon with the gift colour using SRC_IN, so the colour covers only the
        // icon's own shape.
        voucherCodeIcon.setColorFilter(getResources().getColor(R.color.gift_icon_drawable_color), PorterDuff.Mode.SRC_IN);
        voucherCode.setTypeface(FontUtils.getTypeface(mainActivity));

        // Provisional value until the detectTerminal callback replaces it: "2500000" gives true
        // and "150000" gives false.
        billInternetTerminal = Integer.parseInt(mainActivity.wizardData.billAmount) >= amountThreshold;

        final AppCompatImageView logo = (AppCompatImageView) pinView.findViewById(R.id.logo);
        final TextView desc = (TextView) pinView.findViewById(R.id.desc);
        desc.setTypeface(FontUtils.getTypeface(mainActivity));
        final TextView cardNum = (TextView) pinView.findViewById(R.id.cardNum);
        final ImageView bankLogo = (ImageView) pinView.findViewById(R.id.bankLogo);
        final TextView amountView = (TextView) pinView.findViewById(R.id.pay_amount);
        final Button btnConfirm = (Button) pinView.findViewById(R.id.accept_btn);
        final Button btnCancel = (Button) pinView.findViewById(R.id.deny_btn);
        final TextView warning = (TextView) pinView.findViewById(R.id.warning);
        // Its checked state is read only on confirm, and only when billInternetTerminal is true.
        saveExpirationSwitch = (Switch) pinView.findViewById(R.id.save_expiration_switch);

        // Cancel sends nothing. It logs the choice, clears the inherited actionInProgress flag and
        // closes the dialog.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                analytics.logUserSelect("BillPayment", "cancel");
                actionInProgress = false;
                DialogHelper.dismissCurrentDialog();
            }
        });

        // The IME Next action on the voucher field jumps to CVV2. Returning true marks the action
        // consumed, and any other action falls through to the default handling.
        voucherCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean handled = false;

                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    cvv2.requestFocus();
                    handled = true;
                }

                return handled;
            }
        });

        // Month and year are picked in DatePickerOverlayActivity rather than typed. The choice
        // comes back through onActivityResult into monthView and yearView.
        monthView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDatePicker();
            }
        });

        yearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDatePicker();
            }
        });

        // Validates in a fixed order and stops at the first failure: empty fields, PIN length,
        // then (internet terminal only) CVV2 length, an all-zero CVV2 and the month range. The
        // voucher check and payment are chained only after every check passes.
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                analytics.logUserSelect("BillPayment", "accept");

                final String pinStr = pin.getText().toString();
                final String cvv2Str = cvv2.getText().toString();
                String month = monthView.getText().toString();
                String year = yearView.getText().toString();

                // CVV2, month and year are required only when billInternetTerminal is true. When a
                // date is saved, month and year show "**", so those two are not empty.
                if (InputValidator.isEmpty(pinStr) || (billInternetTerminal && (TextUtils.isEmpty(cvv2Str) || TextUtils.isEmpty(month) || TextUtils.isEmpty(year)))) {

                    showError(getString(R.string.error_empty_fields), warning);

                } else if (pinStr.length() > 12 || pinStr.length() < 4) {

                    // The PIN field's filter caps input at 12 digits, so this rejects entries of
                    // one to three digits, such as "123".
                    showError(getString(R.string.error_pin_length),warning);
                } else {

                    if (billInternetTerminal) {// CVV2, month and year are only sent for an internet terminal.

                        // Resets the views to "**" after month and year were already read into
                        // locals, so the masked values are what the saved-date test below sees.
                        if (mainActivity.wizardData.isExpirationDateSaved) {

                            monthView.setText("**");
                            yearView.setText("**");
                        }

                        // The CVV2 filter caps input at four digits, and only three or four are
                        // accepted here; "12" fails with error_cvv_length.
                        if  (cvv2Str.length() == 4 || cvv2Str.length() == 3) {

                            // Rejects "000" and "0000", which pass the length test.
                            if (cvv2Str.equals("000") || cvv2Str.equals("0000")) {

                                showError(getString(R.string.error_cvv),warning);

                                return;
                            }
                            else if (mainActivity.wizardData.isExpirationDateSaved || (Integer.parseInt(month) != 0
                                    && Integer.parseInt(month) <= 12)) {


                                // Whenever isExpirationDateSaved is true, the views were set to
                                // "**" just above, so this test is always met and no month or year
                                // is sent. Only cards without a saved date send the picked values.
                                if (mainActivity.wizardData.isExpirationDateSaved &&
                                        yearView.getText().toString().equals("**") &&
                                        monthView.getText().toString().equals("**")) {
                                    // Do nothing
                                } else {

                                    paymentModel.setYear(year);
                                    paymentModel.setMonth(month);
                                }

                                paymentModel.setCvv2(cvv2Str);
                                // Sent together with CVV2, and only on this internet-terminal
                                // path.
                                paymentModel.setSave_expiration_date(saveExpirationSwitch.isChecked());

                            } else {

                                // Reached only when no date is saved and the month parses to 0 or
                                // to more than 12: "00" and "13" land here, while "07" passes as
                                // 7. The year is never range-checked.
                                showError(getString(R.string.error_invalid_month),warning);

                                return;
                            }

                        } else {
                            showError(getString(R.string.error_cvv_length),warning);

                            return;
                        }
                    }

                    // The PIN is set only after every field check passes. It is blanked again once
                    // payBill is queued after a passed voucher check, or at once when there is no
                    // connection.
                    paymentModel.setPin(pinStr);

                    // Without a connection no request is made. The dialog stays open with the PIN
                    // cleared, so the user can try again.
                    if (NetworkUtils.isConnected(mainActivity)) {

                        // The voucher is sent as typed, so an empty field sends an empty string.
                        paymentModel.setVoucher(voucherCode.getText().toString());

                        FontUtils.hideKeyboard(v, mainActivity);

                        // Stage one of the chain. Its success handler does not inspect the
                        // returned model, so any success goes on to payBill; any error shows the
                        // parsed field errors.
                        final VolleyCallback evoucherCallback = new VolleyCallback() {
                            @Override
                            public void onSuccess(Object model) {
                                handleVoucherResponse((CheckVoucherValidationResponse) model);
                            }

                            void handleVoucherResponse(CheckVoucherValidationResponse model) {
                                // Unlike the other flows, the bill flow closes the PIN dialog
                                // here, as soon as the voucher check succeeds, rather than when
                                // the payment succeeds.
                                DialogHelper.dismissCurrentDialog();
                                DialogHelper.dismissCancelDialog();
                                DialogHelper.dismissProgressDialog();

                                // Stage two. It sets waiting to true first so the progress dialog
                                // can be dismissed, then handles a non-null response; a null
                                // response leaves only the dismissed dialogs.
                                final VolleyCallback billPaymentCallback = new VolleyCallback() {
                                    @Override
                                    public void onSuccess(Object model) {
                                        handleBillResponse((BillResponse) model);
                                    }

                                    void handleBillResponse(BillResponse model) {
                                        DialogHelper.dismissCancelDialog();
                                        DialogHelper.dismissProgressDialog();
                                        waiting = true;
                                        if (model != null) {
                                            // Only result code "0" sends tracking events; any
                                            // other code still goes to the result screen.
                                            if (model.getResultCode().equals("0")) {

                                                AdjustEvent event1 = new AdjustEvent("2g6vls");
                                                // Revenue is the response's amount parsed as an int,
                                                // reported with the ISO currency code IRR.
                                                event1.setRevenue(Integer.parseInt(model.getAmount()), "IRR");
                                                Adjust.trackEvent(event1);
                                                // A transaction count of 1 or 2 sends one extra
                                                // event; any other count sends none.
                                                if (model.getTransactionCount() == 1) {

                                                    Adjust.trackEvent(new AdjustEvent("l3bdr8"));
                                                } else if (model.getTransactionCount() == 2){

                                                    Adjust.trackEvent(new AdjustEvent("66oq68"));
                                                }
                                            }

                                            // The response is assigned after refreshUserData, so
                                            // openResultScreen sees it. Only the bill flow also
                                            // reloads the bill ids with fetchBillIds.
                                            mainActivity.refreshUserData();

                                            mainActivity.wizardData.billResponse = model;
                                            mainActivity.fetchBillIds();
                                            mainActivity.openResultScreen();

                                            // Kept so the next onResume can decide whether to
                                            // reload the card list.
                                            resultCode = model.getResultCode();
                                        }
                                    }

                                    // Both stages parse an error body the same way. Every "[" and
                                    // "]" is removed and the rest is read as one
                                    // PaymentErrorResponseModel, so a body such as [{"pin":"x"}]
                                    // becomes {"pin":"x"}. Brackets inside the messages are
                                    // removed too.
                                    @Override
                                    public void onError(VolleyError error) {
                                        waiting = true;
                                        String json = null;
                                        try {

                                            // An error without a network response, such as a
                                            // Volley timeout, makes this dereference throw. The
                                            // catch turns that into the generic error toast, as it
                                            // does for a body Gson cannot parse.
                                            String responseData = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                                            json = responseData.replace("[", "");
                                            json = json.replace("]", "");
                                            PaymentErrorResponseModel errorResponseModel = new Gson().fromJson(json, PaymentErrorResponseModel.class);

                                            showPaymentError(errorResponseModel, mainActivity);

                                        } catch (Exception e) {

                                            DialogHelper.showToast(ApiUtils.getErrorMessage(mainActivity, error), mainActivity);
                                            e.getMessage();
                                        }
                                    }
                                };

                                // Sends the bill payment with the model built above; its result
                                // arrives in billPaymentCallback.
                                BillApi.payBill(mainActivity, paymentModel, billPaymentCallback);

                                // This is for hiding the input password:
                                paymentModel.setPin("");
                                pin.setText("");

                                // Marks the payment as in flight, so the progress dialog shown
                                // next stays up until a payment callback sets waiting back to
                                // true.
                                waiting = false;

                                // A second progress dialog covers the payment request. Its
                                // onEnable cancels pending BillApi requests, and its onDisable
                                // dismisses it only once waiting is true.
                                DialogHelper.showProgressDialog(mainActivity, false, getString(R.string.please_wait), new ToggleCallbacks() {
                                    @Override
                                    public void onEnable() {

                                        BillApi.cancelRequests(mainActivity);
                                    }

                                    @Override
                                    public void onDisable() {

                                        if (waiting) {

                                            DialogHelper.dismissProgressDialog();
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onError(VolleyError error) {
                                try {

                                    String responseData = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));

                                    String json = responseData.replace("[", "");
                                    json = json.replace("]", "");
                                    PaymentErrorResponseModel errorResponseModel = new Gson().fromJson(json, PaymentErrorResponseModel.class);
                                    showPaymentError(errorResponseModel, mainActivity);

                                } catch (Exception e) {

                                    DialogHelper.showToast(ApiUtils.getErrorMessage(mainActivity, error), mainActivity);
                                    e.getMessage();
                                }
                            }
                        };

                        // Covers the voucher check. waiting is not reset here, so onDisable acts
                        // on the value left by the previous payment (false before any payment); on
                        // success the voucher handler dismisses this dialog itself.
                        DialogHelper.showProgressDialog(mainActivity, true, getString(R.string.please_wait), new ToggleCallbacks() {
                            @Override
                            public void onEnable() {

                                BillApi.cancelRequests(mainActivity);

                            }

                            @Override
                            public void onDisable() {

                                if (waiting) {

                                    DialogHelper.dismissProgressDialog();

                                }
                            }
                        });

                        // Starts the chain; nothing more happens until its callback runs.
                        BillApi.checkVoucher(mainActivity, evoucherCallback, paymentModel);

                    } else {

                        paymentModel.setPin("");
                        pin.setText("");
                        DialogHelper.showToast(getString(R.string.error_internet_access), mainActivity);
                    }

                    // Cleared as soon as the requests are queued or the offline toast is shown.
                    // The validation failures and early returns above leave actionInProgress
                    // unchanged.
                    actionInProgress = false;
                }

            }
        });

        // Dialog header for the bill: the company logo id and the bill-number description from
        // wizardData, then the amount with thousands separators.
        logo.setImageResource(mainActivity.wizardData.billCompanyLogoId);
        desc.setText(BillIdentifier.getBillTypeDescription(mainActivity.wizardData.billNumber));
        cardNum.setText(mainActivity.wizardData.bankCardPan);
        bankLogo.setImageResource(CardValidator.getCardIconId(mainActivity.wizardData.bankCardPan, mainActivity));
        amountView.setTypeface(FontUtils.getTypeface(mainActivity));
        amountView.setText(NumberFormatter.addThousandsSeparators(mainActivity.wizardData.billAmount));

        // The PIN accepts digits only, at most 12 of them; the 4-digit minimum is enforced only on
        // confirm.
        pin.setFilters(new InputFilter[]{InputFilters.digitsOnlyFilter(), new InputFilter.LengthFilter(
                12)}); // The length of pin number is between 4 and 12.
        // Any PIN edit hides the warning line, including one shown by showError.
        pin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                warning.setVisibility(View.GONE);

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The first six characters of bankCardPan, as stored, are sent as the card prefix, so
        // bankCardPan must be at least six characters long.
        String cardPrefix = mainActivity.wizardData.bankCardPan.substring(0, 6);

        // Decides the terminal type for this dialog. On success it overwrites
        // billInternetTerminal. onError is empty, so after a failed lookup the flag keeps its
        // amount-based value and the confirm button is not enabled here.
        final VolleyCallback terminalCallback = new VolleyCallback() {
            @Override
            public void onSuccess(Object model) {
                handleTerminalResponse((DetectTerminalResponse) model);
            }

            void handleTerminalResponse(DetectTerminalResponse model) {

                // Only the exact string "internet" selects an internet terminal; any other value,
                // including one in a different case, gives false.
                billInternetTerminal = model.getTerminal().equals("internet");

                // The confirm button is enabled only here, after a successful terminal lookup.
                btnConfirm.setEnabled(true);

                if (billInternetTerminal) {

                    // CVV2, month and year are only shown for an internet terminal.

                    cvvLayout.setVisibility(View.VISIBLE);

                    // CVV2 accepts digits only, up to four; the three-or-four rule is checked on
                    // confirm.
                    cvv2.setFilters(new InputFilter[]{InputFilters.digitsOnlyFilter(), new InputFilter.LengthFilter(
                            4)});// The length of CVV2 is 3 or 4 which will be checked later.

                    // Month and year get only a two-character limit here, with no digit filter;
                    // the picker is how they are filled.
                    yearView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
                    yearView.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                            warning.setVisibility(View.GONE);
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });

                    monthView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
                    monthView.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                            warning.setVisibility(View.GONE);

                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });

                    cvv2.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                            warning.setVisibility(View.GONE);
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });

                    // With a saved date, "**" is shown instead of a month and year, and the
                    // confirm handler then sends neither.
                    if (mainActivity.wizardData.isExpirationDateSaved) {

                        monthView.setText("**");
                        yearView.setText("**");
                    }

                } else {

                    // A non-internet terminal hides CVV2 and expiry, and since the flag is now
                    // false the confirm handler skips those checks.
                    cvvLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(VolleyError error) {

            }
        };

        // Sends the card prefix, the parsed bill amount and the source card id. The answer sets
        // billInternetTerminal and the CVV2 section.
        BillApi.detectTerminal(mainActivity, terminalCallback, cardPrefix, Integer.parseInt(mainActivity.wizardData.billAmount), mainActivity.wizardData.sourceCardId);

        // Shows pinView as the dialog's content; DialogHelper.dismissCurrentDialog closes it
        // later.
        DialogHelper.showCustomDialog(mainActivity, null, null, null, false, true, pinView, null, null, null, null, null, null);

        // Checked right after the dialog is shown, when the flag holds the amount-based value
        // unless the terminal callback has already run.
        if (billInternetTerminal) {

            voucherCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                    boolean handled = false;

                    if (actionId == EditorInfo.IME_ACTION_NEXT) {

                        cvv2.requestFocus();
                        handled = true;
                    }

                    return handled;
                }
            });
        }
    }

    /**
     * Shows the charge payment dialog for the selected card.
     */
    private void showChargePinDialog() {

        // Request model for the charge flow. Its amount is replaced further down when the 9% tax
        // applies, and the top-up fields are set before the dialog is built.
        final PaymentModel paymentModel = new PaymentModel();

        // chargeAmount is an int. It is compared directly with the threshold and divided by 10 for
        // the description.
        paymentModel.setAmount(String.valueOf(mainActivity.wizardData.chargeAmount));
        paymentModel.setPan(CardValidator.stripDashes(mainActivity.wizardData.bankCardPan)); // The pan of the card which pays the amount.
        paymentModel.setCardId(mainActivity.wizardData.sourceCardId);
        paymentModel.setMobileNumber(mainActivity.wizardData.chargePhoneNumber);
        // A top-up is exactly chargeType 30. The same test also drives the tracking events and the
        // tax case.
        paymentModel.setTopUp(mainActivity.wizardData.chargeType == 30);

        // A top-up to the number stored under "umn" takes its operator from "TARA_OP" when
        // "ISTARA" is set. It also writes that operator back to wizardData, so the logo and
        // description below show it too.
        if (paymentModel.isTopUp() && (paymentModel.getMobileNumber().equals(PrefsHelper.getString(mainActivity, "umn")))) {

            // Consulted only for a top-up to the number stored under "umn"; a missing "ISTARA"
            // counts as false.
            if (PrefsHelper.getBooleanOrDefault(mainActivity, "ISTARA", false)) {

                paymentModel.setChargeOperator(String.valueOf(PrefsHelper.getInt(mainActivity, "TARA_OP")));
                mainActivity.wizardData.chargeOperator = PrefsHelper.getInt(mainActivity, "TARA_OP");
            } else {

                paymentModel.setChargeOperator(String.valueOf(mainActivity.wizardData.chargeOperator));
            }

        } else {

            paymentModel.setChargeOperator(String.valueOf(mainActivity.wizardData.chargeOperator));;
        }

        // The switch copies only the codes 96, 97, 99, 102 and 103 into topUpType as strings, so
        // 97 becomes "97". Any other value, such as 4, leaves topUpType unset. The same local also
        // chooses the description text further down.
        int shaparakChargeType = mainActivity.wizardData.directChargeType;

        switch (shaparakChargeType) {
            case 96 :
                paymentModel.setTopUpType(String.valueOf(96));
                break;
            case 97 :
                paymentModel.setTopUpType(String.valueOf(97));
                break;
            case 99 :
                paymentModel.setTopUpType(String.valueOf(99));
                break;
            case 102 :
                paymentModel.setTopUpType(String.valueOf(102));
                break;
            case 103 :
                paymentModel.setTopUpType(String.valueOf(103));
                break;
        }

        View pinView = LayoutInflater.from(mainActivity).inflate(R.layout.enter_pin_dialog, null);
        final EditText pin = (EditText) pinView.findViewById(R.id.pinEditText);
        final RelativeLayout cvvLayout = (RelativeLayout) pinView.findViewById(R.id.cvvLayout);
        final EditText cvv2 = (EditText) pinView.findViewById(R.id.cvvEditText);
        // Repoints the shared date fields at this dialog's views, as every dialog does.
        yearView = (TextView) pinView.findViewById(R.id.yearEditText);
        monthView = (TextView) pinView.findViewById(R.id.monthEditText);
        final EditText voucherCode = (EditText) pinView.findViewById(R.id.voucher_code_EditText);
        final AppCompatImageView logo = (AppCompatImageView) pinView.findViewById(R.id.logo);
        final TextView desc = (TextView) pinView.findViewById(R.id.desc);
        desc.setTypeface(FontUtils.getTypeface(mainActivity));
        final TextView cardNum = (TextView) pinView.findViewById(R.id.cardNum);
        final ImageView bankLogo = (ImageView) pinView.findViewById(R.id.bankLogo);
        final TextView amountView = (TextView) pinView.findViewById(R.id.pay_amount);
        final TextView warning = (TextView) pinView.findViewById(R.id.warning);

        // Seeded from the untaxed chargeAmount. The tax added further down changes neither this
        // test nor the amount sent to detectTerminal.
        chargeInternetTerminal = mainActivity.wizardData.chargeAmount >= amountThreshold;

        saveExpirationSwitch = (Switch) pinView.findViewById(R.id.save_expiration_switch);

        final AppCompatImageView voucherCodeIcon = (AppCompatImageView) pinView.findViewById(R.id.voucher_code_icon);

        voucherCodeIcon.setColorFilter(getResources().getColor(R.color.gift_icon_drawable_color), PorterDuff.Mode.SRC_IN);
        voucherCode.setTypeface(FontUtils.getTypeface(mainActivity));
        final Button btnConfirm = (Button) pinView.findViewById(R.id.accept_btn);
        Button btnCancel = (Button) pinView.findViewById(R.id.deny_btn);

        // Cancel sends nothing. It logs the choice, clears actionInProgress and closes the dialog.
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                analytics.logUserSelect("ChargePinDialog", "cancel");
                actionInProgress = false;
                DialogHelper.dismissCurrentDialog();
            }
        });

        voucherCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean handled = false;

                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    cvv2.requestFocus();
                    handled = true;
                }

                return handled;
            }
        });

        monthView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openDatePicker();

            }
        });

        yearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openDatePicker();

            }
        });

        // Validates in the same order as the other dialogs, with one difference: this handler does
        // not reset month and year to "**" before the CVV2 checks.
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                analytics.logUserSelect("ChargePinDialog", "accept");

                final String pinStr = pin.getText().toString();
                final String cvv2Str = cvv2.getText().toString();

                String month = monthView.getText().toString();
                String year = yearView.getText().toString();


                if (InputValidator.isEmpty(pinStr) || (chargeInternetTerminal && (TextUtils.isEmpty(cvv2Str) || TextUtils.isEmpty(month) || TextUtils.isEmpty(year)))) {

                    showError(getString(R.string.error_empty_fields),warning);

                } else if (pinStr.length() > 12 || pinStr.length() < 4) {

                    showError(getString(R.string.error_pin_length),warning);

                } else {

                    if (chargeInternetTerminal) {// CVV2, month and year are only sent for an internet terminal.

                        // Without that reset, the test below sees whatever the views show: "**"
                        // from the terminal callback when a date is saved, or a date the user has
                        // picked since.
                        if (cvv2Str.length() == 4 || cvv2Str.length() == 3) {

                            if (cvv2Str.equals("000") || cvv2Str.equals("0000")) {

                                showError(getString(R.string.error_cvv),warning);

                                return;
                            }
                            else if (mainActivity.wizardData.isExpirationDateSaved || (Integer.parseInt(month) != 0 && Integer.parseInt(month) <= 12)) {

                                // Met only while both views still show "**". If the user replaced
                                // a saved date through the picker, the picked month and year are
                                // sent instead, and the month range check is skipped because
                                // isExpirationDateSaved short-circuits it.
                                if (mainActivity.wizardData.isExpirationDateSaved &&
                                        yearView.getText().toString().equals("**") &&
                                        monthView.getText().toString().equals("**")) {
                                    // Do nothing
                                } else {

                                    paymentModel.setYear(year);
                                    paymentModel.setMonth(month);

                                }

                                paymentModel.setCvv2(cvv2Str);
                                paymentModel.setSave_expiration_date(saveExpirationSwitch.isChecked());

                            } else {

                                showError(getString(R.string.error_invalid_month),warning);

                                return;
                            }

                        } else {
                            showError(getString(R.string.error_cvv_length),warning);

                            return;
                        }


                    }

                    // Set after validation; blanked once payCharge is queued, or when offline.
                    paymentModel.setPin(pinStr);

                    if (NetworkUtils.isConnected(mainActivity)) {

                        FontUtils.hideKeyboard(v, mainActivity);

                        // The voucher text is read and the field loses focus before the check
                        // starts.
                        paymentModel.setVoucher(voucherCode.getText().toString());
                        voucherCode.clearFocus();

                        final VolleyCallback evoucherCallback = new VolleyCallback() {
                            @Override
                            public void onSuccess(Object model) {
                                handleVoucherResponse((CheckVoucherValidationResponse) model);
                            }

                            // Unlike the bill flow, the PIN dialog stays open through the voucher
                            // check and closes only when the charge payment answers.
                            void handleVoucherResponse(CheckVoucherValidationResponse model) {

                                DialogHelper.dismissCancelDialog();
                                DialogHelper.dismissProgressDialog();
                                final VolleyCallback evoucherPaymentCallback = new VolleyCallback() {
                                    @Override
                                    public void onSuccess(Object model) {
                                        handleEVoucherResponse((EVoucherResponse) model);
                                    }

                                    // Closes the PIN, cancel and progress dialogs, then sets
                                    // waiting to true so any remaining progress dialog can be
                                    // dismissed.
                                    void handleEVoucherResponse(EVoucherResponse model) {
                                        DialogHelper.dismissCurrentDialog();
                                        DialogHelper.dismissCancelDialog();
                                        DialogHelper.dismissProgressDialog();
                                        waiting = true;

                                        // Reads directChargeType from wizardData again when the
                                        // response arrives, instead of using the value captured
                                        // when the dialog opened.
                                        int shaparakChargeType = mainActivity.wizardData.directChargeType;

                                        if (model != null) {

                                            if (model.getResultCode().equals("0")) {

                                                // A successful top-up (chargeType 30) with direct
                                                // type 4, 96 or 97 sends one revenue event using the
                                                // untaxed chargeAmount, and operation 80 adds a
                                                // second. chargeType 40 sends a different single
                                                // event. Any other combination sends none.
                                                if (mainActivity.wizardData.chargeType == 30 && (shaparakChargeType == 4 || shaparakChargeType == 97 || shaparakChargeType == 96)) {

                                                    AdjustEvent event1 = new AdjustEvent("dicap4");

                                                    event1.setRevenue(mainActivity.wizardData.chargeAmount, "IRR");

                                                    Adjust.trackEvent(event1);

                                                    if (mainActivity.wizardData.currentOperation == 80) {

                                                        AdjustEvent event2 = new AdjustEvent("sg7sne");

                                                        event2.setRevenue(mainActivity.wizardData.chargeAmount, "IRR");

                                                        Adjust.trackEvent(event2);
                                                    }

                                                } else if (mainActivity.wizardData.chargeType == 40){

                                                    AdjustEvent event1 = new AdjustEvent("r7m5qv");

                                                    event1.setRevenue(mainActivity.wizardData.chargeAmount, "IRR");

                                                    Adjust.trackEvent(event1);
                                                }

                                                // As in the bill and charity flows, a transaction
                                                // count of 1 or 2 adds one more event.
                                                if (model.getTransactionCount() == 1) {

                                                    Adjust.trackEvent(new AdjustEvent("l3bdr8"));
                                                } else if (model.getTransactionCount() == 2){

                                                    Adjust.trackEvent(new AdjustEvent("66oq68"));
                                                }


                                            }

                                            // Stored after refreshUserData. Unlike the bill flow,
                                            // no fetchBillIds follows.
                                            mainActivity.refreshUserData();

                                            mainActivity.wizardData.evoucherResponse = model;
                                            mainActivity.openResultScreen();

                                            resultCode = model.getResultCode();
                                        }
                                    }

                                    @Override
                                    public void onError(VolleyError error) {
                                        waiting = true;
                                        String json = null;
                                        try {

                                            String responseData = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));

                                            json = responseData.replace("[", "");
                                            json = json.replace("]", "");
                                            PaymentErrorResponseModel errorResponseModel = new Gson().fromJson(json, PaymentErrorResponseModel.class);
                                            showPaymentError(errorResponseModel, mainActivity);
                                        } catch (Exception e) {

                                            e.printStackTrace();
                                            DialogHelper.showToast(ApiUtils.getErrorMessage(mainActivity, error), mainActivity);

                                        }

                                    }
                                };

                                // Sends the charge payment; its answer arrives in
                                // evoucherPaymentCallback.
                                ChargeApi.payCharge(mainActivity, paymentModel, evoucherPaymentCallback);

                                waiting = false;

                                paymentModel.setPin("");
                                pin.setText("");
                                DialogHelper.showProgressDialog(mainActivity, false, getString(R.string.please_wait), new ToggleCallbacks() {
                                    @Override
                                    public void onEnable() {
                                        ChargeApi.cancelRequests(mainActivity);

                                    }

                                    @Override
                                    public void onDisable() {

                                        if (waiting) {
                                            DialogHelper.dismissProgressDialog();

                                        }
                                    }
                                });
                            }

                            @Override
                            public void onError(VolleyError error) {

                                try {
                                    String responseData = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                                    String json = responseData.replace("[", "");
                                    json = json.replace("]", "");
                                    PaymentErrorResponseModel errorResponseModel = new Gson().fromJson(json, PaymentErrorResponseModel.class);
                                    showPaymentError(errorResponseModel, mainActivity);
                                } catch (Exception e) {

                                    DialogHelper.showToast(ApiUtils.getErrorMessage(mainActivity, error), mainActivity);
                                    e.getMessage();
                                }

                            }
                        };


                        // Covers the voucher check and cancels ChargeApi requests on onEnable.
                        // waiting still holds the previous payment's value at this point.
                        DialogHelper.showProgressDialog(mainActivity, true, getString(R.string.please_wait), new ToggleCallbacks() {
                            @Override
                            public void onEnable() {
                                ChargeApi.cancelRequests(mainActivity);
                            }

                            @Override
                            public void onDisable() {
                                if (waiting) {
                                    DialogHelper.dismissProgressDialog();

                                }
                            }
                        });

                        // Starts the two-stage chain for the charge.
                        ChargeApi.checkVoucher(mainActivity, evoucherCallback, paymentModel);


                    } else {

                        paymentModel.setPin("");
                        pin.setText("");
                        DialogHelper.showToast(getString(R.string.error_internet_access), mainActivity);
                    }

                    // Cleared once the requests are queued or the offline toast is shown; failed
                    // validation leaves it unchanged.
                    actionInProgress = false;
                }
            }
        });

        // The logo comes from the operator code in wizardData, which the "TARA_OP" branch above
        // may already have replaced.
        logo.setImageResource(ChargeUtil.getOperatorIcon(mainActivity.wizardData.chargeOperator));

        // The first matching branch sets the description. chargeType 40, operator 2 or direct type
        // 4 show the operator name, the charge-type title and the amount. Direct types 99, 102 and
        // 103 show a pack name and a package title. Otherwise chargeType 30 shows the operator and
        // a title for the direct code. Any other case leaves the layout's text.
        if (mainActivity.wizardData.chargeType == 40 || mainActivity.wizardData.chargeOperator == 2 || shaparakChargeType == 4) {

            // The amount is divided by 10 with integer division before the separators are added,
            // so 50000 and 50005 both appear as 5000 inside the tomani string.
            desc.setText(ChargeUtil.getOperatorNameById(mainActivity, mainActivity.wizardData.chargeOperator) + "\n" + ChargeUtil.getChargeTypeTitle(mainActivity, mainActivity.wizardData.chargeType)
                    + " " + mainActivity.getResources().getString(R.string.tomani, NumberFormatter.addThousandsSeparators(mainActivity.wizardData.chargeAmount / 10 + "")));
        } else if (shaparakChargeType == 99 || shaparakChargeType == 102 || shaparakChargeType == 103) {

            // The package title is built from the full chargeAmount and the direct code, with no
            // division by 10.
            desc.setText(ChargeUtil.getIrancellPackName(mainActivity, shaparakChargeType) + "\n" + ChargeUtil.getPackageTitle(mainActivity, mainActivity.wizardData.chargeAmount, shaparakChargeType));
        } else if (mainActivity.wizardData.chargeType == 30){

            // Same layout as the first branch, but the title is chosen from the direct charge code
            // rather than from chargeType.
            desc.setText(ChargeUtil.getOperatorNameById(mainActivity, mainActivity.wizardData.chargeOperator) + "\n" + ChargeUtil.getChargeTypeTitleForCode(mainActivity, shaparakChargeType)
                    + " " + mainActivity.getResources().getString(R.string.tomani, NumberFormatter.addThousandsSeparators(mainActivity.wizardData.chargeAmount / 10 + "")));
        }

        cardNum.setText(mainActivity.wizardData.bankCardPan);
        bankLogo.setImageResource(CardValidator.getCardIconId(mainActivity.wizardData.bankCardPan, mainActivity));
        amountView.setTypeface(FontUtils.getTypeface(mainActivity));
        // Operator-1 top-ups add 9% tax, truncated by the int cast. chargeAmount 10000 gives tax
        // 900, so 10900 is shown and sent; 12345 gives 1111.05, truncated to 1111, for a total of
        // 13456.
        if (mainActivity.wizardData.chargeType == 30 && mainActivity.wizardData.chargeOperator == 1) {

            int tax = (int) (mainActivity.wizardData.chargeAmount * 0.09);
            amountView.setText(NumberFormatter.addThousandsSeparators(mainActivity.wizardData.chargeAmount + tax + "")); // 9% tax is added
            // The warning line becomes visible at once with whatever text it already has. The PIN,
            // month, year and CVV2 watchers then replace that text with tax_warning and keep it
            // visible.
            warning.setVisibility(View.VISIBLE);
            // Overwrites the amount set at the top of this method. The request now carries the
            // taxed total, while the threshold test and detectTerminal use the untaxed amount.
            paymentModel.setAmount(tax + mainActivity.wizardData.chargeAmount + "");
        } else {


            amountView.setText(NumberFormatter.addThousandsSeparators(mainActivity.wizardData.chargeAmount + ""));
        }

        pin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // In the taxed case an edit never hides the warning; it puts the tax text back,
                // replacing any error from showError. For every other charge an edit hides the
                // warning.
                if (mainActivity.wizardData.chargeType == 30 && mainActivity.wizardData.chargeOperator == 1) {

                    warning.setText(getString(R.string.tax_warning));
                } else {

                    warning.setVisibility(View.GONE);
                }


            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        pin.setFilters(new InputFilter[]{InputFilters.digitsOnlyFilter(), new InputFilter.LengthFilter(
                12)}); // The length of pin number is between 4 and 12.
        // Same six-character prefix rule as the bill dialog.
        String cardPrefix = mainActivity.wizardData.bankCardPan.substring(0, 6);

        final VolleyCallback terminalCallback = new VolleyCallback() {
            @Override
            public void onSuccess(Object model) {
                handleTerminalResponse((DetectTerminalResponse) model);
            }

            void handleTerminalResponse(DetectTerminalResponse model) {

                // Overwrites the shared chargeInternetTerminal. Any answer other than "internet"
                // hides CVV2 and expiry.
                chargeInternetTerminal = model.getTerminal().equals("internet");
                btnConfirm.setEnabled(true);

                if (chargeInternetTerminal) {

                    cvvLayout.setVisibility(View.VISIBLE);

                    cvv2.setFilters(new InputFilter[]{InputFilters.digitsOnlyFilter(), new InputFilter.LengthFilter(
                            4)});// The length of CVV2 is 3 or 4 which will be checked later.

                    yearView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
                    yearView.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                            // Follows the same tax-aware rule as the PIN watcher: edits keep the
                            // tax warning for operator-1 top-ups and hide the warning otherwise.
                            if (mainActivity.wizardData.chargeType == 30 && mainActivity.wizardData.chargeOperator == 1) {

                                warning.setText(getString(R.string.tax_warning));
                            } else {

                                warning.setVisibility(View.GONE);
                            }

                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });

                    monthView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});

                    monthView.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                            if (mainActivity.wizardData.chargeType == 30 && mainActivity.wizardData.chargeOperator == 1) {

                                warning.setText(getString(R.string.tax_warning));
                            } else {

                                warning.setVisibility(View.GONE);
                            }

                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });

                    cvv2.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                            if (mainActivity.wizardData.chargeType == 30 && mainActivity.wizardData.chargeOperator == 1) {

                                warning.setText(getString(R.string.tax_warning));
                            } else {

                                warning.setVisibility(View.GONE);
                            }

                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });

                    if (mainActivity.wizardData.isExpirationDateSaved) {

                        monthView.setText("**");
                        yearView.setText("**");
                    }

                } else {

                    cvvLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(VolleyError error) {

            }
        };

        // The lookup gets the operator converted by getOperatorEnglishName, while the request
        // carries chargeOperator as a plain number string.
        ChargeApi.detectTerminal(mainActivity, terminalCallback, cardPrefix, mainActivity.wizardData.chargeAmount, ChargeUtil.getOperatorEnglishName(mainActivity.wizardData.chargeOperator), mainActivity.wizardData.sourceCardId);

        DialogHelper.showCustomDialog(mainActivity, null, null, null, false, true, pinView, null, null, null, null, null, null);

        // Holds the threshold-based value unless the terminal callback has already run.
        if (chargeInternetTerminal) {

            voucherCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                    boolean handled = false;

                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        cvv2.requestFocus();
                        handled = true;
                    }

                    return handled;
                }
            });
        }
    }


    /**
     * Shows the internet package payment dialog for the selected card.
     */
    private void showInternetPinDialog() {

        // Request model for an internet package. Unlike the other flows it carries no PAN and no
        // amount, only the card id, mobile number and package id, plus the values added on
        // confirm.
        final InternetPaymentModel internetPaymentModel = new InternetPaymentModel();

        CardValidator.stripDashes(mainActivity.wizardData.bankCardPan);

        internetPaymentModel.setCardId(mainActivity.wizardData.sourceCardId);
        internetPaymentModel.setMobileNumber(mainActivity.wizardData.chargePhoneNumber);
        internetPaymentModel.setBoltOnId(mainActivity.wizardData.internetDataModel.getId()); // The ID of the internet package selected by the user.

        View pinView = LayoutInflater.from(mainActivity).inflate(R.layout.enter_pin_dialog, null);
        final EditText pin = (EditText) pinView.findViewById(R.id.pinEditText);
        final RelativeLayout cvvLayout = (RelativeLayout) pinView.findViewById(R.id.cvvLayout);
        final EditText cvv2 = (EditText) pinView.findViewById(R.id.cvvEditText);
        yearView = (TextView) pinView.findViewById(R.id.yearEditText);
        monthView = (TextView) pinView.findViewById(R.id.monthEditText);
        final EditText voucherCode = (EditText) pinView.findViewById(R.id.voucher_code_EditText);
        final AppCompatImageView logo = (AppCompatImageView) pinView.findViewById(R.id.logo);
        final TextView desc = (TextView) pinView.findViewById(R.id.desc);
        desc.setTypeface(FontUtils.getTypeface(mainActivity));
        final TextView cardNum = (TextView) pinView.findViewById(R.id.cardNum);
        final ImageView bankLogo = (ImageView) pinView.findViewById(R.id.bankLogo);
        final TextView amountView = (TextView) pinView.findViewById(R.id.pay_amount);
        final TextView warning = (TextView) pinView.findViewById(R.id.warning);

        // Uses the shared chargeInternetTerminal flag and seeds it from wizardData.chargeAmount
        // rather than from the package cost shown below; the detectTerminal answer overwrites it
        // later.
        chargeInternetTerminal = mainActivity.wizardData.chargeAmount >= amountThreshold;

        saveExpirationSwitch = (Switch) pinView.findViewById(R.id.save_expiration_switch);

        final AppCompatImageView voucherCodeIcon = (AppCompatImageView) pinView.findViewById(R.id.voucher_code_icon);

        voucherCodeIcon.setColorFilter(getResources().getColor(R.color.gift_icon_drawable_color), PorterDuff.Mode.SRC_IN);
        voucherCode.setTypeface(FontUtils.getTypeface(mainActivity));

        final Button btnConfirm = (Button) pinView.findViewById(R.id.accept_btn);
        Button btnCancel = (Button) pinView.findViewById(R.id.deny_btn);

        // Shows tax_warning up front when the package cost exceeds its credit, e.g. cost "110000"
        // against credit "100000". Both strings must parse as ints.
        if (Integer.parseInt(mainActivity.wizardData.internetDataModel.getBolt_on_cost()) > Integer.parseInt(mainActivity.wizardData.internetDataModel.getCredit())) {

            warning.setText(getString(R.string.tax_warning));
            warning.setVisibility(View.VISIBLE);
        }

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Logged under the ChargePinDialog label, as the charge flow's cancel is.
                analytics.logUserSelect("ChargePinDialog", "cancel");
                actionInProgress = false;
                DialogHelper.dismissCurrentDialog();
            }
        });

        voucherCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean handled = false;

                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    cvv2.requestFocus();
                    handled = true;
                }

                return handled;
            }
        });

        monthView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openDatePicker();

            }
        });

        yearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openDatePicker();

            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Uses the same ChargePinDialog label that the charge flow logs.
                analytics.logUserSelect("ChargePinDialog", "accept");

                final String pinStr = pin.getText().toString();
                final String cvv2Str = cvv2.getText().toString();
                String month = monthView.getText().toString();
                String year = yearView.getText().toString();

                if (InputValidator.isEmpty(pinStr) || (chargeInternetTerminal && (TextUtils.isEmpty(cvv2Str) || TextUtils.isEmpty(month) || TextUtils.isEmpty(year)))) {

                    showError(getString(R.string.error_empty_fields),warning);

                } else if (pinStr.length() > 12 || pinStr.length() < 4) {
                    showError(getString(R.string.error_pin_length),warning);

                } else {

                    // As in the bill flow, masking here makes the saved-date test below always
                    // true whenever isExpirationDateSaved is set.
                    if (chargeInternetTerminal) {// CVV2, month and year are only sent for an internet terminal.

                        if (mainActivity.wizardData.isExpirationDateSaved) {

                            monthView.setText("**");
                            yearView.setText("**");
                        }

                        if (cvv2Str.length() == 4 || cvv2Str.length() == 3) {

                            if (cvv2Str.equals("000") || cvv2Str.equals("0000")) {

                                showError(getString(R.string.error_cvv),warning);

                                return;
                            } else if (mainActivity.wizardData.isExpirationDateSaved || (Integer.parseInt(month) != 0 && Integer.parseInt(month) <= 12)) {

                                if (mainActivity.wizardData.isExpirationDateSaved &&
                                        yearView.getText().toString().equals("**") &&
                                        monthView.getText().toString().equals("**")) {
                                    // Do nothing
                                } else {

                                    internetPaymentModel.setYear(year);
                                    internetPaymentModel.setMonth(month);

                                }

                                internetPaymentModel.setCvv2(cvv2Str);
                                internetPaymentModel.setSave_expiration_date(saveExpirationSwitch.isChecked());

                            } else {

                                showError(getString(R.string.error_invalid_month),warning);
                                return;
                            }

                        } else {
                            showError(getString(R.string.error_cvv_length),warning);

                            return;
                        }
                    }

                    // Set after validation; blanked once payInternet is queued, or when offline.
                    internetPaymentModel.setPin(pinStr);

                    if (NetworkUtils.isConnected(mainActivity)) {

                        FontUtils.hideKeyboard(v, mainActivity);

                        // Read as typed; focus is then cleared before the voucher check.
                        internetPaymentModel.setVoucher(voucherCode.getText().toString());
                        voucherCode.clearFocus();

                        // Step one of two: the voucher check runs on every confirm, and only its
                        // success sends payInternet.
                        final VolleyCallback evoucherCallback = new VolleyCallback() {
                            @Override
                            public void onSuccess(Object model) {
                                handleVoucherResponse((CheckVoucherValidationResponse) model);
                            }

                            // Reads no voucher data; success moves straight on to payInternet, and
                            // the PIN dialog stays open until the payment answers.
                            void handleVoucherResponse(CheckVoucherValidationResponse model) {

                                DialogHelper.dismissCancelDialog();
                                DialogHelper.dismissProgressDialog();
                                final VolleyCallback evoucherPaymentCallback = new VolleyCallback() {
                                    @Override
                                    public void onSuccess(Object model) {
                                        handleEVoucherResponse((EVoucherResponse) model);
                                    }

                                    // Closes the PIN, cancel and progress dialogs and sets waiting
                                    // to true before looking at the response.
                                    void handleEVoucherResponse(EVoucherResponse model) {
                                        DialogHelper.dismissCurrentDialog();
                                        DialogHelper.dismissCancelDialog();
                                        DialogHelper.dismissProgressDialog();
                                        waiting = true;

                                        if (model != null) {

                                            if (model.getResultCode().equals("0")) {

                                                // On success the internet flow sends one revenue
                                                // event, using the amount parsed from the response,
                                                // and no transaction-count events.
                                                AdjustEvent event = new AdjustEvent("ggqr4k");

                                                event.setRevenue(Integer.parseInt(model.getAmount()), "IRR");

                                                Adjust.trackEvent(event);
                                            }

                                            // Stored after refreshUserData; no fetchBillIds here.
                                            mainActivity.refreshUserData();

                                            mainActivity.wizardData.evoucherResponse = model;
                                            mainActivity.openResultScreen();
                                            resultCode = model.getResultCode();
                                        }
                                    }

                                    @Override
                                    public void onError(VolleyError error) {
                                        waiting = true;
                                        String json = null;
                                        try {

                                            String responseData = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));

                                            json = responseData.replace("[", "");
                                            json = json.replace("]", "");
                                            PaymentErrorResponseModel errorResponseModel = new Gson().fromJson(json, PaymentErrorResponseModel.class);
                                            showPaymentError(errorResponseModel, mainActivity);
                                        } catch (Exception e) {

                                            DialogHelper.showToast(ApiUtils.getErrorMessage(mainActivity, error), mainActivity);
                                            e.getMessage();
                                        }

                                    }
                                };

                                // Sends the package payment. Its callback casts the answer to
                                // EVoucherResponse, the same type the charge flow uses.
                                ChargeApi.payInternet(mainActivity, internetPaymentModel, evoucherPaymentCallback);

                                // waiting becomes false after the request is queued, so the next
                                // progress dialog stays up until a payment callback runs.
                                waiting = false;
                                internetPaymentModel.setPin("");
                                pin.setText("");
                                DialogHelper.showProgressDialog(mainActivity, false, getString(R.string.please_wait), new ToggleCallbacks() {
                                    @Override
                                    public void onEnable() {

                                        ChargeApi.cancelRequests(mainActivity);
                                    }

                                    @Override
                                    public void onDisable() {

                                        if (waiting) {

                                            DialogHelper.dismissProgressDialog();

                                        }
                                    }
                                });
                            }

                            @Override
                            public void onError(VolleyError error) {

                                try {

                                    String responseData = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                                    String json = responseData.replace("[", "");
                                    json = json.replace("]", "");
                                    PaymentErrorResponseModel errorResponseModel = new Gson().fromJson(json, PaymentErrorResponseModel.class);
                                    showPaymentError(errorResponseModel, mainActivity);
                                } catch (Exception e) {

                                    DialogHelper.showToast(ApiUtils.getErrorMessage(mainActivity, error), mainActivity);
                                    e.getMessage();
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

                                if (waiting) {

                                    DialogHelper.dismissProgressDialog();
                                }
                            }
                        });

                        // The internet flow uses checkInternetVoucher, where the other flows call
                        // checkVoucher.
                        ChargeApi.checkInternetVoucher(mainActivity, evoucherCallback, internetPaymentModel);


                    } else {

                        internetPaymentModel.setPin("");
                        pin.setText("");
                        DialogHelper.showToast(getString(R.string.error_internet_access), mainActivity);
                    }

                    actionInProgress = false;
                }
            }
        });

        // The logo comes from the operator code. The description shows the package title and its
        // credit divided by 10, so credit "100000" appears as 10000 with separators.
        logo.setImageResource(ChargeUtil.getOperatorIcon(mainActivity.wizardData.chargeOperator));
        desc.setText(mainActivity.wizardData.internetDataModel.getTitle() + "\n" + getString(R.string.tomani, NumberFormatter.addThousandsSeparators(Integer.parseInt(mainActivity.wizardData.internetDataModel.getCredit()) / 10 + "")));
        cardNum.setText(mainActivity.wizardData.bankCardPan);
        bankLogo.setImageResource(CardValidator.getCardIconId(mainActivity.wizardData.bankCardPan, mainActivity));
        amountView.setTypeface(FontUtils.getTypeface(mainActivity));
        // The amount line shows the package cost as given, formatted but not divided, so it need
        // not match the credit in the description.
        amountView.setText((NumberFormatter.addThousandsSeparators(mainActivity.wizardData.internetDataModel.getBolt_on_cost())));

        pin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Edits keep the tax warning while the cost exceeds the credit and hide it
                // otherwise. Both values are parsed again on every keystroke.
                if (Integer.parseInt(mainActivity.wizardData.internetDataModel.getBolt_on_cost()) > Integer.parseInt(mainActivity.wizardData.internetDataModel.getCredit())) {

                    warning.setText(getString(R.string.tax_warning));
                } else {

                    warning.setVisibility(View.GONE);
                }


            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        pin.setFilters(new InputFilter[]{InputFilters.digitsOnlyFilter(), new InputFilter.LengthFilter(
                12)}); // The length of pin number is between 4 and 12.
        String cardPrefix = mainActivity.wizardData.bankCardPan.substring(0, 6);

        final VolleyCallback terminalCallback = new VolleyCallback() {
            @Override
            public void onSuccess(Object model) {
                handleTerminalResponse((DetectTerminalResponse) model);
            }

            void handleTerminalResponse(DetectTerminalResponse model) {

                // Overwrites the shared chargeInternetTerminal flag from this dialog's lookup.
                chargeInternetTerminal = model.getTerminal().equals("internet");

                btnConfirm.setEnabled(true);

                if (chargeInternetTerminal) {

                    cvvLayout.setVisibility(View.VISIBLE);

                    cvv2.setFilters(new InputFilter[]{InputFilters.digitsOnlyFilter(), new InputFilter.LengthFilter(
                            4)});// The length of CVV2 is 3 or 4 which will be checked later.

                    yearView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
                    yearView.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                            // The month, year and CVV2 watchers apply the same cost-versus-credit
                            // rule as the PIN watcher.
                            if (Integer.parseInt(mainActivity.wizardData.internetDataModel.getBolt_on_cost()) > Integer.parseInt(mainActivity.wizardData.internetDataModel.getCredit())) {

                                warning.setText(getString(R.string.tax_warning));
                            } else {

                                warning.setVisibility(View.GONE);
                            }

                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });

                    monthView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
                    monthView.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                            if (Integer.parseInt(mainActivity.wizardData.internetDataModel.getBolt_on_cost()) > Integer.parseInt(mainActivity.wizardData.internetDataModel.getCredit())) {

                                warning.setText(getString(R.string.tax_warning));
                            } else {

                                warning.setVisibility(View.GONE);
                            }

                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });

                    cvv2.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                            if (Integer.parseInt(mainActivity.wizardData.internetDataModel.getBolt_on_cost()) > Integer.parseInt(mainActivity.wizardData.internetDataModel.getCredit())) {

                                warning.setText(getString(R.string.tax_warning));
                            } else {

                                warning.setVisibility(View.GONE);
                            }

                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });

                    if (mainActivity.wizardData.isExpirationDateSaved) {

                        monthView.setText("**");
                        yearView.setText("**");
                    }

                } else {

                    cvvLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(VolleyError error) {

            }
        };

        // The lookup gets the parsed package cost as its amount, plus the operator's English name
        // and the source card id.
        ChargeApi.detectTerminal(mainActivity, terminalCallback, cardPrefix, Integer.parseInt(mainActivity.wizardData.internetDataModel.getBolt_on_cost()), ChargeUtil.getOperatorEnglishName(mainActivity.wizardData.chargeOperator), mainActivity.wizardData.sourceCardId);

        DialogHelper.showCustomDialog(mainActivity, null, null, null, false, true, pinView, null, null, null, null, null, null);

        if (chargeInternetTerminal) {

            voucherCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                    boolean handled = false;

                    if (actionId == EditorInfo.IME_ACTION_NEXT) {

                        cvv2.requestFocus();
                        handled = true;
                    }

                    return handled;
                }
            });
        }
    }

    /**
     * Shows the charity payment dialog for the selected card.
     */
    private void showCharityPinDialog() {

        // Request model for a charity payment: the amount, the PAN without dashes, the card id,
        // and the charity's id and title from wizardData.
        final PaymentModel paymentModel = new PaymentModel();

        paymentModel.setAmount(String.valueOf(mainActivity.wizardData.charityAmount));
        paymentModel.setPan(CardValidator.stripDashes(mainActivity.wizardData.bankCardPan)); // The pan of the card which pays the amount.
        paymentModel.setCardId(mainActivity.wizardData.sourceCardId);
        paymentModel.setCharity_id(mainActivity.wizardData.charity.getId());
        paymentModel.setTitle(mainActivity.wizardData.charity.getTitle());

        View pinView = LayoutInflater.from(mainActivity).inflate(R.layout.enter_pin_dialog, null);
        final EditText pin = (EditText) pinView.findViewById(R.id.pinEditText);
        final RelativeLayout cvvLayout = (RelativeLayout) pinView.findViewById(R.id.cvvLayout);
        final EditText cvv2 = (EditText) pinView.findViewById(R.id.cvvEditText);
        yearView = (TextView) pinView.findViewById(R.id.yearEditText);
        monthView = (TextView) pinView.findViewById(R.id.monthEditText);
        final EditText voucherCode = (EditText) pinView.findViewById(R.id.voucher_code_EditText);
        final AppCompatImageView voucherCodeIcon = (AppCompatImageView) pinView.findViewById(R.id.voucher_code_icon);

        voucherCodeIcon.setColorFilter(getResources().getColor(R.color.gift_icon_drawable_color), PorterDuff.Mode.SRC_IN);
        voucherCode.setTypeface(FontUtils.getTypeface(mainActivity));

        // charityAmount is an int and is compared directly with the threshold.
        charityInternetTerminal = mainActivity.wizardData.charityAmount >= amountThreshold;

        final AppCompatImageView logo = (AppCompatImageView) pinView.findViewById(R.id.logo);
        final TextView desc = (TextView) pinView.findViewById(R.id.desc);
        desc.setTypeface(FontUtils.getTypeface(mainActivity));
        final TextView cardNum = (TextView) pinView.findViewById(R.id.cardNum);
        final ImageView bankLogo = (ImageView) pinView.findViewById(R.id.bankLogo);
        final TextView amountView = (TextView) pinView.findViewById(R.id.pay_amount);
        final Button btnConfirm = (Button) pinView.findViewById(R.id.accept_btn);
        final Button btnCancel = (Button) pinView.findViewById(R.id.deny_btn);
        final TextView warning = (TextView) pinView.findViewById(R.id.warning);
        saveExpirationSwitch = (Switch) pinView.findViewById(R.id.save_expiration_switch);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cancel is logged as CharityPayment, while the confirm below logs
                // charityPinDialog.
                analytics.logUserSelect("CharityPayment", "cancel");
                actionInProgress = false;
                DialogHelper.dismissCurrentDialog();
            }
        });

        voucherCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean handled = false;

                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    cvv2.requestFocus();
                    handled = true;
                }

                return handled;
            }
        });

        monthView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openDatePicker();
            }
        });

        yearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openDatePicker();

            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                analytics.logUserSelect("charityPinDialog", "accept");

                final String pinStr = pin.getText().toString();
                final String cvv2Str = cvv2.getText().toString();
                String month = monthView.getText().toString();
                String year = yearView.getText().toString();

                if (InputValidator.isEmpty(pinStr) || (charityInternetTerminal && (TextUtils.isEmpty(cvv2Str) || TextUtils.isEmpty(month) || TextUtils.isEmpty(year)))) {

                    showError(getString(R.string.error_empty_fields),warning);

                } else if (pinStr.length() > 12 || pinStr.length() < 4) {

                    showError(getString(R.string.error_pin_length),warning);

                } else {

                    if (charityInternetTerminal) {// CVV2, month and year are only sent for an internet terminal.

                        // Masking before the checks makes the saved-date test below always true
                        // whenever a date is saved, as in the bill flow.
                        if (mainActivity.wizardData.isExpirationDateSaved) {

                            monthView.setText("**");
                            yearView.setText("**");
                        }

                        if (cvv2Str.length() == 4 || cvv2Str.length() == 3) {

                            if (cvv2Str.equals("000") || cvv2Str.equals("0000")) {

                                showError(getString(R.string.error_cvv),warning);

                                return;
                            }
                            else if (mainActivity.wizardData.isExpirationDateSaved || (Integer.parseInt(month) != 0
                                    && Integer.parseInt(month) <= 12)) {

                                if (mainActivity.wizardData.isExpirationDateSaved &&
                                        yearView.getText().toString().equals("**") &&
                                        monthView.getText().toString().equals("**")) {
                                    // Do nothing
                                } else {

                                    paymentModel.setYear(year);
                                    paymentModel.setMonth(month);
                                }

                                paymentModel.setCvv2(cvv2Str);
                                paymentModel.setSave_expiration_date(saveExpirationSwitch.isChecked());

                            } else {

                                showError(getString(R.string.error_invalid_month),warning);

                                return;
                            }

                        } else {
                            showError(getString(R.string.error_cvv_length),warning);

                            return;
                        }
                    }

                    paymentModel.setPin(pinStr);

                    if (NetworkUtils.isConnected(mainActivity)) {

                        paymentModel.setVoucher(voucherCode.getText().toString());

                        FontUtils.hideKeyboard(v, mainActivity);

                        voucherCode.clearFocus();

                        final VolleyCallback evoucherCallback = new VolleyCallback() {
                            @Override
                            public void onSuccess(Object model) {
                                handleVoucherResponse((CheckVoucherValidationResponse) model);
                            }

                            // Dismisses only the cancel and progress dialogs; the PIN dialog stays
                            // until the charity payment answers.
                            void handleVoucherResponse(CheckVoucherValidationResponse model) {
                                DialogHelper.dismissCancelDialog();
                                DialogHelper.dismissProgressDialog();

                                final VolleyCallback charityCallback = new VolleyCallback() {
                                    @Override
                                    public void onSuccess(Object model) {
                                        handleCharityResponse((CharityResponse) model);
                                    }

                                    // Closes all dialogs and sets waiting to true, then records
                                    // the response only if one is present.
                                    void handleCharityResponse(CharityResponse model) {
                                        DialogHelper.dismissCurrentDialog();
                                        DialogHelper.dismissCancelDialog();
                                        DialogHelper.dismissProgressDialog();
                                        waiting = true;

                                        if (model != null) {

                                            if (model.getResultCode().equals("0")) {

                                                // Revenue is the amount from the response. A
                                                // transaction count of 1 or 2 adds one more event.
                                                AdjustEvent event1 = new AdjustEvent("n035cq");
                                                event1.setRevenue(Integer.parseInt(model.getAmount()), "IRR");
                                                Adjust.trackEvent(event1);
                                                if (model.getTransactionCount() == 1) {

                                                    Adjust.trackEvent(new AdjustEvent("l3bdr8"));
                                                } else if (model.getTransactionCount() == 2){

                                                    Adjust.trackEvent(new AdjustEvent("66oq68"));
                                                }
                                            }

                                            // Stored after refreshUserData; no fetchBillIds here.
                                            mainActivity.refreshUserData();
                                            mainActivity.wizardData.charityResponse = model;
                                            mainActivity.openResultScreen();

                                            resultCode = model.getResultCode();
                                        }
                                    }

                                    @Override
                                    public void onError(VolleyError error) {
                                        waiting = true;
                                        String json = null;
                                        try {

                                            String responseData = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                                            json = responseData.replace("[", "");
                                            json = json.replace("]", "");
                                            PaymentErrorResponseModel errorResponseModel = new Gson().fromJson(json, PaymentErrorResponseModel.class);
                                            showPaymentError(errorResponseModel, mainActivity);

                                        } catch (Exception e) {
                                            DialogHelper.showToast(ApiUtils.getErrorMessage(mainActivity, error), mainActivity);
                                            e.getMessage();
                                        }

                                    }
                                };

                                // CharityApi.payCharity takes the callback before the model,
                                // whereas payBill and payCharge take the model first.
                                CharityApi.payCharity(mainActivity, charityCallback, paymentModel);
                                // Set after the payment is queued, so the next progress dialog's
                                // onDisable dismisses it only after a charity callback sets
                                // waiting to true.
                                waiting = false;

                                paymentModel.setPin("");
                                pin.setText("");

                                DialogHelper.showProgressDialog(mainActivity, false, getString(R.string.please_wait), new ToggleCallbacks() {
                                    @Override
                                    public void onEnable() {

                                        CharityApi.cancelRequests(mainActivity);
                                    }

                                    @Override
                                    public void onDisable() {

                                        if (waiting) {

                                            DialogHelper.dismissProgressDialog();
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onError(VolleyError error) {

                                try {

                                    String responseData = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                                    String json = responseData.replace("[", "");
                                    json = json.replace("]", "");
                                    PaymentErrorResponseModel errorResponseModel = new Gson().fromJson(json, PaymentErrorResponseModel.class);
                                    showPaymentError(errorResponseModel, mainActivity);

                                } catch (Exception e) {
                                    DialogHelper.showToast(ApiUtils.getErrorMessage(mainActivity, error), mainActivity);
                                    e.getMessage();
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

                                if (waiting) {

                                    DialogHelper.dismissProgressDialog();
                                }
                            }
                        });

                        // Starts the voucher check for the charity; the payment follows only if it
                        // succeeds.
                        CharityApi.checkVoucher(mainActivity, evoucherCallback, paymentModel);

                    } else {

                        paymentModel.setPin("");
                        pin.setText("");
                        DialogHelper.showToast(getString(R.string.error_internet_access), mainActivity);
                    }

                    actionInProgress = false;
                }

            }
        });

        // Charity dialogs use a fixed drawable and the charity title instead of an operator or
        // company logo.
        logo.setImageResource(R.drawable.ic_charity_history);
        desc.setText(mainActivity.wizardData.charity.getTitle());
        cardNum.setText(mainActivity.wizardData.bankCardPan);
        bankLogo.setImageResource(CardValidator.getCardIconId(mainActivity.wizardData.bankCardPan, mainActivity));
        amountView.setTypeface(FontUtils.getTypeface(mainActivity));
        // Shows charityAmount with thousands separators and no division.
        amountView.setText((NumberFormatter.addThousandsSeparators(mainActivity.wizardData.charityAmount + "")));

        // Same six-character prefix rule as the other dialogs.
        String cardPrefix = mainActivity.wizardData.bankCardPan.substring(0, 6);

        final VolleyCallback terminalCallback = new VolleyCallback() {
            @Override
            public void onSuccess(Object model) {
                handleTerminalResponse((DetectTerminalResponse) model);
            }

            void handleTerminalResponse(DetectTerminalResponse model) {

                // Overwrites charityInternetTerminal from the lookup.
                charityInternetTerminal = model.getTerminal().equals("internet");

                btnConfirm.setEnabled(true);

                if (charityInternetTerminal) {

                    cvvLayout.setVisibility(View.VISIBLE);

                    cvv2.setFilters(new InputFilter[]{InputFilters.digitsOnlyFilter(), new InputFilter.LengthFilter(
                            4)});// The length of CVV2 is 3 or 4 which will be checked later.

                    yearView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
                    yearView.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                            warning.setVisibility(View.GONE);
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });

                    monthView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});

                    monthView.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                            warning.setVisibility(View.GONE);

                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });

                    cvv2.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                            warning.setVisibility(View.GONE);

                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });

                    if (mainActivity.wizardData.isExpirationDateSaved) {

                        monthView.setText("**");
                        yearView.setText("**");
                    }

                } else {

                    cvvLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(VolleyError error) {

            }
        };

        // The charity lookup gets the int amount directly, with no operator.
        CharityApi.detectTerminal(mainActivity, terminalCallback, cardPrefix, mainActivity.wizardData.charityAmount, mainActivity.wizardData.sourceCardId);

        DialogHelper.showCustomDialog(mainActivity, null, null, null, false, true, pinView, null, null, null, null, null, null);

        if (charityInternetTerminal) {

            voucherCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                    boolean handled = false;

                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        cvv2.requestFocus();
                        handled = true;
                    }

                    return handled;
                }
            });
        }
    }

    /**
     * Shows the insurance payment dialog for the selected card.
     */
    private void showInsurancePinDialog() {

        // Request model for an insurance purchase: the PAN without dashes and the card id, plus
        // the package id set below.
        final PaymentModel paymentModel = new PaymentModel();

        paymentModel.setPan(CardValidator.stripDashes(mainActivity.wizardData.bankCardPan)); // The pan of the card which pays the amount.
        paymentModel.setCardId(mainActivity.wizardData.sourceCardId);
        // The package id comes from the add response stored earlier in wizardData. No amount is
        // set on this request.
        paymentModel.setManapay_insurance_package_id(mainActivity.wizardData.insuranceAddResponse.getDetail().getManapay_insurance_package_id());

        View pinView = LayoutInflater.from(mainActivity).inflate(R.layout.enter_pin_dialog, null);
        final EditText pin = (EditText) pinView.findViewById(R.id.pinEditText);
        final RelativeLayout cvvLayout = (RelativeLayout) pinView.findViewById(R.id.cvvLayout);
        final EditText cvv2 = (EditText) pinView.findViewById(R.id.cvvEditText);
        yearView = (TextView) pinView.findViewById(R.id.yearEditText);
        monthView = (TextView) pinView.findViewById(R.id.monthEditText);
        final EditText voucherCode = (EditText) pinView.findViewById(R.id.voucher_code_EditText);
        final AppCompatImageView voucherCodeIcon = (AppCompatImageView) pinView.findViewById(R.id.voucher_code_icon);

        voucherCodeIcon.setColorFilter(getResources().getColor(R.color.gift_icon_drawable_color), PorterDuff.Mode.SRC_IN);
        voucherCode.setTypeface(FontUtils.getTypeface(mainActivity));

        // Uses the price of the first item in insuranceModel's list, so that list must not be
        // empty and the price must parse as an int. The same item supplies the amount shown and
        // the amount sent to detectTerminal.
        insuranceInternetTerminal = Integer.parseInt(mainActivity.wizardData.insuranceModel.getList().get(0).getPrice()) >= amountThreshold;

        final AppCompatImageView logo = (AppCompatImageView) pinView.findViewById(R.id.logo);
        final TextView desc = (TextView) pinView.findViewById(R.id.desc);
        desc.setTypeface(FontUtils.getTypeface(mainActivity));
        final TextView cardNum = (TextView) pinView.findViewById(R.id.cardNum);
        final ImageView bankLogo = (ImageView) pinView.findViewById(R.id.bankLogo);
        final TextView amountView = (TextView) pinView.findViewById(R.id.pay_amount);
        final Button btnConfirm = (Button) pinView.findViewById(R.id.accept_btn);
        final Button btnCancel = (Button) pinView.findViewById(R.id.deny_btn);
        final TextView warning = (TextView) pinView.findViewById(R.id.warning);
        saveExpirationSwitch = (Switch) pinView.findViewById(R.id.save_expiration_switch);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cancel is logged as InsurancePayment.
                analytics.logUserSelect("InsurancePayment", "cancel");
                actionInProgress = false;
                DialogHelper.dismissCurrentDialog();
            }
        });

        voucherCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean handled = false;

                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    cvv2.requestFocus();
                    handled = true;
                }

                return handled;
            }
        });

        monthView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openDatePicker();
            }
        });

        yearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openDatePicker();

            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // The insurance confirm is logged under the charityPinDialog label.
                analytics.logUserSelect("charityPinDialog", "accept");

                final String pinStr = pin.getText().toString();
                final String cvv2Str = cvv2.getText().toString();
                String month = monthView.getText().toString();
                String year = yearView.getText().toString();

                if (InputValidator.isEmpty(pinStr) || (insuranceInternetTerminal && (TextUtils.isEmpty(cvv2Str) || TextUtils.isEmpty(month) || TextUtils.isEmpty(year)))) {

                    showError(getString(R.string.error_empty_fields), warning);

                } else if (pinStr.length() > 12 || pinStr.length() < 4) {

                    showError(getString(R.string.error_pin_length), warning);

                } else {

                    if (insuranceInternetTerminal) {// CVV2, month and year are only sent for an internet terminal.

                        // Masks month and year before the checks, as the bill flow does.
                        if (mainActivity.wizardData.isExpirationDateSaved) {

                            monthView.setText("**");
                            yearView.setText("**");
                        }

                        if (cvv2Str.length() == 4 || cvv2Str.length() == 3) {

                            if (cvv2Str.equals("000") || cvv2Str.equals("0000")) {

                                showError(getString(R.string.error_cvv), warning);

                                return;
                            } else if (mainActivity.wizardData.isExpirationDateSaved || (Integer.parseInt(month) != 0
                                    && Integer.parseInt(month) <= 12)) {

                                if (mainActivity.wizardData.isExpirationDateSaved &&
                                        yearView.getText().toString().equals("**") &&
                                        monthView.getText().toString().equals("**")) {
                                    // Do nothing
                                } else {

                                    paymentModel.setYear(year);
                                    paymentModel.setMonth(month);
                                }

                                paymentModel.setCvv2(cvv2Str);
                                paymentModel.setSave_expiration_date(saveExpirationSwitch.isChecked());

                            } else {

                                showError(getString(R.string.error_invalid_month), warning);

                                return;
                            }

                        } else {
                            showError(getString(R.string.error_cvv_length), warning);

                            return;
                        }
                    }

                    paymentModel.setPin(pinStr);

                    if (NetworkUtils.isConnected(mainActivity)) {

                        paymentModel.setVoucher(voucherCode.getText().toString());

                        FontUtils.hideKeyboard(v, mainActivity);

                        voucherCode.clearFocus();

                        // Step one of two: only a passed voucher check leads to purchaseInsurance.
                        final VolleyCallback evoucherCallback = new VolleyCallback() {
                            @Override
                            public void onSuccess(Object model) {
                                handleVoucherResponse((CheckVoucherValidationResponse) model);
                            }

                            void handleVoucherResponse(CheckVoucherValidationResponse model) {
                                DialogHelper.dismissCancelDialog();
                                DialogHelper.dismissProgressDialog();

                                final VolleyCallback insuranceCallback = new VolleyCallback() {
                                    @Override
                                    public void onSuccess(Object model) {
                                        handleInsuranceResponse((InsuranceResponse) model);
                                    }

                                    // Closes all dialogs, sets waiting to true and records a
                                    // non-null response. Insurance sends no revenue event, only
                                    // the transaction-count ones.
                                    void handleInsuranceResponse(InsuranceResponse model) {
                                        DialogHelper.dismissCurrentDialog();
                                        DialogHelper.dismissCancelDialog();
                                        DialogHelper.dismissProgressDialog();
                                        waiting = true;

                                        if (model != null) {

                                            if (model.getResultCode().equals("0")) {

                                                if (model.getTransactionCount() == 1) {

                                                    Adjust.trackEvent(new AdjustEvent("l3bdr8"));
                                                } else if (model.getTransactionCount() == 2){

                                                    Adjust.trackEvent(new AdjustEvent("66oq68"));
                                                }

                                            }

                                            // Stored after refreshUserData; no fetchBillIds here.
                                            mainActivity.refreshUserData();
                                            mainActivity.wizardData.insuranceResponse = model;
                                            mainActivity.openResultScreen();

                                            resultCode = model.getResultCode();
                                        }
                                    }

                                    @Override
                                    public void onError(VolleyError error) {
                                        waiting = true;
                                        String json = null;
                                        try {

                                            String responseData = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                                            json = responseData.replace("[", "");
                                            json = json.replace("]", "");

                                            PaymentErrorResponseModel errorResponseModel = new Gson().fromJson(json, PaymentErrorResponseModel.class);
                                            showPaymentError(errorResponseModel, mainActivity);

                                        } catch (Exception e) {
                                            DialogHelper.showToast(ApiUtils.getErrorMessage(mainActivity, error), mainActivity);
                                            e.getMessage();
                                        }

                                    }
                                };

                                // Passes the callback before the model, the same order as the
                                // charity call.
                                InsuranceService.purchaseInsurance(mainActivity, insuranceCallback, paymentModel);
                                waiting = false;

                                paymentModel.setPin("");
                                pin.setText("");
                                DialogHelper.showProgressDialog(mainActivity, false, getString(R.string.please_wait), new ToggleCallbacks() {
                                    @Override
                                    public void onEnable() {

                                        InsuranceService.cancelRequests(mainActivity);
                                    }

                                    @Override
                                    public void onDisable() {

                                        if (waiting) {

                                            DialogHelper.dismissProgressDialog();
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onError(VolleyError error) {

                                try {
                                    String responseData = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                                    String json = responseData.replace("[", "");
                                    json = json.replace("]", "");
                                    PaymentErrorResponseModel errorResponseModel = new Gson().fromJson(json, PaymentErrorResponseModel.class);
                                    showPaymentError(errorResponseModel, mainActivity);
                                } catch (Exception e) {

                                    DialogHelper.showToast(ApiUtils.getErrorMessage(mainActivity, error), mainActivity);
                                    e.getMessage();
                                }

                            }
                        };

                        DialogHelper.showProgressDialog(mainActivity, true, getString(R.string.please_wait), new ToggleCallbacks() {
                            @Override
                            public void onEnable() {

                                InsuranceService.cancelRequests(mainActivity);
                            }

                            @Override
                            public void onDisable() {

                                if (waiting) {

                                    DialogHelper.dismissProgressDialog();
                                }
                            }
                        });

                        // Starts the voucher check for insurance; the purchase follows only if it
                        // succeeds.
                        InsuranceService.checkVoucher(mainActivity, evoucherCallback, paymentModel);

                    } else {

                        paymentModel.setPin("");
                        pin.setText("");
                        DialogHelper.showToast(getString(R.string.error_internet_access), mainActivity);
                    }

                    actionInProgress = false;
                }

            }
        });

        // The header uses the insurance drawable, the model's name and the first list item's
        // price.
        logo.setImageResource(R.drawable.ic_insurance_history);
        desc.setText(mainActivity.wizardData.insuranceModel.getName());
        cardNum.setText(mainActivity.wizardData.bankCardPan);
        bankLogo.setImageResource(CardValidator.getCardIconId(mainActivity.wizardData.bankCardPan, mainActivity));
        amountView.setTypeface(FontUtils.getTypeface(mainActivity));
        amountView.setText((NumberFormatter.addThousandsSeparators(mainActivity.wizardData.insuranceModel.getList().get(0).getPrice() + "")));

        // Same six-character prefix rule as the other dialogs.
        String cardPrefix = mainActivity.wizardData.bankCardPan.substring(0, 6);

        final VolleyCallback terminalCallback = new VolleyCallback() {
            @Override
            public void onSuccess(Object model) {
                handleTerminalResponse((DetectTerminalResponse) model);
            }

            void handleTerminalResponse(DetectTerminalResponse model) {

                insuranceInternetTerminal = model.getTerminal().equals("internet");

                btnConfirm.setEnabled(true);

                if (insuranceInternetTerminal) {

                    cvvLayout.setVisibility(View.VISIBLE);

                    cvv2.setFilters(new InputFilter[]{InputFilters.digitsOnlyFilter(), new InputFilter.LengthFilter(
                            4)});// The length of CVV2 is 3 or 4 which will be checked later.

                    // Here year and month get a digits-only filter as well as the two-character
                    // limit; the bill, charge, internet and charity dialogs set only the length
                    // limit.
                    yearView.setFilters(new InputFilter[]{InputFilters.digitsOnlyFilter(), new InputFilter.LengthFilter(2)});
                    yearView.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                            warning.setVisibility(View.GONE);
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });

                    monthView.setFilters(new InputFilter[]{InputFilters.digitsOnlyFilter(), new InputFilter.LengthFilter(2)});

                    monthView.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                            warning.setVisibility(View.GONE);

                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });

                    cvv2.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                            warning.setVisibility(View.GONE);

                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });

                    if (mainActivity.wizardData.isExpirationDateSaved) {

                        monthView.setText("**");
                        yearView.setText("**");
                    }

                } else {

                    cvvLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(VolleyError error) {

            }
        };

        // The lookup gets the first item's price parsed to an int and the source card id.
        InsuranceService.detectTerminal(mainActivity, terminalCallback, cardPrefix, Integer.parseInt(mainActivity.wizardData.insuranceModel.getList().get(0).getPrice()), mainActivity.wizardData.sourceCardId);

        DialogHelper.showCustomDialog(mainActivity, null, null, null, false, true, pinView, null, null, null, null, null, null);

        if (insuranceInternetTerminal) {

            voucherCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                    boolean handled = false;

                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        cvv2.requestFocus();
                        handled = true;
                    }

                    return handled;
                }
            });
        }
    }


    /**
     * Shows the anti-virus payment dialog for the selected card.
     */
    private void showAntiVirusPinDialog() {

        // Request model for an anti-virus purchase: the PAN without dashes, the card id, and the
        // product code and price from antiVirusDetailModel.
        final PaymentModel paymentModel = new PaymentModel();

        paymentModel.setPan(CardValidator.stripDashes(mainActivity.wizardData.bankCardPan)); // The pan of the card which pays the amount.
        paymentModel.setCardId(mainActivity.wizardData.sourceCardId);
        paymentModel.setBitdefender_anti_virus_code(mainActivity.wizardData.antiVirusDetailModel.getCode());
        paymentModel.setPrice(mainActivity.wizardData.antiVirusDetailModel.getPrice());

        View pinView = LayoutInflater.from(mainActivity).inflate(R.layout.enter_pin_dialog, null);
        final EditText pin = (EditText) pinView.findViewById(R.id.pinEditText);
        final RelativeLayout cvvLayout = (RelativeLayout) pinView.findViewById(R.id.cvvLayout);
        final EditText cvv2 = (EditText) pinView.findViewById(R.id.cvvEditText);
        yearView = (TextView) pinView.findViewById(R.id.yearEditText);
        monthView = (TextView) pinView.findViewById(R.id.monthEditText);
        final EditText voucherCode = (EditText) pinView.findViewById(R.id.voucher_code_EditText);
        final AppCompatImageView voucherCodeIcon = (AppCompatImageView) pinView.findViewById(R.id.voucher_code_icon);

        voucherCodeIcon.setColorFilter(getResources().getColor(R.color.gift_icon_drawable_color), PorterDuff.Mode.SRC_IN);
        voucherCode.setTypeface(FontUtils.getTypeface(mainActivity));

        final AppCompatImageView logo = (AppCompatImageView) pinView.findViewById(R.id.logo);
        final TextView desc = (TextView) pinView.findViewById(R.id.desc);
        desc.setTypeface(FontUtils.getTypeface(mainActivity));
        final TextView cardNum = (TextView) pinView.findViewById(R.id.cardNum);
        final ImageView bankLogo = (ImageView) pinView.findViewById(R.id.bankLogo);
        final TextView amountView = (TextView) pinView.findViewById(R.id.pay_amount);
        final Button btnConfirm = (Button) pinView.findViewById(R.id.accept_btn);
        final Button btnCancel = (Button) pinView.findViewById(R.id.deny_btn);
        final TextView warning = (TextView) pinView.findViewById(R.id.warning);
        // Unlike the other dialogs, nothing here seeds antiVirusInternetTerminal from the price.
        // Until the lookup answers, it holds true in a first dialog, or the previous anti-virus
        // lookup's result.
        saveExpirationSwitch = (Switch) pinView.findViewById(R.id.save_expiration_switch);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                analytics.logUserSelect("AntiVirusPayment", "cancel");
                actionInProgress = false;
                DialogHelper.dismissCurrentDialog();
            }
        });

        voucherCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                boolean handled = false;

                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    cvv2.requestFocus();
                    handled = true;
                }

                return handled;
            }
        });

        monthView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openDatePicker();
            }
        });

        yearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                openDatePicker();

            }
        });

        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Accept and cancel are both logged under AntiVirusPayment.
                analytics.logUserSelect("AntiVirusPayment", "accept");

                final String pinStr = pin.getText().toString();
                final String cvv2Str = cvv2.getText().toString();
                String month = monthView.getText().toString();
                String year = yearView.getText().toString();

                if (InputValidator.isEmpty(pinStr) || (antiVirusInternetTerminal && (TextUtils.isEmpty(cvv2Str) || TextUtils.isEmpty(month) || TextUtils.isEmpty(year)))) {

                    showError(getString(R.string.error_empty_fields), warning);

                } else if (pinStr.length() > 12 || pinStr.length() < 4) {

                    showError(getString(R.string.error_pin_length), warning);

                } else {

                    if (antiVirusInternetTerminal) {// CVV2, month and year are only sent for an internet terminal.

                        // Masks month and year before the checks, as the bill flow does.
                        if (mainActivity.wizardData.isExpirationDateSaved) {

                            monthView.setText("**");
                            yearView.setText("**");
                        }

                        if (cvv2Str.length() == 4 || cvv2Str.length() == 3) {

                            if (cvv2Str.equals("000") || cvv2Str.equals("0000")) {

                                showError(getString(R.string.error_cvv), warning);

                                return;
                            } else if (mainActivity.wizardData.isExpirationDateSaved || (Integer.parseInt(month) != 0
                                    && Integer.parseInt(month) <= 12)) {

                                if (mainActivity.wizardData.isExpirationDateSaved &&
                                        yearView.getText().toString().equals("**") &&
                                        monthView.getText().toString().equals("**")) {
                                    // Do nothing
                                } else {

                                    paymentModel.setYear(year);
                                    paymentModel.setMonth(month);
                                }

                                paymentModel.setCvv2(cvv2Str);
                                paymentModel.setSave_expiration_date(saveExpirationSwitch.isChecked());

                            } else {

                                showError(getString(R.string.error_invalid_month), warning);

                                return;
                            }

                        } else {
                            showError(getString(R.string.error_cvv_length), warning);

                            return;
                        }
                    }

                    paymentModel.setPin(pinStr);

                    if (NetworkUtils.isConnected(mainActivity)) {

                        paymentModel.setVoucher(voucherCode.getText().toString());

                        FontUtils.hideKeyboard(v, mainActivity);

                        voucherCode.clearFocus();

                        // Step one of two: only a passed voucher check leads to submitAntiVirus.
                        final VolleyCallback evoucherCallback = new VolleyCallback() {
                            @Override
                            public void onSuccess(Object model) {
                                handleVoucherResponse((CheckVoucherValidationResponse) model);
                            }

                            // Dismisses only the cancel and progress dialogs before submitting;
                            // the PIN dialog stays until the anti-virus response arrives.
                            void handleVoucherResponse(CheckVoucherValidationResponse model) {
                                DialogHelper.dismissCancelDialog();
                                DialogHelper.dismissProgressDialog();

                                final VolleyCallback antiVirusCallback = new VolleyCallback() {
                                    @Override
                                    public void onSuccess(Object model) {
                                        handleAntiVirusResponse((AntiVirusResponse) model);
                                    }

                                    // Closes all dialogs and sets waiting to true. Success sends
                                    // only the transaction-count events, with no revenue event.
                                    void handleAntiVirusResponse(AntiVirusResponse model) {
                                        DialogHelper.dismissCurrentDialog();
                                        DialogHelper.dismissCancelDialog();
                                        DialogHelper.dismissProgressDialog();
                                        waiting = true;

                                        if (model != null) {

                                            if (model.getResultCode().equals("0")) {

                                                if (model.getTransactionCount() == 1) {

                                                    Adjust.trackEvent(new AdjustEvent("l3bdr8"));
                                                } else if (model.getTransactionCount() == 2){

                                                    Adjust.trackEvent(new AdjustEvent("66oq68"));
                                                }

                                            }

                                            // Stored after refreshUserData; no fetchBillIds here.
                                            mainActivity.refreshUserData();
                                            mainActivity.wizardData.antiVirusResponse = model;
                                            mainActivity.openResultScreen();

                                            resultCode = model.getResultCode();
                                        }
                                    }

                                    @Override
                                    public void onError(VolleyError error) {
                                        waiting = true;
                                        String json = null;
                                        try {

                                            String responseData = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                                            json = responseData.replace("[", "");
                                            json = json.replace("]", "");

                                            PaymentErrorResponseModel errorResponseModel = new Gson().fromJson(json, PaymentErrorResponseModel.class);
                                            showPaymentError(errorResponseModel, mainActivity);

                                        } catch (Exception e) {
                                            DialogHelper.showToast(ApiUtils.getErrorMessage(mainActivity, error), mainActivity);
                                            e.getMessage();
                                        }

                                    }
                                };

                                // Passes the callback before the model, as the charity and
                                // insurance calls do.
                                AntiVirusApi.submitAntiVirus(mainActivity, antiVirusCallback, paymentModel);
                                waiting = false;

                                paymentModel.setPin("");
                                pin.setText("");

                                DialogHelper.showProgressDialog(mainActivity, false, getString(R.string.please_wait), new ToggleCallbacks() {
                                    @Override
                                    public void onEnable() {

                                        AntiVirusApi.cancelRequests(mainActivity);
                                    }

                                    @Override
                                    public void onDisable() {

                                        if (waiting) {

                                            DialogHelper.dismissProgressDialog();
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onError(VolleyError error) {

                                try {

                                    String responseData = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                                    String json = responseData.replace("[", "");
                                    json = json.replace("]", "");
                                    PaymentErrorResponseModel errorResponseModel = new Gson().fromJson(json, PaymentErrorResponseModel.class);
                                    showPaymentError(errorResponseModel, mainActivity);

                                } catch (Exception e) {
                                    DialogHelper.showToast(ApiUtils.getErrorMessage(mainActivity, error), mainActivity);
                                    e.getMessage();
                                }

                            }
                        };

                        DialogHelper.showProgressDialog(mainActivity, true, getString(R.string.please_wait), new ToggleCallbacks() {
                            @Override
                            public void onEnable() {

                                AntiVirusApi.cancelRequests(mainActivity);
                            }

                            @Override
                            public void onDisable() {

                                if (waiting) {

                                    DialogHelper.dismissProgressDialog();
                                }
                            }
                        });

                        // Starts the voucher check for the anti-virus purchase; submission follows
                        // only if it succeeds.
                        AntiVirusApi.checkVoucher(mainActivity, evoucherCallback, paymentModel);

                    } else {

                        paymentModel.setPin("");
                        pin.setText("");
                        DialogHelper.showToast(getString(R.string.error_internet_access), mainActivity);
                    }

                    actionInProgress = false;
                }

            }
        });

        // The header uses the anti-virus drawable, the product name and the price with separators.
        logo.setImageResource(R.drawable.ic_antivirus_colored_icon);
        desc.setText(mainActivity.wizardData.antiVirusDetailModel.getProductName());
        cardNum.setText(mainActivity.wizardData.bankCardPan);
        bankLogo.setImageResource(CardValidator.getCardIconId(mainActivity.wizardData.bankCardPan, mainActivity));
        amountView.setTypeface(FontUtils.getTypeface(mainActivity));
        amountView.setText((NumberFormatter.addThousandsSeparators(mainActivity.wizardData.antiVirusDetailModel.getPrice() + "")));

        // Same six-character prefix rule as the other dialogs.
        String cardPrefix = mainActivity.wizardData.bankCardPan.substring(0, 6);

        final VolleyCallback terminalCallback = new VolleyCallback() {
            @Override
            public void onSuccess(Object model) {
                handleTerminalResponse((DetectTerminalResponse) model);
            }

            void handleTerminalResponse(DetectTerminalResponse model) {

                // Nothing else in the class writes antiVirusInternetTerminal, so this value
                // carries into the next anti-virus dialog until that dialog's own lookup answers.
                antiVirusInternetTerminal = model.getTerminal().equals("internet");

                btnConfirm.setEnabled(true);

                if (antiVirusInternetTerminal) {

                    cvvLayout.setVisibility(View.VISIBLE);

                    cvv2.setFilters(new InputFilter[]{InputFilters.digitsOnlyFilter(), new InputFilter.LengthFilter(
                            4)});// The length of CVV2 is 3 or 4 which will be checked later.

                    yearView.setFilters(new InputFilter[]{InputFilters.digitsOnlyFilter(), new InputFilter.LengthFilter(2)});
                    yearView.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                            warning.setVisibility(View.GONE);
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });

                    monthView.setFilters(new InputFilter[]{InputFilters.digitsOnlyFilter(), new InputFilter.LengthFilter(2)});

                    monthView.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                            warning.setVisibility(View.GONE);

                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });

                    cvv2.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                            warning.setVisibility(View.GONE);

                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });

                    if (mainActivity.wizardData.isExpirationDateSaved) {

                        monthView.setText("**");
                        yearView.setText("**");
                    }

                } else {

                    cvvLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(VolleyError error) {

            }
        };

        // The lookup gets the product price as is and the source card id.
        AntiVirusApi.detectTerminal(mainActivity, terminalCallback, cardPrefix, mainActivity.wizardData.antiVirusDetailModel.getPrice(), mainActivity.wizardData.sourceCardId);

        DialogHelper.showCustomDialog(mainActivity, null, null, null, false, true, pinView, null, null, null, null, null, null);

        if (antiVirusInternetTerminal) {

            voucherCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                    boolean handled = false;

                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        cvv2.requestFocus();
                        handled = true;
                    }

                    return handled;
                }
            });
        }
    }

    /**
     * Stores the chosen card in wizardData before any dialog reads it, then opens the PIN dialog
     * for the current operation. An operation code not listed here opens nothing.
     */
    private void startPayment(String pan, int cardId, boolean expirationDateSaved) {

        // The dialogs read these three values from wizardData, so they are written before any
        // dialog method runs.
        mainActivity.wizardData.bankCardPan = pan;
        mainActivity.wizardData.sourceCardId = cardId;
        // true makes the dialogs show "**" for month and year and skip the month range check; a
        // newly added card always passes false.
        mainActivity.wizardData.isExpirationDateSaved = expirationDateSaved;

        // Operations 10 and 80 share the charge dialog, which tells them apart only when it sends
        // tracking events.
        if (mainActivity.wizardData.currentOperation == 10 ||
                mainActivity.wizardData.currentOperation == 80) {

            // For balance charge, balance charge dialog should be shown.
            showChargePinDialog();

        } else if (mainActivity.wizardData.currentOperation == 70) {

            showInternetPinDialog();
        }  else if (mainActivity.wizardData.currentOperation == 100) {

            showCharityPinDialog();
        }  else if (mainActivity.wizardData.currentOperation == 20) {

            showBillPinDialog();
        } else if (mainActivity.wizardData.currentOperation == 120) {

            showInsurancePinDialog();
        } else if (mainActivity.wizardData.currentOperation == 130) {

            showAntiVirusPinDialog();
        }

    }


    /**
     * Runs the update check on every resume, and reloads the card list once after a payment that
     * returned "32".
     */
    @Override
    public void onResume() {
        super.onResume();
        presenter.checkUpdate();

        // The code is compared as a string. Because the field is reset below, each stored "32"
        // causes at most one reload.
        if (resultCode.equals("32")) {

            // Reloads into the views stored by onCreateView, creating a new adapter and a new
            // add-card handler.
            loadCards(rootView, cardFragmentView);
            resultCode = "";
        }

    }


    /**
     * Adds the typed card number and then opens the payment dialog for the card that comes back.
     * Does nothing when validatePan rejects the text.
     */
    public void addCard() {

        final String pan = cardNumberEditText.getText().toString();

        if (CardValidator.validatePan(pan, mainActivity)) {

            // The number is sent without hyphens and after normalizeDigits.
            String fixedPan = pan.replaceAll("-", "");
            fixedPan = FontUtils.normalizeDigits(fixedPan);

            // On success the field is cleared, and startPayment gets the returned card's number
            // and id with expirationDateSaved set to false.
            final VolleyCallback addCardCallback = new VolleyCallback() {
                @Override
                public void onSuccess(Object model) {
                    handleAddCardResponse((AddCardResponse) model);
                }

                void handleAddCardResponse(AddCardResponse model) {
                    DialogHelper.dismissCancelDialog();
                    DialogHelper.dismissProgressDialog();

                    // Clearing the field fires its watchers, so the card-list filter runs again
                    // with empty text.
                    cardNumberEditText.setText("");

                    // Both branches end in the same startPayment call; a checked switch first
                    // reattaches this fragment through the activity.
                    if (saveCardSwitch.isChecked()) {

                        mainActivity.reattachFragment((Fragment) PaymentFragment2.this);
                        startPayment(model.getCard().getNumber(), model.getCard().getId(), false);
                    } else {

                        startPayment(model.getCard().getNumber(), model.getCard().getId(), false);
                    }

                }

                // The error body is read as a JSON object. Each of the keys cardNumber,
                // destination and holder that has non-empty text produces its own toast with
                // quotes and brackets removed, so ["Invalid number"] shows as Invalid number. Up
                // to three toasts can appear.
                @Override
                public void onError(VolleyError error) {
                    String json = null;
                    try {
                        String responseData = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                        json = responseData;

                        JSONObject jsonObject = new JSONObject(json);

                        if (jsonObject.has("cardNumber") && !jsonObject.get("cardNumber").toString().equals("")) {

                            DialogHelper.showToast(jsonObject.get("cardNumber").toString().replace("\"", "").replace("[", "").replace("]",""), mainActivity);
                        }

                        if (jsonObject.has("destination") && !jsonObject.get("destination").toString().equals("")) {

                            DialogHelper.showToast(jsonObject.get("destination").toString().replace("\"", "").replace("[", "").replace("]",""), mainActivity);
                        }

                        if (jsonObject.has("holder") && !jsonObject.get("holder").toString().equals("")) {

                            DialogHelper.showToast(jsonObject.get("holder").toString().replace("\"", "").replace("[", "").replace("]",""), mainActivity);
                        }

                    } catch (Exception e) {
                        // A missing network response, or a body that is not a JSON object, falls
                        // back to the generic error toast.
                        DialogHelper.showToast(ApiUtils.getErrorMessage(mainActivity, error), mainActivity);
                    }

                }
            };

            // This progress dialog has no toggle callbacks; the success handler dismisses it.
            DialogHelper.showProgressDialog(mainActivity, false, mainActivity.getString(R.string.please_wait), null);

            // Sends the hyphen-free number, with 0 and the inverse of the save-card switch as the
            // last two arguments.
            CardApi.addHiddenCard(mainActivity, addCardCallback, fixedPan, 0, !saveCardSwitch.isChecked());
        }

    }

    /**
     * A tapped saved card goes straight to startPayment with the card's own expiration-date flag,
     * so a card with a saved date need not have month and year entered.
     */
    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int i, long l) {

        CardModel cardModel = (CardModel) adapter.getItemAtPosition(i);

        startPayment(cardModel.getNumber(), cardModel.getId(), cardModel.isExpiration_date());
    }

    /**
     * Fetches the source cards and on success installs a new adapter and the add-card click
     * handler; the item click listener is set at once. Called from clearAccountsAndLoadCards and
     * onResume.
     */
    public  void loadCards(final ViewGroup rootView, View view) {

        cardsList = (NonScrollListView) view.findViewById(R.id.cards_list);
        // The add button is looked up in rootView and the list in the view parameter; onCreateView
        // passes the same ViewGroup for both.
        final Button addCardButton = (Button) rootView.findViewById(R.id.add_card);

        final VolleyCallback listCardCallback = new VolleyCallback() {
            @Override
            public void onSuccess(Object model) {
                handleCardList((CardListResponse) model);
            }

            void handleCardList(CardListResponse model) {
                DialogHelper.dismissCancelDialog();
                DialogHelper.dismissProgressDialog();

                // The fetched list is stored in cards and handed to a new adapter together with
                // this fragment.
                cards = model.getList();
                cardAdapter = new CardListAdapter(mainActivity, cards, PaymentFragment2.this);
                cardsList.setAdapter(cardAdapter);

                // The add-card handler is attached only after a list has loaded, so a failed first
                // fetch leaves the button without a handler from this fragment.
                addCardButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Offline taps only show a toast and never reach addCard.
                        if (NetworkUtils.isConnected(mainActivity)) {

                            FontUtils.hideKeyboard(v, mainActivity);

                            addCard();
                        } else {

                            DialogHelper.showToast(getString(R.string.error_internet_access), mainActivity);
                        }

                    }
                });
            }

            @Override
            public void onError(VolleyError error) {
                // Any fetch error shows the generic message from ApiUtils.
                DialogHelper.showToast(ApiUtils.getErrorMessage(mainActivity, error), mainActivity);
            }
        };

        // onEnable cancels pending CardApi requests. onDisable depends on the payment flag
        // waiting, which is false until a payment callback has run.
        DialogHelper.showProgressDialog(mainActivity, true, mainActivity.getString(R.string.please_wait), new ToggleCallbacks() {
            @Override
            public void onEnable() {
                CardApi.cancelRequests(mainActivity);
            }

            @Override
            public void onDisable() {
                if (waiting) {
                    DialogHelper.dismissProgressDialog();
                }
            }
        });
        // Requests the card list at ApiEndpoints.myCardPath followed by "/source".
        CardApi.fetchCards(mainActivity, listCardCallback, ApiEndpoints.myCardPath + "/source");

        // Set immediately, before any adapter exists; an empty list cannot be tapped, so no clicks
        // arrive until the adapter is installed.
        cardsList.setOnItemClickListener(this);

    }

    /**
     * Sends the account PANs stored in the local database through addCardQuick, then loads the
     * card list.
     */
    private void clearAccountsAndLoadCards(ViewGroup rootView, View view) {

        // Each stored account PAN is sent to addCardQuick, which deletes its row once the server has
        // answered. An empty table goes straight to loadCards.
        List<AccountModel> all = DbManager.accountModelDao.loadAll();

        if (all.size() > 0) {

            // The loop only queues requests, so this progress dialog is dismissed again straight
            // after it, without waiting for them.
            DialogHelper.showProgressDialog(mainActivity, false, getString(R.string.please_wait), null);

            for (int i = 0; i < all.size(); i++) {

                // Each PAN is sent with 0 as the last argument, and no callback is passed.
                CardApi.addCardQuick(mainActivity, all.get(i).getPan(), 0);

            }
        }

        // Runs whether or not the dialog above was shown.
        DialogHelper.dismissProgressDialog();
        // Starts the card fetch without waiting for the queued addCardQuick requests to answer.
        loadCards(rootView, view);

    }

    /**
     * Turns the field errors of a failed voucher check or payment into one error dialog, whose
     * confirm button dismisses it.
     */
    private void showPaymentError(PaymentErrorResponseModel responseModel, Context context) {

        String body = "";

        // Only the last reported field error is shown.
        body = responseModel.getPan() != null ? responseModel.getPan() + "\n" : body;
        // Each assignment keeps the previous body when its field is null, so the last non-null
        // field in this list wins: with pin and cvv2 both set, only the cvv2 message appears.
        body = responseModel.getPin() != null ? responseModel.getPin() + "\n" : body;
        body = responseModel.getAmount() != null ? responseModel.getAmount() + "\n" : body;
        body = responseModel.getCahrgeOperator() != null ? responseModel.getCahrgeOperator() + "\n" : body;
        body = responseModel.getTopUpType() != null ? responseModel.getTopUpType() + "\n" : body;
        body = responseModel.getMonth() != null ? responseModel.getMonth() + "\n" : body;
        body = responseModel.getYear() != null ? responseModel.getYear() + "\n" : body;
        body = responseModel.getCvv2() != null ? responseModel.getCvv2() + "\n" : body;
        body = responseModel.getVoucher() != null ? responseModel.getVoucher() + "\n" : body;
        body = responseModel.getMobileNumber() != null ? responseModel.getMobileNumber() + "\n" : body;
        body = responseModel.getBillId() != null ? responseModel.getBillId() + "\n" : body;
        body = responseModel.getPayId() != null ? responseModel.getPayId() + "\n" : body;
        body = responseModel.getChargeAmount() != null ? responseModel.getChargeAmount() + "\n" : body;
        body = responseModel.getCardId() != null ? responseModel.getCardId() + "\n" : body;
        body = responseModel.getBitdefender_anti_virus_code() != null ? responseModel.getBitdefender_anti_virus_code() + "\n" : body;
        body = responseModel.getTitle() != null ? responseModel.getTitle() + "\n" : body;
        // Checked last, so its message wins over every other field.
        body = responseModel.getManapay_insurance_package_id() != null ? responseModel.getManapay_insurance_package_id() + "\n" : body;

        // Removes the trailing newline; if every field is null, the dialog body is empty.
        body = body.trim();

        // Titled with the error string; its confirm button closes the dialog through
        // dismissCurrentDialog.
        DialogHelper.showCustomDialog(context, getString(R.string.error), body, null, true, false, null, getString(R.string.confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                DialogHelper.dismissCurrentDialog();
            }
        }, null, null, null, null);
    }

    /**
     * Static. Finds the card-number field inside the given view and installs a watcher that
     * inserts hyphens while the field is focused, keeping the cursor close to where the user
     * typed.
     */
    private static void attachCardNumberFormatter(View rootView) {

        final EditText cardNumber = (EditText) rootView.findViewById(R.id.new_card_number);
        // setRawInputType changes only the content type, without touching the field's other state,
        // so the keyboard opens for numbers.
        cardNumber.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        // Length 23 fits 19 digits plus the 4 hyphens that the count below gives for 19 digits.
        cardNumber.setFilters(new InputFilter[]{InputFilters.digitsAndHyphenFilter(), new InputFilter.LengthFilter(23)});

        cardNumber.addTextChangedListener(new TextWatcher() {
            // State kept between edits: beforeCounter and beforeLength are the hyphen count and
            // length after the previous edit. The other fields are scratch values for the current
            // edit.
            int beforeCounter;
            int beforeLength;
            String newCardNumber;
            int hyphenCount = 0;
            int cardNumberLength = 0;

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Reformats only while the field has focus; a change to an unfocused field just
                // updates the baseline.
                if (cardNumber.isFocused()) {

                    // Removed before setText and re-added afterwards, so the setText below does
                    // not call back into this watcher.
                    cardNumber.removeTextChangedListener(this);

                    int cursorPosition = cardNumber.getSelectionEnd(); // The cursor should remain in the same position in most states
                    newCardNumber = s.toString();
                    newCardNumber = CardValidator.formatCardNumber(newCardNumber);
                    cardNumberLength = newCardNumber.length();
                    // One hyphen for each full group of four digits after the first digit: 4
                    // digits give (4-1)/4 = 0, 5 give 1, 16 give 3, and an empty field gives
                    // (0-1)/4 = 0 because Java integer division truncates toward zero.
                    hyphenCount = (newCardNumber.replaceAll("-", "").length() - 1) / 4; // Indicates the number of hyphens entered

                    // Insert case: if the hyphen count changed and the cursor is not at the end,
                    // the cursor moves right by the change. Typing "5" after "1234" gives "1234-5"
                    // with the cursor at 5, which is not the new length 6, so the cursor moves to
                    // 6.
                    if (cardNumberLength > beforeLength) {

                        // This means a digit has been entered

                        if (beforeCounter != hyphenCount && cursorPosition != cardNumberLength) {
                            // This reduces slipping of the cursor

                            cursorPosition += hyphenCount - beforeCounter;
                        }
                    } else if (cardNumberLength < beforeLength){

                        // This means a digit has been deleted

                        if (beforeCounter != hyphenCount && cursorPosition != 0) {
                            // This reduces slipping of the cursor

                            cursorPosition--;
                        }

                    } else {

                        // Equal lengths: the cursor is only clamped to the new length.
                        if (cursorPosition > cardNumberLength) cursorPosition = cardNumberLength;
                    }

                    // Writes the formatted text, then places the cursor at the adjusted position.
                    cardNumber.setText(newCardNumber);
                    cardNumber.setSelection(cursorPosition);

                    // Stores the formatted text's hyphen count and length as the baseline for the
                    // next edit.
                    beforeCounter = hyphenCount;
                    beforeLength = cardNumberLength;

                    cardNumber.addTextChangedListener(this);

                } else {
                    // Unfocused branch: the baseline is computed from the text as given, so a
                    // prefilled "1234-5678" records (8-1)/4 = 1 hyphen and length 9.
                    beforeCounter = (s.toString().replaceAll("-", "").length() - 1) / 4;
                    beforeLength = s.length();
                }
            }
        });
    }

    /**
     * Opened by the month and year clicks of every dialog. Request code 0 is not checked when the
     * result arrives.
     */
    private void openDatePicker() {

        // Started from the fragment, so the result is delivered to this fragment's
        // onActivityResult.
        startActivityForResult(new Intent(mainActivity, DatePickerOverlayActivity.class), 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Receives the expiration date chosen in "DatePickerOverlayActivity".
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null) {

            // Here resultCode is the parameter, which shadows the field of the same name used by
            // onResume. The picker reports a chosen date with RESULT_CANCELED. A non-null data is
            // what tells a chosen date apart from a back press.
            if (resultCode == Activity.RESULT_CANCELED) {

                // Writes to whichever dialog last assigned yearView and monthView. setText fires
                // that dialog's watchers, so the warning is hidden or, in the taxed charge, reset
                // to the tax text. Once a LengthFilter(2) is installed, TextView.setText applies
                // it too, so only the first two characters of each extra are kept.
                yearView.setText(data.getStringExtra("year"));
                monthView.setText(data.getStringExtra("month"));
            } else if (resultCode == 2) {

                // Result 2 brings this fragment back through reattachFragment and leaves the date
                // fields unchanged.
                mainActivity.reattachFragment((Fragment) this);
            }
        }
    }

}
