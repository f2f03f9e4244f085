/*
 * Keeps the user's state and sign-up flags in preferences: the state as JSON under "us", an
 * account flag under "as" and a registration flag under "rs". saveUserState writes the JSON and
 * sets "as" from the state's validated field. The update and score methods read the stored state,
 * change it and save it back through saveUserState, which keeps the two in step.
 */
package ir.fennolin.psp.mana.util;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;

import ir.fennolin.psp.mana.activity.MainActivity;
import ir.fennolin.psp.mana.data.dto.UserStateDto;

public class UserStateStore {
    private static final Gson gson = new Gson();

    /**
     * Returns null when nothing is stored, since Gson yields null for a null or empty string.
     */
    public static UserStateDto getUserState(final Context context) {
        return gson.fromJson(PrefsHelper.getString(context, "us"), UserStateDto.class);
    }

    public static void saveUserState(final Context context, final UserStateDto userState) {
        PrefsHelper.putString(context, "us", gson.toJson(userState));
        if (userState.isValidated()) {
            PrefsHelper.putString(context, "as", "ua");
        } else {
            PrefsHelper.putString(context, "as", "una");
        }
    }

    /**
     * Apart from the two merged fields, the stored state is replaced by the passed object as
     * given, and that object is itself modified before saving.
     */
    public static void updateUserState(final Context context, final UserStateDto updates) {
        UserStateDto userState = getUserState(context);
        // An update with no messages keeps the stored ones, and a stored level-up stays set until
        // its popup clears it.
        if (userState != null) {
            if (updates.getMessageList() == null || updates.getMessageList().isEmpty())
                updates.setMessageList(userState.getMessageList());
            updates.setLevelUp(updates.isLevelUp() || userState.isLevelUp());
        }
        saveUserState(context, updates);
    }

    public static void decreaseScore(final Context context, final int score) {
        // Needs a stored state, and the score has no floor, so subtracting 30 from 20 stores -10.
        UserStateDto userState = getUserState(context);
        userState.setCurrentScore(userState.getCurrentScore() - score);
        saveUserState(context, userState);
    }

    public static void increaseScore(final Context context, final int score) {
        UserStateDto userState = getUserState(context);
        userState.setCurrentScore(userState.getCurrentScore() + score);
        saveUserState(context, userState);
    }

    public static boolean isRegistered(final Context context) {
        // Anything other than "ur", including no stored value, counts as not registered.
        return PrefsHelper.getStringOrDefault(context, "rs", "unr")
                .equals("ur");
    }

    public static void saveCredentials(final Context context, final String mobile, final String token) {
        PrefsHelper.putString(context, "umn", mobile);
        PrefsHelper.putString(context, "token", token);
        PrefsHelper.putString(context, "rs", "ur");
    }

    public static void resetWizard(Context activity) {
        // Clears every preference, then restores only the onboarding flag; NEW_TASK lets a
        // non-activity context start MainActivity.
        PrefsHelper.clearAll(activity);
        PrefsHelper.putBoolean(activity, "OBRDNGCOMPLT", true);
        Intent intent = new Intent(activity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.setAction("resetWizard");
        activity.startActivity(intent);
    }

    public static boolean isAccountValidated(final Context context) {
        return PrefsHelper.getStringOrDefault(context, "as", "una")
                .equals("ua");
    }
}
