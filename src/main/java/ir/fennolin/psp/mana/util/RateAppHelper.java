/*
 * Decides from stored preference counters when to prompt for a rating, and opens the store app's
 * details page for this package. A prompt needs the store app installed and APPVER above
 * VERSIONRATE. The first call shows one and records the time, and a second follows more than six
 * hours later. More than a day after that, the counters reset and VERSIONRATE is set to APPVER
 * before a last prompt. Tapping rate also sets VERSIONRATE, so no prompt appears until APPVER
 * grows.
 */
package ir.fennolin.psp.mana.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import ir.fennolin.psp.mana.R;

public class RateAppHelper {


    private static void showRateDialog(final Activity activity) {
        DialogHelper.showCustomDialog(activity, null, activity.getString(R.string.rate_app), null, false, false, null,
                activity.getString(R.string.rate), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Resetting EPOCHRATE to 0 and setting VERSIONRATE equal to APPVER stop
                        // later prompts for this version.
                        PrefsHelper.putLong(activity, "EPOCHRATE", 0);
                        PrefsHelper.putInt("VERSIONRATE", activity, PrefsHelper.getInt(activity, "APPVER"));
                        openBazaarPage(activity);
                    }
                }, activity.getString(R.string.later), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }, null, null);
    }

    private static void openBazaarPage(Activity activity) {
        try {
            // Sends ACTION_EDIT with the details URI, limited to the store's package. If no
            // activity handles it, startActivity throws and the cancel string is shown as a toast.
            Intent intent = new Intent(Intent.ACTION_EDIT);
            String url = "bazaar://details?id=" + "ir.fennolin.psp.mana";
            intent.setData(Uri.parse(url));
            intent.setPackage("com.farsitel.bazaar");
            activity.startActivity(intent);
        } catch (Exception e) {
            DialogHelper.showToast(activity.getString(R.string.cancel), activity);
        }
    }

    public static void showRateAppIfNeeded(final Activity activity) {
        if (isBazaarInstalled(activity) && PrefsHelper.getInt(activity, "APPVER") > PrefsHelper.getInt(activity, "VERSIONRATE")) {
            long timeStamp = System.currentTimeMillis();
            if (PrefsHelper.getInt(activity, "FIRSTSHOWRATE") == 0 && PrefsHelper.getLong(activity, "EPOCHRATE") == 0) {
                PrefsHelper.putLong(activity, "EPOCHRATE", timeStamp);
                PrefsHelper.putInt("FIRSTSHOWRATE", activity, 1);
                showRateDialog(activity);
            } else if (PrefsHelper.getInt(activity, "SECONDRATEBOX") == 0 && timeStamp - PrefsHelper.getLong(activity, "EPOCHRATE") > 21600000) {
                PrefsHelper.putLong(activity, "EPOCHRATE", timeStamp);
                PrefsHelper.putInt("SECONDRATEBOX", activity, 1);
                showRateDialog(activity);
            } else if (PrefsHelper.getInt(activity, "SECONDRATEBOX") == 1 && timeStamp - PrefsHelper.getLong(activity, "EPOCHRATE") > 86400000) {
                PrefsHelper.putLong(activity, "EPOCHRATE", 0);
                PrefsHelper.putInt("FIRSTSHOWRATE", activity, 0);
                PrefsHelper.putInt("SECONDRATEBOX", activity, 0);
                PrefsHelper.putInt("VERSIONRATE", activity, PrefsHelper.getInt(activity, "APPVER"));
                showRateDialog(activity);
            }
        }
    }

    private static boolean isBazaarInstalled(Activity context) {
        boolean installed;
        try {
            PackageManager pm = context.getPackageManager();
            // getPackageInfo throws NameNotFoundException when the package is absent, which maps
            // to false.
            pm.getPackageInfo("com.farsitel.bazaar", PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

}
