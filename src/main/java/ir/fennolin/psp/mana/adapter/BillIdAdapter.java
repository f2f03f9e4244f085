/*
 * Keeps the full list of ids and a separate list of the ids currently shown. getFilter returns a
 * Filter whose performFiltering does a prefix match over the full list, and whose publishResults
 * swaps the shown list and notifies the view. Until the first filter pass, both fields refer to
 * the same list.
 */
package ir.fennolin.psp.mana.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import ir.fennolin.psp.mana.R;

import java.util.ArrayList;

/**
 * Suggests the user's saved bill ids under the bill id field. Typing keeps the ids that start
 * with the typed digits; an empty field shows them all.
 */
public class BillIdAdapter extends BaseAdapter implements Filterable {

    private Context context;
    private ArrayList<String> billIds;
    private ArrayList<String> shownBillIds;

    public BillIdAdapter(Context context, ArrayList<String> billIds) {
        this.context = context;
        this.billIds = billIds;
        // Both fields start as the same list object, so before any filtering getCount and getView
        // read the caller's list directly.
        this.shownBillIds = billIds;
    }

    @Override
    public int getCount() {
        return shownBillIds.size();
    }

    @Override
    public Object getItem(int position) {
        return shownBillIds.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.bill_id_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.bill_id_text)).setText(shownBillIds.get(position));
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                ArrayList<String> matches = new ArrayList<>();
                for (String billId : billIds) {
                    // A null constraint keeps every id, and so does an empty one, since any string
                    // starts with "". For example, with ids 1234, 1299 and 5678, typing "12" keeps
                    // the first two.
                    if (constraint == null || billId.startsWith(constraint.toString())) {
                        matches.add(billId);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Each pass produces a fresh list, so filtering never modifies the full list that
                // later passes search.
                shownBillIds = (ArrayList<String>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
