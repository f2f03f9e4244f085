// Stand-in for the android-spinnerwheel library's wheel adapter base (no registry serves the library),
// under the short names the app calls it by.
package antistatic.spinnerwheel.a;

import android.view.View;
import android.view.ViewGroup;

/**
 * The items of a wheel: a() is their count, a(index, convertView, parent) the view of one.
 */
public abstract class a_2 {
    public abstract int a();

    public abstract View a(int index, View convertView, ViewGroup parent);
}
