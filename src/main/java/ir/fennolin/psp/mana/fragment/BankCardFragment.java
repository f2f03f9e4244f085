/*
 * Shows the user's saved destination bank cards, filters them as a card number is typed, and
 * registers a new card. onCreateView inflates the layout and adds two watchers to the card-number
 * field: one filters the list and one reformats the text. It then starts the card-list request
 * through setupCardList and may prefill the field from the clipboard. The add button only gets its
 * click listener once the list request succeeds. submitNewCard then validates and sends the
 * number, and on success reattaches the fragment, which reloads the list. The list callback sets
 * the cards and cardsAdapter fields, and the filter watcher reads cardsAdapter.
 */
package ir.fennolin.psp.mana.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Switch;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.adapter.CardListAdapter;
import ir.fennolin.psp.mana.api.CardApi;
import ir.fennolin.psp.mana.api.UpdateChecker;
import ir.fennolin.psp.mana.application.ApiEndpoints;
import ir.fennolin.psp.mana.callback.ToggleCallbacks;
import ir.fennolin.psp.mana.component.NonScrollListView;
import ir.fennolin.psp.mana.filter.InputFilters;
import ir.fennolin.psp.mana.firebase.AnalyticsTracker;
import ir.fennolin.psp.mana.model.AddCardResponse;
import ir.fennolin.psp.mana.model.CardListResponse;
import ir.fennolin.psp.mana.model.CardModel;
import ir.fennolin.psp.mana.networking.volley.VolleyCallback;
import ir.fennolin.psp.mana.util.ApiUtils;
import ir.fennolin.psp.mana.util.CardValidator;
import ir.fennolin.psp.mana.util.DialogHelper;
import ir.fennolin.psp.mana.util.FontUtils;
import ir.fennolin.psp.mana.util.NetworkUtils;
import ir.fennolin.psp.mana.util.PrefsHelper;

import java.util.List;

import org.json.JSONObject;

public class BankCardFragment extends BottomFragment {

    /**
     * onResume calls checkUpdate on this object every time the fragment resumes.
     */
    UpdateChecker updateChecker = new UpdateChecker(mainActivity);
    /**
     * Holds the list from the latest successful card-list response; the same list is handed to
     * cardsAdapter.
     */
    List<CardModel> cards;
    private NonScrollListView cardsListView;
    private EditText cardNumberEdit;
    private CardListAdapter cardsAdapter;
    private boolean loadingShown;
    private Switch saveCardSwitch;
    private ScrollView cardsScrollView;
    private AnalyticsTracker analytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate so it exists before onCreateView installs the focus listener that
        // logs through it.
        analytics = new AnalyticsTracker(mainActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.base_fragment, container, false);

        // With attachToRoot true, inflate returns rootView itself, so lookups on v and on rootView
        // search the same view tree.
        View v = inflater.inflate(R.layout.bank_card_fragment, rootView, true);

        cardNumberEdit = (EditText) v.findViewById(R.id.new_card_number);
        cardNumberEdit.setTypeface(FontUtils.getTypeface(mainActivity));

        saveCardSwitch = (Switch) rootView.findViewById(R.id.save_card);

        saveCardSwitch.setEnabled(false);

        cardNumberEdit.setTypeface(FontUtils.getTypeface(mainActivity));
        cardNumberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // cardsAdapter stays null until the card-list request succeeds, so typing before
                // then filters nothing. The filter receives the formatted text, hyphens included.
                if (cardsAdapter != null)
                    cardsAdapter.getFilter().filter(s.toString());

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        cardNumberEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Logs a selection event each time the field gains focus, not on every
                    // keystroke.
                    analytics.logUserSelect("bankCardSearch", "34");
                }
            }
        });
        // Adds a second watcher to the same field; the filtering watcher above was added first.
        addCardNumberFormatter(rootView);
        setupCardList(rootView, v);

        cardsScrollView = (ScrollView) v.findViewById(R.id.cards_scroll_view);

        cardsScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                FontUtils.hideKeyboard(v, mainActivity);
                // Returning false leaves the touch unconsumed, so the scroll view still scrolls
                // while the keyboard is hidden.
                return false;
            }
        });

        // prefill the card number only when it differs from the one used last time
        if (PrefsHelper.getString(mainActivity, "CARDNUMCLIP") == null || !PrefsHelper.getString(mainActivity, "CARDNUMCLIP").equals(FontUtils.getClipboardText(mainActivity))) {
            // The clipboard text is stored before it is checked, so each clipboard value is
            // considered once, whether or not it is a valid card number.
            PrefsHelper.putString(mainActivity, "CARDNUMCLIP", FontUtils.getClipboardText(mainActivity));
            if (CardValidator.isPanLengthValid(FontUtils.getClipboardText(mainActivity))) {
                // The text is set while the field is unfocused, so the formatter watcher only
                // records its baseline lengths instead of reformatting. The field is focused
                // afterwards.
                cardNumberEdit.setText(CardValidator.formatCardNumber(FontUtils.getClipboardText(mainActivity)));
                cardNumberEdit.requestFocus();
                FontUtils.hideKeyboard(cardNumberEdit, mainActivity);
            }
        }
        return rootView;
    }

    /**
     * Restricts the field to digits and hyphens, up to 23 characters. It adds a watcher that
     * reformats the number while the user edits it and keeps the cursor next to the digit it was
     * beside.
     */
    private static void addCardNumberFormatter(View rootView) {
        final EditText cardNumber = (EditText) rootView.findViewById(R.id.new_card_number);
        cardNumber.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        cardNumber.setFilters(new InputFilter[]{InputFilters.digitsAndHyphenFilter(), new InputFilter.LengthFilter(23)});
        cardNumber.addTextChangedListener(new TextWatcher() {


            // These fields persist across calls. previousGroups and previousLength describe the
            // text after the last change, so each call can tell whether the text grew or shrank
            // and whether the hyphen count moved.
            String formatted;
            int previousGroups = 0;
            int previousLength = 0;
            int length = 0;
            int groups = 0;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only focused edits are reformatted. Programmatic changes made while unfocused
                // only refresh the baseline in the else branch.
                if (cardNumber.isFocused()) {
                    // The listener is detached so the setText below does not call back into this
                    // method recursively.
                    cardNumber.removeTextChangedListener(this);
                    int end = cardNumber.getSelectionEnd();
                    formatted = CardValidator.formatCardNumber(s.toString());

                    length = formatted.length();
                    // Counts the separators that groups of four need: (digits - 1) / 4. For
                    // example, 8 digits give 7 / 4 = 1 and 9 digits give 8 / 4 = 2.
                    groups = formatted.replaceAll("-", "").length() - 1;
                    groups = groups / 4;

                    // If the text grew and the hyphen count changed, a cursor not at the end moves
                    // by the number of added hyphens. For example, inserting a digit at index 2 of
                    // "1234-5678" leaves the cursor at 3; the text becomes "1293-4567-8", groups
                    // rise from 1 to 2, and the cursor moves to 4. If the text shrank, the cursor
                    // steps back one when the count changed. If the length is unchanged, the
                    // cursor is clamped to the length.
                    if (length > previousLength) {// grown
                        if (previousGroups != groups && end != length)
                            end += groups - previousGroups;
                    } else if (length < previousLength) {// shrank
                        if (previousGroups != groups && end != 0)
                            end += -1;
                    } else if (end > length)
                        end = length;

                    // Setting the text, then the selection, then re-adding the listener keeps the
                    // cursor on the new text without triggering another format pass.
                    cardNumber.setText(formatted);
                    cardNumber.setSelection(end);
                    cardNumber.addTextChangedListener(this);

                    // Updated after every change, so the next comparison is against the last
                    // formatted text.
                    previousGroups = groups;
                    previousLength = length;
                } else {
                    // Same formula as the focused branch, applied to the raw text, so the first
                    // focused edit compares against the programmatically set value.
                    previousGroups = (s.toString().replaceAll("-", "").length() - 1) / 4;
                    previousLength = s.length();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        updateChecker.checkUpdate();
    }

    /**
     * Shows a progress dialog and requests the destination card list. On success it builds the
     * adapter and wires the add button. On failure it only shows a toast.
     */
    public void setupCardList(ViewGroup parent, View childView) {
        cardsListView = (NonScrollListView) childView.findViewById(R.id.cards_list);

        final Button registerBtn = (Button) parent.findViewById(R.id.add_card);


        VolleyCallback volleyCallback = new VolleyCallback() {

            @Override
            public void onSuccess(Object data) {
                handleCardList((CardListResponse) data);
            }

            public void handleCardList(CardListResponse response) {
                // Both the cancel and progress dialogs are dismissed before the list is shown.
                DialogHelper.dismissCancelDialog();
                DialogHelper.dismissProgressDialog();
                cards = response.getList();
                // The adapter receives this fragment as well as the list.
                cardsAdapter = new CardListAdapter(mainActivity, cards, BankCardFragment.this);
                cardsListView.setAdapter(cardsAdapter);

                // The register button gets this listener only after the list loads, so earlier
                // clicks run nothing from this class.
                registerBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Connectivity is checked first, so with no network only a toast appears
                        // and no request is sent.
                        if (NetworkUtils.isConnected(mainActivity)) {
                            FontUtils.hideKeyboard(v, mainActivity);
                            submitNewCard();
                        } else {
                            DialogHelper.showToast(getString(R.string.error_internet_access), mainActivity);
                        }
                    }
                });
            }

            @Override
            public void onError(VolleyError error) {
                DialogHelper.showToast(ApiUtils.getErrorMessage(mainActivity, error), mainActivity);
            }
        };

        // The ToggleCallbacks passed with the dialog decide its side effects. onEnable cancels
        // pending CardApi requests. onDisable dismisses the dialog only when loadingShown is true.
        DialogHelper.showProgressDialog(mainActivity, true, mainActivity.getString(R.string.please_wait), new ToggleCallbacks() {
            @Override
            public void onEnable() {
                CardApi.cancelRequests(mainActivity);
            }

            @Override
            public void onDisable() {
                if (loadingShown)
                    DialogHelper.dismissProgressDialog();
            }
        });
        // The request path is myCardPath with "/destination" appended. It is sent after the dialog
        // is shown.
        CardApi.fetchCards(mainActivity, volleyCallback, ApiEndpoints.myCardPath + "/destination");
    }

    /**
     * Reads the field and sends the card only if CardValidator.validatePan accepts it. Otherwise
     * no request is made.
     */
    public void submitNewCard() {
        String pan = cardNumberEdit.getText().toString();

        if (CardValidator.validatePan(pan, mainActivity)) {
            // Hyphens are removed and digits are passed through normalizeDigits before sending.
            pan = FontUtils.normalizeDigits(pan.replaceAll("-", ""));

            VolleyCallback volleyCallback = new VolleyCallback() {

                @Override
                public void onSuccess(Object data) {
                    handleAddCardResponse((AddCardResponse) data);
                }

                // Both dialogs close, the field is cleared, and the fragment is reattached.
                public void handleAddCardResponse(AddCardResponse response) {
                    DialogHelper.dismissCancelDialog();
                    DialogHelper.dismissProgressDialog();
                    cardNumberEdit.setText("");
                    // After a successful add, the field is cleared and this fragment is reattached,
                    // which loads the card list again.
                    mainActivity.reattachFragment((Fragment) BankCardFragment.this);
                }

                @Override
                public void onError(VolleyError error) {

                    try {
                        // If the error has no network response, or the body is not JSON, the
                        // exception falls through to the catch below and the generic message from
                        // ApiUtils is shown.
                        String responseBody = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                        JSONObject jsonObject = new JSONObject(responseBody);
                        // cardNumber, destination and holder are checked one after another, and
                        // each non-empty value shows its own toast, so one error can show up to
                        // three. Quotes and brackets are stripped; for example, the array text
                        // ["bad"] becomes bad.
                        if (jsonObject.has("cardNumber")) {
                            if (!jsonObject.get("cardNumber").toString().equals("")) {
                                String cardNo = jsonObject.get("cardNumber").toString();

                                DialogHelper.showToast(cardNo.replace("\"", "").replace("[", "").replace("]", ""), mainActivity);

                            }
                        }
                        if (jsonObject.has("destination")) {
                            if (!jsonObject.get("destination").toString().equals("")) {
                                String destination = jsonObject.get("destination").toString();

                                DialogHelper.showToast(destination.replace("\"", "").replace("[", "").replace("]", ""), mainActivity);
                            }
                        }
                        if (jsonObject.has("holder")) {
                            if (!jsonObject.get("holder").toString().equals("")) {
                                String holder = jsonObject.get("holder").toString();

                                DialogHelper.showToast(holder.replace("\"", "").replace("[", "").replace("]", ""), mainActivity);
                            }
                        }

                    } catch (Exception ex) {
                        DialogHelper.showToast(ApiUtils.getErrorMessage(mainActivity, error), mainActivity);
                    }


                }
            };
            DialogHelper.showProgressDialog(mainActivity, false, mainActivity.getString(R.string.please_wait), null);

            // Sends only the digits produced above, hyphens removed.
            CardApi.addHiddenCard(mainActivity, volleyCallback, pan, 1, false);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result code 2 with non-null data reattaches this fragment, which reloads the cards.
        if (data != null && resultCode == 2) {
            mainActivity.reattachFragment((Fragment) BankCardFragment.this);
        }
    }
}
