/*
 * Fetches the guide reward list through the generic-response path and lets the holder cancel it by
 * tag. The instance keeps the Context it was built with and uses it for both calls.
 */
package ir.fennolin.psp.mana.api;

import android.content.Context;

import com.android.volley.Request;

import ir.fennolin.psp.mana.application.ApiEndpoints;
import ir.fennolin.psp.mana.data.dto.GuideRewardListDto;
import ir.fennolin.psp.mana.networking.volley.VolleyCallback;
import ir.fennolin.psp.mana.networking.volley.VolleyRequestQueue;

/**
 * Fetches the guide reward list from the server.
 */
public class GuideRewardService {

    private static final String REQUEST_TAG = "GuideRewardRequest";
    private final Context context;

    public GuideRewardService(Context context) {
        this.context = context;
    }

    /**
     * GETs helpItemsPath with auth. The callback gets the unwrapped GuideRewardListDto, or null
     * when the wrapper or its payload is missing.
     */
    public void fetchRewards(VolleyCallback<GuideRewardListDto> callback) {
        RequestSender.sendGenericRequestNewToken(
                context,
                callback,
                Request.Method.GET,
                ApiEndpoints.helpItemsPath,
                null,
                GuideRewardListDto.class,
                true,
                REQUEST_TAG
        );
    }

    /**
     * Goes straight to the shared queue rather than through RequestSender.cancelRequests; the
     * effect is the same cancelAll on REQUEST_TAG.
     */
    public void cancelRequests() {
        VolleyRequestQueue.getInstance(context)
                .getRequestQueue()
                .cancelAll(REQUEST_TAG);
    }
}
