/*
 * Binds a SupportedBanksList to grid cells, each showing a bank's logo and name. The bank list is
 * read from the wrapper on every call rather than cached. A null list counts as zero items, so the
 * grid is simply empty.
 */
package ir.fennolin.psp.mana.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.model.SupportedBanksList;
import ir.fennolin.psp.mana.model.SupportedBanksModel;
import ir.fennolin.psp.mana.util.CardValidator;

/**
 * The grid of banks that card-to-card accepts: each bank's logo and name.
 */
public class SupportedBanksAdapter extends BaseAdapter {

    private Context context;
    private SupportedBanksList banks;

    public SupportedBanksAdapter(Context context, SupportedBanksList banks) {
        this.context = context;
        this.banks = banks;
    }

    @Override
    public int getCount() {
        // Returning 0 for a null list means getItem and getView are never called while the list is
        // null.
        return banks.getBanksModelList() == null ? 0 : banks.getBanksModelList().size();
    }

    @Override
    public Object getItem(int position) {
        return banks.getBanksModelList().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.supported_bank_item, parent, false);
        }
        SupportedBanksModel bank = banks.getBanksModelList().get(position);
        ((ImageView) convertView.findViewById(R.id.bank_logo)).setImageResource(CardValidator.getDrawableIdOrDefault(bank.getLogo(), context));
        ((TextView) convertView.findViewById(R.id.bank_name)).setText(bank.getName());
        return convertView;
    }
}
