/*
 * Shows the About screen: it displays the installed version and wires the contact items to
 * external apps. onCreateView inflates the layout, fills in the version text and calls
 * setupClickListeners. That method attaches one click handler per item, each launching an intent:
 * a Telegram channel, an Instagram profile, two websites and the phone dialer. Most handlers catch
 * the case where no app can handle the intent, so a tap does nothing instead of crashing.
 */
package ir.fennolin.psp.mana.fragment;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.firebase.AnalyticsTracker;
import ir.fennolin.psp.mana.util.DialogHelper;

public class AboutFragment extends BottomFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Logs a screen view under this page name and identifier each time the fragment is
        // created.
        new AnalyticsTracker(mainActivity).logActivityView("About Page", "6");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup mainLayout = (ViewGroup) inflater.inflate(R.layout.about_us_fragment, container, false);
        TextView versionInfoTextView = (TextView) mainLayout.findViewById(R.id.version_info);
        // Shown when the package lookup fails.
        String versionName = "0.00";
        try {
            versionName = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        // The version line is the about_us_part4 string, a space, then the version name.
        versionInfoTextView.setText(mainActivity.getResources().getString(R.string.about_us_part4) + " " + versionName);
        setupClickListeners(mainLayout);
        return mainLayout;
    }

    public void setupClickListeners(View view) {
        TextView aboutUsTextView = (TextView) view.findViewById(R.id.about_us_textView);
        LinearLayout telegramLayout = (LinearLayout) view.findViewById(R.id.telegram);
        // Opens the channel through the tg scheme. If no installed app handles it, a toast reports
        // that the app was not found.
        telegramLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=example_channel"));
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    DialogHelper.showToast(getString(R.string.app_not_found), mainActivity);
                }
            }
        });
        LinearLayout instagramLayout = (LinearLayout) view.findViewById(R.id.instagram);
        // First aims the intent at the Instagram app by package name. If that app is missing, it
        // retries with an unpinned view intent that a browser can handle.
        instagramLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Uri uri = Uri.parse("http://instagram.com/_u/example_account");
                Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);
                likeIng.setPackage("com.instagram.android");
                try {
                    startActivity(likeIng);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://instagram.com/example_account")));
                }
            }
        });
        LinearLayout manaPayLayout = (LinearLayout) view.findViewById(R.id.manapay_page);
        // Opens a fixed website. If no app can handle it, the tap does nothing.
        manaPayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent mIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://company.example"));
                    startActivity(mIntent);
                } catch (ActivityNotFoundException e) {
                }
            }
        });
        TextView shaparakWeb = (TextView) view.findViewById(R.id.shaparak_web);
        // Opens another fixed website, and also does nothing when no app can handle it.
        shaparakWeb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent mIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://shaparak.ir"));
                    startActivity(mIntent);
                } catch (ActivityNotFoundException e) {
                }
            }
        });
        LinearLayout manaPhone = (LinearLayout) view.findViewById(R.id.mana_phone);
        manaPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                callCenter();
            }
        });
    }

    /**
     * Uses ACTION_DIAL, which only opens the dialer with the number filled in and does not place
     * the call. Any exception is swallowed.
     */
    public void callCenter() {
        Uri uri;
        try {
            uri = Uri.parse("tel:" + "0210000000");
            startActivity(new Intent(Intent.ACTION_DIAL, uri));
        } catch (Exception e) {
        }
    }

}
