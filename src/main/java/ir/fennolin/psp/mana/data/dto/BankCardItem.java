/*
 * Holds one bank-card row: logo resource id, text colour resource id, title and card number.
 * makeView inflates the shared top_fragment_item container and fills a card_item layout from the
 * item's getters. It then nests that layout in the container and applies the inherited background
 * drawable last. The title is stored and exposed through accessors, but makeView does not draw it.
 */
package ir.fennolin.psp.mana.data.dto;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.fennolin.psp.mana.R;

public class BankCardItem extends BaseItem<BankCardItem> {

    /**
     * A colour resource id, not a packed ARGB value. It is resolved through ContextCompat when the
     * view is built.
     */
    private int textColorId;
    private String title;
    private String number;
    private int imageId;

    public BankCardItem(Context context) {
        super(context);
    }

    public BankCardItem(Context context, int backgroundDrawableId, int imageId, int textColorId, String title, String number) {
        super(context, backgroundDrawableId);
        this.imageId = imageId;
        this.textColorId = textColorId;
        this.title = title;
        this.number = number;
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public int getTextColorId() {
        return textColorId;
    }

    public void setTextColorId(int textColorId) {
        this.textColorId = textColorId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    @Override
    public View makeView(final BankCardItem item, final ViewGroup parent, LayoutInflater inflater) {
        ViewGroup barCodeListItemView = (ViewGroup) inflater.inflate(R.layout.top_fragment_item, parent, false);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.card_item, parent, false);
        ImageView bankLogo = (ImageView) layout.findViewById(R.id.bank_logo);
        bankLogo.setImageResource(item.getImageId());
        TextView cardNumber = (TextView) layout.findViewById(R.id.card_number);
        // getContext() is the context this item was built with. The id must name a colour
        // resource, or getColor throws.
        cardNumber.setTextColor(ContextCompat.getColor(getContext(), item.getTextColorId()));
        cardNumber.setText(item.getNumber());
        barCodeListItemView.addView(layout);
        // The background is set after the card is added. A background id of 0, as left by the
        // one-argument constructor, removes any background the container layout defined.
        barCodeListItemView.setBackgroundResource(item.getBackgroundDrawableId());
        return barCodeListItemView;
    }
}
