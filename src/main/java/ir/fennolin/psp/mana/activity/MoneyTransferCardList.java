/*
 * Lets the user pick a source or destination card, either from a server-fetched list or by typing
 * or pasting a new card number, and returns the choice to the caller. The "isDestination" extra (0
 * source, 1 destination) chooses the endpoint, the title and the result code. onCreate wires the
 * list filter, the input filters and the hyphen-grouping formatter, then loadCards fetches the
 * list. A tapped list item, or a card added through submitCard, is serialized with Gson into the
 * "response" extra before the activity finishes.
 */
package ir.fennolin.psp.mana.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.adapter.CardListAdapter;
import ir.fennolin.psp.mana.api.CardApi;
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
import ir.fennolin.psp.mana.util.HeaderBinder;
import ir.fennolin.psp.mana.util.LevelWaveController;
import ir.fennolin.psp.mana.util.NetworkUtils;
import ir.fennolin.psp.mana.util.PrefsHelper;

import java.util.List;

import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MoneyTransferCardList extends Activity implements AdapterView.OnItemClickListener {

    NonScrollListView cardsListView;
    CardListAdapter cardAdapter;
    /**
     * Holds the list from the last successful fetch; it is also the list handed to the adapter.
     */
    List<CardModel> cards;
    AnalyticsTracker analyticsLogger;
    private EditText cardNumberInput;
    private Switch saveCardSwitch;
    /**
     * Read from the "isDestination" extra (0 source, 1 destination); onItemClick also uses it as
     * the result code.
     */
    private int destinationFlag;
    /**
     * Read from "isCardToCard"; when it is 0, the tab label shows the account-balance text
     * instead.
     */
    private int cardToCardFlag;

    public LevelWaveController activityDelegate = new LevelWaveController(this);

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
        // Created here rather than in onCreate, so the focus listener set up later already has a
        // tracker.
        analyticsLogger = new AnalyticsTracker(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_card_dialog_box);
        HeaderBinder.setupHeader(this);
        // Avoid Popping keyboard UP
        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        activityDelegate.setupWaveView();

        cardNumberInput = findViewById(R.id.new_card_number);
        cardNumberInput.setTypeface(FontUtils.getTypeface(this));
        saveCardSwitch = findViewById(R.id.save_card);


        // Filters the card list on every text change. Until handleCards has run, cardAdapter is
        // null and filtering is skipped. The formatter's own setText fires this watcher again, so
        // the filter also receives the hyphenated text.
        cardNumberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
                if (cardAdapter != null) {
                    cardAdapter.getFilter().filter(charSequence.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        cardNumberInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Logs the analytics event only when the field gains focus, not when it loses it.
                if (hasFocus) {
                    analyticsLogger.logUserSelect("bankCardSearch", "34");
                }
            }
        });

        cardsListView = findViewById(R.id.cards_list);
        // Adds the formatting watcher after the filter watcher, so the filter watcher runs first
        // on each change.
        formatCardNumberInput();
        Intent intent = getIntent();
        destinationFlag = intent.getIntExtra("isDestination", 0);
        cardToCardFlag = intent.getIntExtra("isCardToCard", 0);
        // The fetch is asynchronous; the list and the add button are only set up when the response
        // arrives.
        loadCards(destinationFlag);

        ScrollView scrollView = findViewById(R.id.cards_scroll_view);
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                FontUtils.hideKeyboard(v, MoneyTransferCardList.this);
                // Returning false lets the scroll view still handle the touch after the keyboard
                // is hidden.
                return false;
            }
        });

        TextView cardListTitle = findViewById(R.id.card_list_title);

        // A flag other than 0 or 1 leaves the title as the layout defines it.
        if (destinationFlag == 0) {
            cardListTitle.setVisibility(View.VISIBLE);
            cardListTitle.setText(R.string.source_cards);

        } else if (destinationFlag == 1) {
            cardListTitle.setVisibility(View.VISIBLE);
            cardListTitle.setText(R.string.destination_cards);
        }

        LinearLayout cardHistoryTab = findViewById(R.id.card_to_card_tab);
        LinearLayout mainPageTab = findViewById(R.id.main_page_tab);
        TextView moneyTransferOrGetBalance = findViewById(R.id.money_transfer_or_get_balance);

        if (cardToCardFlag == 0 ) {
            moneyTransferOrGetBalance.setText(getString(R.string.account_balance_item));
        }

        cardHistoryTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes without calling setResult.
                finish();
            }
        });

        mainPageTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                // CLEAR_TOP removes any activities above an existing MainActivity in the task; the
                // intent carries the action "resetWizard".
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.setAction("resetWizard");
                startActivity(intent);
            }
        });

        // Prefill runs only when the clipboard differs from the text stored under "CARDNUMCLIP",
        // so the same copied text is not pasted again on each open. The stored value is updated
        // before the PAN length check, so even text that fails the check is not offered again.
        if (PrefsHelper.getString(this, "CARDNUMCLIP") == null || !PrefsHelper.getString(this, "CARDNUMCLIP").equals(FontUtils.getClipboardText(this))) {
            PrefsHelper.putString(this, "CARDNUMCLIP", FontUtils.getClipboardText(this));
            if (CardValidator.isPanLengthValid(FontUtils.getClipboardText(this))) {
                // The text is set before requestFocus, so the formatter watcher is not yet focused
                // and only records lengths; the text is already formatted here.
                cardNumberInput.setText(CardValidator.formatCardNumber(FontUtils.getClipboardText(this)));
                cardNumberInput.requestFocus();
                FontUtils.hideKeyboard(cardNumberInput, this);
            }
        }
    }

    /**
     * Shows a cancellable progress dialog and requests the list from myCardPath plus "/source" for
     * 0 or "/destination" for 1. Any other cardType sends no request.
     */
    public void loadCards(final int cardType) {
        final Button addCardButton = findViewById(R.id.add_card);
        VolleyCallback<CardListResponse> cardListCallback = new VolleyCallback<CardListResponse>() {
            @Override
            public void onSuccess(CardListResponse response) {
                handleCards(response);
            }
            // Dismisses both dialogs, replaces the list and the adapter, and attaches the add
            // button's listener. The listener is attached only here, so it exists only after a
            // successful load.
            public void handleCards(CardListResponse cards) {
                DialogHelper.dismissCancelDialog();
                DialogHelper.dismissProgressDialog();
                MoneyTransferCardList.this.cards = cards.getList();
                cardAdapter = new CardListAdapter(MoneyTransferCardList.this, MoneyTransferCardList.this.cards);
                cardsListView.setAdapter(cardAdapter);

                addCardButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Without connectivity, a toast is shown and nothing is submitted.
                        if (NetworkUtils.isConnected(getApplicationContext())) {
                            FontUtils.hideKeyboard(v, getApplicationContext());
                            submitCard(cardType);
                        } else {
                            DialogHelper.showToast(getString(R.string.error_internet_access), getApplicationContext());
                        }
                    }
                });
            }

            @Override
            public void onError(VolleyError error) {
                DialogHelper.showToast(ApiUtils.getErrorMessage(getApplicationContext(), error), getApplicationContext());
            }
        };
        DialogHelper.showProgressDialog(this, true, getString(R.string.please_wait), new ToggleCallbacks() {
            @Override
            public void onEnable() {
                // Cancels pending CardApi requests from the dialog's onEnable callback.
                CardApi.cancelRequests(getApplicationContext());
            }

            @Override
            public void onDisable() {
                DialogHelper.dismissProgressDialog();
            }
        });

        if (cardType == 0) {
            CardApi.fetchCards(this, cardListCallback, ApiEndpoints.myCardPath + "/source");
        } else if (cardType == 1) {
            CardApi.fetchCards(this, cardListCallback, ApiEndpoints.myCardPath + "/destination");
        }

        cardsListView.setOnItemClickListener(this);
    }


    /**
     * resultCode is passed both to addHiddenCard and to setResult, so one value selects the card
     * side and tells the caller which side was added. Input that fails validatePan sends nothing.
     */
    public void submitCard(final int resultCode) {
        String cardNumber = cardNumberInput.getText().toString();
        if (CardValidator.validatePan(cardNumber, this)) {
            // Removes the hyphens the formatter inserted and normalizes the digits before sending,
            // so "1234-5678-9012-3456" is sent as "1234567890123456".
            cardNumber = FontUtils.normalizeDigits(cardNumber.replaceAll("-", ""));
            VolleyCallback<AddCardResponse> fetchCardCallback = new VolleyCallback<AddCardResponse>() {
                @Override
                public void onSuccess(AddCardResponse response) {
                    handleAddCardResponse(response);
                }

                public void handleAddCardResponse(AddCardResponse response) {
                    DialogHelper.dismissCancelDialog();
                    DialogHelper.dismissProgressDialog();
                    // Clears the field before finishing; the added card is returned as JSON in the
                    // same "response" extra that onItemClick uses.
                    cardNumberInput.setText("");
                    Gson gson = new Gson();
                    String result = gson.toJson(response.getCard());

                    Intent intent = new Intent();
                    intent.putExtra("response", result);
                    setResult(resultCode, intent);
                    finish();
                }

                @Override
                public void onError(VolleyError error) {
                    try {
                        // Reads the error body as JSON using the charset from the response
                        // headers. A missing networkResponse or a non-JSON body throws, and the
                        // catch falls back to the generic error message.
                        String resultResponse = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                        JSONObject jsonObject = new JSONObject(resultResponse);

                        // Each of the cardNumber, destination and holder fields that is present
                        // and non-empty is shown as its own toast. Quotes and brackets are
                        // stripped, so ["a","b"] is shown as a,b.
                        if (jsonObject.has("cardNumber") && !jsonObject.get("cardNumber").toString().equals("")) {
                            DialogHelper.showToast(jsonObject.get("cardNumber").toString().replace("\"", "").replace("[", "").replace("]", ""), getApplicationContext());
                        }
                        if (jsonObject.has("destination") && !jsonObject.get("destination").toString().equals("")) {
                            DialogHelper.showToast(jsonObject.get("destination").toString().replace("\"", "").replace("[", "").replace("]", ""), getApplicationContext());
                        }
                        if (jsonObject.has("holder") && !jsonObject.get("holder").toString().equals("")) {
                            DialogHelper.showToast(jsonObject.get("holder").toString().replace("\"", "").replace("[", "").replace("]", ""), getApplicationContext());
                        }

                    } catch (Exception e) {
                        DialogHelper.showToast(ApiUtils.getErrorMessage(getApplicationContext(), error), getApplicationContext());
                    }
                }
            };
            // This dialog cannot be cancelled and has no callbacks, unlike the one in loadCards.
            DialogHelper.showProgressDialog(MoneyTransferCardList.this, false, getString(R.string.please_wait), null);
            // The last argument is the inverse of the switch: checked sends false and unchecked
            // sends true.
            CardApi.addHiddenCard(this, fetchCardCallback, cardNumber, resultCode, saveCardSwitch.isChecked() ? false : true);
        }
    }

    /**
     * The limit of 23 characters fits 19 digits in groups of four with 4 hyphens, and the number
     * class brings up a numeric keyboard.
     */
    private void formatCardNumberInput() {
        cardNumberInput = findViewById(R.id.new_card_number);
        cardNumberInput.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        cardNumberInput.setFilters(new InputFilter[]{
                InputFilters.digitsAndHyphenFilter(), new InputFilter.LengthFilter(23)
        });

        // The watcher keeps the group count and length from the previous change so it can move the
        // cursor across hyphens that are added or removed.
        final TextWatcher mCardNumTextMatcher = new TextWatcher() {

            String formatted;
            int previousGroupCount = 0;
            int cardLength = 0;
            int previousLength = 0;

            @Override
            public void beforeTextChanged(final CharSequence s, final int start,
                                          final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence value, final int start,
                                      final int before, final int count) {

                // Reformats only while the field is focused. The watcher removes itself around
                // setText so its own change does not call it again.
                if (cardNumberInput.isFocused()) {
                    cardNumberInput.removeTextChangedListener(this);
                    int selectionStart = cardNumberInput.getSelectionEnd();
                    formatted = CardValidator.formatCardNumber(value.toString());
                    cardLength = formatted.length();
                    // Counts the four-digit boundaries the digits cross: 4 digits give 0, 5 give
                    // 1, 16 give 3. Zero digits give 0 because -1/4 truncates to 0.
                    final int groupCount = (formatted.replaceAll("-", "").length() - 1) / 4;

                    // When the text grows, the cursor moves right by the number of new groups
                    // unless it was at the end. Example: typing a digit at position 3 of "1234"
                    // gives "12534", formatted as "1253-4" (length 6), so the cursor moves from 4
                    // to 5.
                    if (cardLength > previousLength) {
                        if (previousGroupCount != groupCount) {
                            if (selectionStart != cardLength) {
                                selectionStart = selectionStart + (groupCount - previousGroupCount);
                            }
                        }
                    } else if (cardLength < previousLength) {
                        // When the text shrinks and a group boundary disappears, the cursor steps
                        // back one place, except at position 0.
                        if (previousGroupCount != groupCount && selectionStart != 0) {
                            selectionStart--;
                        }
                    } else {
                        // For equal lengths, the cursor is only clamped to the end of the text.
                        if (selectionStart > cardLength) {
                            selectionStart = cardLength;
                        }
                    }

                    cardNumberInput.setText(formatted);

                    // Clamps once more in case the text set is shorter than the computed cursor
                    // position.
                    if (selectionStart > cardNumberInput.getText().toString().length()) {
                        selectionStart--;
                    }

                    cardNumberInput.setSelection(selectionStart);
                    cardNumberInput.addTextChangedListener(this);

                    previousGroupCount = groupCount;
                    previousLength = cardLength;
                } else {
                    // When the field is not focused, the watcher only records the state so that
                    // the next focused edit compares against the current text.
                    previousGroupCount = (value.toString().replaceAll("-", "").length() - 1) / 4;
                    previousLength = value.length();
                }
            }

            @Override
            public void afterTextChanged(final Editable s) {
            }
        };
        cardNumberInput.addTextChangedListener(mCardNumTextMatcher);

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        CardModel cardModel = (CardModel) adapterView.getItemAtPosition(position);
        Gson gson = new Gson();
        String result = gson.toJson(cardModel);

        Intent intent = new Intent();
        intent.putExtra("response", result);

        // The result code is the destinationFlag, so the caller can tell a source selection (0)
        // from a destination selection (1).
        setResult(destinationFlag, intent);
        finish();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (intent != null) {
            // Only a non-null intent with resultCode 2 triggers recreate, which runs onCreate
            // again and fetches the list anew.
            if (resultCode == 2) {
                recreate();
            }
        }
    }
}
