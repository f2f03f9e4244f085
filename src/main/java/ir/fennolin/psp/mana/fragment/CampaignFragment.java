/*
 * Shows the user's level, score and progress from the locally cached user state, then asks the
 * server for the profile and fills a campaign list when it arrives. The header is filled at once
 * from the cache, while the list is filled later by the network callback. That callback is why the
 * list view and its container are kept in fields. The slot-machine button hands control back to
 * the activity's level page.
 */
package ir.fennolin.psp.mana.fragment;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.adapter.CampaignAdapter;
import ir.fennolin.psp.mana.api.UserService;
import ir.fennolin.psp.mana.data.dto.UserStateDto;
import ir.fennolin.psp.mana.firebase.AnalyticsTracker;
import ir.fennolin.psp.mana.model.UserProfileInfo;
import ir.fennolin.psp.mana.networking.volley.VolleyCallback;
import ir.fennolin.psp.mana.util.FontUtils;
import ir.fennolin.psp.mana.util.UserStateStore;

public class CampaignFragment extends BottomFragment {

    /**
     * Kept as fields because the asynchronous callback fills them after onCreateView has already
     * returned.
     */
    ListView campaignsList;
    CampaignAdapter campaignAdapter;
    LinearLayout campaignListLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Analytics

        AnalyticsTracker analyticsTracker = new AnalyticsTracker(mainActivity);
        // Logged once per fragment creation, so recreating only the view does not log again.
        analyticsTracker.logActivityView("Campaign Page", "26");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.campaign_fragment, container, false);

        TextView levelName = (TextView) view.findViewById(R.id.level_textview);
        TextView score = (TextView) view.findViewById(R.id.score_textview);
        ProgressBar scoreProgressbar = (ProgressBar) view.findViewById(R.id.score_progressbar);
        campaignsList = (ListView) view.findViewById(R.id.campaigns_list);
        campaignListLayout = (LinearLayout) view.findViewById(R.id.campaign_list_layout);


        LinearLayout goToSlotMachine = (LinearLayout) view.findViewById(R.id.go_to_slot_machine);
        TextView progressBarScore = (TextView) view.findViewById(R.id.progress_bar_score);
        TextView maxScore = (TextView) view.findViewById(R.id.max_score);
        TextView title = (TextView) view.findViewById(R.id.slot_machine_title);
        title.setTypeface(FontUtils.getTypeface(mainActivity));

        // May be null, for example before any state has been stored; the header then keeps the
        // layout's defaults.
        UserStateDto userStateDto = UserStateStore.getUserState(mainActivity);


        if (userStateDto != null) {
            levelName.setText(userStateDto.getCurrentLevelName());
            score.setText(String.valueOf(userStateDto.getCurrentScore()));
            // The max is set before the progress because ProgressBar clamps progress to the
            // current max, and a score above the old max would otherwise be cut.
            scoreProgressbar.setMax(userStateDto.getLevelMaxScore());
            scoreProgressbar.setProgress(userStateDto.getCurrentScore());
        }

        goToSlotMachine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivity.goToLevelPage();
            }
        });


        if (userStateDto != null) {
            progressBarScore.setText(String.valueOf(userStateDto.getCurrentScore()));
            maxScore.setText(String.valueOf(userStateDto.getLevelMaxScore()));
        }


        // Runs after fetchAndStoreProfile answers; on error nothing changes and the campaign list
        // stays empty.
        VolleyCallback callback = new VolleyCallback() {
            @Override
            public void onSuccess(Object object) {
                // The success value is cast straight to UserProfileInfo, so any other type would
                // throw ClassCastException.
                UserProfileInfo userProfileInfo = (UserProfileInfo) object;
                showCampaigns(userProfileInfo);
            }

            @Override
            public void onError(VolleyError error) {

            }

            public void showCampaigns(UserProfileInfo userProfileInfo){
                // isAdded guards against a reply that arrives after the fragment is detached, when
                // getResources would throw; an empty campaign list leaves the layout untouched.
                if(userProfileInfo.getCampaigns().size() > 0 &&  isAdded()) {

                    ViewGroup.LayoutParams params = campaignListLayout.getLayoutParams();
                    // The height is fixed at 160dp per campaign and converted to pixels, for
                    // example 3 campaigns give 480dp, which is 960px at a density of 2.0.
                    params.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, userProfileInfo.getCampaigns().size() * 160 , getResources().getDisplayMetrics());
                    campaignListLayout.setLayoutParams(params);

                    campaignAdapter = new CampaignAdapter(mainActivity,userProfileInfo.getCampaigns());
                    campaignsList.setAdapter(campaignAdapter);
                }
            }

        };

        // A new request is sent each time the view is created.
        UserService.fetchAndStoreProfile(mainActivity,callback);

        return view;
    }


}
