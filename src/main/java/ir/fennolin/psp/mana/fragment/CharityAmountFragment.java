/*
 * Lets the user pick a charity donation amount from a column of item views and then opens
 * PaymentFragment2. Four items store a fixed amount in mainActivity.wizardData.charityAmount, and
 * a fifth opens a dialog for a custom value. onCreateView builds one view per entry of
 * buildCharityAmountItems. Each view passes its touches through touchListener and gestureDetector
 * to onCharityOptionClicked. The inherited actionInProgress flag blocks further taps until
 * onResume or until the custom-amount dialog is dismissed. The dialog adds thousands separators as
 * the user types and checks the value when the positive button is pressed.
 */
package ir.fennolin.psp.mana.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.data.dto.BaseItem;
import ir.fennolin.psp.mana.data.dto.ItemViewFactory;
import ir.fennolin.psp.mana.filter.InputFilters;
import ir.fennolin.psp.mana.firebase.AnalyticsTracker;
import ir.fennolin.psp.mana.gesture.InteractionLogger;
import ir.fennolin.psp.mana.util.DialogHelper;

import java.util.Locale;
import java.util.Map;

public class CharityAmountFragment extends BottomFragment {
    /**
     * Receives every touch from touchListener. Its listener is tracker, so tracker decides which
     * gestures count as a handled tap.
     */
    private GestureDetector gestureDetector;
    private AnalyticsTracker analytics;
    private InteractionLogger tracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = new AnalyticsTracker(mainActivity);
        tracker = new InteractionLogger("amount");
        gestureDetector = new GestureDetector(mainActivity, tracker);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the tap guard when the fragment returns to the foreground, for example after
        // going back from PaymentFragment2, so an option can be chosen again.
        actionInProgress = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.base_fragment, container, false);
        Map<Integer, BaseItem> items = mainActivity.buildCharityAmountItems();

        // i counts map positions from 1, so every view except the one at the last position gets
        // the negative margin. With three entries, positions 1 and 2 get it and position 3 does
        // not. i also advances when makeView returns null.
        int i = 1;
        int size = items.size();
        for (Map.Entry<Integer, BaseItem> item : items.entrySet()) {
            View view = ItemViewFactory.makeView(item.getValue(), rootView, inflater);

            if (view != null) {

                // The map key becomes the view id, which onCharityOptionClicked switches on.
                view.setId(item.getKey());
                view.setOnTouchListener(touchListener);

                if (i < size) {
                    applyNegativeMargin(view);
                }

                rootView.addView(view);
            }
            i++;
        }

        return rootView;
    }

    private void showCharityAmountDialog(final View view) {

        // The tapped view is used only as the parent for layout params; attachToRoot is false, so
        // the dialog layout is not added to it.
        LinearLayout dialogView = (LinearLayout) LayoutInflater.from(mainActivity).inflate(R.layout.get_charity_amount_dialog, (ViewGroup) view, false);
        final EditText amount = dialogView.findViewById(R.id.charity_amount_editText);

        // The 10-character cap includes the commas the watcher inserts. For example, "50,000,000"
        // is exactly 10 characters.
        amount.setFilters(new InputFilter[]{
                InputFilters.digitsAndCommaFilter(), new InputFilter.LengthFilter(10)
        });

        amount.addTextChangedListener(createAmountWatcher(amount));

        DialogHelper.showCustomDialog(mainActivity, getString(R.string.charity_custom_amount), null, null, true, true, dialogView,
                getString(R.string.ok), null,
                getString(R.string.cancel), null,
                new DialogInterface.OnShowListener() {
                    // The click listener is set in onShow because the button exists only once the
                    // dialog is shown. Replacing it this way keeps the dialog open on invalid
                    // input, and createConfirmListener dismisses the dialog itself on success.
                    @Override
                    public void onShow(DialogInterface dialog) {
                        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(createConfirmListener(view, amount));
                    }
                },
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Dismissal re-enables the option taps that onCharityOptionClicked blocked
                        // before opening the dialog.
                        actionInProgress = false;
                    }
                });
    }

    private TextWatcher createAmountWatcher(final EditText amount) {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The watcher is detached while it rewrites the text, because setText would
                // otherwise call afterTextChanged again, over and over.
                amount.removeTextChangedListener(this);
                try {
                    long longVal;
                    String originalString = s.toString();
                    //Removing common group separator, because it caused NumberFormatException
                    longVal = Long.parseLong(originalString.replaceAll(",", ""));
                    // For example, "1234567" and "1,234,567" both parse to 1234567 and are
                    // rewritten as "1,234,567". Locale.US makes the separator a comma, so the
                    // comma stripping above still works on the next edit.
                    String formattedString = String.format(Locale.US, "%,d", longVal);
                    amount.setText(formattedString);
                    // setText moves the cursor back to the start, so it is put at the end to let
                    // typing continue.
                    amount.setSelection(amount.getText().length());
                } catch (NumberFormatException nfe) {
                    // text that is not a number is left unformatted
                }
                // The watcher is reattached in every case, including after a parse failure such as
                // an emptied field.
                amount.addTextChangedListener(this);
            }
        };
    }

    @NonNull
    private View.OnClickListener createConfirmListener(final View view, final EditText amount) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean success = true;
                // Strips the commas the watcher inserted before the value is parsed.
                String amountString = amount.getText().toString().replaceAll(",", "");
                if (amountString.length() == 0) {
                    success = false;
                    DialogHelper.showToast(getString(R.string.error_empty_amount), mainActivity);
                } else {
                    int amountValue = Integer.parseInt(amountString.replaceAll(",", ""));
                    // Accepts 500 to 50,000,000 inclusive. A value of 499 or 50,000,001 shows the
                    // range error, and the dialog stays open.
                    if (amountValue < 500 || amountValue > 50000000) {
                        success = false;
                        DialogHelper.showToast(getString(R.string.charity_amount_error), mainActivity);
                    }

                    if (success) {
                        DialogHelper.dismissCurrentDialog();
                        // The entered value is stored multiplied by ten, so 1,500 becomes 15000.
                        // The upper bound of 50,000,000 becomes 500,000,000, which still fits in
                        // an int.
                        mainActivity.wizardData.charityAmount = amountValue * 10;
                        fillItemViews(view, view.getId());
                        mainActivity.showTopFragment(new PaymentFragment2());

                    }
                }
            }
        };
    }

    private void onCharityOptionClicked(View view) {
        // Ignores taps while an earlier one is still being handled.
        if (actionInProgress) return;
        actionInProgress = true;
        int id = view.getId();
        // Id 104 is the custom option, and the flag stays set until its dialog is dismissed. Ids
        // 105 to 108 store fixed amounts. Any other id leaves charityAmount unchanged but still
        // moves on to payment.
        if (id == 104) {
            showCharityAmountDialog(view);
        } else {
            switch (id) {
                case 105:
                    mainActivity.wizardData.charityAmount = 10000;
                    break;
                case 106:
                    mainActivity.wizardData.charityAmount = 20000;
                    break;
                case 107:
                    mainActivity.wizardData.charityAmount = 50000;
                    break;
                case 108:
                    mainActivity.wizardData.charityAmount = 100000;
                    break;
            }
            fillItemViews(view, id);
            mainActivity.showTopFragment(new PaymentFragment2());
        }
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // The tracker is told which view was touched before the detector runs, so its gesture
            // callbacks refer to the right item.
            tracker.setView(view);
            if (gestureDetector.onTouchEvent(event)) {
                onCharityOptionClicked(view);
            }
            // Returns false, so this listener does not consume the event.
            return false;
        }
    };
}
