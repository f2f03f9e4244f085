// Stand-in for the android-spinnerwheel library's wheel adapter base (no registry serves the library).
package antistatic.spinnerwheel.adapters;

import android.view.View;
import android.view.ViewGroup;

/**
 * The items of a wheel: getItemsCount() is their count, getItem(index, convertView, parent) the view
 * of one.
 */
public abstract class AbstractWheelAdapter {
    public abstract int getItemsCount();

    public abstract View getItem(int index, View convertView, ViewGroup parent);
}
