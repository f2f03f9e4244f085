/*
 * Builds the row that shows the user's own phone number inside the shared top_fragment_item
 * container, with a title chosen by operation type and the number drawn in a color resolved from a
 * color resource given to the constructor.
 */
package ir.fennolin.psp.mana.data.dto;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.fennolin.psp.mana.R;

public class SelfPhoneItem extends BaseItem<SelfPhoneItem> {
    /**
     * A color resource id, not a color value; it is resolved against the context in makeView.
     */
    private int selfPhoneTextColor;
    private String selfPhone;
    private int operationType;

    public SelfPhoneItem(@NonNull Context context) {
        super(context);
    }

    public SelfPhoneItem(@NonNull Context context, int height, int selfPhoneTextColor, String selfPhone, int operationType) {
        super(context, height);
        this.selfPhoneTextColor = selfPhoneTextColor;
        this.selfPhone = selfPhone;
        this.operationType = operationType;
    }

    @Override
    public View makeView(SelfPhoneItem item, ViewGroup parent, LayoutInflater inflater
    ) {

        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.top_fragment_item, parent, false);
        ViewGroup myPhoneView = (LinearLayout) inflater.inflate(R.layout.self_phone_item, parent, false);
        TextView self_phone_title = (TextView) myPhoneView.findViewById(R.id.self_phone_title);
        // Uses this instance's operationType: 70 picks self_phone_data, and any other value,
        // including the default 0, picks item_my_number.
        if (operationType == 70)
            self_phone_title.setText(getResources().getString(R.string.self_phone_data));
        else
            self_phone_title.setText(getResources().getString(R.string.item_my_number));

        TextView myPhone = (TextView) myPhoneView.findViewById(R.id.self_phone);
        myPhone.setText(selfPhone);
        // Resolves the resource to an ARGB int and round-trips it through hex text; for example
        // 0xFF2196F3 becomes "ff2196f3" and is parsed back from "#ff2196f3" to the same value.
        myPhone.setTextColor(Color.parseColor("#" + Integer.toHexString(ContextCompat.getColor(getContext(), selfPhoneTextColor))));
        view.addView(myPhoneView);
        view.setBackgroundResource(item.getBackgroundDrawableId());
        return view;
    }
}
