/*
 * Shows the bank-account actions built by mainActivity.buildAccountItems. Each view forwards its
 * touches to a GestureDetector, and a recognised gesture calls handleFeatureClick to open the
 * matching screen. Feature availability comes from wizardData.activeFeatureModel, and when that
 * model is absent every action is allowed. actionInProgress stops a second screen from opening; it
 * is cleared in onResume or when a disabled feature is refused.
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
import ir.fennolin.psp.mana.model.ActiveFeatureListModel;
import ir.fennolin.psp.mana.util.DialogHelper;

import java.util.Map;

public class BankAccountFragment extends BottomFragment {

    private GestureDetector gestureDetector;
    private InteractionLogger gestureListener;
    private AnalyticsTracker analytics;

    /**
     * setView runs before the event is passed on, so the listener knows which view was touched.
     * Returning false leaves normal touch handling to the view. Whether onTouchEvent returns true
     * depends on InteractionLogger's callbacks.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            gestureListener.setView(v);
            if (gestureDetector.onTouchEvent(event)) {
                handleFeatureClick(v);
            }
            return false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = new AnalyticsTracker(mainActivity);
        gestureListener = new InteractionLogger("Bank Account Actions");
        gestureDetector = new GestureDetector(mainActivity, gestureListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared when the fragment resumes, so the actions can be tapped again after returning
        // here.
        actionInProgress = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.base_fragment, container, false);
        Map<Integer, BaseItem> items = mainActivity.buildAccountItems();
        int totalItems = items.size();
        // index counts every map entry, including ones whose view is null. With 3 entries, the
        // views at indexes 1 and 2 get the negative margin and the one at index 3 does not.
        int index = 1;
        for (Map.Entry<Integer, BaseItem> entry : items.entrySet()) {
            View view = ItemViewFactory.makeView(entry.getValue(), rootView, inflater);
            if (view != null) {
                view.setId(entry.getKey());
                view.setOnTouchListener(touchListener);
                if (index < totalItems) {
                    applyNegativeMargin(view);
                }
                rootView.addView(view);
            }
            index++;
        }
        return rootView;
    }

    private void handleFeatureClick(View view) {
        ActiveFeatureListModel features = null;
        if (mainActivity.wizardData.activeFeatureModel != null) {
            features = mainActivity.wizardData.activeFeatureModel.getFeatures();
        }
        // For an id that matches neither case, the flag stays set until onResume.
        if (!actionInProgress) {
            actionInProgress = true;
            int id = view.getId();

            switch (id) {

                // Opens the balance screen and sets currentOperation to 110 only when the feature
                // is not disabled. The toast shows the server-provided message otherwise.
                case 110:
                    if (features == null || !features.getCard_balance().isDisabled()) {
                        fillItemViews(view, id);
                        mainActivity.wizardData.currentOperation = 110;
                        mainActivity.showTopFragment(new AccountBalanceFragment());
                    } else {
                        DialogHelper.showToast(features.getCard_balance().getMessage(), mainActivity);
                        // Cleared here so another action can be tapped after the refusal toast.
                        actionInProgress = false;
                    }

                    break;

                case 111:
                    if (features == null || !features.getCard_transfer().isDisabled()) {
                        fillItemViews(view, id);
                        // The card-transfer action records currentOperation as 90, not the view's
                        // id of 111.
                        mainActivity.wizardData.currentOperation = 90;
                        mainActivity.showTopFragment(new CardToCardFragment());
                    } else {
                        DialogHelper.showToast(features.getCard_transfer().getMessage(), mainActivity);
                        actionInProgress = false;
                    }

                    break;
            }
        }
    }
}
