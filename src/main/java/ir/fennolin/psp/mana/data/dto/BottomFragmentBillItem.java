/*
 * Describes one bill row: logo resource, company name, amount string and an optional background
 * Drawable. makeView builds it from bottom_fragment_bill_item. It sets the Drawable only when one
 * was given, then fills a single format string with the company and the amount. The amount first
 * goes through NumberFormatter.addThousandsSeparators. The inherited background id is stored but
 * not applied in makeView.
 */
package ir.fennolin.psp.mana.data.dto;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.util.NumberFormatter;

public class BottomFragmentBillItem extends BaseItem<BottomFragmentBillItem> {

    private int logoId;
    private String billCompany;
    /**
     * Kept as a raw string. Digit grouping is added only at display time in makeView, so the
     * stored value stays ungrouped.
     */
    private String billAmount;
    private Drawable itemBackground;

    public BottomFragmentBillItem(Context context) {
        super(context);
    }

    public BottomFragmentBillItem(Context context, int backgroundDrawableId, int logoId, String billCompany, String billAmount, Drawable itemBackground) {
        super(context, backgroundDrawableId);
        this.logoId = logoId;
        this.billCompany = billCompany;
        this.billAmount = billAmount;
        this.itemBackground = itemBackground;
    }

    public int getLogoId() {
        return logoId;
    }

    public void setLogoId(int logoId) {
        this.logoId = logoId;
    }

    public String getBillCompany() {
        return billCompany;
    }

    public void setBillCompany(String billCompany) {
        this.billCompany = billCompany;
    }

    public String getBillAmount() {
        return billAmount;
    }

    public void setBillAmount(String billAmount) {
        this.billAmount = billAmount;
    }

    public Drawable getItemBackground() {
        return itemBackground;
    }

    public void setItemBackground(Drawable itemBackground) {
        this.itemBackground = itemBackground;
    }

    @Override
    public View makeView(BottomFragmentBillItem item, ViewGroup parent, LayoutInflater inflater) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.bottom_fragment_bill_item, parent, false);
        TextView billInfo = (TextView) view.findViewById(R.id.bill_info);
        AppCompatImageView logo = (AppCompatImageView) view.findViewById(R.id.bill_logo);
        // A null Drawable leaves whatever background the inflated layout defines.
        if (item.getItemBackground() != null) {
            view.setBackground(item.getItemBackground());
        }
        // bill_info is a format resource with two arguments in order: company, then the grouped
        // amount. getResources() comes from this item's own context.
        billInfo.setText(getResources().getString(R.string.bill_info, item.getBillCompany(), NumberFormatter.addThousandsSeparators(item.getBillAmount())));
        logo.setImageResource(item.getLogoId());

        return view;
    }
}
