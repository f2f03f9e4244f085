/*
 * Holds a text string and a text size for a charity-amount cell. makeView nests a
 * charity_amount_text_item TextView in the shared top_fragment_item container and applies the
 * inherited background resource after the text is added.
 */
package ir.fennolin.psp.mana.data.dto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.fennolin.psp.mana.R;

public class CharityAmountTextItem extends BaseItem<CharityAmountTextItem> {

    private int textSize;
    private String text;

    public CharityAmountTextItem(Context context) {
        super(context);
    }

    public CharityAmountTextItem(Context context, int backgroundId, int textSize, String text) {
        super(context, backgroundId);
        this.textSize = textSize;
        this.text = text;
    }

    @Override
    public View makeView(CharityAmountTextItem item, ViewGroup parent, LayoutInflater inflater) {
        ViewGroup txtItemView = (ViewGroup) inflater.inflate(R.layout.top_fragment_item, parent, false);
        // The root of charity_amount_text_item must be a TextView for this cast. The container
        // supplies layout params, and addView below does the attaching.
        TextView txtItem = (TextView) inflater.inflate(R.layout.charity_amount_text_item, txtItemView, false);
        txtItem.setText(item.getText());
        txtItemView.addView(txtItem);
        // With the one-argument constructor the id is 0, which removes the container's background.
        txtItemView.setBackgroundResource(item.getBackgroundDrawableId());
        return txtItemView;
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
