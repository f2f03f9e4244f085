/*
 * Builds the row for entering another phone number: new_phone_item inside the shared
 * top_fragment_item container, with a title string picked by operation type and the item's
 * background applied.
 */
package ir.fennolin.psp.mana.data.dto;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.fennolin.psp.mana.R;

public class NewPhoneItem extends BaseItem<NewPhoneItem> {

    /**
     * Set only by the three-argument constructor; after the one-argument constructor it stays 0,
     * which takes the else branch in makeView.
     */
    private int operationType;

    public NewPhoneItem(@NonNull Context context) {
        super(context);
    }

    public NewPhoneItem(@NonNull Context context, int height, int operationType) {
        super(context, height);
        this.operationType = operationType;
    }

    @Override
    public View makeView(NewPhoneItem item, ViewGroup parent, LayoutInflater inflater) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.top_fragment_item, parent, false);
        ViewGroup othersPhoneView = (LinearLayout) inflater.inflate(R.layout.new_phone_item, parent, false);
        TextView others_phone_title = (TextView)othersPhoneView.findViewById(R.id.others_phone_title);
        // Reads this instance's operationType, not the item argument's; 30 selects other_phone,
        // and every other value, including the default 0, selects others_phone_data.
        if (operationType==30)
            others_phone_title.setText(getResources().getString(R.string.other_phone));
        else
            others_phone_title.setText(getResources().getString(R.string.others_phone_data));
        view.addView(othersPhoneView);
        view.setBackgroundResource(item.getBackgroundDrawableId());
        return view;
    }
}
