/*
 * Builds the row for the new-charity-amount entry by wrapping a TextView from
 * new_charity_amount_item in the shared top_fragment_item container and applying the item's
 * background drawable.
 */
package ir.fennolin.psp.mana.data.dto;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.fennolin.psp.mana.R;

public class NewCharityAmountItem extends BaseItem<NewCharityAmountItem> {

    public NewCharityAmountItem(@NonNull Context context) {
        super(context);
    }

    public NewCharityAmountItem(@NonNull Context context, int height) {
        super(context, height);
    }

    @Override
    public View makeView(NewCharityAmountItem item, ViewGroup parent, LayoutInflater inflater) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.top_fragment_item, parent, false);
        // The container is the inflation root only to derive layout params; attachToRoot is false,
        // so the addView below is what places the text in the row.
        TextView newCharityAmountView = (TextView) inflater.inflate(R.layout.new_charity_amount_item, view, false);
        view.addView(newCharityAmountView);
        view.setBackgroundResource(item.getBackgroundDrawableId());
        return view;
    }
}
