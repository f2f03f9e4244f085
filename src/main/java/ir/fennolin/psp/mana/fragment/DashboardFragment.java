/*
 * Builds the dashboard as a column of item views from buildProfileItems. Tapping an item opens the
 * matching top fragment: profile, transaction history, about, cards, notifications or support.
 * Each view's id is its map key, and taps pass through touchListener and gestureDetector to
 * onDashboardItemClicked. The inherited actionInProgress flag blocks further taps until onResume
 * clears it.
 */
package ir.fennolin.psp.mana.fragment;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.data.dto.BaseItem;
import ir.fennolin.psp.mana.data.dto.ItemViewFactory;
import ir.fennolin.psp.mana.firebase.AnalyticsTracker;
import ir.fennolin.psp.mana.gesture.InteractionLogger;

import java.util.Map;

public class DashboardFragment extends BottomFragment {
    private AnalyticsTracker analytics;
    private GestureDetector gestureDetector;
    private InteractionLogger tracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = new AnalyticsTracker(mainActivity);
        tracker = new InteractionLogger("Dashboard");
        gestureDetector = new GestureDetector(mainActivity, tracker);
    }

    @Override
    public void onResume() {
        super.onResume();
        actionInProgress = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.base_fragment, container, false);
        Map<Integer, BaseItem> items = mainActivity.buildProfileItems();

        // Every view except the one at the last map position gets the negative margin. i advances
        // even when makeView returns null.
        int i = 1;
        int size = items.size();
        for (Map.Entry<Integer, BaseItem> item : items.entrySet()) {
            View view = ItemViewFactory.makeView(item.getValue(), rootView, inflater);
            if (view != null) {
                view.setId(item.getKey());
                view.setOnTouchListener(touchListener);
                if (i < size) {
                    applyNegativeMargin(view);
                }
                rootView.addView(view);
            }
            i++;
        }

        return rootView;
    }

    private void onDashboardItemClicked(View view) {
        // Allows one navigation per tap. Further taps are ignored until the next onResume.
        if (actionInProgress) return;
        actionInProgress = true;
        int id = view.getId();
        // Id 51 is the only id not passed to fillItemViews, and no case below handles it.
        if (id != 51) fillItemViews(view, id);
        switch (id) {
            case 50:
                mainActivity.showTopFragment(new ProfileFragment());
                break;
            case 52:
                mainActivity.showTopFragment(new TransactionHistoryFragment());
                break;
            case 53:
                mainActivity.showTopFragment(new AboutFragment());
                break;
            case 54:
                mainActivity.showTopFragment(new CardFragment());
                break;
            case 87:
                mainActivity.showTopFragment(new NotificationListFragment());
                break;
            case 116:
                mainActivity.showTopFragment(new SupportFragment());
                break;
        }
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Records the touched view for the tracker before detection. Returning false leaves
            // the event unconsumed.
            tracker.setView(view);
            if (gestureDetector.onTouchEvent(event)) {
                onDashboardItemClicked(view);
            }
            return false;
        }
    };
}
