/*
 * Lets the user pick a charge amount, from preset items or a custom amount typed in a dialog. The
 * amount goes into the activity's shared wizardData, and the fragment then opens either the
 * direct-charge-type step or payment, depending on chargeType and on the chargeOperator chosen on
 * the previous screen. Touches reach handlePresetTouch through a GestureDetector. The inherited
 * actionInProgress flag blocks double taps, and it stays set while the custom-amount dialog is
 * open. Its dismiss listener clears the flag again unless an amount was confirmed. The dialog
 * field formats digits with thousands separators as the user types, and the confirm handler strips
 * them again before parsing.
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

public class ChargeFragment extends BottomFragment {

    private InteractionLogger touchTracker;
    private GestureDetector gestureDetector;

    /**
     * Returns the detector's result, so a recognised gesture consumes the event.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            touchTracker.setView(v);
            boolean result = gestureDetector.onTouchEvent(event);
            if (result)
                handlePresetTouch(v);
            return result;
        }
    };
    private AnalyticsTracker analytics;
    /**
     * Tells the dismiss listener whether the dialog closed through a confirmed amount or was
     * cancelled.
     */
    private boolean amountConfirmed;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = new AnalyticsTracker(mainActivity);
        analytics.logActivityView("Charge Amount Page", "9");
        touchTracker = new InteractionLogger("Operation Type");
        gestureDetector = new GestureDetector(mainActivity, touchTracker);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.base_fragment, container, false);

        Map<Integer, BaseItem> cards = mainActivity.buildChargeAmountItems();

        // As in the other item screens, entries are counted by map position, so all but the last
        // position get the negative margin.
        int n = cards.size();
        int i = 1;
        for (Map.Entry<Integer, BaseItem> entry : cards.entrySet()) {
            View v = ItemViewFactory.makeView(entry.getValue(), view, inflater);
            if (v != null) {
                v.setId(entry.getKey());
                v.setOnTouchListener(touchListener);
                if (i < n) applyNegativeMargin(v);
                view.addView(v);
            }
            i++;
        }
        return view;
    }

    private void showChargeAmountDialog(View view) {

        final View parentView = view;
        // Reset on every dialog opening so that an earlier confirmation cannot stop the flag from
        // being cleared.
        amountConfirmed = false;

        LayoutInflater factory = LayoutInflater.from(mainActivity);
        LinearLayout dialogView = (LinearLayout) factory.inflate(R.layout.get_charge_amount_dialog, (ViewGroup) view,
                false);

        final EditText amountField = (EditText) dialogView.findViewById(R.id.charge_amount_editText);
        // The length filter caps the text at seven characters, commas included, which keeps the
        // parsed number well within int range.
        amountField.setFilters(new InputFilter[]{InputFilters.digitsAndCommaFilter(), new InputFilter.LengthFilter(7)});
        amountField.addTextChangedListener(createAmountWatcher(amountField));

        // The positive button's click handler is replaced in onShow, so the dialog no longer
        // closes on its own and stays open when the amount is empty.
        DialogHelper.showCustomDialog(mainActivity, getString(R.string.get_charge_amount_title), null, null, true,
                true, dialogView, getString(R.string.ok), null, getString(R.string.cancel), null,
                new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                                createConfirmListener(parentView, amountField));
                    }
                }, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Clears the flag set for item 19 when the dialog is dismissed without
                        // confirming an amount.
                        if (!amountConfirmed) actionInProgress = false;
                    }
                });
    }

    @NonNull
    private View.OnClickListener createConfirmListener(final View parentView,final EditText amountField) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String amountStr = amountField.getText().toString();
                // Input made only of commas counts as empty as well.
                if (amountStr.replaceAll(",", "").length() == 0) {
                    DialogHelper.showToast(getString(R.string.error_empty_amount), mainActivity);
                    return;
                }
                amountStr = amountStr.replaceAll(",", "");
                int amount = Integer.parseInt(amountStr);
                // ATTENTION: THE VALUE IS IN TOMAN
                amountConfirmed = true;
                DialogHelper.dismissCurrentDialog();
                // A typed 5,000 becomes 5000 and is stored as 50000, which is ten times the
                // entered value.
                mainActivity.wizardData.chargeAmount = amount * 10;
                fillItemViews(parentView, parentView.getId());
                // A custom amount always clears directChargeType, whatever screen comes next.
                mainActivity.wizardData.directChargeType = 0;

                // operator 2 is MCI
                if (mainActivity.wizardData.chargeOperator == 2)
                    mainActivity.showTopFragment(new PaymentFragment2());
                else
                    mainActivity.showTopFragment(new DirectChargeTypeFragment());
            }
        };
    }

    private TextWatcher createAmountWatcher(final EditText amountField) {
        return new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The listener is removed while setText runs; otherwise setText would call
                // afterTextChanged again, over and over.
                amountField.removeTextChangedListener(this);
                try {
                    String originalString = s.toString();
                    Long longval;
                    if (originalString.contains(",")) {
                        originalString = originalString.replaceAll(",", "");
                    }
                    // Empty text or a value that is not a number throws NumberFormatException,
                    // which is caught, so the text stays as typed.
                    longval = Long.parseLong(originalString);
                    // Locale.US fixes the grouping separator as a comma, which is what the
                    // replaceAll calls strip; for example 12345 becomes 12,345.
                    String formattedString = String.format(Locale.US, "%,d", longval);
                    amountField.setText(formattedString);
                    // Moves the cursor to the end, because setText would otherwise put it at the
                    // start.
                    amountField.setSelection(formattedString.length());
                } catch (NumberFormatException nfe) {
                }
                amountField.addTextChangedListener(this);
            }
        };
    }

    private void handlePresetTouch(View v) {
        // Ignores taps while a previous tap is being handled or the custom dialog is open.
        if (actionInProgress) return;

        int i = v.getId();
        switch (i) {
            case 20:
                mainActivity.wizardData.chargeAmount = 10000;
                analytics.logUserSelect("Charge Amount", "1K");
                break;
            case 21:
                mainActivity.wizardData.chargeAmount = 20000;
                analytics.logUserSelect("Charge Amount", "2K");
                break;
            case 22:
                mainActivity.wizardData.chargeAmount = 50000;
                analytics.logUserSelect("Charge Amount", "5K");
                break;
            case 23:
                mainActivity.wizardData.chargeAmount = 100000;
                analytics.logUserSelect("Charge Amount", "10K");
                break;
            case 24:
                mainActivity.wizardData.chargeAmount = 200000;
                analytics.logUserSelect("Charge Amount", "20K");
                break;
            case 25:
                mainActivity.wizardData.chargeAmount = 500000;
                analytics.logUserSelect("Charge Amount", "50K");
                break;
            case 26:
                mainActivity.wizardData.chargeAmount = 1000000;
                analytics.logUserSelect("Charge Amount", "100K");
                break;
            case 19:
                // custom amount entered in a dialog
                actionInProgress = true;
                showChargeAmountDialog(v);
                // Returns early so that navigation waits for the dialog's confirm button.
                return;
        }
        // Charge type 30 with operator 1 or 3 needs a direct charge type choice. Otherwise
        // directChargeType is cleared and it goes straight to payment.
        fillItemViews(v, i);
        // operators: 1 IRANCELL, 2 MCI, 3 RIGHTEL
        if (mainActivity.wizardData.chargeType == 30 &&
                (mainActivity.wizardData.chargeOperator == 3 ||
                        mainActivity.wizardData.chargeOperator == 1))
            mainActivity.showTopFragment(new DirectChargeTypeFragment());
        else {
            // Clearing directChargeType here keeps an earlier choice from carrying into payment.
            mainActivity.wizardData.directChargeType = 0;
            mainActivity.showTopFragment(new PaymentFragment2());
        }
        // The flag stays set after navigation, so this screen ignores further taps.
        actionInProgress = true;
    }
}
