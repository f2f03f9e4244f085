/*
 * Wraps the transaction-history endpoints in static calls that each queue one request tagged
 * "ChargeHistoryRequest", so a single cancelRequests drops all of them at once. fetchChargeHistory
 * delivers TransactionHistory as it comes. The pin, unpin and pinned-list calls use the
 * GenericResponse path, which stores any userState the server sends before the callback gets the
 * unwrapped payload.
 */
package ir.fennolin.psp.mana.api;

import android.content.Context;

import com.android.volley.Request;

import ir.fennolin.psp.mana.application.ApiEndpoints;
import ir.fennolin.psp.mana.model.HistoryTransactionResponse;
import ir.fennolin.psp.mana.model.PinToTopTrx;
import ir.fennolin.psp.mana.model.TransactionHistory;
import ir.fennolin.psp.mana.networking.volley.VolleyCallback;

public class ChargeHistoryService {

    /**
     * Fills type and status into the allActivityPath format in that order. The plain (non-generic)
     * sender means no user state is updated from this response.
     */
    public static void fetchChargeHistory(Context ctx, String type, String status,
                                          VolleyCallback<TransactionHistory> callback) {
        RequestSender.sendRequestNewToken(ctx, callback, Request.Method.GET,
                String.format(ApiEndpoints.allActivityPath, type, status), null,
                TransactionHistory.class, true, "ChargeHistoryRequest");
    }

    /**
     * Shares pinnedTransactionPath with unpinFromTop and fetchTransactionHistory. Only the HTTP
     * method (PUT here) and the trx body set the action apart.
     */
    public static void pinToTop(Context ctx, PinToTopTrx trx, VolleyCallback<HistoryTransactionResponse> callback) {
        RequestSender.sendGenericRequestNewToken(ctx, callback, Request.Method.PUT,
                ApiEndpoints.pinnedTransactionPath, trx, HistoryTransactionResponse.class, true, "ChargeHistoryRequest");
    }

    /**
     * Sends the same PinToTopTrx body as pinToTop, but with DELETE.
     */
    public static void unpinFromTop(Context ctx, PinToTopTrx trx, VolleyCallback<HistoryTransactionResponse> callback) {
        RequestSender.sendGenericRequestNewToken(ctx, callback, Request.Method.DELETE,
                ApiEndpoints.pinnedTransactionPath, trx, HistoryTransactionResponse.class, true, "ChargeHistoryRequest");
    }

    public static void fetchTransactionHistory(Context ctx, VolleyCallback<HistoryTransactionResponse> callback) {
        RequestSender.sendGenericRequestNewToken(ctx, callback, Request.Method.GET,
                ApiEndpoints.pinnedTransactionPath, null, HistoryTransactionResponse.class, true, "ChargeHistoryRequest");
    }

    /**
     * Cancels every in-flight call from this class, because all of them carry the same tag.
     */
    public static void cancelRequests(Context ctx) {
        RequestSender.cancelRequests(ctx, "ChargeHistoryRequest");
    }
}
