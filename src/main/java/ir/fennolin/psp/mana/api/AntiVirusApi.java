/*
 * Thin static wrappers that send the antivirus flow's HTTP calls through RequestSender: listing
 * licences, paying, validating a voucher and looking up a terminal. Each call passes the caller's
 * VolleyCallback straight through and tags the request "AntiVirusRequest", so cancelRequests drops
 * every pending call started here at once. No state is kept between calls.
 */
package ir.fennolin.psp.mana.api;

import android.content.Context;

import com.android.volley.Request;

import ir.fennolin.psp.mana.application.ApiEndpoints;
import ir.fennolin.psp.mana.model.AntiVirusModel;
import ir.fennolin.psp.mana.model.AntiVirusResponse;
import ir.fennolin.psp.mana.model.CheckVoucherValidationResponse;
import ir.fennolin.psp.mana.model.DetectTerminalResponse;
import ir.fennolin.psp.mana.model.PaymentModel;
import ir.fennolin.psp.mana.networking.volley.VolleyCallback;

public class AntiVirusApi {
    public static void fetchAntiVirus(Context context, VolleyCallback<AntiVirusModel> callback) {
        RequestSender.sendGenericRequestNewToken(context, callback, Request.Method.GET, ApiEndpoints.antiVirusLicenseListPath, null, AntiVirusModel.class, true, "AntiVirusRequest");
    }

    public static void submitAntiVirus(Context context, final VolleyCallback<AntiVirusResponse> callback, PaymentModel body) {
        // Payment goes through sendRequestNewToken, not the generic variant that the list and
        // voucher calls use.
        RequestSender.sendRequestNewToken(context, callback, Request.Method.POST, ApiEndpoints.payAntiVirusPath, body, AntiVirusResponse.class, true, "AntiVirusRequest");
    }

    public static void checkVoucher(Context context, VolleyCallback<CheckVoucherValidationResponse> callback, PaymentModel paymentModel) {
        RequestSender.sendGenericRequestNewToken(context, callback, Request.Method.POST, ApiEndpoints.validateVoucherPath, paymentModel, CheckVoucherValidationResponse.class, true, "AntiVirusRequest");
    }

    public static void detectTerminal(Context context, VolleyCallback<DetectTerminalResponse> callback, String terminalNumber, int contentType, int promotionType) {
        // Path segments are joined with "/", e.g. terminal "T1", content type 3 and promotion 0
        // give detectTerminalPath + "/T1/3/0"; this is the only call here that passes false.
        RequestSender.sendRequestNewToken(context, callback, Request.Method.GET, ApiEndpoints.detectTerminalPath + "/" + terminalNumber + "/" + contentType + "/" + promotionType, null, DetectTerminalResponse.class, false, "AntiVirusRequest");
    }

    public static void cancelRequests(Context context) {
        RequestSender.cancelRequests(context, "AntiVirusRequest");
    }
}
