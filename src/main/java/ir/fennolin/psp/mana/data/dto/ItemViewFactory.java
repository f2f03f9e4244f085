/*
 * A static helper that has an item build its own view, passing the item both as receiver and as
 * argument. The private constructor prevents instances.
 */
package ir.fennolin.psp.mana.data.dto;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ItemViewFactory {

    private ItemViewFactory() {

    }

    /**
     * Uses the raw BaseItem type, so any subclass dispatches to its own makeView with itself as
     * the item.
     */
    public static View makeView(final BaseItem baseItem, final ViewGroup parent, final LayoutInflater inflater) {
        return baseItem.makeView(baseItem, parent, inflater);
    }
}
