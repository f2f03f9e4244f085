/*
 * Fills a grid of rewards, each with a one-line description built from the reward's name and
 * description and an image loaded by id. Before binding, sanitizeReward replaces null fields on
 * the reward model itself, so the objects in the caller's list are changed in place. Images are
 * requested through the shared Volley image loader, with a URL built from
 * ApiEndpoints.publicImagePath.
 */
package ir.fennolin.psp.mana.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.application.ApiEndpoints;
import ir.fennolin.psp.mana.dao.NewReward;
import ir.fennolin.psp.mana.networking.volley.ForceCacheImageLoader;
import ir.fennolin.psp.mana.networking.volley.ForceCacheNetworkImageView;
import ir.fennolin.psp.mana.networking.volley.VolleyRequestQueue;
import ir.fennolin.psp.mana.util.FontUtils;

import java.util.List;

public class RewardAdapter extends BaseAdapter {
    private Context context;
    private List<NewReward> rewards;
    private ForceCacheImageLoader imageLoader;

    public RewardAdapter(Context context, List<NewReward> rewards) {
        this.context = context;
        this.imageLoader = VolleyRequestQueue.getInstance(context).getImageLoader();
        this.rewards = rewards;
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
        return rewards.get(position).getId();
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final RewardViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.reward_grid_list_row, parent, false);

            holder = new RewardViewHolder();

            holder.descriptionView = (TextView) convertView.findViewById(R.id.rewardDescriptionTextView);
            holder.descriptionView.setTypeface(FontUtils.getTypeface(context));
            holder.imageView = (ForceCacheNetworkImageView) convertView.findViewById(R.id.rewardImageView);

            convertView.setTag(holder);

        } else {
            holder = (RewardViewHolder) convertView.getTag();
        }

        NewReward reward = rewards.get(position);
        sanitizeReward(reward);
        // The reward_title format combines name and description, and the result is trimmed
        // afterwards, so an empty name or description left by sanitizeReward leaves no leading or
        // trailing whitespace from the format.
        holder.descriptionView.setText(context.getString(R.string.reward_title, reward.getName(), reward.getDescription()));
        holder.descriptionView.setText(holder.descriptionView.getText().toString().trim());
        // A TextView runs a marquee only while it is selected, so selecting it lets long
        // descriptions scroll when the layout uses marquee ellipsizing.
        holder.descriptionView.setSelected(true);
        holder.imageView.setDefaultImageResId(R.drawable.loading_image);
        holder.imageView.setErrorImageResId(R.drawable.error_image);
        holder.imageView.setImageUrl(String.format(ApiEndpoints.publicImagePath, reward.getImage_id()), imageLoader);

        return convertView;
    }

    /**
     * Replaces a null name, description or image id with an empty string and null counts with 0,
     * so the string formatting and URL building in getView never receive null; the change is
     * written into the model.
     */
    private void sanitizeReward(NewReward reward) {
        if (reward.getName() == null)
            reward.setName("");

        if (reward.getDescription() == null)
            reward.setDescription("");

        if (reward.getTotal_count() == null)
            reward.setTotal_count(0);

        if (reward.getRemaining_count() == null)
            reward.setRemaining_count(0);

        if (reward.getImage_id() == null)
            reward.setImage_id("");
    }

    private static class RewardViewHolder {
        TextView descriptionView;
        ForceCacheNetworkImageView imageView;
    }
}
