/*
 * Builds a row by placing the mana_code_number layout inside the shared top_fragment_item
 * container and giving the container the item's background drawable.
 */
package ir.fennolin.psp.mana.data.dto;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import ir.fennolin.psp.mana.R;

public class NewManaCode extends BaseItem<NewManaCode> {


    public NewManaCode(@NonNull Context context) {
        super(context);
    }

    public NewManaCode(@NonNull Context context, int height) {
        super(context, height);
    }

    @Override
    public View makeView(NewManaCode item, ViewGroup parent, LayoutInflater inflater) {

        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.top_fragment_item, parent, false);
        // Inflated with the outer parent as root, so its layout params are generated for the
        // parent's type before it is added to the container; the layout's root must be a
        // LinearLayout.
        ViewGroup manaNumber = (LinearLayout) inflater.inflate(R.layout.mana_code_number, parent, false);
        view.addView(manaNumber);
        view.setBackgroundResource(item.getBackgroundDrawableId());
        return view;
    }
}
