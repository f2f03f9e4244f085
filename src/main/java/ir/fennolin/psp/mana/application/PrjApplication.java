/*
 * Initialises process-wide services when the app starts: crash reporting, an activity tracker, the
 * database, the default font, optional ACRA error reports, Adjust attribution and OneSignal push.
 * It also keeps the application context in a static field that other classes read through
 * getAppContext. The order in onCreate matters. The context is stored before initAcra runs,
 * because initAcra reads ApiEndpoints.errorLogPath, and loading ApiEndpoints calls getAppContext
 * to read preferences.
 */
package ir.fennolin.psp.mana.application;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.crashlytics.android.Crashlytics;
import com.onesignal.OneSignal;

import io.fabric.sdk.android.Fabric;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.dao.DbManager;
import ir.fennolin.psp.mana.oneSignal.NotificationOpenedHandler;
import ir.fennolin.psp.mana.oneSignal.NotificationReceivedHandler;
import ir.fennolin.psp.mana.util.PrefsHelper;
import ir.fennolin.psp.mana.util.UserStateStore;

import org.acra.ACRA;
import org.acra.config.ConfigurationBuilder;
import org.acra.sender.HttpSender;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class PrjApplication extends Application {
    /**
     * Stays null until onCreate runs, so getAppContext returns null if it is called any earlier.
     */
    private static Context appContext;
    public static ActivityTracker activityTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        // Must come before initAcra below, which causes ApiEndpoints to load and read preferences
        // through this context.
        PrjApplication.appContext = getApplicationContext();
        activityTracker = new ActivityTracker();
        registerActivityLifecycleCallbacks(activityTracker);
        DbManager.setupDatabase(getApplicationContext());

        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/IRANSansMobile(FaNum).ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );
        // ACRA is only set up when UserStateStore reports a registered user. Otherwise no error
        // reporting is initialised for this process start.
        if (UserStateStore.isRegistered(this))
            initAcra();
        // Configures Adjust for its production environment.
        AdjustConfig adjConfig = new AdjustConfig(this, "YOUR_ADJUST_APP_TOKEN", AdjustConfig.ENVIRONMENT_PRODUCTION);
        adjConfig.setAppSecret(AppSecret.secretPartOne, AppSecret.secretPartTwo, AppSecret.secretPartThree, AppSecret.secretPartFour, AppSecret.secretPartFive);
        Adjust.onCreate(adjConfig);
        // Adjust is told about resumes and pauses through the callbacks class below.
        registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());
        // Notifications that arrive while the app is in the foreground are shown as system
        // notifications. The device is unsubscribed when the user disables notifications.
        OneSignal.startInit(this).inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification).unsubscribeWhenNotificationsAreDisabled(true).setNotificationOpenedHandler(
                new NotificationOpenedHandler())
                .setNotificationReceivedHandler(new NotificationReceivedHandler())
                .init();
    }

    public static Context getAppContext() {
        return PrjApplication.appContext;
    }


    /**
     * Sends crash reports as JSON to the error-log endpoint, using basic auth whose login is the
     * stored "umn" value and whose password is the stored "token" value.
     */
    public void initAcra() {
        final ConfigurationBuilder builder = new ConfigurationBuilder(this);
        builder.setFormUri(ApiEndpoints.errorLogPath);
        builder.setReportType(HttpSender.Type.JSON);
        builder.setFormUriBasicAuthLogin(PrefsHelper.getString(this, "umn"));
        builder.setFormUriBasicAuthPassword(PrefsHelper.getString(this, "token"));
        ACRA.init(this, builder);
    }

    /**
     * Only resume and pause do anything, and each one forwards directly to Adjust. The remaining
     * lifecycle hooks are left empty.
     */
    private static final class AdjustLifecycleCallbacks implements ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }
}
