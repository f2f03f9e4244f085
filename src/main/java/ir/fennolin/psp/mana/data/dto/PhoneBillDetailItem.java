/*
 * Builds a bill detail row that shows a caption: phone_bill_check_detail_item is placed in the
 * shared top_fragment_item container and its txtTitle view gets the item's title, supplied by the
 * constructor or setTitle.
 */
package ir.fennolin.psp.mana.data.dto;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.fennolin.psp.mana.R;

public class PhoneBillDetailItem extends BaseItem<PhoneBillDetailItem> {
    /**
     * Stays null after the one-argument constructor unless setTitle is called; makeView then hands
     * null to setText.
     */
    private String title;

    public PhoneBillDetailItem(@NonNull Context context) {
        super(context);
    }

    public PhoneBillDetailItem(@NonNull Context context, int height, String title) {
        super(context, height);
        this.title = title;
    }

    @Override
    public View makeView(PhoneBillDetailItem item, ViewGroup parent, LayoutInflater inflater) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.top_fragment_item, parent, false);
        ViewGroup billCheckView = (LinearLayout) inflater.inflate(R.layout.phone_bill_check_detail_item, parent, false);
        TextView txtTitle = (TextView)billCheckView.findViewById(R.id.txtTitle);
        // Takes the title from the item argument rather than this instance, so the text shown
        // follows whichever item is passed in.
        txtTitle.setText(item.getTitle());
        view.addView(billCheckView);
        view.setBackgroundResource(item.getBackgroundDrawableId());
        return view;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
