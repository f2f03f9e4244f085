/*
 * Sends a support message and fetches the message list, both tagged "SupportRequest" and both
 * through the generic-response path.
 */
package ir.fennolin.psp.mana.api;

import android.content.Context;

import com.android.volley.Request;

import ir.fennolin.psp.mana.application.ApiEndpoints;
import ir.fennolin.psp.mana.model.MessageListModel;
import ir.fennolin.psp.mana.model.SendMessageResponse;
import ir.fennolin.psp.mana.model.SupportSendMessageModel;
import ir.fennolin.psp.mana.networking.volley.VolleyCallback;

public class SupportService {

    public static void sendMessage(Context ctx, VolleyCallback<SendMessageResponse> callback, SupportSendMessageModel model) {
        RequestSender.sendGenericRequestNewToken(ctx, callback, Request.Method.POST,
                ApiEndpoints.myMessagesPath, model, SendMessageResponse.class, true, "SupportRequest");
    }

    /**
     * Uses the caller's parameters string as the whole request path, not an ApiEndpoints constant,
     * so the caller must build the full path including any query part.
     */
    public static void fetchMessages(Context ctx, VolleyCallback<MessageListModel> callback, String parameters) {
        RequestSender.sendGenericRequestNewToken(ctx, callback, Request.Method.GET,
                parameters, null, MessageListModel.class, true, "SupportRequest");
    }

    public static void cancelRequests(Context ctx) {
        RequestSender.cancelRequests(ctx, "SupportRequest");
    }
}
