/*
 * Request helpers for mobile top-up and internet data bundles: paying a charge or bundle, fetching
 * bundle products and favourite contacts, validating vouchers and detecting the terminal for a
 * SIM. Every call forwards the caller's callback to RequestSender under the shared "ChargeRequest"
 * tag, so cancelRequests aborts all pending top-up, bundle and contact requests together. Both
 * payment calls resolve to an EVoucherResponse.
 */
package ir.fennolin.psp.mana.api;

import android.content.Context;

import com.android.volley.Request;

import ir.fennolin.psp.mana.application.ApiEndpoints;
import ir.fennolin.psp.mana.model.CheckVoucherValidationResponse;
import ir.fennolin.psp.mana.model.DetectTerminalResponse;
import ir.fennolin.psp.mana.model.EVoucherResponse;
import ir.fennolin.psp.mana.model.FavoriteContacts;
import ir.fennolin.psp.mana.model.InternetDataPackageList;
import ir.fennolin.psp.mana.model.InternetPaymentModel;
import ir.fennolin.psp.mana.model.PaymentModel;
import ir.fennolin.psp.mana.networking.volley.VolleyCallback;

public class ChargeApi {
    public static void payCharge(Context context, PaymentModel body, final VolleyCallback<EVoucherResponse> callback) {
        RequestSender.sendGenericRequestNewToken(context, callback, Request.Method.POST, ApiEndpoints.payChargePath, body, EVoucherResponse.class, true, "ChargeRequest");
    }

    public static void detectTerminal(Context context, VolleyCallback<DetectTerminalResponse> callback, String simChipNumber, int contentType, String mobileNumber, int promotionType) {
        // Unlike the other detectTerminal variants, this one puts the mobile number as a path
        // segment between contentType and promotionType. For example, "S1", 2, "M1" and 0 give
        // detectTerminalPath + "/S1/2/M1/0". Values are not encoded here.
        RequestSender.sendRequestNewToken(context, callback, Request.Method.GET, ApiEndpoints.detectTerminalPath + "/" + simChipNumber + "/" + contentType + "/" + mobileNumber + "/" + promotionType, null, DetectTerminalResponse.class, false, "ChargeRequest");
    }

    public static void checkVoucher(Context context, VolleyCallback<CheckVoucherValidationResponse> callback, PaymentModel paymentModel) {
        RequestSender.sendGenericRequestNewToken(context, callback, Request.Method.POST, ApiEndpoints.validateVoucherPath, paymentModel, CheckVoucherValidationResponse.class, true, "ChargeRequest");
    }

    public static void cancelRequests(Context context) {
        RequestSender.cancelRequests(context, "ChargeRequest");
    }

    public static void fetchDataPackages(Context context, VolleyCallback<InternetDataPackageList> callback) {
        RequestSender.sendGenericRequestNewToken(context, callback, Request.Method.GET, ApiEndpoints.productListPath, null, InternetDataPackageList.class, true, "ChargeRequest");
    }

    public static void payInternet(Context context, InternetPaymentModel paymentModel, final VolleyCallback<EVoucherResponse> callback) {
        // Bundle purchases post an InternetPaymentModel to boltonPath rather than to
        // payChargePath.
        RequestSender.sendGenericRequestNewToken(context, callback, Request.Method.POST, ApiEndpoints.boltonPath, paymentModel, EVoucherResponse.class, true, "ChargeRequest");
    }

    public static void checkInternetVoucher(Context context, VolleyCallback<CheckVoucherValidationResponse> callback, InternetPaymentModel paymentModel) {
        // Uses the same validateVoucherPath as checkVoucher; only the body type differs.
        RequestSender.sendGenericRequestNewToken(context, callback, Request.Method.POST, ApiEndpoints.validateVoucherPath, paymentModel, CheckVoucherValidationResponse.class, true, "ChargeRequest");
    }

    public static void fetchFavoriteContacts(Context context, VolleyCallback<FavoriteContacts> callback) {
        // Shares the ChargeRequest tag, so cancelRequests also drops this lookup.
        RequestSender.sendGenericRequestNewToken(context, callback, Request.Method.GET, ApiEndpoints.favoriteContactsPath, null, FavoriteContacts.class, true, "ChargeRequest");
    }
}
