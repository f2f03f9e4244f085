/*
 * Supplies square, scaled copies of bitmaps as ImageView items for a spinner wheel. Each bitmap is
 * scaled up front to size by size pixels with filtering. Each copy is kept in a soft reference at
 * the same index as its source, so getItem can rebuild a copy after the garbage collector drops
 * it.
 */
package ir.fennolin.psp.mana.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import antistatic.spinnerwheel.adapters.AbstractWheelAdapter;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class SpinnerBitmapAdapter extends AbstractWheelAdapter {
    private Context context;
    private List<Bitmap> bitmaps;
    private List<SoftReference<Bitmap>> cache;
    private int size;

    public SpinnerBitmapAdapter(Context context, List<Bitmap> bitmaps, int size) {
        this.context = context;
        this.bitmaps = bitmaps;
        this.size = size;
        // The bitmaps field is already set at this point, so the capacity matches the list size.
        cache = new ArrayList<>(getItemsCount());

        // A null list gives an empty wheel, and getItemsCount() reports 0.
        if (bitmaps == null) {
            return;
        }

        for (Bitmap bitmap : bitmaps) {
            cache.add(new SoftReference<>(scaleBitmap(bitmap)));
        }
    }

    @Override
    public int getItemsCount() {
        return bitmaps == null ? 0 : bitmaps.size();
    }

    @Override
    public View getItem(int position, View convertView, ViewGroup parent) {
        ImageView view;

        // A recycled view is cast straight to ImageView, so the wheel must hand back only views
        // this method created.
        if (convertView != null) {
            view = (ImageView) convertView;
        } else {
            view = new ImageView(context);
        }


        // Scaled bitmaps are held softly and rebuilt when collected
        Bitmap bitmap = cache.get(position).get();
        if (bitmap == null) {
            bitmap = scaleBitmap(bitmaps.get(position));
            cache.set(position, new SoftReference<>(bitmap));
        }
        view.setImageBitmap(bitmap);

        return view;
    }

    private Bitmap scaleBitmap(Bitmap bitmap) {
        // A null source entry stays null, so its item shows no image and getItem tries to scale it
        // again on every call.
        return bitmap != null ? Bitmap.createScaledBitmap(bitmap, size, size, true) : null;
    }
}
