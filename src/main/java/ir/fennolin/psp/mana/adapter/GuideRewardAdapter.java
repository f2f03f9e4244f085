/*
 * Shows guide rewards as rows with a description and a title, and blurs the title of rewards
 * flagged hidden so it cannot be read. getView reuses rows through a GuideRewardViewHolder kept in
 * the view tag. It then either applies or removes a blur mask on the title's paint.
 */
package ir.fennolin.psp.mana.adapter;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.dao.GuideReward;

import java.util.List;

public class GuideRewardAdapter extends BaseAdapter {

    private Context context;
    private List<GuideReward> rewards;

    public GuideRewardAdapter(Context context, List<GuideReward> rewards) {
        this.rewards = rewards;
        this.context = context;
    }


    @Override
    public int getCount() {
        return rewards.size();
    }

    @Override
    public Object getItem(int position) {
        return rewards.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final GuideRewardViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.guide_reward_list_row, parent, false);

            holder = new GuideRewardViewHolder();

            holder.descriptionView = (TextView) convertView.findViewById(R.id.descriptionTextView);
            holder.titleView = (TextView) convertView.findViewById(R.id.titleTextView);
            holder.scoreLayout = (LinearLayout) convertView.findViewById(R.id.guideScoreLayout);

            convertView.setTag(holder);

        } else {
            holder = (GuideRewardViewHolder) convertView.getTag();
        }

        GuideReward reward = rewards.get(position);

        holder.descriptionView.setText(reward.getDescription());
        holder.titleView.setText(reward.getTitle());
        // Both branches are needed because rows are recycled: a row that last showed a hidden
        // reward still carries the blur filter on its paint until it is cleared here.
        if (reward.getHidden()) {
            applyBlur(holder.titleView, BlurMaskFilter.Blur.NORMAL);
        } else {
            holder.titleView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            holder.titleView.getPaint().setMaskFilter(null);
        }
        return convertView;
    }

    private static class GuideRewardViewHolder {
        TextView descriptionView;
        TextView titleView;
        LinearLayout scoreLayout;
    }

    /**
     * The blur radius is half the text size, so a 40px title is blurred with a radius of 20px. The
     * view is switched to a software layer first because BlurMaskFilter is not drawn under
     * hardware acceleration.
     */
    private void applyBlur(TextView textView, BlurMaskFilter.Blur blurStyle) {
        float radius = textView.getTextSize() / 2;
        BlurMaskFilter filter = new BlurMaskFilter(radius, blurStyle);
        textView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        textView.getPaint().setMaskFilter(filter);
    }
}
