/*
 * Builds a list row by inflating the shared top_fragment_item container and nesting the
 * anti_virus_fragment layout inside it. The item holds no data of its own except the inherited
 * background id, and makeView does not apply that id.
 */
package ir.fennolin.psp.mana.data.dto;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import ir.fennolin.psp.mana.R;

public class AntiVirusListItem extends BaseItem<AntiVirusListItem> {

    public AntiVirusListItem(Context context) {
        super(context);
    }

    public AntiVirusListItem(Context context, int backgroundDrawableId) {
        super(context, backgroundDrawableId);
    }

    @Override
    public View makeView(final AntiVirusListItem item, final ViewGroup parent, final LayoutInflater inflater) {
        ViewGroup antiVirusListItemView = (ViewGroup) inflater.inflate(R.layout.top_fragment_item, parent, false);
        // The container is passed as parent with attachToRoot false, so the child gets the
        // container's layout params. The explicit addView on the next line then attaches it.
        RelativeLayout antiViruslayout = (RelativeLayout) inflater.inflate(R.layout.anti_virus_fragment, antiVirusListItemView, false);
        antiVirusListItemView.addView(antiViruslayout);
        return antiVirusListItemView;
    }
}
