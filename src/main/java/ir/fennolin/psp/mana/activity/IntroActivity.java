/*
 * Runs the first-launch onboarding slider, built from four layout-based slides. Done and skip both
 * store the OBRDNGCOMPLT preference as true, open LoginActivity and finish this activity, so back
 * does not return to the intro. Back instead asks for confirmation and, on yes, reopens
 * MainActivity with the closeApp action.
 */
package ir.fennolin.psp.mana.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.github.paolorotolo.appintro.AppIntro2;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.fragment.LayoutResFragment;
import ir.fennolin.psp.mana.firebase.AnalyticsTracker;
import ir.fennolin.psp.mana.util.DialogHelper;
import ir.fennolin.psp.mana.util.PrefsHelper;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class IntroActivity extends AppIntro2 {

    @Override
    public void init(Bundle savedInstanceState) {
        // Slides appear in the order they are added, so the intro_slide_04 layout is shown second.
        addSlide(LayoutResFragment.newInstance(R.layout.intro_slide_01));
        addSlide(LayoutResFragment.newInstance(R.layout.intro_slide_04));
        addSlide(LayoutResFragment.newInstance(R.layout.intro_slide_02));
        addSlide(LayoutResFragment.newInstance(R.layout.intro_slide_03));
        setVibrate(false);
        // The intensity setting has no effect while vibration is turned off on the line above.
        setVibrateIntensity(30);
        showStatusBar(false);
        new AnalyticsTracker(this).logActivityView("Intro Page", "3");
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onNextPressed() {
    }

    @Override
    public void onDonePressed() {
        // The completion flag is stored before navigating, so later launches can skip the intro.
        PrefsHelper.putBoolean(this, "OBRDNGCOMPLT", true);
        Intent loginActivityIntent = new Intent(IntroActivity.this, LoginActivity.class);
        startActivity(loginActivityIntent);
        finish();
    }

    @Override
    public void onSkipPressed() {
        // Skip goes through exactly the same completion path as done.
        onDonePressed();
    }

    @Override
    public void onSlideChanged() {
    }

    @Override
    @SuppressLint("InflateParams")
    public void onBackPressed() {
        // The "no" button has no listener, so it only closes the dialog.
        DialogHelper.showCustomDialog(IntroActivity.this,
                getString(R.string.exit), getString(R.string.want_exit),
                null, true, false, null, getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent mainActivityIntent = new Intent(IntroActivity.this, MainActivity.class);
                        // CLEAR_TOP drops the activities above MainActivity, and the closeApp
                        // action asks MainActivity to shut the app.
                        mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mainActivityIntent.setAction("closeApp");
                        startActivity(mainActivityIntent);
                    }
                }, getString(R.string.no), null, null, null);
    }
}
