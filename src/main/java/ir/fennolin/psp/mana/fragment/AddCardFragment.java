/*
 * Lets the user see their saved bank cards and add a new one by card number. onCreateView inflates
 * the card layout into a base container and wires the number field to both a list filter and a
 * reformatting watcher. It then starts the card list fetch and may prefill the field from the
 * clipboard. The add button gets its click handler only once the list response arrives, and that
 * handler calls addCard, which validates, strips and normalises the number before sending it. A
 * successful add, or an activity result of 2 with data, reattaches the fragment so the list is
 * fetched again.
 */
package ir.fennolin.psp.mana.fragment;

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

public class AddCardFragment extends BottomFragment {

    private NonScrollListView cardsListView;
    private AnalyticsTracker analytics;
    private boolean loaded;
    private EditText cardNumberInput;
    private Switch saveCardSwitch;
    /**
     * Holds the list from the last successful fetch; the same list is handed to the adapter.
     */
    List<CardModel> cards;

    private ScrollView scrollView;
    /**
     * Null until the card list arrives; the search watcher checks for null, so typing before then
     * filters nothing.
     */
    private CardListAdapter cardListAdapter;
    UpdateChecker updateChecker = new UpdateChecker(mainActivity);
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, before onCreateView wires the focus listener that logs through it.
        analytics = new AnalyticsTracker(mainActivity);

    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The card layout is inflated into the base container and attached, so later lookups work
        // through either viewGroup or childView; the container is what gets returned.
        ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.base_fragment, container, false);
        View childView = inflater.inflate(R.layout.bank_card_fragment, viewGroup, true);
        cardNumberInput = (EditText) childView.findViewById(R.id.new_card_number);
        cardNumberInput.setTypeface(FontUtils.getTypeface(mainActivity));
        saveCardSwitch = (Switch) viewGroup.findViewById(R.id.save_card);
        saveCardSwitch.setEnabled(false);
        cardNumberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // This watcher is registered before the formatter, and only the formatter detaches
                // itself while it calls setText. So the filter sees each raw edit and then sees
                // the reformatted text again.
                if (cardListAdapter != null) {
                    cardListAdapter.getFilter().filter(charSequence.toString());
                }
            }
            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        cardNumberInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Logs the selection event only when the field gains focus, not when it loses it.
                if (b) {
                    analytics.logUserSelect("bankCardSearch", "34");
                }
            }
        });
        // The formatter is attached before the clipboard prefill below, so the prefill's setText
        // reaches it while the field is still unfocused and only records the baseline.
        attachCardNumberFormatter(viewGroup);
        loadCards(viewGroup, childView);
        scrollView = (ScrollView) childView.findViewById(R.id.cards_scroll_view);
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning false lets the ScrollView still receive the touch and scroll after the
                // keyboard is hidden.
                FontUtils.hideKeyboard(view,mainActivity);
                return false;
            }
        });
        // The last clipboard text seen is kept under CARDNUMCLIP, so the same clipboard content is
        // offered only once. When the clipboard differs from the stored value, it is stored, and
        // only text that passes the length check is formatted into the field; focus is then
        // requested and the clipboard is cleared.
        if (PrefsHelper.getString(mainActivity, "CARDNUMCLIP") == null ||
            !PrefsHelper.getString(mainActivity, "CARDNUMCLIP").equals(FontUtils.getClipboardText(mainActivity))) {
            PrefsHelper.putString(mainActivity, "CARDNUMCLIP", FontUtils.getClipboardText(mainActivity));
            if (CardValidator.isPanLengthValid(FontUtils.getClipboardText(mainActivity))) {
                cardNumberInput.setText(CardValidator.formatCardNumber(FontUtils.getClipboardText(mainActivity)));
                cardNumberInput.requestFocus();
                FontUtils.clearClipboard(mainActivity);
            }
        }
        return viewGroup;
    }
    /**
     * Static, so it works only through the view passed in: it looks up the number field again and
     * keeps its cursor state inside the anonymous watcher.
     */
    private static void attachCardNumberFormatter(View view) {
        final EditText cardNumberInput = (EditText) view.findViewById(R.id.new_card_number);
        cardNumberInput.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        // Only what the digits-and-hyphen filter passes is kept, and the text is capped at 23
        // characters.
        cardNumberInput.setFilters(new InputFilter[]{
                InputFilters.digitsAndHyphenFilter(),
                new InputFilter.LengthFilter(23)
        });
        cardNumberInput.addTextChangedListener(new TextWatcher() {
            // State carried between edits: the previous length and break count, which decide how
            // far the cursor must move after reformatting.
            String lastValidReformat;
            int previousLength = 0 ;
            int numberOfAddedSpaces = 0, previousNumberOfAddedSpaces = 0;
            int currentLength = 0;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // nothing to do here
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only user typing is reformatted. Programmatic setText while the field is
                // unfocused, such as the clipboard prefill, skips reformatting and is formatted by
                // the caller.
                if (cardNumberInput.isFocused()) {
                    // detach while reformatting so setText does not re-enter this watcher
                    cardNumberInput.removeTextChangedListener(this);
                    int currentCursorPosition = cardNumberInput.getSelectionEnd();
                    lastValidReformat = CardValidator.formatCardNumber(s.toString());
                    currentLength = lastValidReformat.length();
                    // The break count comes from the non-hyphen characters as (n - 1) / 4: 4
                    // digits give 0, 5 to 8 give 1, 9 to 12 give 2 and 16 give 3. Empty text gives
                    // -1 / 4, which Java truncates to 0.
                    numberOfAddedSpaces = (lastValidReformat.replaceAll("-", "").length() - 1) / 4;
                    if (currentLength > previousLength) { // digit added
                        // When an added digit changes the break count, the cursor moves right by
                        // the difference. For example, typing a fifth digit mid-text raises the
                        // count from 0 to 1 and shifts the cursor one place. If the old cursor
                        // already equals the new length, it is left as is.
                        if (previousNumberOfAddedSpaces !=
                                numberOfAddedSpaces && currentCursorPosition != currentLength) {
                            currentCursorPosition = currentCursorPosition + (numberOfAddedSpaces - previousNumberOfAddedSpaces);
                        }
                    } else if (currentLength < previousLength) { // digit deleted
                        // When a deletion removes a break, the cursor steps back one, unless it is
                        // already at 0.
                        if (previousNumberOfAddedSpaces != numberOfAddedSpaces && currentCursorPosition != 0) {
                            currentCursorPosition = currentCursorPosition - 1;
                        }
                    } else if (currentCursorPosition > currentLength) { // clamp cursor to text length
                        currentCursorPosition = currentLength;
                    }
                    // setText resets the selection, so the computed position is applied after it,
                    // and the watcher is reattached only then.
                    cardNumberInput.setText(lastValidReformat);
                    cardNumberInput.setSelection(currentCursorPosition);
                    cardNumberInput.addTextChangedListener(this);

                    // Saved after reformatting, so the next edit is compared against the formatted
                    // text.
                    previousNumberOfAddedSpaces = numberOfAddedSpaces;
                    previousLength = currentLength;
                } else {
                    // Unfocused changes only refresh the baseline, so the first typed edit
                    // afterwards compares against the current text.
                    previousLength = s.length();
                    previousNumberOfAddedSpaces = (s.toString().replaceAll("-", "").length() - 1) / 4;
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
                // nothing to do here
            }
        });
    }
    @Override
    public void onResume() {
        super.onResume();
        // The update check runs every time the fragment resumes, not only on first display.
        updateChecker.checkUpdate();
    }

    /**
     * Fetches the cards from the source path under the card endpoint behind a progress dialog; the
     * dialog's enable toggle cancels pending CardApi requests.
     */
    public void loadCards(final ViewGroup viewGroup, View childView) {
        cardsListView = (NonScrollListView) childView.findViewById(R.id.cards_list);
        final Button addButton = (Button) viewGroup.findViewById(R.id.add_card);
        final VolleyCallback volleyCallback = new VolleyCallback() {
            @Override
            public void onSuccess(Object object) {
                handleCardList((CardListResponse) object);
            }

            @Override
            public void onError(VolleyError error) {
                // On failure only a toast is shown: the adapter stays null, so search filters
                // nothing and the add button gets no handler.
                DialogHelper.showToast(ApiUtils.getErrorMessage(mainActivity, error), mainActivity);
            }

            public void handleCardList(CardListResponse cardListResponse) {
                // Replaces the adapter with one over the fresh list and passes this fragment to
                // it. Because the add handler is bound here, adding is possible only after a
                // successful load.
                DialogHelper.dismissCancelDialog();
                DialogHelper.dismissProgressDialog();
                cards = cardListResponse.getList();
                cardListAdapter = new CardListAdapter(mainActivity, cards, AddCardFragment.this);
                cardsListView.setAdapter(cardListAdapter);
                addButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Connectivity is checked first; when offline, only a toast is shown and
                        // addCard is not called.
                        if (NetworkUtils.isConnected(mainActivity)) {
                            FontUtils.hideKeyboard(view,mainActivity);
                            addCard();
                        } else {
                            DialogHelper.showToast(getString(R.string.error_internet_access), mainActivity);
                        }
                    }
                });
            }
        };
        DialogHelper.showProgressDialog(mainActivity, true, mainActivity.getString(R.string.please_wait), new ToggleCallbacks() {
            @Override
            public void onEnable() {
                CardApi.cancelRequests(mainActivity);
            }
            @Override
            public void onDisable() {
                if (loaded) {
                    DialogHelper.dismissProgressDialog();
                }
            }
        });
        CardApi.fetchCards(mainActivity, volleyCallback, ApiEndpoints.myCardPath + "/source");
    }

    public void addCard() {
        String panString = cardNumberInput.getText().toString();
        // validatePan gets the typed text with its hyphens. Only after it passes are hyphens
        // removed and digits normalised, so 1234-5678 is sent as 12345678.
        if (CardValidator.validatePan(panString, mainActivity)) {
            panString = panString.replaceAll("-", "");
            panString = FontUtils.normalizeDigits(panString);
            final VolleyCallback volleyCallback = new VolleyCallback() {
                @Override
                public void onSuccess(Object object) {
                    handleAddCardResponse((AddCardResponse) object);
                }
                @Override
                public void onError(VolleyError error) {
                    try {
                        // The error body is decoded with the charset from its headers and parsed
                        // as JSON. A missing networkResponse or a non-JSON body throws and falls
                        // through to the generic message below.
                        String json = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                        JSONObject jsonObject;
                        jsonObject = new JSONObject(json);
                        // Each of the three keys that is present and non-empty gives its own toast
                        // with quotes and brackets stripped, so ["msg"] shows as msg; one response
                        // can therefore produce several toasts.
                        if (jsonObject.has("cardNumber") && !jsonObject.get("cardNumber").toString().equals("")) {
                            DialogHelper.showToast(jsonObject.get("cardNumber").toString().replace("\"", "").replace("[", "").replace("]", ""), mainActivity);
                        }
                        if (jsonObject.has("destination") && !jsonObject.get("destination").toString().equals("")) {
                            DialogHelper.showToast(jsonObject.get("destination").toString().replace("\"", "").replace("[", "").replace("]", ""), mainActivity);
                        }
                        if (jsonObject.has("holder") && !jsonObject.get("holder").toString().equals("")) {
                            DialogHelper.showToast(jsonObject.get("holder").toString().replace("\"", "").replace("[", "").replace("]", ""), mainActivity);
                        }
                    } catch (Exception e) {
                        DialogHelper.showToast(ApiUtils.getErrorMessage(mainActivity, error), mainActivity);
                    }
                }

                public void handleAddCardResponse(AddCardResponse addCardResponse) {
                    DialogHelper.dismissCancelDialog();
                    DialogHelper.dismissProgressDialog();
                    // The input is cleared before the fragment is reattached, which reloads the cards.
                    cardNumberInput.setText("");
                    mainActivity.reattachFragment(AddCardFragment.this);
                }
            };
            // Unlike the list load, this dialog gets no toggle callbacks, so it has no cancel hook
            // into CardApi.
            DialogHelper.showProgressDialog(mainActivity, false, mainActivity.getString(R.string.please_wait), null);
            CardApi.addHiddenCard(mainActivity, volleyCallback, panString, 0, false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 2 with non-null data reattaches this screen, which reloads the cards.
        if (data != null && resultCode == 2) {
            mainActivity.reattachFragment(AddCardFragment.this);
        }
    }
}
