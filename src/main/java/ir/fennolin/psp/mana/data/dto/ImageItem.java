/*
 * Holds one drawable resource id and builds a row that shows it. The row is an image_item
 * ImageView nested in the shared top_fragment_item container, with the inherited background
 * resource applied.
 */
package ir.fennolin.psp.mana.data.dto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ir.fennolin.psp.mana.R;

public class ImageItem extends BaseItem<ImageItem> {

    private int imageId;

    public ImageItem(Context context) {
        super(context);
    }

    public ImageItem(Context context, int backgroundDrawableId, int imageId) {
        super(context, backgroundDrawableId);
        this.imageId = imageId;
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    @Override
    public View makeView(final ImageItem item, final ViewGroup parent, final LayoutInflater inflater) {
        ViewGroup imageListItemView = (ViewGroup) inflater.inflate(R.layout.top_fragment_item, parent, false);
        // Inflated against the outer parent only for layout params. addView then places it inside
        // the wrapper.
        ImageView imageView = (ImageView) inflater.inflate(R.layout.image_item, parent, false);
        // The id must name a drawable resource. An id of 0 leaves the view without an image.
        imageView.setImageResource(item.getImageId());
        imageListItemView.addView(imageView);
        // Applied after the image is added. A background id of 0 removes the container's
        // background.
        imageListItemView.setBackgroundResource(item.getBackgroundDrawableId());
        return imageListItemView;
    }
}
