/*
 * Builds a row by nesting a new_bill_item layout in the shared top_fragment_item container and
 * then applying the inherited background resource to that container.
 */
package ir.fennolin.psp.mana.data.dto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ir.fennolin.psp.mana.R;

public class NewBillItem extends BaseItem<NewBillItem> {

    public NewBillItem(Context context) {
        super(context);
    }

    public NewBillItem(Context context, int backgroundDrawableId) {
        super(context, backgroundDrawableId);
    }

    @Override
    public View makeView(final NewBillItem item, final ViewGroup parent, final LayoutInflater inflater) {
        ViewGroup newBillItemView = (ViewGroup) inflater.inflate(R.layout.top_fragment_item, parent, false);
        // Inflated against the outer parent only for layout params. addView places it inside the
        // wrapper.
        LinearLayout newBillItem = (LinearLayout) inflater.inflate(R.layout.new_bill_item, parent, false);
        newBillItemView.addView(newBillItem);
        // A background id of 0, as left by the one-argument constructor, removes the container's
        // background.
        newBillItemView.setBackgroundResource(item.getBackgroundDrawableId());
        return newBillItemView;
    }
}
