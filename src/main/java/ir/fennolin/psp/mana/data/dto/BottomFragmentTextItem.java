/*
 * Describes a text cell in a bottom_fragment_item view: an optional background resource id, an
 * optional background Drawable and the text. It keeps its own backgroundDrawableId and overrides
 * the inherited getter and setter to use it. As a result, the base-class copy is set only by the
 * constructor. makeView applies the resource first and the Drawable second, so a non-null Drawable
 * wins. It then reveals the view tagged text_item.
 */
package ir.fennolin.psp.mana.data.dto;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.fennolin.psp.mana.R;

public class BottomFragmentTextItem extends BaseItem<BottomFragmentTextItem> {

    /**
     * Shadows the base field. The four-argument constructor sets both copies to the same value,
     * but the overriding setter below updates only this one.
     */
    private int backgroundDrawableId;
    private Drawable itemBackground;
    private String text;

    public BottomFragmentTextItem(Context context) {
        super(context);
    }

    public BottomFragmentTextItem(Context context, int backgroundDrawableId, Drawable itemBackground, String text) {
        super(context, backgroundDrawableId);
        this.backgroundDrawableId = backgroundDrawableId;
        this.itemBackground = itemBackground;
        this.text = text;
    }


    @Override
    public int getBackgroundDrawableId() {
        return backgroundDrawableId;
    }

    @Override
    public void setBackgroundDrawableId(int backgroundDrawableId) {
        this.backgroundDrawableId = backgroundDrawableId;
    }

    public Drawable getItemBackground() {
        return itemBackground;
    }

    public void setItemBackground(Drawable itemBackground) {
        this.itemBackground = itemBackground;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public View makeView(BottomFragmentTextItem item, ViewGroup parent, LayoutInflater inflater) {
        ViewGroup bottomViewItem = (ViewGroup) inflater.inflate(R.layout.bottom_fragment_item, parent, false);
        // Zero means no resource, so the layout's own background stays.
        if (item.getBackgroundDrawableId() != 0) {
            bottomViewItem.setBackgroundResource(item.getBackgroundDrawableId());
        }
        if (item.getItemBackground() != null) {
            // Runs after the resource call, so a non-null Drawable replaces that background. With
            // a resource of 0 and a null Drawable, the layout keeps its own background.
            bottomViewItem.setBackgroundDrawable(item.getItemBackground());
        }
        // The text view is found by the tag "text_item". It must exist in bottom_fragment_item, or
        // the next line throws.
        final TextView textView = (TextView) bottomViewItem.findViewWithTag("text_item");
        textView.setText(item.getText());
        textView.setVisibility(View.VISIBLE);
        return bottomViewItem;
    }
}
