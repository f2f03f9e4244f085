/*
 * Lists insurance offers with the company name, the logo, and the price and zone of each offer's
 * first plan. getView stores the current item and the row's view holder in the insurance and
 * holder fields and then calls bindData. bindData reads only those fields, so the two calls must
 * run in that order on the UI thread. Logos load through the shared Volley image loader, taken
 * once from VolleyRequestQueue in the constructor.
 */
package ir.fennolin.psp.mana.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.model.InsuranceDetail;
import ir.fennolin.psp.mana.model.InsuranceModel;
import ir.fennolin.psp.mana.networking.volley.ForceCacheImageLoader;
import ir.fennolin.psp.mana.networking.volley.ForceCacheNetworkImageView;
import ir.fennolin.psp.mana.networking.volley.VolleyRequestQueue;
import ir.fennolin.psp.mana.util.FontUtils;
import ir.fennolin.psp.mana.util.NumberFormatter;

import java.util.List;

public class InsuranceAdapter extends BaseAdapter {
    private List<InsuranceModel> insurances;
    private Context context;
    private ForceCacheImageLoader imageLoader;
    /**
     * Per-call state that getView writes and bindData reads; it holds the last bound item, not a
     * lasting selection.
     */
    private InsuranceModel insurance;
    private InsuranceViewHolder holder;

    @Override
    public Object getItem(int position) {
        return getInsurance(position);
    }

    public InsuranceAdapter(Context context, List<InsuranceModel> insurances) {
        this.insurances = insurances;
        this.context = context;
        this.imageLoader = VolleyRequestQueue.getInstance(context).getImageLoader();
    }


    @Override
    public int getCount() {
        return insurances.size();
    }

    public InsuranceModel getInsurance(int position) {
        return insurances.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            insurance = insurances.get(position);

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.insurance_list_item, parent, false);

                holder = new InsuranceViewHolder();

                // The typeface is not set at inflation but in bindData, so it is applied again on
                // every bind.
                holder.companyNameView = (TextView) convertView.findViewById(R.id.insurance_company_name);
                holder.priceView = (TextView) convertView.findViewById(R.id.insurance_price);
                holder.descriptionView = (TextView) convertView.findViewById(R.id.insurance_description);
                holder.iconView = (ForceCacheNetworkImageView) convertView.findViewById(R.id.insurance_company_icon);

                convertView.setTag(holder);

            } else {
                holder = (InsuranceViewHolder) convertView.getTag();
            }
        } catch (Exception ex) {
            // Errors from the lookup or the inflation are only printed; bindData still runs
            // afterwards with whatever holder and insurance the fields then hold.
            ex.printStackTrace();
        }

        bindData();

        return convertView;
    }

    private void bindData() {
        holder.companyNameView.setText(insurance.getName());
        holder.companyNameView.setTypeface(FontUtils.getTypeface(context));
        // Price and zone both come from element 0 of the insurance's plan list. An empty list
        // makes get(0) throw IndexOutOfBoundsException, which is not caught, because bindData runs
        // outside getView's try block.
        holder.priceView.setText(context.getString(R.string.rial_amount, NumberFormatter.addThousandsSeparators(insurance.getList().get(0).getPrice())));
        holder.priceView.setTypeface(FontUtils.getTypeface(context));
        holder.descriptionView.setText(insurance.getList().get(0).getZone());
        holder.iconView.setDefaultImageResId(R.drawable.loading_image);
        holder.iconView.setErrorImageResId(R.drawable.error_image);
        holder.iconView.setImageUrl(insurance.getLogo(), imageLoader);
    }

    private static class InsuranceViewHolder {
        TextView companyNameView;
        TextView descriptionView;
        TextView priceView;
        ForceCacheNetworkImageView iconView;
    }

}
