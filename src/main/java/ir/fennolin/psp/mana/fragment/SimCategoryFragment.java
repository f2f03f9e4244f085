/*
 * Lists SIM card categories as tappable items that lead to DataPackageFragment. onCreateView
 * inflates one view per entry of mainActivity.buildDataPackageTypeItems and uses each map key as
 * that view's id. Every touch passes through a GestureDetector driven by InteractionLogger, and a
 * recognised gesture runs onItemTouched, which writes the choice for that view id into
 * mainActivity.wizardData.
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

/**
 * Builds one view per category item from mainActivity. A recognised tap sets the charge details
 * and opens DataPackageFragment.
 */
public class SimCategoryFragment extends BottomFragment {

    private InteractionLogger tracker;
    private GestureDetector gestureDetector;
    private AnalyticsTracker firebaseTracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firebaseTracker = new AnalyticsTracker(mainActivity);
        firebaseTracker.logActivityView("Sim Card Category Page", "29");

        tracker = new InteractionLogger("Sim Card Category");
        gestureDetector = new GestureDetector(mainActivity, tracker);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup container1 = (ViewGroup) inflater.inflate(R.layout.base_fragment, container, false);

        Map<Integer, BaseItem> items = mainActivity.buildDataPackageTypeItems();
        int length = items.size();
        // counter is 1-based, so counter < length fails only for the last map entry. It also
        // advances when makeView returns null, so a null last view leaves the previous visible
        // view with the negative margin.
        int counter = 1;
        for (Map.Entry<Integer, BaseItem> entry : items.entrySet()) {
            View view;
            view = ItemViewFactory.makeView(entry.getValue(), container1, inflater);
            if (view != null) {
                view.setId(entry.getKey());                                 // set item id

                view.setOnTouchListener(touchListener);                     // set item touch listener

                if (counter < length) applyNegativeMargin(view);  // don't change last item margin

                container1.addView(view);
            }
            ++counter;
        }

        return container1;
    }


    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean result;
            tracker.setView(v);
            // The tracker is given the current item before the event reaches the detector.
            // Returning the detector's result passes unconsumed touches on.
            result = gestureDetector.onTouchEvent(event);


            if (result)
                onItemTouched(v);
            return result;
        }
    };

    private void onItemTouched(View v) {

        // Blocks repeated taps once a selection has opened DataPackageFragment.
        if (actionInProgress) return;
        int id = v.getId();
        fillItemViews(v, id);
        // chargeType is 30 for every category; only dataCategory depends on the id.
        mainActivity.wizardData.chargeType = 30;
        // Any other id still opens DataPackageFragment, with dataCategory left unchanged.
        switch (id) {
            case 72:
                firebaseTracker.logUserSelect("SIM Category", "Credit");
                mainActivity.wizardData.dataCategory = "pre-paid";
                break;
            case 73:
                firebaseTracker.logUserSelect("SIM Category", "Post Paid");
                mainActivity.wizardData.dataCategory = "post-paid";
                break;

            case 74:
                firebaseTracker.logUserSelect("SIM Category", "Rightel Data");
                mainActivity.wizardData.dataCategory = "data";
                break;
        }

        mainActivity.showTopFragment(new DataPackageFragment());
        actionInProgress = true;
    }
}
