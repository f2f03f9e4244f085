/*
 * Feeds a list view with challenge rows that show a title, and whose inner layout shows a
 * locked-item toast when tapped. getView inflates challenges_list_row only when no recycled view
 * is given, keeps its two child views in a ChallengeViewHolder stored as the view's tag, and binds
 * the model at the requested position on every call. The adapter reads the list it was given
 * directly and keeps no copy, so later changes to that list show once the view refreshes.
 */
package ir.fennolin.psp.mana.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.model.ChallengesFragmentModel;
import ir.fennolin.psp.mana.util.DialogHelper;

import java.util.List;

public class ChallengesAdapter extends BaseAdapter {
    private List<ChallengesFragmentModel> challenges;
    private Context context;

    public ChallengesAdapter(Context context, List<ChallengesFragmentModel> insurances) {
        this.challenges = insurances;
        this.context = context;
    }


    @Override
    public int getCount() {
        return challenges.size();
    }

    @Override
    public Object getItem(int position) {
        return challenges.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ChallengeViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.challenges_list_row, parent, false);

            holder = new ChallengeViewHolder();

            holder.titleView = (TextView) convertView.findViewById(R.id.titleTextView);
            holder.challengesLayout = (LinearLayout) convertView.findViewById(R.id.challengesLayout);

            convertView.setTag(holder);

        } else {
            holder = (ChallengeViewHolder) convertView.getTag();
        }

        // The click listener is set again on every bind because a recycled row can land at any
        // position; the toast it shows is the same for all rows.
        ChallengesFragmentModel model = challenges.get(position);

        holder.titleView.setText(model.getTitle());

        holder.challengesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.showToast(context.getString(R.string.item_locked), context);
            }
        });

        return convertView;
    }

    private static class ChallengeViewHolder {
        TextView titleView;
        LinearLayout challengesLayout;
    }

}
