/*
 * Shows the charities as item views and opens CharityAmountFragment after storing the chosen one
 * in mainActivity.wizardData.charity. If wizardData.charityList is already set, the list comes
 * from there. Otherwise it is fetched through CharityApi under a cancellable progress dialog,
 * cached in wizardData, and drawn into the root view when the response arrives. Taps reach
 * onCharityItemClicked through touchListener and gestureDetector. The inherited actionInProgress
 * flag, cleared in onResume, guards them.
 */
package ir.fennolin.psp.mana.fragment;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.VolleyError;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.api.CharityApi;
import ir.fennolin.psp.mana.data.dto.BaseItem;
import ir.fennolin.psp.mana.data.dto.ItemViewFactory;
import ir.fennolin.psp.mana.firebase.AnalyticsTracker;
import ir.fennolin.psp.mana.gesture.InteractionLogger;
import ir.fennolin.psp.mana.callback.ToggleCallbacks;
import ir.fennolin.psp.mana.model.CharityList;
import ir.fennolin.psp.mana.networking.volley.VolleyCallback;
import ir.fennolin.psp.mana.util.ApiUtils;
import ir.fennolin.psp.mana.util.DialogHelper;

import java.util.Map;

public class CharityListFragment extends BottomFragment {
    /**
     * Item map built from the charity list. Its keys become the view ids that onCharityItemClicked
     * switches on.
     */
    Map<Integer, BaseItem> charityItems;

    private GestureDetector gestureDetector;
    private InteractionLogger tracker;
    private AnalyticsTracker analytics;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = new AnalyticsTracker(mainActivity);
        tracker = new InteractionLogger("Charity");
        gestureDetector = new GestureDetector(mainActivity, tracker);
    }

    @Override
    public void onResume() {
        super.onResume();
        actionInProgress = false;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.base_fragment, container, false);

        // A list cached by an earlier visit or response is drawn at once, with no request.
        if (mainActivity.wizardData.charityList != null) {
            charityItems = mainActivity.buildCharityItems(mainActivity.wizardData.charityList);
            addCharityItems(rootView, inflater);
        } else {
            // Captures rootView and inflater, so views can be added after onCreateView has already
            // returned the root without them.
            VolleyCallback charityListCallback = new VolleyCallback() {
                @Override
                public void onSuccess(Object result) {
                    handleCharityList((CharityList) result);
                }

                @Override
                public void onError(VolleyError error) {
                    // On failure, a message derived from the Volley error is shown as a toast.
                    DialogHelper.showToast(ApiUtils.getErrorMessage(mainActivity, error), mainActivity);
                }

                public void handleCharityList(CharityList charityList) {
                    // Closes both dialog kinds before the list is used.
                    DialogHelper.dismissCancelDialog();
                    DialogHelper.dismissProgressDialog();
                    // Caching the list sends the next visit down the branch above, with no
                    // request.
                    mainActivity.wizardData.charityList = charityList.getCharities();
                    charityItems = mainActivity.buildCharityItems(mainActivity.wizardData.charityList);
                    // The response can arrive after the fragment is detached. Items are still
                    // built and cached, but views are added only while it is attached.
                    if (isAdded()) {
                        addCharityItems(rootView, inflater);
                    }
                }

            };
            CharityApi.fetchCharities(mainActivity, charityListCallback);

            // onEnable cancels the pending request and calls onRetry; onDisable only
            // closes the dialog.
            DialogHelper.showProgressDialog(mainActivity, true, getString(R.string.please_wait), new ToggleCallbacks() {
                @Override
                public void onEnable() {
                    CharityApi.cancelRequests(mainActivity);
                    onRetry();
                }

                @Override
                public void onDisable() {
                    DialogHelper.dismissProgressDialog();
                }
            });
        }

        return rootView;
    }

    private void onCharityItemClicked(View view) {
        if (actionInProgress) return;
        actionInProgress = true;
        int id = view.getId();
        // fillItemViews runs for every id before the switch.
        fillItemViews(view, id);
        // Ids 92 to 96 select list positions 0 to 4, and 98 selects position 6. Id 97 stores no
        // charity and opens MahakFragment instead. Position 5 is never read here, and tapping 98
        // needs a list of at least seven entries.
        switch (id) {
            case 92:
                mainActivity.wizardData.charity = mainActivity.wizardData.charityList.get(0);
                mainActivity.showTopFragment(new CharityAmountFragment());
                break;
            case 93:
                mainActivity.wizardData.charity = mainActivity.wizardData.charityList.get(1);
                mainActivity.showTopFragment(new CharityAmountFragment());
                break;
            case 94:
                mainActivity.wizardData.charity = mainActivity.wizardData.charityList.get(2);
                mainActivity.showTopFragment(new CharityAmountFragment());
                break;
            case 95:
                mainActivity.wizardData.charity = mainActivity.wizardData.charityList.get(3);
                mainActivity.showTopFragment(new CharityAmountFragment());
                break;
            case 96:
                mainActivity.wizardData.charity = mainActivity.wizardData.charityList.get(4);
                mainActivity.showTopFragment(new CharityAmountFragment());
                break;
            case 97:
                mainActivity.showTopFragment(new MahakFragment());
                break;
            case 98:
                mainActivity.wizardData.charity = mainActivity.wizardData.charityList.get(6);
                mainActivity.showTopFragment(new CharityAmountFragment());
                break;
        }
    }

    private void addCharityItems(ViewGroup root, LayoutInflater inflater) {
        // Every view except the one at the last map position gets the negative margin. i advances
        // even for entries that makeView turns into null.
        int i = 1;
        int size = charityItems.size();
        for (Map.Entry<Integer, BaseItem> item : charityItems.entrySet()) {
            View view = ItemViewFactory.makeView(item.getValue(), root, inflater);
            if (view != null) {
                view.setId(item.getKey());
                view.setOnTouchListener(touchListener);

                if (i < size) {
                    applyNegativeMargin(view);
                }

                root.addView(view);
            }
            i++;
        }
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // Records the touched view before the detector runs. The listener returns false, so
            // the event is left unconsumed.
            tracker.setView(view);
            if (gestureDetector.onTouchEvent(event)) {
                onCharityItemClicked(view);
            }
            return false;
        }
    };
}
