/*
 * Builds a row by nesting the insurance_list_fragment layout in the shared top_fragment_item
 * container. The item holds only the inherited background id, which makeView does not apply.
 */
package ir.fennolin.psp.mana.data.dto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import ir.fennolin.psp.mana.R;

public class InsuranceListItem extends BaseItem<InsuranceListItem> {

    public InsuranceListItem(Context context) {
        super(context);
    }

    public InsuranceListItem(Context context, int backgroundDrawableId) {
        super(context, backgroundDrawableId);
    }

    @Override
    public View makeView(final InsuranceListItem item, final ViewGroup parent, final LayoutInflater inflater) {
        ViewGroup moneyTransferListItemView = (ViewGroup) inflater.inflate(R.layout.top_fragment_item, parent, false);
        // The root of insurance_list_fragment must be a RelativeLayout for this cast. It takes
        // layout params from the container and is attached by addView.
        RelativeLayout moneyTransferListItem = (RelativeLayout) inflater.inflate(R.layout.insurance_list_fragment, moneyTransferListItemView, false);
        moneyTransferListItemView.addView(moneyTransferListItem);
        return moneyTransferListItemView;
    }
}
