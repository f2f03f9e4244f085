/*
 * Builds the bill-check row by inflating phone_bill_check_item, adding it to the shared
 * top_fragment_item container and giving the container the item's background drawable.
 */
package ir.fennolin.psp.mana.data.dto;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ir.fennolin.psp.mana.R;

public class PhoneBillCheckItem extends BaseItem<PhoneBillCheckItem> {

    public PhoneBillCheckItem(@NonNull Context context) {
        super(context);
    }

    public PhoneBillCheckItem(@NonNull Context context, int height) {
        super(context, height);
    }

    @Override
    public View makeView(PhoneBillCheckItem item, ViewGroup parent, LayoutInflater inflater) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.top_fragment_item, parent, false);
        // Inflated with attachToRoot false against the outer parent, so it is detached until the
        // addView below; the layout's root has to be a LinearLayout for the cast.
        ViewGroup billCheckView = (LinearLayout) inflater.inflate(R.layout.phone_bill_check_item, parent, false);
        view.addView(billCheckView);
        view.setBackgroundResource(item.getBackgroundDrawableId());
        return view;
    }
}
