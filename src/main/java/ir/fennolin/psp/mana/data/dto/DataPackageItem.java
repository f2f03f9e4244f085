/*
 * Carries a data-package offer: title, price, description, period and time. makeView renders a row
 * with only the title and price, both in the White colour resource, inside the shared
 * top_fragment_item container. The inherited background resource is applied to that container.
 * time, clicked and promptView are package-private, so other classes in this package read or set
 * them directly.
 */
package ir.fennolin.psp.mana.data.dto;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.fennolin.psp.mana.R;

public class DataPackageItem extends BaseItem<DataPackageItem> {

    String title;
    String price;
    String desc;
    String period;
    boolean clicked = false;

    public DataPackageItem(Context context) {
        super(context);
    }

    /**
     * The parameter order puts time before period, so callers must pass them in that order.
     * Swapping the two strings compiles without error, because both are Strings.
     */
    public DataPackageItem(Context context, int backgroundId, String title, String price, String desc, String time, String period) {
        super(context, backgroundId);
        this.title = title;
        this.price = price;
        this.desc = desc;
        this.period = period;
        this.time = time;
    }

    /**
     * Declared after the constructor, but Java field order does not matter here. The constructor
     * still assigns it.
     */
    String time;

    @SuppressLint("InflateParams")
    View promptView;

    @Override
    public View makeView(DataPackageItem item, ViewGroup parent, LayoutInflater inflater) {
        ViewGroup dataPackageItemView = (ViewGroup) inflater.inflate(R.layout.top_fragment_item, parent, false);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.data_package_item, dataPackageItemView, false);
        // data_type and data_price must both exist inside data_package_item, or the setText calls
        // below throw.
        TextView dataType = (TextView) layout.findViewById(R.id.data_type);
        TextView dataPrice = (TextView) layout.findViewById(R.id.data_price);
        dataType.setText(item.getTitle());
        // Both labels take the White colour resource whatever the item holds. The item only
        // controls the strings and the background.
        dataType.setTextColor(getContext().getResources().getColor(R.color.White));
        dataPrice.setText(item.getPrice());
        dataPrice.setTextColor(getContext().getResources().getColor(R.color.White));
        dataPackageItemView.addView(layout);
        // The background goes on the container, not on the inner layout. An id of 0 removes the
        // container's background.
        dataPackageItemView.setBackgroundResource(item.getBackgroundDrawableId());
        return dataPackageItemView;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }
}
