/*
 * Builds a row by nesting a new_card_item layout in the shared top_fragment_item container. The
 * inherited background resource is then applied to that container.
 */
package ir.fennolin.psp.mana.data.dto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ir.fennolin.psp.mana.R;

public class NewBankCardItem extends BaseItem<NewBankCardItem> {

    public NewBankCardItem(Context context) {
        super(context);
    }

    public NewBankCardItem(Context context, int backgroundDrawableId) {
        super(context, backgroundDrawableId);
    }

    @Override
    public View makeView(final NewBankCardItem item, final ViewGroup parent, final LayoutInflater inflater) {
        ViewGroup newCardItemView = (ViewGroup) inflater.inflate(R.layout.top_fragment_item, parent, false);
        // Inflated against the outer parent for layout params, then added to the wrapper rather
        // than to parent.
        LinearLayout newCardItem = (LinearLayout) inflater.inflate(R.layout.new_card_item, parent, false);
        newCardItemView.addView(newCardItem);
        // Applied after the child is added. A background id of 0, from the one-argument
        // constructor, removes the container's background.
        newCardItemView.setBackgroundResource(item.getBackgroundDrawableId());
        return newCardItemView;
    }
}
