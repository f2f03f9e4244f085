/*
 * Reads display size, density and status-bar height from the system resources and converts dp
 * values to pixels.
 */
package ir.fennolin.psp.mana.util;

import android.content.res.Resources;
import android.util.DisplayMetrics;

public class ScreenUtils {
    private static DisplayMetrics getDisplayMetrics2() {
        return Resources.getSystem().getDisplayMetrics();
    }

    public static int getScreenWidth() {
        return getDisplayMetrics2().widthPixels;
    }

    public static int getScreenHeight() {
        return getDisplayMetrics2().heightPixels;
    }

    public static float getScreenDensity() {
        return getDisplayMetrics2().density;
    }

    public static int getStatusBarHeight() {
        int height = 0;
        // An id of 0 means the platform has no such dimension, so the height stays 0.
        int resourceId = Resources.getSystem().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            height = Resources.getSystem().getDimensionPixelSize(resourceId);
        }
        return height;
    }

    public static int dpToPx(int dp) {
        // The cast truncates, so 10 dp at density 2.625 gives 26.25 and returns 26.
        return (int) (dp * ScreenUtils.getScreenDensity());
    }
}
