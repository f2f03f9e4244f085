/*
 * Builds the data-package rows from items supplied by the main activity and turns a recognized tap
 * into a selection. Each row's touches go to a GestureDetector backed by an InteractionLogger, and
 * only a detected gesture calls selectPackage. selectPackage writes a charge type and duration
 * into the activity's shared wizardData and shows the next fragment. The inherited
 * actionInProgress flag stops a second selection from running once one has started.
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
 * Lists the data-package durations. A tap records the choice in wizardData and moves on to
 * InternetPackageFragment.
 */
public class DataPackageFragment extends BottomFragment {
    private GestureDetector gestureDetector;
    private InteractionLogger tracker;
    private AnalyticsTracker analytics;
    /**
     * The logger is told which row is being touched before the detector sees the event. The event
     * counts as consumed only when the detector reports a gesture.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            tracker.setView(view);

            boolean response = gestureDetector.onTouchEvent(event);

            if (response)
                selectPackage(view);
            return response;
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = new AnalyticsTracker(mainActivity);
        analytics.logActivityView("Data Package Page", "20");
        tracker = new InteractionLogger("Data Package");
        // The detector is created here so it exists before onCreateView attaches the touch
        // listener.
        gestureDetector = new GestureDetector(mainActivity, tracker);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.base_fragment, container, false);
        Map<Integer, BaseItem> listItems = mainActivity.buildDataPackageItems();
        int size = listItems.size();
        int counter = 1;
        View linearLayout;

        // Each row except the last gets the negative margin. For example, with three items,
        // counter values 1 and 2 are below size 3 and get it. Entries that produce no view still
        // advance counter.
        for (Map.Entry<Integer, BaseItem> entry : listItems.entrySet()) {

            linearLayout = ItemViewFactory.makeView(entry.getValue(), rootView, inflater);
            if (linearLayout != null) {
                // The map key becomes the view id, and selectPackage switches on that id.
                linearLayout.setId(entry.getKey());
                linearLayout.setOnTouchListener(this.touchListener);
                if (counter < size) {
                    applyNegativeMargin(linearLayout);
                }
                rootView.addView(linearLayout);
            }
            counter++;
        }
        return rootView;
    }

    private void selectPackage(View view) {
        if (!actionInProgress) {
            int viewId = view.getId();

            fillItemViews(view, viewId);

            // chargeType is set for every choice, including ids that match no case below. Those
            // ids leave dataDuration unchanged but still open InternetPackageFragment.
            mainActivity.wizardData.chargeType = 30;

            switch (viewId) {
                case 75:

                    analytics.logUserSelect("Data Package", "Daily");

                    mainActivity.wizardData.dataDuration = 16;

                    break;
                case 77:

                    analytics.logUserSelect("Data Package", "Monthly");
                    mainActivity.wizardData.dataDuration = 30;
                    break;
                case 76:

                    analytics.logUserSelect("Data Package", "yearly");
                    mainActivity.wizardData.dataDuration = 365;
                    break;
            }

            mainActivity.showTopFragment(new InternetPackageFragment());

        }
        // The flag is set even when the branch above was skipped, so after the first selection
        // this method does nothing more.
        actionInProgress = true;
    }
}
