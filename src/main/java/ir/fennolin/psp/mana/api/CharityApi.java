/*
 * Static request helpers for charity donations: listing charities, donating, validating a voucher
 * and detecting a terminal. All of them pass the caller's callback to RequestSender and tag the
 * request "CharityRequest", which cancelRequests uses to drop them together.
 */
package ir.fennolin.psp.mana.api;

import android.content.Context;

import com.android.volley.Request;

import ir.fennolin.psp.mana.application.ApiEndpoints;
import ir.fennolin.psp.mana.model.CharityList;
import ir.fennolin.psp.mana.model.CharityResponse;
import ir.fennolin.psp.mana.model.CheckVoucherValidationResponse;
import ir.fennolin.psp.mana.model.DetectTerminalResponse;
import ir.fennolin.psp.mana.model.PaymentModel;
import ir.fennolin.psp.mana.networking.volley.VolleyCallback;

public class CharityApi {
    public static void fetchCharities(Context context, VolleyCallback<CharityList> callback) {
        RequestSender.sendGenericRequestNewToken(context, callback, Request.Method.GET, ApiEndpoints.charityListPath, null, CharityList.class, true, "CharityRequest");
    }

    public static void payCharity(Context context, final VolleyCallback<CharityResponse> callback, PaymentModel body) {
        // Donation uses sendRequestNewToken, as the antivirus payment does, while listing and
        // voucher checks use the generic variant.
        RequestSender.sendRequestNewToken(context, callback, Request.Method.POST, ApiEndpoints.charityDonatePath, body, CharityResponse.class, true, "CharityRequest");
    }

    public static void checkVoucher(Context context, VolleyCallback<CheckVoucherValidationResponse> callback, PaymentModel paymentModel) {
        RequestSender.sendGenericRequestNewToken(context, callback, Request.Method.POST, ApiEndpoints.validateVoucherPath, paymentModel, CheckVoucherValidationResponse.class, true, "CharityRequest");
    }

    public static void detectTerminal(Context context, VolleyCallback<DetectTerminalResponse> callback, String terminalNumber, int contentType, int promotionType) {
        // Builds detectTerminalPath/terminal/contentType/promotionType, e.g. "T1", 4 and 1 append
        // "/T1/4/1". It is the only call here that passes false.
        RequestSender.sendRequestNewToken(context, callback, Request.Method.GET, ApiEndpoints.detectTerminalPath + "/" + terminalNumber + "/" + contentType + "/" + promotionType, null, DetectTerminalResponse.class, false, "CharityRequest");
    }

    public static void cancelRequests(Context context) {
        RequestSender.cancelRequests(context, "CharityRequest");
    }
}
