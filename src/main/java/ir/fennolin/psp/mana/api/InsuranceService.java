/*
 * Groups the travel-insurance flow: lookup lists, an enquiry that returns offers, adding an
 * insurance, voucher checking, terminal detection and payment. Every call is tagged
 * "InsuranceRequest", so cancelRequests stops any of them that are still pending. All of them
 * except detectTerminal go through the generic-response sender, which saves the userState the
 * server returns before handing over the payload. On AuthFailureError the callback is never called
 * and the wizard is reset instead.
 */
package ir.fennolin.psp.mana.api;

import android.content.Context;

import com.android.volley.Request;

import ir.fennolin.psp.mana.application.ApiEndpoints;
import ir.fennolin.psp.mana.model.CheckVoucherValidationResponse;
import ir.fennolin.psp.mana.model.CommitmentListModel;
import ir.fennolin.psp.mana.model.DetectTerminalResponse;
import ir.fennolin.psp.mana.model.InsuranceAddResponse;
import ir.fennolin.psp.mana.model.InsuranceCheckModel;
import ir.fennolin.psp.mana.model.InsuranceCountryList;
import ir.fennolin.psp.mana.model.InsuranceListModel;
import ir.fennolin.psp.mana.model.InsuranceResponse;
import ir.fennolin.psp.mana.model.PaymentModel;
import ir.fennolin.psp.mana.model.TripDurationListModel;
import ir.fennolin.psp.mana.networking.volley.VolleyCallback;

public class InsuranceService {

    /**
     * Takes no body; the callback gets InsuranceCountryList, or null when the wrapper carries no
     * mainResponse.
     */
    public static void fetchCountryList(Context ctx, VolleyCallback<InsuranceCountryList> callback) {
        RequestSender.sendGenericRequestNewToken(ctx, callback, Request.Method.GET,
                ApiEndpoints.insuranceCountryListPath, null, InsuranceCountryList.class, true, "InsuranceRequest");
    }

    public static void fetchTripDurations(Context ctx, VolleyCallback<TripDurationListModel> callback) {
        RequestSender.sendGenericRequestNewToken(ctx, callback, Request.Method.GET,
                ApiEndpoints.travelDurationPath, null, TripDurationListModel.class, true, "InsuranceRequest");
    }

    public static void fetchCommitments(Context ctx, VolleyCallback<CommitmentListModel> callback) {
        RequestSender.sendGenericRequestNewToken(ctx, callback, Request.Method.GET,
                ApiEndpoints.travelCommitmentPath, null, CommitmentListModel.class, true, "InsuranceRequest");
    }

    /**
     * POSTs the same InsuranceCheckModel that addInsurance takes, to travelEnquiryPath instead of
     * travelAddPath.
     */
    public static void fetchInsuranceList(Context ctx, VolleyCallback<InsuranceListModel> callback, InsuranceCheckModel model) {
        RequestSender.sendGenericRequestNewToken(ctx, callback, Request.Method.POST,
                ApiEndpoints.travelEnquiryPath, model, InsuranceListModel.class, true, "InsuranceRequest");
    }

    public static void addInsurance(Context ctx, VolleyCallback<InsuranceAddResponse> callback, InsuranceCheckModel model) {
        RequestSender.sendGenericRequestNewToken(ctx, callback, Request.Method.POST,
                ApiEndpoints.travelAddPath, model, InsuranceAddResponse.class, true, "InsuranceRequest");
    }

    /**
     * Shares the PaymentModel type with checkVoucher, so one model built by the caller can go to
     * both endpoints.
     */
    public static void purchaseInsurance(Context ctx, VolleyCallback<InsuranceResponse> callback, PaymentModel model) {
        RequestSender.sendGenericRequestNewToken(ctx, callback, Request.Method.POST,
                ApiEndpoints.payInsurancePath, model, InsuranceResponse.class, true, "InsuranceRequest");
    }

    /**
     * Builds the path by concatenation rather than a format string, e.g. "CARD", 50000, 2 gives
     * detectTerminalPath + "/CARD/50000/2". It goes through the plain sender with needAuth false,
     * so the response is not unwrapped and no user state is stored.
     */
    public static void detectTerminal(Context ctx, VolleyCallback<DetectTerminalResponse> callback,
                                      String paymentMethod, int amount, int commissionRate) {
        RequestSender.sendRequestNewToken(ctx, callback, Request.Method.GET,
                ApiEndpoints.detectTerminalPath + "/" + paymentMethod + "/" + amount + "/" + commissionRate,
                null, DetectTerminalResponse.class, false, "InsuranceRequest");
    }

    public static void checkVoucher(Context ctx, VolleyCallback<CheckVoucherValidationResponse> callback, PaymentModel model) {
        RequestSender.sendGenericRequestNewToken(ctx, callback, Request.Method.POST,
                ApiEndpoints.validateVoucherPath, model, CheckVoucherValidationResponse.class, true, "InsuranceRequest");
    }

    /**
     * Cancels every pending insurance call at once, since all of them share one tag.
     */
    public static void cancelRequests(Context ctx) {
        RequestSender.cancelRequests(ctx, "InsuranceRequest");
    }
}
