/*
 * Wraps FirebaseAnalytics to log two kinds of interaction, screen views and user selections, both
 * as the SELECT_CONTENT event carrying a name and an id. The two kinds differ only in the
 * CONTENT_TYPE string, so analysis has to filter on that string to tell them apart.
 */
package ir.fennolin.psp.mana.firebase;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsTracker {
    private FirebaseAnalytics analytics;

    /**
     * An Activity overload sits alongside the Context one, and both obtain the same
     * FirebaseAnalytics instance.
     */
    public AnalyticsTracker(Activity context) {
        analytics = FirebaseAnalytics.getInstance(context);
    }

    public AnalyticsTracker(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
    }

    public void logActivityView(String name, String id) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Activity Screen View");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    public void logUserSelect(String name, String id) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "User Select");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, id);
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }
}
