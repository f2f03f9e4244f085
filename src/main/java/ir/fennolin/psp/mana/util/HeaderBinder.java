/*
 * Wires the shared header of an activity: logo, back button, profile icon, title and profile
 * badge. Views are found by id, so the activity's layout must already be set before the call. The
 * main activity gets clicks routed to its own navigation methods and a badge count from cached
 * profile JSON. Four result screens and every other activity hide the profile icon and send the
 * logo to the main activity, and they differ only in how back is handled. Each click acts first
 * and then hides the keyboard.
 */
package ir.fennolin.psp.mana.util;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.activity.AccountBalanceResultActivity;
import ir.fennolin.psp.mana.activity.BillCompleteResultActivity;
import ir.fennolin.psp.mana.activity.EvoucherCompleteResultActivity;
import ir.fennolin.psp.mana.activity.MainActivity;
import ir.fennolin.psp.mana.activity.MoneyTransferResultActivity;
import ir.fennolin.psp.mana.application.ApiEndpoints;
import ir.fennolin.psp.mana.model.UserProfileInfo;

public class HeaderBinder {
    public static void setupHeader(final Activity activity) {
        ImageView imageView = activity.findViewById(R.id.logoImageView);
        ImageButton backBtn = activity.findViewById(R.id.back_btn);
        AppCompatImageView profile = activity.findViewById(R.id.profile);
        TextView title = activity.findViewById(R.id.manapay_name);
        TextView profileBadgeCount = activity.findViewById(R.id.message_badge);
        // When isDemoEnvironment is true the title turns red; otherwise the layout's color stays.
        if (ApiEndpoints.isDemoEnvironment()) {
            title.setTextColor(activity.getResources().getColor(R.color.red));
        }

        if (activity instanceof MainActivity) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) activity).goToHomePage();
                    FontUtils.hideKeyboard(v, activity);
                }
            });
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) activity).onBackPressed();
                    FontUtils.hideKeyboard(v, activity);
                }
            });
            profile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) activity).goToDashboardPage();
                    FontUtils.hideKeyboard(v, activity);
                }
            });
            // Gson returns null for a missing or empty string, so with no cached profile or no
            // badge object the badge keeps its layout text.
            String userProfileInfoStr = PrefsHelper.getString(activity, "USRINFORMATION");
            UserProfileInfo userProfileInfoModel;
            userProfileInfoModel = new Gson().fromJson(userProfileInfoStr, UserProfileInfo.class);
            if (userProfileInfoModel != null && userProfileInfoModel.getCounter_badge() != null) {
                // The count is shown as text, so a profile badge value of 3 displays "3".
                profileBadgeCount.setText(String.valueOf(userProfileInfoModel.getCounter_badge().getProfile()));
            }
        } else if (activity instanceof EvoucherCompleteResultActivity ||
                activity instanceof BillCompleteResultActivity ||
                activity instanceof MoneyTransferResultActivity ||
                activity instanceof AccountBalanceResultActivity) {
            // Result screens hide the profile shortcut, and their back press goes through
            // onBackPressed so any back override in them runs.
            profile.setVisibility(View.GONE);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, MainActivity.class);
                    // CLEAR_TOP finishes the activities above an existing MainActivity instead of
                    // stacking a new one, and the intent carries the openGuideReward action.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setAction("openGuideReward");
                    activity.startActivity(intent);
                    FontUtils.hideKeyboard(v, activity);
                }
            });
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.onBackPressed();
                    FontUtils.hideKeyboard(v, activity);
                }
            });
        } else {
            profile.setVisibility(View.GONE);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setAction("openGuideReward");
                    activity.startActivity(intent);
                    FontUtils.hideKeyboard(v, activity);
                }
            });
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Other screens close with finish directly, bypassing any onBackPressed
                    // override.
                    activity.finish();
                    FontUtils.hideKeyboard(v, activity);
                }
            });
        }
    }
}
