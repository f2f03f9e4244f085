/*
 * Describes a data-package category cell: text, a colour resource id and a text size. makeView
 * nests a data_package layout in the top_fragment_item container and writes the text into its
 * package_cat view with that colour. The inherited background resource is applied last.
 */
package ir.fennolin.psp.mana.data.dto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.fennolin.psp.mana.R;

public class DataPackage extends BaseItem<DataPackage> {

    private int textSize;
    private String text;
    /**
     * A colour resource id, resolved through the context's Resources at view-building time. It has
     * no accessors and is set only by the five-argument constructor.
     */
    private int textColor;


    public DataPackage(Context context) {
        super(context);
    }

    public DataPackage(Context context, int backgroundDrawableId, int textSize, String text, int textColor) {
        super(context, backgroundDrawableId);
        this.textSize = textSize;
        this.text = text;
        this.textColor = textColor;
    }

    @Override
    public View makeView(DataPackage item, ViewGroup parent, LayoutInflater inflater) {
        ViewGroup dataPackageItemView = (ViewGroup) inflater.inflate(R.layout.top_fragment_item, parent, false);
        LinearLayout dataPackage = (LinearLayout) inflater.inflate(R.layout.data_package, dataPackageItemView, false);
        // The package_cat view must exist inside data_package, or the following calls throw.
        TextView dataPackageCat = (TextView) dataPackage.findViewById(R.id.package_cat);
        dataPackageCat.setText(item.getText());
        // The colour is read from this instance's field rather than from item. It matches item
        // only when makeView runs on the item itself, as ItemViewFactory does.
        dataPackageCat.setTextColor(getContext().getResources().getColor(textColor));
        dataPackageItemView.addView(dataPackage);
        // A background id of 0, the default from the one-argument constructor, removes the
        // container's background.
        dataPackageItemView.setBackgroundResource(item.getBackgroundDrawableId());
        return dataPackageItemView;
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
