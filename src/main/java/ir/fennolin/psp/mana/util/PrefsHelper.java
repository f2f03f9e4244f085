/*
 * Wraps the app's default SharedPreferences in static getters and setters keyed by string. Each
 * call resolves the preferences through the application context, so any Context works and none is
 * held. Writes use apply, which updates the in-memory values at once and writes to disk in the
 * background. Missing keys read as null, 0 or false unless a default is passed.
 */
package ir.fennolin.psp.mana.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefsHelper {
    private static SharedPreferences getPrefs(Context context) {
        context = context.getApplicationContext();
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static String getString(Context context, String key) {
        return getPrefs(context).getString(key, null);
    }

    public static String getStringOrDefault(Context context, String key, String defVal) {
        return getPrefs(context).getString(key, defVal);
    }

    public static void putString(Context context, String key, String value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void putLong(Context context, String key, long value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putLong(key, value);
        editor.apply();
    }

    public static long getLong(Context context, String key) {
        // A missing key and a stored 0 both read as 0.
        return getPrefs(context).getLong(key, 0);
    }

    public static boolean getBooleanOrDefault(Context context, String key, boolean def) {
        return getPrefs(context).getBoolean(key, def);
    }

    public static boolean getBoolean(Context context, String key) {
        return getPrefs(context).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static int getInt(Context context, String key) {
        return getPrefs(context).getInt(key, 0);
    }

    /**
     * Unlike the other setters, this one takes the key before the context.
     */
    public static void putInt(String key, Context context, int value) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void removeKey(Context context, String key) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * Removes every key in the default preferences, not only those written through this class.
     */
    public static void clearAll(Context context) {
        SharedPreferences.Editor editor = getPrefs(context).edit();
        editor.clear();
        editor.apply();
    }
}
