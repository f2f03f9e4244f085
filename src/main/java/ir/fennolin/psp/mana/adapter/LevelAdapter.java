/*
 * Shows each level as a row with its name, its required score, a grid of its visible rewards and a
 * slot machine button. Hidden levels collapse to an empty placeholder. Visible ones get a new
 * RewardAdapter over the rewards that RewardBitmapLoader.filterVisible keeps. Tapping the button
 * logs an analytics event and is turned into an item click on the parent ListView, so the screen
 * handles it in its OnItemClickListener along with the level's id.
 */
package ir.fennolin.psp.mana.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.api.RewardBitmapLoader;
import ir.fennolin.psp.mana.component.ExpandableHeightGridView;
import ir.fennolin.psp.mana.dao.NewLevel;
import ir.fennolin.psp.mana.dao.NewReward;
import ir.fennolin.psp.mana.firebase.AnalyticsTracker;
import ir.fennolin.psp.mana.util.ScreenUtils;
import ir.fennolin.psp.mana.util.UserStateStore;

import java.util.List;

public class LevelAdapter extends BaseAdapter {
    private static final int smallPadding = ScreenUtils.dpToPx(10);
    private static final int largePadding = ScreenUtils.dpToPx(25);
    private Context context;
    private List<NewLevel> levels;

    public LevelAdapter(Context context, List<NewLevel> levels) {
        this.context = context;
        this.levels = levels;

    }

    @Override
    public int getCount() {
        return levels.size();
    }

    @Override
    public Object getItem(int position) {
        return levels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the level's own id, so performItemClick in the button listener passes that id to
        // the list's item click listener.
        return levels.get(position).getId();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        final LevelViewHolder holder;
        final View rowView;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.level_list_row, parent, false);

            holder = new LevelViewHolder();

            holder.nameView = (TextView) convertView.findViewById(R.id.levelNameTextView);
            holder.exitScoreView = (TextView) convertView.findViewById(R.id.levelExitScoreTextView);
            holder.emptyView = convertView.findViewById(R.id.emptyView);
            holder.rewardsGrid = (ExpandableHeightGridView) convertView.findViewById(R.id.levelRewardsGridView);
            holder.rewardsGrid.setExpanded(true);
            holder.slotMachineButton = (Button) convertView.findViewById(R.id.levelSlotMachineButton);

            convertView.setTag(holder);

        } else {
            holder = (LevelViewHolder) convertView.getTag();
        }

        rowView = convertView;

        // Set on every bind because recycled rows change position. The parent must be a ListView
        // for the cast to work, and rowView and position are captured so the forwarded click names
        // this row.
        holder.slotMachineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker analyticsTracker = new AnalyticsTracker(context);
                analyticsTracker.logUserSelect("SlotMachine", "interToMachineButton");
                ((ListView) parent).performItemClick(rowView, position, getItemId(position));
            }
        });

        NewLevel level = levels.get(position);

        holder.nameView.setText(level.getName());

        List<NewReward> rewards = RewardBitmapLoader.filterVisible(level.getRewards());

        if (!level.getHidden()) {

            RewardAdapter rewardAdapter = new RewardAdapter(context, rewards);

            // The required_score string is parsed as HTML, so markup in it is rendered.
            holder.exitScoreView.setText(Html.fromHtml(context.getString(R.string.required_score, level.getExit_score())));
            holder.exitScoreView.setVisibility(View.VISIBLE);
            holder.emptyView.setVisibility(View.GONE);
            holder.rewardsGrid.setAdapter(rewardAdapter);
            holder.rewardsGrid.setVisibility(View.VISIBLE);

            // For visible levels the button shows only when the level is unlocked, its used count
            // is below the allowed count and its rewards are not finished. It is then enabled only
            // if the user's current score reaches the exit score. With 1 of 3 uses spent, an exit
            // score of 100 and a score of 80, the button is visible but disabled.
            if (level.getLocked()) {
                holder.slotMachineButton.setVisibility(View.GONE);
            } else {
                if (level.getUsed_count() >= level.getAllowed_usage_count()) {
                    holder.slotMachineButton.setVisibility(View.GONE);
                } else if (level.getRewards_finished()) {
                    holder.slotMachineButton.setVisibility(View.GONE);
                } else if (UserStateStore.getUserState(context).getCurrentScore() >= level.getExit_score()) {
                    holder.slotMachineButton.setEnabled(true);
                    holder.slotMachineButton.setVisibility(View.VISIBLE);
                } else {
                    holder.slotMachineButton.setEnabled(false);
                    holder.slotMachineButton.setVisibility(View.VISIBLE);
                }
            }


        } else {
            // Hidden levels show only the name and the empty view; each other part is hidden
            // explicitly, since a recycled row may have shown a visible level.
            holder.exitScoreView.setVisibility(View.GONE);
            holder.emptyView.setVisibility(View.VISIBLE);
            holder.rewardsGrid.setVisibility(View.GONE);
            holder.slotMachineButton.setVisibility(View.GONE);
        }
        return convertView;
    }

    private static class LevelViewHolder {
        TextView nameView;
        TextView exitScoreView;
        ExpandableHeightGridView rewardsGrid;
        View emptyView;
        Button slotMachineButton;
    }
}
