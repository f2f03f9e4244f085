/*
 * Builds a row by nesting the insurance_step_one_item layout in the shared top_fragment_item
 * container. Apart from the inherited background id, which makeView leaves unapplied, the item
 * carries no data.
 */
package ir.fennolin.psp.mana.data.dto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import ir.fennolin.psp.mana.R;

public class InsuranceStepOneItem extends BaseItem<InsuranceStepOneItem> {

    public InsuranceStepOneItem(Context context) {
        super(context);
    }

    public InsuranceStepOneItem(Context context, int backgroundDrawableId) {
        super(context, backgroundDrawableId);
    }

    @Override
    public View makeView(final InsuranceStepOneItem item, final ViewGroup parent, final LayoutInflater inflater) {
        ViewGroup moneyTransferStepOneItemView = (ViewGroup) inflater.inflate(R.layout.top_fragment_item, parent, false);
        // The root of insurance_step_one_item must be a ScrollView for this cast. It is inflated
        // with the container for layout params and attached by addView.
        ScrollView scrollView = (ScrollView) inflater.inflate(R.layout.insurance_step_one_item, moneyTransferStepOneItemView, false);
        moneyTransferStepOneItemView.addView(scrollView);
        return moneyTransferStepOneItemView;
    }
}
