/*
 * The screen builds a money-transfer form from an item map and lets the user pick a source and a
 * destination card through MoneyTransferCardList, whose picks come back in onActivityResult. The
 * check button reads the amount, validates the inputs and sends an enquiry carrying only the two
 * card ids. The progress dialog and the Volley callback share the enquiryDone flag, which decides
 * whether the dialog may close. The supported-bank grid reads its list from wizardData and fetches
 * it only when it is not already there.
 */
package ir.fennolin.psp.mana.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatTextView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.activity.MoneyTransferCardList;
import ir.fennolin.psp.mana.adapter.SupportedBanksAdapter;
import ir.fennolin.psp.mana.api.CardApi;
import ir.fennolin.psp.mana.api.MoneyTransferService;
import ir.fennolin.psp.mana.api.UpdateChecker;
import ir.fennolin.psp.mana.callback.ToggleCallbacks;
import ir.fennolin.psp.mana.component.ExpandableHeightGridView;
import ir.fennolin.psp.mana.dao.AccountModel;
import ir.fennolin.psp.mana.dao.DbManager;
import ir.fennolin.psp.mana.data.dto.BaseItem;
import ir.fennolin.psp.mana.data.dto.ItemViewFactory;
import ir.fennolin.psp.mana.firebase.AnalyticsTracker;
import ir.fennolin.psp.mana.model.CardEnquiry;
import ir.fennolin.psp.mana.model.CardModel;
import ir.fennolin.psp.mana.model.CardToCardErrorResponseModel;
import ir.fennolin.psp.mana.model.SupportedBanksList;
import ir.fennolin.psp.mana.networking.volley.VolleyCallback;
import ir.fennolin.psp.mana.util.ApiUtils;
import ir.fennolin.psp.mana.util.DialogHelper;
import ir.fennolin.psp.mana.util.FontUtils;
import ir.fennolin.psp.mana.util.InputValidator;
import ir.fennolin.psp.mana.util.NetworkUtils;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Collects a source card, a destination card, an amount and a description, then enquires the
 * transfer. On success it copies the result and the inputs into mainActivity.wizardData and moves on to
 * CardToCardConfirmFragment.
 */
public class CardToCardFragment extends BottomFragment {

    AppCompatTextView sourceCard;
    AppCompatTextView destinationCard;
    AppCompatEditText amount;
    AppCompatEditText description;
    /**
     * Set only in onActivityResult; the empty-field check in submitCardToCard looks at these
     * numbers, not at the ids.
     */
    String sourceCardNumber;
    String destinationCardNumber;
    /**
     * Captured on each check click, before validation, as digits with the grouping commas removed.
     */
    String cardToCardAmount;
    /**
     * Stays 0 until a card is picked, and that is what the enquiry sends if the picker never
     * returned one.
     */
    int sourceCardId;
    int destinationCardId;
    /**
     * False while an enquiry is pending; every success and error path sets it true so the progress
     * dialog's onDisable may dismiss the dialog.
     */
    private boolean enquiryDone;
    /**
     * Built when the field is initialized, and asked for updates on each onResume.
     */
    UpdateChecker refresher = new UpdateChecker(mainActivity);


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AnalyticsTracker(mainActivity).logActivityView("Money Transfer Page", "24");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Each item's map key becomes its view id, so setupViews can find the views by id.
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.base_fragment, container, false);
        Map<Integer, BaseItem> items = mainActivity.buildMoneyTransferItems();
        int counter = 1;
        // The counter counts map entries, not added views. With 4 entries it runs 1 to 4, so the
        // first three children get the negative margin and the fourth does not.
        int size = items.size();
        for (Map.Entry<Integer, BaseItem> item : items.entrySet()) {
            View child = ItemViewFactory.makeView(item.getValue(), root, inflater);
            if (child != null) {
                child.setId(item.getKey());
                if (counter < size){
                    applyNegativeMargin(child);
                }
                root.addView(child);
            }
            counter++;
        }
        // Runs after every child is added, because the findViewById lookups inside it search those
        // children.
        setupViews(root);
        return root;
    }

    private void setupViews(final ViewGroup root) {
        // Runs on every view creation. Each locally stored account's PAN is passed to
        // CardApi.addCardQuick, which removes it from the local table once the server answers.
        clearSavedAccounts();
       sourceCard = root.findViewById(R.id.source_card);
        RelativeLayout sourceCardLayout = root.findViewById(R.id.source_card_layout);
        destinationCard = root.findViewById(R.id.destination_card);
        amount = root.findViewById(R.id.transfer_amount);
        description = root.findViewById(R.id.transfer_description);
        description.setTypeface(FontUtils.getTypeface(mainActivity));
        // With long click off, the two card fields can only be filled through the card picker.
        sourceCard.setLongClickable(false);
        destinationCard.setLongClickable(false);
        Button checkBtn = root.findViewById(R.id.transfer_check);
        checkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FontUtils.hideKeyboard(view,mainActivity);
                // Strips the grouping commas added by the amount formatter so parseLong below gets
                // plain digits, e.g. "1,500,000" becomes "1500000".
                cardToCardAmount =
                        amount.getText().toString().replaceAll(",", "");
                submitCardToCard(root);
            }
        });

        // Runs on each view creation. After the first successful fetch it reuses the list cached
        // in wizardData.
        loadSupportedBanks(root);

        // One formatter instance stays attached for the life of this view.
        amount.addTextChangedListener(createAmountFormatter(amount));

        sourceCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The value 0 is both the request code and the isDestination extra;
                // onActivityResult then branches on the returned resultCode.
                openCardList(0, sourceCard);
            }
        });

        destinationCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same path as the source card, with 1 for the destination.
                openCardList(1, destinationCard);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the card picker.
        refresher.checkUpdate();
    }

    private void loadSupportedBanks(final ViewGroup root) {
        // A list cached by an earlier visit is shown without any network call.
        if (mainActivity.wizardData.supportedBanksList != null){
            populateBankGrid(root);
        }else{
            VolleyCallback callback = new VolleyCallback() {
                @Override
                public void onSuccess(Object response) {
                    handleBanks((SupportedBanksList) response);
                }

                public void handleBanks(SupportedBanksList supportedBanksList) {
                    // Kept in state, where the grid reads it and later screens reuse it.
                    mainActivity.wizardData.supportedBanksList = supportedBanksList;
                    populateBankGrid(root);
                }

                @Override
                public void onError(VolleyError error) {

                }
            };
            MoneyTransferService.fetchSupportedBanks(mainActivity,callback);
        }


    }


    /**
     * Three checks run in order before any request is sent: all fields filled, amount at least
     * 1000, network connected. Each failure shows a toast and returns.
     */
    private void submitCardToCard(final View view) {
        VolleyCallback callback = new VolleyCallback() {
            @Override
            public void onSuccess(Object response) {
                handleEnquiry((CardEnquiry) response);
            }

            public void handleEnquiry(CardEnquiry cardEnquiry) {
                DialogHelper.dismissCancelDialog();
                DialogHelper.dismissProgressDialog();
                // Set before the success check, so the dialog's onDisable can close it after
                // either outcome.
                enquiryDone = true;
                // A failed enquiry only shows its message and leaves wizardData as it was.
                if (!cardEnquiry.isSuccess()) {
                    DialogHelper.showToast(cardEnquiry.getErrorMessage(), mainActivity);
                    return;
                }
                // These fields are what CardToCardConfirmFragment receives; the amount and card
                // numbers come from this fragment's state at the time the response arrives.
                mainActivity.wizardData.cardHolder = cardEnquiry.getCardholder();
                mainActivity.wizardData.cardEnqueryReferenceNumber = cardEnquiry.getReferenceNumber();
                mainActivity.wizardData.cardToCardAmount = cardToCardAmount;
                mainActivity.wizardData.destinationCardNumber = destinationCardNumber;
                mainActivity.wizardData.bankCardPan = sourceCardNumber;
                mainActivity.wizardData.transferDescription = description.getText().toString();
                mainActivity.wizardData.sourceCardId = sourceCardId;
                mainActivity.wizardData.destinationCardId = destinationCardId;
                // wizardData is filled either way, but navigation happens only while the fragment
                // is still attached to its activity.
                if (isAdded()) {
                    goToNextStep(view);
                }
            }

            @Override
            public void onError(VolleyError error) {
                final CardToCardErrorResponseModel model;
                String json = null;
                try {
                    // For an error with no networkResponse, the exception is caught by the general
                    // handler below, which shows the generic message.
                    json = new String(error.networkResponse.data,
                            HttpHeaderParser.parseCharset(error.networkResponse.headers));
                    // drop the array brackets so the body parses as a single object
                    String x = json.replace("[","");
                    json = x.replace("]","");
                    Gson gson = new Gson();
                    model = gson.fromJson(json,CardToCardErrorResponseModel.class);
                    showErrorDialog(model,mainActivity );

                } catch (UnsupportedEncodingException error1) {
                    // This path only prints the trace and shows the user nothing.
                    error1.printStackTrace();
                }

                catch (Exception e){
                    // Covers a missing response body and JSON that Gson cannot parse, falling back
                    // to the message ApiUtils derives from the VolleyError.
                    DialogHelper.showToast(ApiUtils.getErrorMessage(mainActivity, error), mainActivity);
                }
                enquiryDone = true;
            }

        };

        // An empty amount is rejected here, before parseLong below could throw on it.
        if (InputValidator.isEmpty(destinationCardNumber) || TextUtils.isEmpty(sourceCardNumber)
                || TextUtils.isEmpty(cardToCardAmount)) {
            DialogHelper.showToast(mainActivity.getResources().getString(R.string.error_empty_fields), mainActivity);
            return;

        }

        // The amount is a plain digit string at this point. "999" is rejected; "1000" passes.
        if (Long.parseLong(cardToCardAmount) < 1000) {
            DialogHelper.showToast(mainActivity.getResources().getString(R.string.invalid_card_to_card_amount), mainActivity);
            return;
        }

        if (NetworkUtils.isConnected(mainActivity)) {
            // The request is sent first, then the flag is reset and the dialog shown, so the
            // dialog opens with enquiryDone false.
            MoneyTransferService.enquireCard(mainActivity,sourceCardId,destinationCardId,
                    callback);
            enquiryDone = false;
            DialogHelper.showProgressDialog(mainActivity, true, getString(R.string.please_wait),
                    new ToggleCallbacks() {
                        @Override
                        public void onEnable() {
                            // Through onEnable, the dialog can cancel the pending requests via
                            // MoneyTransferService.
                            MoneyTransferService.cancelRequests(mainActivity);
                        }

                        @Override
                        public void onDisable() {
                            // The dialog is dismissed only after a callback has marked the enquiry
                            // finished; otherwise it stays up.
                            if (enquiryDone) {
                                DialogHelper.dismissProgressDialog();
                            }

                        }

                    });
        } else {
            DialogHelper.showToast(getString(R.string.error_internet_access), mainActivity);
        }
    }

    private void goToNextStep(View view) {
        // Called while this form is still shown, before showTopFragment replaces it with the
        // confirm screen.
        fillItemViews(view, 112);
        mainActivity.showTopFragment(new CardToCardConfirmFragment());
    }

    private TextWatcher createAmountFormatter(final EditText editText) {
        return new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The watcher removes itself before setText and adds itself back after, so the
                // rewrite does not trigger afterTextChanged again.
                editText.removeTextChangedListener(this);
                try {
                    // Typing "1500000" becomes "1,500,000", with the cursor moved to the end.
                    // Empty text, non-digits or a value past Long range throw
                    // NumberFormatException, and the text stays as typed.
                    long amount = Long.parseLong(s.toString().replaceAll(",", ""));
                    String formatted =
                            String.format(Locale.US, "%,d", amount);
                    editText.setText(formatted);
                    editText.setSelection(formatted.length());
                } catch (NumberFormatException ignore) {

                }
                editText.addTextChangedListener(this);
            }
        };
    }



    private void openCardList(int type, TextView dest) {
        Intent intent = new Intent(mainActivity, MoneyTransferCardList.class);
        // The two extras tell the picker which side is being chosen and that it serves the
        // card-to-card flow.
        intent.putExtra("isDestination", type);
        intent.putExtra("isCardToCard", 1);
        startActivityForResult(intent, type);
    }

    /**
     * Calls addCardQuick once for each stored account's PAN with the value 0; an empty table makes
     * no calls.
     */
    private void clearSavedAccounts() {
        List<AccountModel> accounts = DbManager.accountModelDao.loadAll();
        if(accounts.size() > 0){
            for (int i = 0;i<accounts.size();i++){
                CardApi.addCardQuick(mainActivity, accounts.get(i).getPan(), 0);
            }
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without a returned Intent, for example when the picker closes with no result, the
        // current selection is kept.
        if (data != null) {
            Gson gson = new Gson();
            // The picker returns the chosen card as JSON in the "response" extra.
            CardModel card =
                    gson.fromJson(data.getStringExtra("response"), CardModel.class);

            if (resultCode == 0) {
                sourceCardId = card.getId();
                sourceCard.setText(card.getNumber());
                sourceCardNumber = card.getNumber();
                // Only the source card records whether an expiration date is saved; later screens
                // read this flag from wizardData.
                mainActivity.wizardData.isExpirationDateSaved = card.isExpiration_date();
            } else if (resultCode == 1) {
                destinationCardId = card.getId();
                destinationCardNumber = card.getNumber();
                destinationCard.setText(card.getNumber());
            }
        }

    }

    /**
     * Each non-null field message is appended on its own line in a fixed order, and trim drops the
     * final newline. With only amount "A" and cvv2 "B" set, the text is "A\nB"; with none set, the
     * dialog body is empty.
     */
    private void showErrorDialog(CardToCardErrorResponseModel model,Context context) {
        String customizedIssue = "";
        if (model.getSourceCardNumber() != null)
            customizedIssue = customizedIssue + model.getSourceCardNumber() + "\n";
        if (model.getDestinationCardNumber() != null)
            customizedIssue = customizedIssue + model.getDestinationCardNumber() + "\n";

        if (model.getAmount() != null)
            customizedIssue = customizedIssue + model.getAmount() + "\n";

        if (model.getPassword() != null)
            customizedIssue = customizedIssue + model.getPassword() + "\n";
        if (model.getSourceCardId() != null)
            customizedIssue = customizedIssue + model.getSourceCardId() + "\n";

        if (model.getMonth() != null)
            customizedIssue = customizedIssue + model.getMonth() + "\n";

        if (model.getYear() != null)
            customizedIssue = customizedIssue + model.getYear() + "\n";

        if (model.getCvv2() != null)
            customizedIssue = customizedIssue + model.getCvv2() + "\n";

        if (model.getCardName() != null)
            customizedIssue = customizedIssue + model.getCardName() + "\n";

        if (model.getSourceComment() != null)
            customizedIssue = customizedIssue + model.getSourceComment() + "\n";

        if (model.getDestinationComment() != null)
            customizedIssue = customizedIssue + model.getDestinationComment() + "\n";

        if (model.getDestinationCardId() != null)
            customizedIssue = customizedIssue + model.getDestinationCardId() + "\n";

        customizedIssue = customizedIssue.trim();
        DialogHelper.showCustomDialog(
                context, getString(R.string.error), customizedIssue,
                null, true, false, null, getString(R.string.confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The confirm button only closes the dialog; the form keeps its inputs for
                        // another try.
                        DialogHelper.dismissCurrentDialog();
                    }
                },
                null, null, null, null);

    }

    private void populateBankGrid(ViewGroup root) {
        // The list is null until a fetch succeeds, so this does nothing before then.
        if (mainActivity.wizardData.supportedBanksList != null ){
            ExpandableHeightGridView grid = root.findViewById(R.id.grid_view);
            grid.setExpanded(true);
            grid.setAdapter(new SupportedBanksAdapter(mainActivity, mainActivity.wizardData.
                    supportedBanksList));
        }
    }
}
