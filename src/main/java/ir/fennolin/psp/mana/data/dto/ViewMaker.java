/*
 * Declares the one method that builds an item's view under a given parent.
 */
package ir.fennolin.psp.mana.data.dto;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface ViewMaker<T extends BaseItem> {
    View makeView(T item, ViewGroup parent, final LayoutInflater inflater);
}
