/*
 * Builds a vertical stack of card items from the activity and opens a card screen when one is
 * tapped. Each item view takes its map key as its view id, and a shared touch listener sends
 * gestures through a GestureDetector to handleCardTouch. The inherited actionInProgress flag
 * blocks further taps once one is handled, and onResume clears it again.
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

public class CardFragment extends BottomFragment {

    private AnalyticsTracker analytics;
    private InteractionLogger touchTracker;
    private GestureDetector gestureDetector;

    /**
     * setView runs before the detector so the logger is tied to the touched view; returning false
     * leaves the event unconsumed.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            touchTracker.setView(v);
            if (gestureDetector.onTouchEvent(event))
                handleCardTouch(v);
            return false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        analytics = new AnalyticsTracker(mainActivity);
        touchTracker = new InteractionLogger("Card Manager");
        gestureDetector = new GestureDetector(mainActivity, touchTracker);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-enables taps when the user comes back to this screen.
        actionInProgress = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.base_fragment, container, false);

        Map<Integer, BaseItem> cards = mainActivity.buildCardItems();
        int n = cards.size();
        // i counts map entries, including ones whose view is null, so the margin depends on an
        // entry's position in the map rather than on how many views were added.
        int i = 1;
        for (Map.Entry<Integer, BaseItem> entry : cards.entrySet()) {
            View v = ItemViewFactory.makeView(entry.getValue(), view, inflater);
            if (v != null) {
                v.setId(entry.getKey());
                v.setOnTouchListener(touchListener);
                // With 3 entries, the first two get the negative margin and the last does not.
                if (i < n) applyNegativeMargin(v);
                view.addView(v);
            }
            i++;
        }

        return view;
    }

    private void handleCardTouch(View v) {

        // A second tap is ignored until the flag is cleared in onResume.
        if (actionInProgress) return;
        actionInProgress = true;
        int i = v.getId();
        // item 51 is not highlighted when touched
        if (i != 51) fillItemViews(v, i);
        // Only ids 55 and 56 open another screen.
        switch (i) {
            case 55:
                mainActivity.showTopFragment(new AddCardFragment());
                break;
            case 56:
                mainActivity.showTopFragment(new BankCardFragment());
                break;
        }
    }

}
