/*
 * Shows the operator logos and, on a tap, stores the matching operator code in the activity's
 * shared wizardData before opening ChargeFragment. ChargeFragment later reads that code to choose
 * between the direct-charge-type step and payment. Touches go through a GestureDetector into
 * handleOperatorTouch, and the inherited actionInProgress flag stops a second tap from opening the
 * next screen twice.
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
 * Lets the user choose a charge operator, stores its code in wizardData, then moves on to
 * ChargeFragment.
 */
public class ChargeOperatorFragment extends BottomFragment {

    /**
     * touchTracker and gestureDetector are declared further down but are only read when a touch
     * arrives, which is after onCreate has set them.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            touchTracker.setView(v);
            // Returns the detector's result, so a recognised gesture consumes the event.
            boolean result = gestureDetector.onTouchEvent(event);
            if (result)
                handleOperatorTouch(v);
            return result;
        }
    };
    private AnalyticsTracker analytics;
    private InteractionLogger touchTracker;
    private GestureDetector gestureDetector;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = new AnalyticsTracker(mainActivity);
        analytics.logActivityView("PIN Charge Page", "10");
        touchTracker = new InteractionLogger("Charge Operator");
        gestureDetector = new GestureDetector(mainActivity, touchTracker);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.base_fragment, container, false);

        // Entries are counted by map position, so every entry except the last gets the negative
        // margin, even when some views are null.
        Map<Integer, BaseItem> cards = mainActivity.buildOperatorLogoItems();
        int n = cards.size();
        int i = 1;
        for (Map.Entry<Integer, BaseItem> entry : cards.entrySet()) {
            View v = ItemViewFactory.makeView(entry.getValue(), view, inflater);
            if (v != null) {
                v.setId(entry.getKey());
                v.setOnTouchListener(touchListener);
                if (i < n) applyNegativeMargin(v);
                view.addView(v);
            }
            i++;
        }
        return view;
    }

    private void handleOperatorTouch(View v) {
        // Drops repeated taps once an operator has been chosen.
        if (actionInProgress) return;
        int i = v.getId();
        // The tapped logo is highlighted before the operator code is stored.
        fillItemViews(v, i);
        switch (i) {
            case 12:
                mainActivity.wizardData.chargeOperator = 2;
                analytics.logUserSelect("Charge Operator", "MCI");
                break;
            case 13:
                mainActivity.wizardData.chargeOperator = 1;
                analytics.logUserSelect("Charge Operator", "IRANCELL");
                break;
            case 14:
                mainActivity.wizardData.chargeOperator = 3;
                analytics.logUserSelect("Charge Operator", "RIGHTEL");
                break;
        }
        // ChargeFragment is opened after the switch whatever the id, and it reads chargeOperator
        // from wizardData.
        mainActivity.showTopFragment(new ChargeFragment());
        actionInProgress = true;
    }

}
