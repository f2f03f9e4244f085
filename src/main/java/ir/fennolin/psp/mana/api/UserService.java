/*
 * Collects the user account calls as static helpers that build parameters and pass them to
 * RequestSender, all tagged "userService" so cancelRequests targets every one of them.
 * Registration and activation send form maps, profile updates send the UserProfileInfo object
 * itself, and the rest are GETs or small POSTs whose replies are parsed into the model class named
 * in each call. fetchAndStoreProfile adds its own step: it saves the fetched profile to
 * preferences as JSON before notifying the caller. Callers receive results only through the
 * VolleyCallback they pass in.
 */
package ir.fennolin.psp.mana.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import ir.fennolin.psp.mana.application.ApiEndpoints;
import ir.fennolin.psp.mana.data.dto.CountryListDto;
import ir.fennolin.psp.mana.model.ActiveFeatureModel;
import ir.fennolin.psp.mana.model.InvitationMessageResponse;
import ir.fennolin.psp.mana.model.NewToken;
import ir.fennolin.psp.mana.model.NotificationModel;
import ir.fennolin.psp.mana.model.OperatorPrefixList;
import ir.fennolin.psp.mana.model.OperatorsModel;
import ir.fennolin.psp.mana.model.RootDeviceDataModel;
import ir.fennolin.psp.mana.model.UserExistResponse;
import ir.fennolin.psp.mana.model.UserProfileInfo;
import ir.fennolin.psp.mana.model.UserProfileInfoModel;
import ir.fennolin.psp.mana.networking.volley.EsbBaseResponse;
import ir.fennolin.psp.mana.networking.volley.VolleyCallback;
import ir.fennolin.psp.mana.util.PrefsHelper;

import java.util.HashMap;
import java.util.Map;

public class UserService {


    private static String serviceTag = "userService";


    public static void registerUser(Context context, String userName,
                                     String recommenderNumber, VolleyCallback<EsbBaseResponse> callback) {

        // The map holds Object values because the SDK level and the version code are ints while
        // the other entries are strings.
        Map<String,Object> param = new HashMap<>();
        param.put("userName", userName);
        param.put("recommenderNumber", recommenderNumber);
        param.put("platform","ANDROID");
        param.put("platformVersion", Build.VERSION.SDK_INT);
        // If the package lookup fails, the "appVersion" entry is left out and the request is still
        // sent without it.
        try {
            param.put("appVersion",
                    context.getPackageManager().getPackageInfo(
                            context.getPackageName(), 0)
                            .versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        RequestSender.sendGenericRequest(context, callback,
                Request.Method.POST, ApiEndpoints.userRegisterPath, param,
                EsbBaseResponse.class, false, serviceTag);
    }

    public static void activateUser(Context context, String activationCode,
                                     VolleyCallback<EsbBaseResponse> callback) {
        Map<String, String> param = new HashMap<>();
        param.put("activationCode", activationCode);
        // The user name comes from the "umn" preference, not from a parameter, so it has to be
        // stored before activation runs.
        param.put("userName", PrefsHelper.getString(context, "umn"));
        RequestSender.sendGenericRequest(context, callback,
                Request.Method.POST, ApiEndpoints.validateUserPath, param,
                EsbBaseResponse.class, false, serviceTag);
    }

    /**
     * Sends the UserProfileInfo object itself as the PUT body and expects the same type back.
     */
    public static void updateProfile(Context context, UserProfileInfo userProfileInfo, VolleyCallback<UserProfileInfo> callback){
        RequestSender.sendGenericRequestNewToken(context, callback,
                Request.Method.PUT, ApiEndpoints.userProfilePath, userProfileInfo,
                UserProfileInfo.class, true, serviceTag);
    }

    /**
     * The caller's callback is a raw type and may be null; on success it receives the
     * UserProfileInfo taken from the reply, not the whole UserProfileInfoModel.
     */
    public static void fetchAndStoreProfile(final Context context, final VolleyCallback callback) {
        // The method argument 0 further down is Volley's Request.Method.GET.
        RequestSender.sendRequestNewToken(context, new VolleyCallback<UserProfileInfoModel>() {
                    @Override
                    public void onSuccess(UserProfileInfoModel profileInfo) {
                        storeProfile(profileInfo);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        // Errors are forwarded unchanged and nothing is stored.
                        if (callback != null) {
                            callback.onError(error);
                        }
                    }

                    // Serializes only the profile part with Gson and saves it under
                    // "USRINFORMATION" before calling back, so the stored copy is already written
                    // when the caller reacts.
                    private void storeProfile(UserProfileInfoModel profileInfoModel) {
                        UserProfileInfo profile = profileInfoModel.getProfile();
                        Gson gson = new Gson();
                        String profileJson = gson.toJson(profile);
                        PrefsHelper.putString(context,"USRINFORMATION",
                                profileJson);
                        if (callback != null) {
                            callback.onSuccess(profileInfoModel.getProfile());
                        }

                    }
                }, 0, ApiEndpoints.userProfileV4Path, null, UserProfileInfoModel.class,
                true, serviceTag);
    }

    public static void checkUserExists(Context context, String userName,
                                        VolleyCallback<UserExistResponse> callback){
        Map<String, String> param = new HashMap<>();
        param.put("userName", userName);
        RequestSender.sendRequest(context, callback,
                Request.Method.POST, ApiEndpoints.userExistencePath, param,
                UserExistResponse.class, false, serviceTag);
    }

    public static void getNewToken(Context context, VolleyCallback<NewToken> callback) {
        RequestSender.sendRequest(context, callback,
                Request.Method.GET, ApiEndpoints.userTokenPath, null,
                NewToken.class, true, serviceTag);
    }

    public static void getCountryList(Context context, VolleyCallback<CountryListDto> callback){
        RequestSender.sendRequestNewToken(context, callback,
                Request.Method.GET, ApiEndpoints.provinceListPath, null, CountryListDto.class,
                false, serviceTag);
    }

    /**
     * Every request in this class carries serviceTag, so this call targets all of them at once.
     */
    public static void cancelRequests(Context context) {
        RequestSender.cancelRequests(context, serviceTag);
    }

    /**
     * Unlike fetchAndStoreProfile, this returns the profile directly and stores nothing.
     */
    public static void getProfile(Context context, VolleyCallback<UserProfileInfo> callback){
        RequestSender.sendGenericRequest(context, callback,
                Request.Method.GET, ApiEndpoints.userProfileDataPath, null,
                UserProfileInfo.class, true, serviceTag);
    }

    public static void getInvitationMessage(Context context,
                                             VolleyCallback<InvitationMessageResponse> callback){
        RequestSender.sendGenericRequestNewToken(context, callback,
                Request.Method.GET, ApiEndpoints.invitationMsgPath, null, InvitationMessageResponse.class,
                true, serviceTag);
    }

    public static void getNotifications(Context context,
                                         VolleyCallback<NotificationModel> callback, String path){
        RequestSender.sendGenericRequestNewToken(context, callback, Request.Method.GET,
                path, null, NotificationModel.class, true, serviceTag);
    }

    public static void getOperators(Context context, VolleyCallback<OperatorsModel> callback){
        RequestSender.sendRequestNewToken(context, callback, Request.Method.GET,
                ApiEndpoints.operatorPath, null, OperatorsModel.class,false, serviceTag);
    }

    public static void getOperatorPrefixes(Context context, VolleyCallback<OperatorPrefixList> callback){
        RequestSender.sendRequestNewToken(context, callback, Request.Method.GET,
                ApiEndpoints.prefixListPath, null, OperatorPrefixList.class,false, serviceTag);
    }
    public static void getDeviceData(Context context, VolleyCallback<RootDeviceDataModel> callback,
                                     String umid, String numb){
        // With an empty numb only unique_id goes into the query: umid "u5" and numb "" give
        // deviceRootedPath + "?unique_id=u5", while numb "n7" appends "&user_name=n7".
        RequestSender.sendRequestNewToken(context, callback, Request.Method.GET,
                !numb.equals("")? ApiEndpoints.deviceRootedPath + "?unique_id=" + umid + "&user_name=" + numb :
                        ApiEndpoints.deviceRootedPath + "?unique_id=" + umid, null,
                RootDeviceDataModel.class,false,
                serviceTag);
    }
    public static void postDeviceData(Context context,
                                      VolleyCallback<RootDeviceDataModel> callback,
                                      String umid, String numb){
        Map<String, String> params = new HashMap<>();
        params.put("unique_id", umid);
        // Same rule as getDeviceData: user_name is sent only when numb is non-empty.
        if(!numb.equals("")){
            params.put("user_name", numb);
        }
        RequestSender.sendRequestNewToken(context, callback,
                Request.Method.POST, ApiEndpoints.deviceRootedPath, params, RootDeviceDataModel.class,
                false, serviceTag);
    }

    public static void getActiveFeatures(Context context,
                                          VolleyCallback<ActiveFeatureModel> callback){
        RequestSender.sendRequestNewToken(context, callback,
                Request.Method.GET, ApiEndpoints.featuresStatusPath, null, ActiveFeatureModel.class,
                false, serviceTag);
    }

}
