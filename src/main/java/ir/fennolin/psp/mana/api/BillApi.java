/*
 * Static entry points for bill payment: paying a bill, enquiring a mobile bill cycle, validating
 * vouchers, listing saved bill numbers and detecting a terminal. Every method forwards the
 * caller's callback to RequestSender with the same "BillRequest" tag, which is what cancelRequests
 * uses to abort them together. Nothing is cached, so each call issues a fresh request.
 */
package ir.fennolin.psp.mana.api;

import android.content.Context;

import com.android.volley.Request;

import ir.fennolin.psp.mana.application.ApiEndpoints;
import ir.fennolin.psp.mana.model.BillNumberList;
import ir.fennolin.psp.mana.model.BillResponse;
import ir.fennolin.psp.mana.model.CheckVoucherValidationResponse;
import ir.fennolin.psp.mana.model.DetectTerminalResponse;
import ir.fennolin.psp.mana.model.PaymentModel;
import ir.fennolin.psp.mana.model.PhoneBillCycleResponse;
import ir.fennolin.psp.mana.networking.volley.VolleyCallback;

import java.util.HashMap;
import java.util.Map;

public class BillApi {
    public static void payBill(Context context, PaymentModel body, final VolleyCallback<BillResponse> callback) {
        RequestSender.sendGenericRequestNewToken(context, callback, Request.Method.POST, ApiEndpoints.payBillPath, body, BillResponse.class, true, "BillRequest");
    }

    public static void detectTerminal(Context context, VolleyCallback<DetectTerminalResponse> callback, String terminalNumber, int contentType, int promotionType) {
        // The terminal id and both integers become path segments in order, e.g. "T1", 2 and 0
        // yield detectTerminalPath + "/T1/2/0". Unlike the other calls it uses sendRequestNewToken
        // and passes false.
        RequestSender.sendRequestNewToken(context, callback, Request.Method.GET, ApiEndpoints.detectTerminalPath + "/" + terminalNumber + "/" + contentType + "/" + promotionType, null, DetectTerminalResponse.class, false, "BillRequest");
    }

    public static void fetchPhoneBillCycle(Context context, VolleyCallback<PhoneBillCycleResponse> callback, String number) {
        // The enquiry body is a map with the single key mobileNumber. The number is sent as given,
        // without any check or formatting here.
        Map<String, String> body = new HashMap<>();
        body.put("mobileNumber", number);
        RequestSender.sendGenericRequestNewToken(context, callback, Request.Method.POST, ApiEndpoints.enquireBillPath, body, PhoneBillCycleResponse.class, true, "BillRequest");
    }

    public static void checkVoucher(Context context, VolleyCallback<CheckVoucherValidationResponse> callback, PaymentModel paymentModel) {
        RequestSender.sendGenericRequestNewToken(context, callback, Request.Method.POST, ApiEndpoints.validateVoucherPath, paymentModel, CheckVoucherValidationResponse.class, true, "BillRequest");
    }

    public static void fetchBillNumbers(Context context, VolleyCallback<BillNumberList> callback) {
        // GET with no body; the saved bill numbers come back parsed as a BillNumberList.
        RequestSender.sendGenericRequestNewToken(context, callback, Request.Method.GET, ApiEndpoints.myBillPath, null, BillNumberList.class, true, "BillRequest");
    }

    public static void cancelRequests(Context context) {
        RequestSender.cancelRequests(context, "BillRequest");
    }
}
