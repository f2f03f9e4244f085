package ir.fennolin.psp.mana.api;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import ir.fennolin.psp.mana.data.dto.UserStateDto;
import ir.fennolin.psp.mana.networking.volley.GenericResponse;
import ir.fennolin.psp.mana.networking.volley.GenericResponseType;
import ir.fennolin.psp.mana.networking.volley.GsonRequest;
import ir.fennolin.psp.mana.networking.volley.GsonRequestGenericResponse;
import ir.fennolin.psp.mana.networking.volley.GsonRequestGenericResponseNewToken;
import ir.fennolin.psp.mana.networking.volley.GsonRequestNewToken;
import ir.fennolin.psp.mana.networking.volley.VolleyCallback;
import ir.fennolin.psp.mana.networking.volley.VolleyRequestQueue;
import ir.fennolin.psp.mana.util.DialogHelper;
import ir.fennolin.psp.mana.util.LevelWaveController;
import ir.fennolin.psp.mana.util.UserStateStore;

/**
 * One helper that all the service classes share. Builds a GsonRequest,
 * tags it so it can be cancelled later, and hands it to the global queue.
 * Also covers the generic-response variants and the new-token variants.
 */
public class RequestSender {

    /**
     * Sends the body as JSON and delivers T directly (no GenericResponse wrapper).
     */
    public static <T> void sendRequest(
            final Context context,
            final VolleyCallback<T> callback,
            int httpMethod,
            String urlPath,
            Object bodyPojo,
            Class<T> dataClass,
            boolean needAuth,
            String tag) {

        // A null bodyPojo is serialized by Gson to the JSON text "null", so GET calls that pass
        // null still carry that string as their body.
        GsonRequest<T> req = new GsonRequest<>(
                context,
                httpMethod,
                urlPath,
                new Gson().toJson(bodyPojo),
                dataClass,
                needAuth,
                new Response.Listener<T>() {
                    @Override
                    public void onResponse(T result) {
                        // The listener passes null through as a success; callers must null-check
                        // instead of expecting onError for an empty result.
                        RequestSender.deliverResult(result, callback);
                    }
                },
                createErrorListener(context, callback));

        // Each service sends all its calls under one tag, so cancelRequests(tag) drops every
        // pending call of that service together.
        req.setTag(tag);
        VolleyRequestQueue.getInstance(context).addToRequestQueue(req);
    }

    /**
     * Same as sendRequest, but built as a GsonRequestNewToken.
     */
    public static <T> void sendRequestNewToken(
            final Context context,
            final VolleyCallback<T> callback,
            int httpMethod,
            String urlPath,
            Object bodyPojo,
            Class<T> dataClass,
            boolean needAuth,
            String tag) {

        GsonRequestNewToken<T> req = new GsonRequestNewToken<>(
                context,
                httpMethod,
                urlPath,
                new Gson().toJson(bodyPojo),
                dataClass,
                needAuth,
                new Response.Listener<T>() {
                    @Override
                    public void onResponse(T result) {
                        RequestSender.deliverResult(result, callback);
                    }
                },
                createErrorListener(context, callback));

        req.setTag(tag);
        VolleyRequestQueue.getInstance(context).addToRequestQueue(req);
    }

    /**
     * A null result always goes to onSuccess, never onError.
     */
    private static <T> void deliverResult(T result, VolleyCallback<T> callback) {
        if (result != null) {
            callback.onSuccess(result);
        } else {
            callback.onSuccess(null);
        }
    }

    /**
     * Same as sendRequest but for the GenericResponse wrapper.
     * Stores the userState it carries, then hands the caller the
     * unwrapped mainResponse.
     */
    public static <T> void sendGenericRequest(
            final Context context,
            final VolleyCallback<T> callback,
            int httpMethod,
            String urlPath,
            Object bodyPojo,
            Class<T> dataClass,
            boolean needAuth,
            String tag) {

        GsonRequestGenericResponse<T> req = new GsonRequestGenericResponse<>(
                context,
                httpMethod,
                urlPath,
                new Gson().toJson(bodyPojo),
                new GenericResponseType(dataClass),
                needAuth,
                new Response.Listener<GenericResponse<T>>() {
                    @Override
                    public void onResponse(GenericResponse<T> wrapper) {
                        // The generic variants never hand the wrapper to the caller, only its
                        // mainResponse, after userState has been applied.
                        RequestSender.handleGenericResponse(context, wrapper, callback);
                    }
                },
                createErrorListener(context, callback));

        req.setTag(tag);
        VolleyRequestQueue.getInstance(context).addToRequestQueue(req);
    }

    /**
     * Same as sendGenericRequest, but built as a GsonRequestGenericResponseNewToken.
     */
    public static <T> void sendGenericRequestNewToken(
            final Context context,
            final VolleyCallback<T> callback,
            int httpMethod,
            String urlPath,
            Object bodyPojo,
            Class<T> dataClass,
            boolean needAuth,
            String tag) {

        GsonRequestGenericResponseNewToken<T> req = new GsonRequestGenericResponseNewToken<>(
                context,
                httpMethod,
                urlPath,
                new Gson().toJson(bodyPojo),
                new GenericResponseType(dataClass),
                needAuth,
                new Response.Listener<GenericResponse<T>>() {
                    @Override
                    public void onResponse(GenericResponse<T> wrapper) {
                        RequestSender.handleGenericResponse(context, wrapper, callback);
                    }
                },
                createErrorListener(context, callback));

        req.setTag(tag);
        VolleyRequestQueue.getInstance(context).addToRequestQueue(req);
    }

    /**
     * Common success path for the generic variant — update local user state,
     * block the level-wave animation, and pass the payload along.
     * If wrapper or its mainResponse is missing the callback gets null.
     */
    private static <T> void handleGenericResponse(Context context, GenericResponse<T> wrapper, VolleyCallback<T> callback) {
        // A null wrapper skips the state update and ends in onSuccess(null).
        if (wrapper != null) {
            UserStateDto dto = wrapper.getUserState();
            if (dto != null) {
                // The user state is stored before the callback runs, so the caller already reads
                // the new state inside onSuccess.
                UserStateStore.updateUserState(context, dto);
                // The animation is blocked only when the response carried a userState.
                LevelWaveController.setAnimationBlocked(true);
            }
            // The state update above still applies even when mainResponse is null and the caller
            // gets null.
            if (wrapper.getMainResponse() != null) {
                callback.onSuccess(wrapper.getMainResponse());
                return;
            }
        }
        callback.onSuccess(null);
    }

    /**
     * Dismisses the dialogs, then sends auth failures to
     * UserStateStore.resetWizard(). Everything else goes straight to the
     * caller's onError().
     */
    private static <T> Response.ErrorListener createErrorListener(final Context context, final VolleyCallback<T> callback) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError err) {
                // Dialogs are closed on every error, including auth failures, so no spinner stays
                // up whichever branch runs.
                DialogHelper.dismissCancelDialog();
                DialogHelper.dismissProgressDialog();
                // On an auth failure the caller's callback gets neither onSuccess nor onError;
                // resetWizard is the only reaction.
                if (err instanceof AuthFailureError) {
                    UserStateStore.resetWizard(context);
                } else {
                    callback.onError(err);
                }
            }
        };
    }

    /**
     * Cancels every in-flight request that was tagged with the given string.
     */
    public static void cancelRequests(Context context, String tag) {
        // Volley matches tags by identity. The tags in these services are string literals, so
        // equal tag text is the same object.
        VolleyRequestQueue.getInstance(context)
                .getRequestQueue()
                .cancelAll(tag);
    }
}
