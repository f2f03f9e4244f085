/*
 * Builds a row by nesting the money_transfer_fragment layout in the shared top_fragment_item
 * container. The item holds only the inherited background id, which makeView does not apply.
 */
package ir.fennolin.psp.mana.data.dto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import ir.fennolin.psp.mana.R;

public class MoneyTransferStepOne extends BaseItem<MoneyTransferStepOne> {

    public MoneyTransferStepOne(Context context) {
        super(context);
    }

    public MoneyTransferStepOne(Context context, int backgroundDrawableId) {
        super(context, backgroundDrawableId);
    }

    @Override
    public View makeView(final MoneyTransferStepOne item, final ViewGroup parent, final LayoutInflater inflater) {
        ViewGroup moneyTransferStepOneItemView = (ViewGroup) inflater.inflate(R.layout.top_fragment_item, parent, false);
        // The root of money_transfer_fragment must be a ScrollView for this cast. The container
        // supplies layout params, and addView attaches it.
        ScrollView scrollView = (ScrollView) inflater.inflate(R.layout.money_transfer_fragment, moneyTransferStepOneItemView, false);
        moneyTransferStepOneItemView.addView(scrollView);
        return moneyTransferStepOneItemView;
    }
}
