/*
 * Builds a row with a text and an icon: text_icon_item is inflated into the shared
 * top_fragment_item container, its text view and icon take the item's values, and the container
 * gets the item's background drawable.
 */
package ir.fennolin.psp.mana.data.dto;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.fennolin.psp.mana.R;

public class TextIconItem extends BaseItem<TextIconItem> {

    private String text;
    /**
     * A drawable resource id passed to setImageResource in makeView.
     */
    private int iconId;
    /**
     * Stored and exposed through its accessors but not applied by makeView.
     */
    private int textSize;

    public TextIconItem(@NonNull Context context) {
        super(context);
    }

    public TextIconItem(@NonNull Context context, int height, String text, int iconId) {
        super(context, height);
        this.textSize = textSize;
        this.text = text;
        this.iconId = iconId;
    }

    @Override
    public View makeView(final TextIconItem item, ViewGroup parent, final LayoutInflater inflater) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.top_fragment_item, parent, false);
        ViewGroup textIconItemView = (LinearLayout) inflater.inflate(R.layout.text_icon_item, view, false);
        TextView mText = (TextView) textIconItemView.findViewById(R.id.text_item);
        // Text and icon come from the item argument; the view with id icon_item has to be an
        // AppCompatImageView or the cast below throws.
        mText.setText(item.getText());
        AppCompatImageView mIconView = (AppCompatImageView) textIconItemView.findViewById(R.id.icon_item);
        mIconView.setImageResource(item.getIconId());
        view.addView(textIconItemView);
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

    public int getIconId() {
        return iconId;
    }

    public void setIconId(int iconId) {
        this.iconId = iconId;
    }
}
