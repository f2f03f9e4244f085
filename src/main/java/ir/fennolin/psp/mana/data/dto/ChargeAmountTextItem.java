/*
 * Holds a text string and a text size for a charge-amount cell. makeView builds it as a
 * charge_amount_item TextView nested in the shared top_fragment_item container. The inherited
 * background resource is applied last.
 */
package ir.fennolin.psp.mana.data.dto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.fennolin.psp.mana.R;

public class ChargeAmountTextItem extends BaseItem<ChargeAmountTextItem> {

    private int textSize;
    private String text;

    public ChargeAmountTextItem(Context context) {
        super(context);
    }

    public ChargeAmountTextItem(Context context, int backgroundDrawableId, int textSize, String text) {
        super(context, backgroundDrawableId);
        this.textSize = textSize;
        this.text = text;
    }


    @Override
    public View makeView(ChargeAmountTextItem item, ViewGroup parent, LayoutInflater inflater) {
        ViewGroup chargeAmountItemView = (ViewGroup) inflater.inflate(R.layout.top_fragment_item, parent, false);
        // The root of charge_amount_item must be a TextView for this cast. It is inflated against
        // the container for layout params and attached by addView.
        TextView txtItem = (TextView) inflater.inflate(R.layout.charge_amount_item, chargeAmountItemView, false);
        txtItem.setText(item.getText());
        chargeAmountItemView.addView(txtItem);
        // A background id of 0, as left by the one-argument constructor, removes the container's
        // background.
        chargeAmountItemView.setBackgroundResource(item.getBackgroundDrawableId());
        return chargeAmountItemView;
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
