/*
 * Wraps the card-to-card transfer flow: listing supported banks, enquiring the source and
 * destination cards, transferring and reading a card balance. Every call shares requestTag, so
 * cancelRequests drops any of them still pending. Only fetchSupportedBanks uses the plain sender
 * without auth. The rest go through the generic-response path, so the user state the server
 * returns is stored before the callback runs.
 */
package ir.fennolin.psp.mana.api;

import android.content.Context;

import com.android.volley.Request;

import ir.fennolin.psp.mana.application.ApiEndpoints;
import ir.fennolin.psp.mana.model.CardEnquiry;
import ir.fennolin.psp.mana.model.CardToCardModel;
import ir.fennolin.psp.mana.model.CardToCardResponse;
import ir.fennolin.psp.mana.model.GetBalanceModel;
import ir.fennolin.psp.mana.model.GetBalanceResponse;
import ir.fennolin.psp.mana.model.SupportedBanksList;
import ir.fennolin.psp.mana.networking.volley.VolleyCallback;

import java.util.HashMap;
import java.util.Map;

public class MoneyTransferService {

    private static String requestTag = "MoneyTransferService";

    /**
     * needAuth is false, and the SupportedBanksList arrives unwrapped, with no user-state
     * handling.
     */
    public static void fetchSupportedBanks(Context ctx, VolleyCallback<SupportedBanksList> callback) {
        RequestSender.sendRequestNewToken(ctx, callback, Request.Method.GET,
                ApiEndpoints.bankListPath, null, SupportedBanksList.class, false, requestTag);
    }

    /**
     * Sends only the two card ids; Gson writes the boxed longs as JSON numbers under sourceCardId
     * and destinationCardId.
     */
    public static void enquireCard(Context ctx, long sourceCardId, long destCardId,
                                   VolleyCallback<CardEnquiry> callback) {
        Map<String, Object> body = new HashMap<>();
        body.put("sourceCardId", sourceCardId);
        body.put("destinationCardId", destCardId);
        RequestSender.sendGenericRequestNewToken(ctx, callback, Request.Method.POST,
                ApiEndpoints.bankCardEnquiryPath, body, CardEnquiry.class, true, requestTag);
    }

    /**
     * An AuthFailureError here resets the wizard instead of reaching callback.onError, so the
     * caller may never hear of that failure.
     */
    public static void transferCardToCard(Context ctx, CardToCardModel model, VolleyCallback<CardToCardResponse> callback) {
        RequestSender.sendGenericRequestNewToken(ctx, callback, Request.Method.POST,
                ApiEndpoints.bankCardTransferPath, model, CardToCardResponse.class, true, requestTag);
    }

    public static void getBalance(Context ctx, GetBalanceModel model, VolleyCallback<GetBalanceResponse> callback) {
        RequestSender.sendGenericRequestNewToken(ctx, callback, Request.Method.POST,
                ApiEndpoints.bankCardBalancePath, model, GetBalanceResponse.class, true, requestTag);
    }

    public static void cancelRequests(Context ctx) {
        RequestSender.cancelRequests(ctx, requestTag);
    }
}
