/*
 * Builds a row with a text, an icon and an optional number badge, wrapping text_icon_counter_item
 * in the shared top_fragment_item container and applying the item's background drawable.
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

public class TextIconCounterItem extends BaseItem<TextIconCounterItem> {

    private String text;
    private int iconId;
    /**
     * Not read by makeView; it is only stored and exposed through its getter and setter.
     */
    private int textSize;
    /**
     * Set only through the five-argument constructor; no getter or setter exists, so it is fixed
     * after construction.
     */
    private int badgeCounter;

    public TextIconCounterItem(@NonNull Context context) {
        super(context);
    }

    public TextIconCounterItem(@NonNull Context context, int height, String text, int iconId, int badgeCounter) {
        super(context, height);
        this.textSize = textSize;
        this.text = text;
        this.iconId = iconId;
        this.badgeCounter = badgeCounter;
    }

    @Override
    public View makeView(final TextIconCounterItem item, ViewGroup parent, final LayoutInflater inflater) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.top_fragment_item, parent, false);
        ViewGroup textIconItemView = (LinearLayout) inflater.inflate(R.layout.text_icon_counter_item, view, false);
        TextView mText = (TextView) textIconItemView.findViewById(R.id.text_item);
        TextView badgeCounterText = (TextView) textIconItemView.findViewById(R.id.badge_counter);
        mText.setText(item.getText());
        // Uses this instance's badgeCounter, while text and icon come from the item argument; a
        // count of 0 leaves the badge at its layout-defined visibility, and any other value, for
        // example 3, shows it with the text "3".
        if (badgeCounter !=0) {
            badgeCounterText.setVisibility(View.VISIBLE);
            badgeCounterText.setText(String.valueOf(badgeCounter));
        }
        AppCompatImageView mIconView = (AppCompatImageView) textIconItemView.findViewById(R.id.icon_item);
        // iconId is a drawable resource id; after the one-argument constructor it is still 0.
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
