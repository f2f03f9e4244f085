/*
 * Lists internet data packages with title, description, price and duration. getView writes the
 * current package and view holder into fields, and bindData then reads them, so bindData depends
 * on getView having just set both. The custom typeface for title and price is set only when a row
 * is inflated, since recycled rows keep it.
 */
package ir.fennolin.psp.mana.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.model.InternetDataModel;
import ir.fennolin.psp.mana.util.FontUtils;
import ir.fennolin.psp.mana.util.NumberFormatter;

import java.util.ArrayList;

public class InternetPackageAdapter extends BaseAdapter {
    private ArrayList<InternetDataModel> packages;
    private Context context;
    private InternetDataModel internetPackage;
    private InternetPackageViewHolder holder;

    @Override
    public Object getItem(int position) {
        return getPackage(position);
    }

    public InternetPackageAdapter(Context context, ArrayList<InternetDataModel> internetDataModels, int textViewResourceId) {
        this.packages = internetDataModels;
        this.context = context;
    }


    @Override
    public int getCount() {
        return packages.size();
    }

    public InternetDataModel getPackage(int position) {
        return packages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            internetPackage = packages.get(position);

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.internet_package_list_item, parent, false);

                holder = new InternetPackageViewHolder();

                holder.titleView = (TextView) convertView.findViewById(R.id.package_title);
                holder.priceView = (TextView) convertView.findViewById(R.id.package_price);
                holder.descriptionView = (TextView) convertView.findViewById(R.id.package_description);
                holder.durationView = (TextView) convertView.findViewById(R.id.package_duration);

                holder.titleView.setTypeface(FontUtils.getTypeface(context));
                holder.priceView.setTypeface(FontUtils.getTypeface(context));

                convertView.setTag(holder);

            } else {
                holder = (InternetPackageViewHolder) convertView.getTag();
            }
        } catch (Exception ex) {
            // Failures in the lookup or the inflation are only printed, and bindData is still
            // called after them.
            ex.printStackTrace();
        }

        bindData();

        return convertView;
    }

    private void bindData() {

        holder.titleView.setText(internetPackage.getTitle());
        holder.descriptionView.setText(internetPackage.getDescription());
        // Credit is parsed as an integer and divided by 10 with integer division to get tomans, so
        // "125005" becomes 12500 before thousands separators are added. A credit that is not a
        // plain integer throws NumberFormatException here, outside getView's try block.
        holder.priceView.setText(context.getString(R.string.toman, NumberFormatter.addThousandsSeparators("" + Integer.parseInt(internetPackage.getCredit()) / 10)));
        // The duration value is followed directly by the package_duration string, with no
        // separator added in code.
        holder.durationView.setText(internetPackage.getDuration() + context.getResources().getString(R.string.package_duration));

    }

    private static class InternetPackageViewHolder {
        TextView titleView;
        TextView descriptionView;
        TextView priceView;
        TextView durationView;
    }
}
