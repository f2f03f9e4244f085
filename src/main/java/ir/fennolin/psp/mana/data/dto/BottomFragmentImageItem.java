/*
 * Holds a background Drawable and an image Drawable and builds a bottom_fragment_item view showing
 * that image. The image view is found by its tag and made visible explicitly.
 * BottomFragmentTextItem uses the same layout but reveals its text view instead.
 */
package ir.fennolin.psp.mana.data.dto;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ir.fennolin.psp.mana.R;

public class BottomFragmentImageItem extends BaseItem<BottomFragmentImageItem> {

    private Drawable itemBackground;
    private Drawable image;

    public BottomFragmentImageItem(Context context) {
        super(context);
    }

    public BottomFragmentImageItem(Context context, int backgroundDrawableId, Drawable itemBackground, Drawable image) {
        super(context, backgroundDrawableId);
        this.itemBackground = itemBackground;
        this.image = image;
    }

    public Drawable getItemBackground() {
        return itemBackground;
    }

    public void setItemBackground(Drawable itemBackground) {
        this.itemBackground = itemBackground;
    }

    public Drawable getImage() {
        return image;
    }

    public void setImage(Drawable image) {
        this.image = image;
    }

    @Override
    public View makeView(BottomFragmentImageItem item, ViewGroup parent, LayoutInflater inflater) {
        ViewGroup bottomViewItem = (ViewGroup) inflater.inflate(R.layout.bottom_fragment_item, parent, false);
        // There is no null check here, so a null itemBackground clears the layout's own
        // background.
        bottomViewItem.setBackground(item.getItemBackground());
        // Lookup is by the tag "image_item". If the inflated layout has no view with that tag, the
        // result is null and the next call throws.
        final ImageView illustration = (ImageView) bottomViewItem.findViewWithTag("image_item");
        illustration.setImageDrawable(item.getImage());
        illustration.setVisibility(View.VISIBLE);
        return bottomViewItem;

    }
}
