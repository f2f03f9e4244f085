/*
 * Builds the scan-bill row by inflating scan_bill_item, adding it to the shared top_fragment_item
 * container and setting the container's background from the item.
 */
package ir.fennolin.psp.mana.data.dto;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ir.fennolin.psp.mana.R;

public class ScanBillItem extends BaseItem<ScanBillItem> {

    public ScanBillItem(@NonNull Context context) {
        super(context);
    }

    public ScanBillItem(@NonNull Context context, int height) {
        super(context, height);
    }

    @Override
    public View makeView(ScanBillItem item, ViewGroup parent, LayoutInflater inflater) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.top_fragment_item, parent, false);
        // The container serves as inflation root only for layout params; because nothing is
        // attached, the addView call is required, and the layout's root must be a LinearLayout.
        ViewGroup scanBillItem = (LinearLayout) inflater.inflate(R.layout.scan_bill_item, view, false);
        view.addView(scanBillItem);
        view.setBackgroundResource(item.getBackgroundDrawableId());
        return view;
    }
}
