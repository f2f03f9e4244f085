/*
 * Wraps the reward endpoints behind one object bound to a Context. Each request method passes its
 * parameters to RequestSender with the shared tag "UserRewardRequest". That is also the tag
 * cancelUserRewardRequests passes, so one call there targets fetches, charges and winner lists
 * alike.
 */
package ir.fennolin.psp.mana.api;

import android.content.Context;

import com.android.volley.Request;

import ir.fennolin.psp.mana.application.ApiEndpoints;
import ir.fennolin.psp.mana.data.dto.UserRewardChargeDto;
import ir.fennolin.psp.mana.model.UserRewardsListModel;
import ir.fennolin.psp.mana.model.WinnersListModel;
import ir.fennolin.psp.mana.networking.volley.VolleyCallback;

import java.util.HashMap;
import java.util.Map;

public class UserRewardService {

    private Context context;

    public UserRewardService(Context context){
        this.context = context;
    }

    /**
     * The path comes from the caller rather than ApiEndpoints, so the caller chooses which reward
     * list URL is read.
     */
    public void fetchUserRewards(VolleyCallback<UserRewardsListModel> callback, String path){
        RequestSender.sendGenericRequestNewToken(context, callback, Request.Method.GET,
                path, null, UserRewardsListModel.class, true, "UserRewardRequest");
    }

    public void cancelUserRewardRequests(){
        RequestSender.cancelRequests(context, "UserRewardRequest");
    }


    /**
     * Charges a user reward to the given charge number.
     */
    public void chargeUserReward(VolleyCallback<UserRewardChargeDto> callback,
                                 String chargeNumber, String userRewardId, String rewardId) {
        // All three IDs go into the POST body as strings; a null argument is stored in the map as
        // null.
        Map<String, String> postDataParams = new HashMap<>();
        postDataParams.put("chargeNumber", chargeNumber);
        postDataParams.put("userRewardId", userRewardId);
        postDataParams.put("rewardId", rewardId);
        RequestSender.sendRequestNewToken(context, callback,
                Request.Method.POST, ApiEndpoints.rewardClaimChargePath, postDataParams, UserRewardChargeDto.class,
                true, "UserRewardRequest");
    }

    /**
     * Fetches the list of reward winners.
     */
    public void fetchWinners(VolleyCallback<WinnersListModel> callback, Context context){
        // Uses the context argument, not the one given to the constructor, for this request.
        RequestSender.sendGenericRequestNewToken(context, callback, Request.Method.GET,
                ApiEndpoints.winnersListPath, null, WinnersListModel.class, true, "UserRewardRequest");
    }


}
