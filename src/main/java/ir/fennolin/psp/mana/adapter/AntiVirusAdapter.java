/*
 * Adapts a list of AntiVirusDetailModel to rows that show the product name and a price. The price
 * is grouped into thousands and placed into the rial_amount string resource. Rows reuse
 * convertView, and item ids are simply positions.
 */
package ir.fennolin.psp.mana.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.model.AntiVirusDetailModel;
import ir.fennolin.psp.mana.util.NumberFormatter;

import java.util.ArrayList;

/**
 * Lists the anti-virus licences on sale. The name view carries the "antivirus_name" tag, so a
 * tapped row becomes the trail item.
 */
public class AntiVirusAdapter extends BaseAdapter {

    private Context context;
    /**
     * Held by reference, not copied, so changes made to the caller's list show after
     * notifyDataSetChanged.
     */
    private ArrayList<AntiVirusDetailModel> products;

    public AntiVirusAdapter(Context context, ArrayList<AntiVirusDetailModel> products) {
        this.context = context;
        this.products = products;
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Object getItem(int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.anti_virus_list_item, parent, false);
        }
        AntiVirusDetailModel product = products.get(position);
        ((TextView) convertView.findViewById(R.id.antivirus_product_name)).setText(product.getProductName());
        ((TextView) convertView.findViewById(R.id.antivirus_price)).setText(context.getString(R.string.rial_amount, NumberFormatter.addThousandsSeparators(String.valueOf(product.getPrice()))));
        return convertView;
    }
}
