/*
 * Shows a list of charity options and sends the chosen one to CharityAmountFragment. The items
 * come from mainActivity.buildCharityListItems over the options of entry 5 of
 * wizardData.charityList, one view per map entry with the key as its view id. Taps pass through a
 * GestureDetector whose listener is an InteractionLogger. selectCharity then stores the chosen
 * option in wizardData.charity before opening the next fragment. actionInProgress blocks further
 * taps until onResume clears it.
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
import ir.fennolin.psp.mana.model.CharityModel;

import java.util.Map;

public class MahakFragment extends BottomFragment {


    private GestureDetector gestureDetector;
    private InteractionLogger tracker;
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            tracker.setView(view);
            if (gestureDetector.onTouchEvent(event)) {
                // Called only when the detector reports the event handled; the handler returns
                // false so the view still gets the touch.
                selectCharity(view);
            }
            return false;
        }
    };
    private AnalyticsTracker firebaseTracker;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        firebaseTracker = new AnalyticsTracker(mainActivity);
        tracker = new InteractionLogger("Mahak");
        gestureDetector = new GestureDetector(mainActivity, tracker);

    }


    @Override
    public void onResume() {
        super.onResume();
        // Cleared on every resume, so a tap works again after returning from
        // CharityAmountFragment.
        actionInProgress = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.base_fragment, container, false);
        // Needs wizardData.charityList to hold at least six entries, because List.get throws for a
        // missing index.
        Map<Integer, BaseItem> items = mainActivity.buildCharityListItems(mainActivity.wizardData.charityList.get(5).getOptions());

        int itemSize = items.size();
        int count = 1;
        for (Map.Entry<Integer, BaseItem> item : items.entrySet()) {
            View view = ItemViewFactory.makeView(item.getValue(), root, inflater);
            if (view != null) {
                view.setId(item.getKey());
                view.setOnTouchListener(touchListener);
                // Every view except the one for the last map entry gets a negative margin, because
                // count runs from 1 up to the map size.
                if (count < itemSize)
                    applyNegativeMargin(view);

                root.addView(view);
            }
            count++;
        }

        return root;
    }

    private void selectCharity(View view) {
        if (actionInProgress)
            return;

        actionInProgress = true;

        CharityModel field;

        int itemId = view.getId();

        // The same entry the list was built from in onCreateView, so option indices line up with
        // the shown items.
        field = mainActivity.wizardData.charityList.get(5);

        fillItemViews(view, itemId);

        // View ids 99 to 103 map to option indices 0 to 4; for example, id 101 stores
        // options.get(2). Any other id stores nothing and opens nothing.
        switch (itemId) {
            case 99:
                mainActivity.wizardData.charity = field.getOptions().get(0);
                mainActivity.showTopFragment(new CharityAmountFragment());
                break;
            case 100:
                mainActivity.wizardData.charity = field.getOptions().get(1);
                mainActivity.showTopFragment(new CharityAmountFragment());
                break;
            case 101:
                mainActivity.wizardData.charity = field.getOptions().get(2);
                mainActivity.showTopFragment(new CharityAmountFragment());
                break;
            case 102:
                mainActivity.wizardData.charity = field.getOptions().get(3);
                mainActivity.showTopFragment(new CharityAmountFragment());
                break;
            case 103:
                mainActivity.wizardData.charity = field.getOptions().get(4);
                mainActivity.showTopFragment(new CharityAmountFragment());
                break;
        }
    }

}
