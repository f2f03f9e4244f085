/*
 * Suggests contacts in an auto-complete drop-down by phone-number prefix and shows each match's
 * number and name. The custom Filter matches against the contacts copy. publishResults then
 * rewrites the adapter's own list through clear() and add(). Because that list is
 * originalContacts, getCount and getContact follow the latest match set, while the copy keeps
 * every contact for later searches. Picking a suggestion puts its number, not its name, into the
 * text field through convertResultToString.
 */
package ir.fennolin.psp.mana.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.model.Contacts;

import java.util.ArrayList;

/**
 * Drop-down adapter for phone number suggestions. The originalContacts field and the list given
 * to the super constructor are the same list object; the contacts field is a copy of it.
 */
public class ContactsAutoCompleteAdapter extends ArrayAdapter {
    private Context context;
    /**
     * Full set searched by each filter pass; it is only assigned in the constructor, so narrowing
     * a prefix and then widening it again can still find all contacts.
     */
    private ArrayList<Contacts> contacts;
    /**
     * Last non-null filter result; getView uses it only to decide where the divider is hidden.
     */
    private ArrayList<Contacts> filteredContacts;
    private ArrayList<Contacts> originalContacts;

    @Override
    public Object getItem(int position) {
        return getContact(position);
    }

    public ContactsAutoCompleteAdapter(Context context, int textViewResourceId, ArrayList<Contacts> contacts) {
        super(context, textViewResourceId, contacts);
        this.originalContacts = contacts;
        this.context = context;
        this.contacts = new ArrayList<>(contacts);
        this.filteredContacts = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return this.originalContacts.size();
    }

    public Contacts getContact(int position) {
        return originalContacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        try {
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.contact_drop_down_item, parent, false);
            }
            TextView phoneNumberView = (TextView) v.findViewById(R.id.phone_number);
            TextView contactNameView = (TextView) v.findViewById(R.id.contact_name);
            View dividerView = v.findViewById(R.id.contact_divider);

            // The divider is hidden on the last row of the latest filter result or on the
            // adapter's last row, so no line trails the final suggestion; with three matches,
            // position 2 shows no divider.
            if (position == filteredContacts.size() - 1) {
                dividerView.setVisibility(View.GONE);
            } else if (position == getCount() - 1){
                Log.d("numbers in get count", "getView: " + getCount() + " " + position);
                dividerView.setVisibility(View.GONE);
            } else {
                dividerView.setVisibility(View.VISIBLE);
            }

            phoneNumberView.setText(getContact(position).getNumber());
            contactNameView.setText(getContact(position).getName());

            return v;
        } catch (Exception ex) {
            ex.printStackTrace();
            return v;
        }
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    Filter filter = new Filter() {
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return getNumberText(resultValue);
        }

        // Filter runs this off the UI thread, and it only reads the contacts copy and builds a new
        // list. Matching is a case-insensitive prefix test on the number: typing "0912" matches
        // "09121234567" but not "00912". A null constraint yields FilterResults with null values
        // and count 0.
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults;
            if (constraint != null) {
                ArrayList<Contacts> matches = new ArrayList<>();
                for (Contacts contact : contacts) {
                    if (contact.getNumber().toLowerCase().startsWith(constraint.toString().toLowerCase())) {
                        matches.add(contact);
                    }
                }
                filterResults = new FilterResults();
                filterResults.values = matches;
                filterResults.count = matches.size();
                return filterResults;
            }
            filterResults = new FilterResults();
            return filterResults;
        }

        protected void publishResults(CharSequence constraint, FilterResults results) {
            ArrayList<Contacts> filteredValues = (ArrayList<Contacts>) results.values;
            if (filteredValues != null) {
                filteredContacts = filteredValues;
            }
            // Only a non-empty result replaces the rows, so a prefix that matches nothing leaves
            // the previous suggestions in the list.
            if (results != null && results.count > 0) {
                ContactsAutoCompleteAdapter.this.clear();
                for (Contacts c : filteredValues) {
                    ContactsAutoCompleteAdapter.this.add(c);
                }
                ContactsAutoCompleteAdapter.this.notifyDataSetChanged();
            }
        }

        public String getNumberText(Object resultValue) {
            return ((Contacts) resultValue).getNumber();
        }
    };
}
