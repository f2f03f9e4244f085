/*
 * Common base for the list-row items: each is a LinearLayout that also implements ViewMaker for
 * its own subtype T. It stores one background drawable resource id, which stays 0 when the
 * one-argument constructor is used.
 */
package ir.fennolin.psp.mana.data.dto;

import android.content.Context;
import android.widget.LinearLayout;

public  abstract class  BaseItem <T extends BaseItem> extends LinearLayout implements ViewMaker<T> {

    private int backgroundDrawableId;

    public BaseItem(Context context) {
        super(context);
    }

    public BaseItem(Context context, int backgroundDrawableId) {
     super(context);
        this.backgroundDrawableId = backgroundDrawableId;
    }

    public int getBackgroundDrawableId() {
        return backgroundDrawableId;
    }

    public void setBackgroundDrawableId(int backgroundDrawableId) {
        this.backgroundDrawableId = backgroundDrawableId;
    }
}
