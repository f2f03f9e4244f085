/*
 * Card management calls: adding a card (plain, hidden, or with holder and expiry), listing cards,
 * and deleting one after the user confirms in a dialog. Requests go through RequestSender tagged
 * "cardRequest", so cancelRequests aborts all of them. confirmDeleteCard owns the UI side: it
 * opens the confirmation dialog, shows a progress dialog while the DELETE runs and reports back
 * through ConfirmCallbacks. addCardQuick adds a card in the background and then clears the
 * matching local account rows through DbManager.
 */
package ir.fennolin.psp.mana.api;

import android.content.DialogInterface;
import android.content.Context;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.application.ApiEndpoints;
import ir.fennolin.psp.mana.callback.ConfirmCallbacks;
import ir.fennolin.psp.mana.dao.AccountModelDao;
import ir.fennolin.psp.mana.dao.DbManager;
import ir.fennolin.psp.mana.model.AddCardResponse;
import ir.fennolin.psp.mana.model.CardListResponse;
import ir.fennolin.psp.mana.model.DeleteCardResponse;
import ir.fennolin.psp.mana.networking.volley.VolleyCallback;
import ir.fennolin.psp.mana.util.ApiUtils;
import ir.fennolin.psp.mana.util.DialogHelper;

import java.util.HashMap;
import java.util.Map;

public class CardApi {
    /**
     * Shows a yes/no dialog in which Yes sends a DELETE to the given url and No only closes it.
     * The listener gets onConfirm only after a successful delete, and it gets onCancel from the
     * dismiss listener rather than from the No button.
     */
    public static void confirmDeleteCard(final String url, final Context context, final ConfirmCallbacks listener) {
        DialogHelper.showCustomDialog(context, context.getString(R.string.delete_card), context.getString(R.string.delete_message),
                R.drawable.ic_bank_card, true, false, null, context.getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The confirmation dialog is closed before the progress dialog opens, so
                        // the two are not on screen together.
                        DialogHelper.dismissCurrentDialog();
                        VolleyCallback<DeleteCardResponse> callback = new VolleyCallback<DeleteCardResponse>() {
                            @Override
                            public void onSuccess(DeleteCardResponse data) {
                                deleteSucceeded(data);
                            }

                            public void deleteSucceeded(DeleteCardResponse data) {
                                DialogHelper.dismissCancelDialog();
                                DialogHelper.dismissProgressDialog();
                                // A message from the server takes priority, and the localized
                                // card_deleted string is the fallback when the response has none.
                                if (data.getMessage() == null) {
                                    DialogHelper.showToast(context.getString(R.string.card_deleted), context);
                                } else {
                                    DialogHelper.showToast(data.getMessage(), context);
                                }
                                listener.onConfirm();
                            }

                            @Override
                            public void onError(VolleyError error) {
                                // On failure only a toast is shown: the listener hears nothing, so
                                // onConfirm is not triggered.
                                DialogHelper.showToast(ApiUtils.getErrorMessage(context, error), context);
                            }
                        };
                        DialogHelper.showProgressDialog(context, false, context.getString(R.string.please_wait), null);
                        deleteCard(context, url, callback);
                    }
                }, context.getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DialogHelper.dismissCurrentDialog();
                    }
                }, null, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        listener.onCancel();
                    }
                });
    }

    /**
     * Best-effort add with "--" as holder of a locally stored account. Once the server has answered,
     * the account's local rows are deleted; with no answer they stay to be sent again. No result
     * reaches the caller.
     */
    public static void addCardQuick(Context context, final String cardNumber, int destination) {
        addCard(context, new VolleyCallback<AddCardResponse>() {
            @Override
            public void onSuccess(AddCardResponse data) {
                onAdded(data);
            }

            public void onAdded(AddCardResponse data) {
                DialogHelper.dismissProgressDialog();
                deleteAccount(cardNumber);
            }

            @Override
            public void onError(VolleyError error) {
                DialogHelper.dismissProgressDialog();
                // Volley fills networkResponse only when a response arrived, so an error status
                // such as 400 still counts as answered and clears the rows.
                if (error.networkResponse != null) deleteAccount(cardNumber);
            }
        }, cardNumber, "--", destination);
    }

    /**
     * Bulk-deletes every account row whose Pan equals the given number.
     * executeDeleteWithoutDetachingEntities runs the delete in SQL and leaves entities already
     * loaded into the DAO session untouched.
     */
    private static void deleteAccount(String pan) {
        DbManager.accountModelDao.queryBuilder().where(AccountModelDao.Properties.Pan.eq(pan))
                .buildDelete().executeDeleteWithoutDetachingEntities();
    }

    /**
     * Posts cardNumber, holder and destination as a map body to myCardPath. addHiddenCard hits the
     * same path with a hidden flag instead of a holder.
     */
    public static void addCard(Context context, VolleyCallback<AddCardResponse> callback, String cardNumber, String author, int destination) {
        Map<String, Object> params = new HashMap<>();
        params.put("cardNumber", cardNumber);
        params.put("holder", author);
        params.put("destination", destination);
        RequestSender.sendGenericRequestNewToken(context, callback, Request.Method.POST, ApiEndpoints.myCardPath, params, AddCardResponse.class, true, "cardRequest");
    }

    public static void addHiddenCard(Context context, VolleyCallback<AddCardResponse> callback, String cardNumber, int destination, boolean status) {
        Map<String, Object> params = new HashMap<>();
        params.put("cardNumber", cardNumber);
        params.put("destination", destination);
        params.put("hidden", status);
        RequestSender.sendGenericRequestNewToken(context, callback, Request.Method.POST, ApiEndpoints.myCardPath, params, AddCardResponse.class, true, "cardRequest");
    }

    /**
     * The caller supplies the full url rather than an ApiEndpoints path.
     */
    public static void fetchCards(Context context, VolleyCallback<CardListResponse> callback, String url) {
        RequestSender.sendGenericRequestNewToken(context, callback, Request.Method.GET, url, null, CardListResponse.class, true, "cardRequest");
    }

    private static void deleteCard(Context context, String url, VolleyCallback<DeleteCardResponse> callback) {
        RequestSender.sendGenericRequestNewToken(context, callback, Request.Method.DELETE, url, null, DeleteCardResponse.class, true, "cardRequest");
    }

    public static void cancelRequests(Context context) {
        RequestSender.cancelRequests(context, "cardRequest");
    }

    /**
     * Sends a PUT to the card's url with the holder, adding year and month only when both are
     * non-empty; e.g. year "30" with month "" sends just the holder. Both strings must be
     * non-null, since equals is called on them.
     */
    public static void addCardWithExpiry(Context context, VolleyCallback<AddCardResponse> callback, String url, String owner, String expirationYear, String expirationMonth) {
        Map<String, Object> body = new HashMap<>();
        body.put("holder", owner);
        if (!expirationYear.equals("") && !expirationMonth.equals("")) {
            body.put("year", expirationYear);
            body.put("month", expirationMonth);
        }
        RequestSender.sendGenericRequestNewToken(context, callback, Request.Method.PUT, url, body, AddCardResponse.class, true, "cardRequest");
    }
}
