/*
 * Builds a plain text row: text_item is placed in the shared top_fragment_item container, its
 * charge_type_title view shows the item's text in a color resolved from a resource id, and the
 * container gets the item's background drawable.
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

public class TextItem extends BaseItem<TextItem> {

    private String text;
    /**
     * A color resource id resolved in makeView; it has no accessors and is set only by the
     * four-argument constructor.
     */
    private int textColor;
    private int textSize;

    public TextItem(@NonNull Context context) {
        super(context);
    }

    public TextItem(@NonNull Context context, int height, String text, int textColor) {
        super(context, height);
        this.textSize = textSize;
        this.text = text;
        this.textColor = textColor;
    }

    @Override
    public View makeView(final TextItem item, ViewGroup parent, final LayoutInflater inflater) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.top_fragment_item, parent, false);
        ViewGroup textItemView = (LinearLayout) inflater.inflate(R.layout.text_item, view, false);
        TextView mText = (TextView) textItemView.findViewById(R.id.charge_type_title);
        mText.setText(item.getText());
        // Reads this instance's textColor rather than the item's, and resolves it through the
        // context's resources.
        mText.setTextColor(getContext().getResources().getColor(textColor));
        view.addView(textItemView);
        view.setBackgroundResource(item.getBackgroundDrawableId());
        return view;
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
