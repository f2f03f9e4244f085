/*
 * Asks the server whether a newer app build exists and drives the update UI from the reply.
 * checkUpdate reads the installed version name, shows a blocking overlay if a forced update was
 * recorded earlier, then posts the version with this object as callback, and onSuccess passes the
 * reply to handleUpdate. A reply with an update stores its URL under "NEWUPDVERCODE" for
 * openUpdateUrl; when the update is forced it also sets "NWFRXUPDATE", so the overlay comes back
 * on the next checkUpdate. A reply without an update clears both keys and hides the overlay.
 * Optional updates are offered once per version, which is tracked under "LSTVER".
 */
package ir.fennolin.psp.mana.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.application.ApiEndpoints;
import ir.fennolin.psp.mana.data.dto.UpdateCheckDto;
import ir.fennolin.psp.mana.networking.volley.VolleyCallback;
import ir.fennolin.psp.mana.util.DialogHelper;
import ir.fennolin.psp.mana.util.PrefsHelper;

import java.util.HashMap;
import java.util.Map;

public class UpdateChecker implements VolleyCallback{

    /**
     * Tag passed to RequestSender with the update request.
     */
    private static String serviceTag = "updateService";
    /**
     * Stays null until showOverlay first runs, which is why clearUpdateState checks it before
     * hiding.
     */
    private View overlayContainer;
    private Activity activity;
    /**
     * Filled by loadAppVersion and posted as the "version" parameter; stays null if the package
     * lookup fails.
     */
    private String appVersionName;


    /**
     * The cast holds because requestUpdateInfo asks RequestSender to parse the reply as
     * UpdateCheckDto.class.
     */
    @Override
    public void onSuccess(Object response) {
        handleUpdate((UpdateCheckDto) response);
    }

    public UpdateChecker(Activity activity){
        this.activity = activity;
    }

    /**
     * The version name is loaded first because requestUpdateInfo sends it. When the "NWFRXUPDATE"
     * flag is stored, the overlay is shown before the server is asked.
     */
    public void checkUpdate(){
        loadAppVersion();
        if(isUpdateFlagSet()){
            showOverlay();
        }
        requestUpdateInfo();
    }

    /**
     * A null reply is treated the same as "no update" and resets the stored state, so a forced
     * flag from an earlier run is lifted once the server stops reporting it. In the forced branch
     * the flag is written before the overlay is shown, so the app is blocked again on the next
     * checkUpdate even if the dialog is never answered.
     */
    public void handleUpdate(UpdateCheckDto dto){
        if (dto == null || !dto.isUpdate()) {
            clearUpdateState();
            return;
        }
        PrefsHelper.putString(activity, "NEWUPDVERCODE", dto.getUrl());
        if(dto.isForce()) {
            PrefsHelper.putBoolean(activity, "NWFRXUPDATE", true);
            showOverlay();
        }
        // For a forced reply both the overlay and the dialog appear; the version string only
        // matters on the optional path.
        showUpdateDialog(dto.isForce(), dto.getLatest());
    }

    /**
     * Resets both stored keys, so the next checkUpdate shows no overlay until the server again
     * reports a forced update.
     */
    private void clearUpdateState() {
        PrefsHelper.putBoolean(activity, "NWFRXUPDATE", false);
        PrefsHelper.putString(activity, "NEWUPDVERCODE", null);
        if (overlayContainer != null)
            overlayContainer.setVisibility(View.GONE);
    }

    @Override
    public void onError(VolleyError error) {

    }

    private boolean isUpdateFlagSet() {
        return PrefsHelper.getBooleanOrDefault(activity, "NWFRXUPDATE", false);
    }

    /**
     * Posts the installed version name; the parsed reply comes back through onSuccess.
     */
    private void requestUpdateInfo() {
        Map<String,String> param = new HashMap<>();
        param.put("version", appVersionName);
        RequestSender.sendRequest(activity, this,
                Request.Method.POST, ApiEndpoints.checkAndroidPath, param,
                UpdateCheckDto.class, false, serviceTag);
    }

    /**
     * The view is looked up again on each call, so the activity's current layout must contain
     * overlay_container. A tap on the overlay reopens the forced dialog with an empty version,
     * which the forced path ignores.
     */
    private void showOverlay(){
        overlayContainer = activity.findViewById(R.id.overlay_container);
        overlayContainer.setVisibility(View.VISIBLE);
        overlayContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                showUpdateDialog(true, "");
            }
        });
        DialogHelper.showToast(activity.getString(R.string.app_not_avaialble_new_update), activity);
    }

    private void showUpdateDialog(boolean force, final String version) {
        // The forced dialog passes null where the optional one passes its "no" text and listener,
        // so accepting, which opens the stored URL, is the one action it offers.
        if (force) {
            DialogHelper.showCustomDialog(activity,
                    activity.getString(R.string.new_update),
                    getUpdateMessage(force),
                    R.drawable.logo,
                    false,
                    false,
                    null,
                    activity.getString(R.string.accept_informal),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            openUpdateUrl();
                        }
                    }, null, null, null, null);
        } else {
            // Only a tap on "no" records the version, so after "yes" the dialog returns on the
            // next check. Example: latest "2.4" with "LSTVER" holding "2.3" shows the dialog;
            // after "no", "2.4" is stored and later checks skip it until the server reports
            // another version.
            String lastShowedVersion = PrefsHelper
                    .getStringOrDefault(activity, "LSTVER", "");
            // show update only if it's not yet shown for this version
            if(!lastShowedVersion.equals(version)){
                DialogHelper.showCustomDialog(activity,
                        activity.getString(R.string.new_update),
                        getUpdateMessage(force),
                        R.drawable.logo,
                        false,
                        false,
                        null,
                        activity.getString(R.string.yes),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                openUpdateUrl();
                            }
                        }, activity.getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                               PrefsHelper.putString(activity, "LSTVER", version);
                            }
                        }, null, null);
            }
        }
    }

    private String getUpdateMessage(boolean force){
        return force? activity.getString(R.string.force_update_msg) :
                activity.getString(R.string.new_update_msg);
    }

    /**
     * Opens the URL that handleUpdate stored under "NEWUPDVERCODE" with an ACTION_VIEW intent; if
     * no app can handle it, the exception is swallowed and nothing happens.
     */
    public void openUpdateUrl() {
        try {
            activity.startActivity(
                    new Intent(Intent.ACTION_VIEW,
                            Uri.parse(PrefsHelper
                                    .getString(activity, "NEWUPDVERCODE"))));
        } catch (ActivityNotFoundException anfe) {
            // no activity which can open the URL
        }
    }

    /**
     * Any failure, not only a missing package, is printed and leaves appVersionName as it was.
     */
    private void loadAppVersion(){
        PackageManager manager = activity.getPackageManager();
        try {
            PackageInfo packageInfo = manager.getPackageInfo(
                    activity.getPackageName(), 0);
            appVersionName = packageInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
