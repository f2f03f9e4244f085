/*
 * Fills reward history rows; each row shows a reward's icon, name, event date and time, and either
 * a status text or a claim button. getView reuses or inflates a row, looks up its views by id on
 * every call, and binds the reward at that position; a null reward clears the row. The icon is
 * chosen by the nested reward's type. The status text and button are chosen by the model's own
 * reward type and status.
 */
package ir.fennolin.psp.mana.adapter;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.api.RewardBitmapLoader;
import ir.fennolin.psp.mana.dao.NewReward;
import ir.fennolin.psp.mana.model.UserRewardModel;
import ir.fennolin.psp.mana.networking.volley.ForceCacheImageLoader;
import ir.fennolin.psp.mana.networking.volley.VolleyRequestQueue;
import ir.fennolin.psp.mana.util.DateFormatter;
import ir.fennolin.psp.mana.util.UserIconMapper;

import java.util.List;

public class UserRewardAdapter extends BaseAdapter {

    private final Context context;
    private final List<UserRewardModel> rewards;
    private final RewardBitmapLoader rewardManager;
    //get a reference to the application's ImageLoader
    private ForceCacheImageLoader imageLoader;

    public UserRewardAdapter(Context applicationContext, List<UserRewardModel> rewards) {
        super();

        this.context = applicationContext;
        rewardManager = new RewardBitmapLoader(applicationContext);
        this.rewards = rewards;
        imageLoader = VolleyRequestQueue.getInstance(context)
                .getImageLoader();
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
    public View getView(final int position, View rowView, final ViewGroup parent) {

        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            rowView = inflater.inflate(R.layout.user_reward_list_row, parent, false);
        }
        //get references
        AppCompatImageView rewardImage = (AppCompatImageView) rowView.findViewById(R.id.userRewardImageView);
        TextView rewardTitle = (TextView) rowView.findViewById(R.id.userRewardTitleTextView);
        AppCompatTextView rewardDate = (AppCompatTextView) rowView.findViewById(R.id.userRewardDateTextView);
        AppCompatTextView rewardTime = (AppCompatTextView) rowView.findViewById(R.id.userRewardTimeTextView);
        TextView rewardStatus = (TextView) rowView.findViewById(R.id.userRewardStatusTextView);
        Button rewardButton = (Button) rowView.findViewById(R.id.userRewardButton);
        RelativeLayout relativeLayout = (RelativeLayout)rowView.findViewById(R.id.my_reward_row);
        // set icon and text in item
        UserRewardModel userRewardModel = rewards.get(position);

        NewReward reward = userRewardModel.getReward();
        // With a null reward, the row's views are cleared so nothing from a recycled row remains.
        if (reward != null) {

            // Only CHARGE, PRODUCT and SCORE set an icon; for any other type the image view keeps
            // its previous drawable.
            if (reward.getReward_type().equals("CHARGE")){
                    rewardImage.setImageResource(UserIconMapper.getIconResource("CHARGE"));
            }
            else if (reward.getReward_type().equals("PRODUCT")){
                rewardImage.setImageResource(UserIconMapper.getIconResource("PRODUCT"));
            }
            else if (reward.getReward_type().equals("SCORE")){
                rewardImage.setImageResource(UserIconMapper.getIconResource("SCORE"));
            }
            rewardTitle.setText(reward.getName());

            // Date and time both come from the model's event date, not from the nested reward.
            rewardDate.setText(DateFormatter.toPersianDateDashed(userRewardModel.getEventDate()));
            rewardTime.setText(DateFormatter.toTimeOfDayDashed(userRewardModel.getEventDate()));
            // The final copy lets the click handler pass this row to performItemClick; the cast
            // there requires the parent to be a ListView.
            final View finalRowView = rowView;
            // Forwards the button click to the list as an item click
            rewardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((ListView) parent).performItemClick(finalRowView, position, finalRowView.getId());
                }
            });

            String type = userRewardModel.getRewardType();
            String status = userRewardModel.getRewardStatus();

            // Both are hidden first so each type shows only its own widget; a type other than the
            // three below shows neither.
            rewardStatus.setVisibility(View.GONE);
            rewardButton.setVisibility(View.GONE);

            if ("CHARGE".equals(type)) {
                // A used charge shows an empty status. Any other status shows the get-charge
                // button, whose click goes through the list's item click.
                if ("USED".equals(status)) {
                    rewardStatus.setText("");
                    rewardStatus.setVisibility(View.VISIBLE);
                }
                else {

                    rewardButton.setText(context.getString(R.string.get_charge));
                    rewardButton.setVisibility(View.VISIBLE);
                }

            } else if ("PRODUCT".equals(type)) {
                // A NEW status reads as a product won; any other status reads as a product given.
                if ("NEW".equals(status)) {
                    rewardStatus.setText(context.getString(R.string.product_won));
                }
                else {
                    rewardStatus.setText(context.getString(R.string.product_given));
                }
                rewardStatus.setVisibility(View.VISIBLE);

            } else if ("SCORE".equals(type)) {
                rewardStatus.setText("");
                rewardStatus.setVisibility(View.VISIBLE);
            }

        } else {
            rewardImage.setImageDrawable(null);
            rewardTitle.setText("");
            rewardDate.setText("");
            rewardTime.setText("");
            rewardStatus.setVisibility(View.GONE);
            // The listener is cleared so a recycled row's button cannot fire an item click for
            // this position.
            rewardButton.setOnClickListener(null);
            rewardButton.setVisibility(View.GONE);
        }
        return rowView;


    }

}
