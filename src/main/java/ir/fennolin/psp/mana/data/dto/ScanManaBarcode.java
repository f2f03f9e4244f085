/*
 * Builds the row for the barcode scan entry: scan_mana_barcode is inflated, added to the shared
 * top_fragment_item container, and the container gets the item's background drawable.
 */
package ir.fennolin.psp.mana.data.dto;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ir.fennolin.psp.mana.R;

public class ScanManaBarcode extends BaseItem<ScanManaBarcode> {

    public ScanManaBarcode(@NonNull Context context) {
        super(context);
    }

    public ScanManaBarcode(@NonNull Context context, int height) {
        super(context, height);
    }

    @Override
    public View makeView(ScanManaBarcode item, ViewGroup parent, LayoutInflater inflater) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.top_fragment_item, parent, false);
        // Detached inflation against the container; without the following addView the barcode
        // layout would never appear in the row.
        ViewGroup manaBarcode = (LinearLayout) inflater.inflate(R.layout.scan_mana_barcode, view, false);
        view.addView(manaBarcode);
        view.setBackgroundResource(item.getBackgroundDrawableId());
        return view;
    }
}
