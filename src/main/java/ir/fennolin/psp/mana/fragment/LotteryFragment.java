/*
 * Builds the lottery menu with one view per entry of mainActivity.buildServicesItems, stacked into
 * the base layout, each view's id set to its map key. Touches go to a GestureDetector whose
 * listener is an InteractionLogger, and the logger is given the touched view first. When the
 * detector reports the event handled, openItem checks the network and the actionInProgress flag
 * and opens the fragment that matches the view id.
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
import ir.fennolin.psp.mana.gesture.InteractionLogger;
import ir.fennolin.psp.mana.util.DialogHelper;
import ir.fennolin.psp.mana.util.NetworkUtils;

import java.util.Map;

public class LotteryFragment extends BottomFragment {

    private GestureDetector gestureDetector;
    private InteractionLogger tracker;


    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            tracker.setView(view);
            if (gestureDetector.onTouchEvent(event)) {
                openItem(view);
            }
            // Returns false so the touch is not consumed and the view's own handling still runs.
            return false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracker = new InteractionLogger("Lottery");
        gestureDetector = new GestureDetector(mainActivity, tracker);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.base_fragment, container, false);

        Map<Integer, BaseItem> items = mainActivity.buildServicesItems();

        // count starts at 1 and advances for every entry, so each view except the one for the last
        // map entry gets a negative margin. With 4 entries, the first three get it.
        int itemSize = items.size();
        int count = 1;
        for (Map.Entry<Integer, BaseItem> item : items.entrySet()) {
            View view = ItemViewFactory.makeView(item.getValue(), root, inflater);
            // makeView may return null; that entry adds no view but is still counted.
            if (view != null) {
                view.setId(item.getKey());
                view.setOnTouchListener(touchListener);
                if (count < itemSize)
                    applyNegativeMargin(view);

                root.addView(view);
            }
            count++;
        }

        return root;
    }

    private void openItem(View view) {
        // An offline tap only shows a toast and leaves actionInProgress as it was.
        if (NetworkUtils.isConnected(mainActivity)) {
            if (actionInProgress)
                return;
            actionInProgress = true;

            // The id was set from the buildServicesItems key in onCreateView, which is what lets
            // the switch below pick the target.
            int itemId = view.getId();
            fillItemViews(view, itemId);

            // These cases must match the keys returned by buildServicesItems.
            switch (itemId) {
                case 40:
                    mainActivity.showTopFragment(new LevelListFragment());
                    break;
                case 41:
                    mainActivity.showTopFragment(new UserRewardFragment());
                    break;
                case 42:
                    mainActivity.showTopFragment(new ChallengesFragment());
                    break;
                case 43:
                    mainActivity.showTopFragment(new GuideRewardFragment());
                    break;
                case 44:
                    mainActivity.showTopFragment(new HelpFragment());
                    break;
                case 46:
                    mainActivity.showTopFragment(new ManaCodeFragment());
                    break;
                case 47:
                    mainActivity.showTopFragment(new CampaignFragment());
                    break;
                // For example, the view built for key 51 opens InvitationFragment.
                case 51:
                    mainActivity.showTopFragment(new InvitationFragment());
                    break;
                case 109:
                    mainActivity.showTopFragment(new WinnersListFragment());
                    break;
            }

        } else {
            String message = getString(R.string.error_internet_access);
            DialogHelper.showToast(message, mainActivity);

        }
    }


}
