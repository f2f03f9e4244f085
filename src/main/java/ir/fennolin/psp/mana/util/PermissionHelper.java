/*
 * Requests one runtime permission for an Activity or a platform Fragment. When the system reports
 * that a rationale should be shown, a DialogHelper dialog explains it first and requests only if
 * the user taps allow. Otherwise the request goes straight to the system. The result arrives
 * through the caller's onRequestPermissionsResult with the given requestCode. The DismissCallback
 * fires only when the rationale dialog closes without allow.
 */
package ir.fennolin.psp.mana.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.callback.DismissCallback;

public class PermissionHelper {

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(final Activity activity, final String permission, final int requestCode, String rationale, final DismissCallback callback) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            showPermissionRationale(activity, null, permission, rationale, requestCode, callback);
        } else {
            requestPermissionDirect(activity, permission, requestCode);
        }
    }

    private static void requestPermissionDirect(final Activity activity, final String permission, final int requestCode) {
        ActivityCompat.requestPermissions(
                activity,
                new String[]{permission},
                requestCode
        );
    }

    /**
     * TargetApi only silences lint. Fragment permission methods need API 23, so callers must check
     * the version first.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static void requestPermissionFromFragment(final Fragment fragment, final String permission, final int requestCode, String rationale, final DismissCallback callback) {
        if (fragment.shouldShowRequestPermissionRationale(permission)) {
            showPermissionRationale(null, fragment, permission, rationale, requestCode, callback);
        } else {
            requestPermissionDirectFragment(fragment, permission, requestCode);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static void requestPermissionDirectFragment(final Fragment fragment, final String permission, final int requestCode) {
        fragment.requestPermissions(
                new String[]{permission},
                requestCode
        );
    }

    private static void showPermissionRationale(final Activity activity, final Fragment fragment, final String permission, final String rationale, final int requestCode, final DismissCallback callback) {
        // A one-element array lets the anonymous click handler set a flag that the dismiss
        // listener reads.
        final boolean[] granted = new boolean[1];
        // Exactly one of activity and fragment is expected to be non-null. When a fragment is
        // given, its host activity supplies the context.
        Context context = fragment == null ? activity : fragment.getActivity();
        DialogHelper.showCustomDialog(context, null, rationale, null, true, false, null,
                context.getString(R.string.allow), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (fragment == null)
                            requestPermissionDirect(activity, permission, requestCode);
                        else
                            requestPermissionDirectFragment(fragment, permission, requestCode);
                        // AlertDialog calls this handler before its automatic dismiss, so the flag
                        // is already set when onDismiss runs. It records the tap, not the grant.
                        granted[0] = true;
                    }
                }, context.getString(R.string.not_allow), null, null, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (!granted[0] && callback != null)
                            callback.onDismiss();
                    }
                });
    }
}
