/*
 * Sends mana codes for redemption and fetches the rewards that codes can hand out, all under one
 * request tag. saveRewards stores that reward list locally, apart from the rewards stored per
 * level.
 */
package ir.fennolin.psp.mana.api;

import android.content.Context;

import com.android.volley.Request;

import ir.fennolin.psp.mana.application.ApiEndpoints;
import ir.fennolin.psp.mana.dao.DbManager;
import ir.fennolin.psp.mana.dao.NewReward;
import ir.fennolin.psp.mana.data.dto.ManaCodeResponse;
import ir.fennolin.psp.mana.data.dto.ManaCodeRewardList;
import ir.fennolin.psp.mana.networking.volley.VolleyCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ManaCode (cheat-code) endpoints — redeem a code and fetch the list of
 * rewards that codes can hand out. saveRewards writes the latter to the
 * local database.
 */
public class ManaCodeService {

    private static final String REQUEST_TAG = "ManaCodeRequest";

    /**
     * Wraps the code in a one-key JSON object {"cheatCode": ...}. It uses sendGenericRequest
     * rather than the NewToken variant used by the reward-list call.
     */
    public static void redeemCheatCode(Context ctx, String cheatCode, VolleyCallback<ManaCodeResponse> callback) {
        Map<String, Object> body = new HashMap<>();
        body.put("cheatCode", cheatCode);
        RequestSender.sendGenericRequest(ctx, callback, Request.Method.POST,
                ApiEndpoints.cheatCodeUsePath, body, ManaCodeResponse.class, true, REQUEST_TAG);
    }

    /**
     * The eventType map is serialized and passed to the request like any other body, even though
     * the method is GET.
     */
    public static void fetchCheatCodeRewards(Context ctx, VolleyCallback<ManaCodeRewardList> callback) {
        Map<String, Object> body = new HashMap<>();
        body.put("eventType", "CHEAT_CODE");
        RequestSender.sendGenericRequestNewToken(ctx, callback, Request.Method.GET,
                ApiEndpoints.cheatCodeRewardListPath, body, ManaCodeRewardList.class, true, REQUEST_TAG);
    }

    public static void cancelRequests(Context ctx) {
        RequestSender.cancelRequests(ctx, REQUEST_TAG);
    }

    /**
     * Persists mana-code rewards with the special -1 levelId.
     */
    public static void saveRewards(List<NewReward> rewards) {
        // Mutates each passed reward's levelId before writing it. An empty list writes nothing,
        // and a reward already stored under the same key is replaced.
        for (NewReward reward : rewards) {
            reward.setLevelId(-1L);
            DbManager.rewardDao.insertOrReplace(reward);
        }
    }
}
