/*
 * Every item view in the menu gets its map key as id and shares one touch listener. That listener
 * tells an InteractionLogger which view is touched, then feeds the event to a GestureDetector
 * built on that logger. When the detector reports a handled gesture, the view id picks an
 * operation, which updates mainActivity.wizardData and shows the next fragment through
 * showTopFragment. The actionInProgress flag blocks a second dispatch, and
 * wizardData.activeFeatureModel, when present, can turn certain operations into a toast instead.
 */
package ir.fennolin.psp.mana.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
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
import ir.fennolin.psp.mana.util.InputValidator;
import ir.fennolin.psp.mana.util.PrefsHelper;

import java.util.Map;

/**
 * Builds the main menu from mainActivity.buildChargeTypeItems() and routes a detected gesture on an item
 * to its operation screen.
 */
public class MainMenuFragment extends BottomFragment {


    /**
     * Built in onCreate on top of gestureListener, so its verdicts come from that listener.
     */
    private GestureDetector gestureDetector;
    /**
     * Shared by every item; touchListener must call setView before passing each event so the
     * listener knows which view it came from.
     */
    private InteractionLogger gestureListener;
    private AnalyticsTracker analytics;



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created once per fragment and reused for every selection log.
        analytics = new AnalyticsTracker(mainActivity);
        gestureListener = new InteractionLogger("Operation Type");
        gestureDetector = new GestureDetector(mainActivity, gestureListener);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.base_fragment, container, false);
            // Unlike the money-transfer form, every child here gets the negative margin, including
            // the last.
            Map<Integer, BaseItem> items = mainActivity.buildChargeTypeItems();
            for (Map.Entry<Integer, BaseItem> item : items.entrySet()) {
            View child = ItemViewFactory.makeView(item.getValue(), root, inflater);
                if (child != null) {
                    child.setId(item.getKey());
                    // The touchListener field is initialized at construction, so it is already set
                    // when the views are built.
                    child.setOnTouchListener(touchListener);
                    applyNegativeMargin(child);
                    root.addView(child);
                }
            }
        return root;
    }

    /**
     * The detector's result is returned, so events it does not handle are left to the view's other
     * handling.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override public boolean onTouch(View v, MotionEvent event) {
            gestureListener.setView(v);
            // Every event the detector reports as handled triggers a dispatch; actionInProgress
            // keeps repeated ones from opening a second screen.
            boolean gestureHandled = gestureDetector.onTouchEvent(event);
            if(gestureHandled){
                handleOperationClick(v);
            }
            return gestureHandled;
        }
    };

    private void handleOperationClick(View v) {

        // Stays null when no feature model has been loaded, and then every feature check below
        // passes.
        ActiveFeatureListModel listFeatures = null;
        if (mainActivity.wizardData.activeFeatureModel != null){
             listFeatures = mainActivity.wizardData.activeFeatureModel.getFeatures();

        }

        // The switch runs only when actionInProgress was false on entry. A disabled feature clears
        // it again, so the menu still answers after its message.
        if (!actionInProgress) {
            actionInProgress = true;
            // Cases 4, 5, 8 and 117 have no feature check and always open their screen.
            switch (v.getId()) {
                case 1:
                    analytics.logUserSelect("Main Operation","Bill");
                    if (listFeatures != null && listFeatures.getBill().isDisabled()){
                        DialogHelper.showToast(listFeatures.getBill().getMessage(), mainActivity);
                        actionInProgress = false;
                        break;
                    }
                    // fillItemViews runs before showTopFragment, while this menu's views are still
                    // present, and takes the same code as the case.
                    fillItemViews(v, 1);
                    mainActivity.wizardData.currentOperation = 20;
                    mainActivity.showTopFragment(new BillTypeFragment());
                    break;

                case 2:
                    analytics.logUserSelect("Main Operation","PIN Charge");

                    if (listFeatures != null && listFeatures.getPin_charge().isDisabled()){
                        DialogHelper.showToast(listFeatures.getPin_charge().getMessage(), mainActivity);
                        actionInProgress = false;
                        break;

                    }
                    fillItemViews(v, 2);
                    // Operations 2 and 3 share currentOperation 10 and differ only in chargeType,
                    // 40 here and 30 in case 3.
                    mainActivity.wizardData.currentOperation = 10;
                    mainActivity.wizardData.chargeType = 40;
                    mainActivity.showTopFragment(new ChargeOperatorFragment());
                    break;

                case 3:
                    analytics.logUserSelect("Main Operation","Direct Charge");

                    if (listFeatures != null &&  listFeatures.getTop_up().isDisabled()){
                        DialogHelper.showToast(listFeatures.getTop_up().getMessage(), mainActivity);
                        actionInProgress = false;
                        break;

                    }
                    fillItemViews(v, 3);
                    mainActivity.wizardData.currentOperation = 10;
                    mainActivity.wizardData.chargeType = 30;
                    mainActivity.showTopFragment(new DirectChargeFragment());
                    break;

                case 4:
                    fillItemViews(v, 4);
                    analytics.logUserSelect("Main Operation","Lottery");
                    mainActivity.wizardData.currentOperation = 50;
                    mainActivity.showTopFragment(new LotteryFragment());
                    break;

                case 5:
                    fillItemViews(v, 5);
                    analytics.logUserSelect("Main Operation","Dashboard");
                    mainActivity.wizardData.currentOperation = 60;
                    mainActivity.showTopFragment(new DashboardFragment());
                    break;

                case 6:
                    analytics.logUserSelect("Main Operation","Data Package");
                    if (listFeatures != null && listFeatures.getBolt_on().isDisabled()){
                        DialogHelper.showToast(listFeatures.getBolt_on().getMessage(), mainActivity);
                        actionInProgress = false;
                        break;

                    }
                    fillItemViews(v, 6);
                    mainActivity.wizardData.currentOperation = 70;
                    mainActivity.showTopFragment(new DirectDataPackageFragment());
                    break;

                case 7:
                    analytics.logUserSelect("Main Operation","My Fast Charge");
                    if (listFeatures != null && listFeatures.getQuick_transaction().isDisabled()){
                        DialogHelper.showToast(listFeatures.getQuick_transaction().getMessage(), mainActivity);
                        actionInProgress = false;
                        break;

                    }
                    fillItemViews(v, 7);
                    mainActivity.wizardData.currentOperation = 80;
                    mainActivity.wizardData.chargeType = 30;
                    // Instead of asking the user, this case reads the phone number and amount from
                    // PrefsHelper, derives the operator from that number, and opens
                    // PaymentFragment directly.
                    mainActivity.wizardData.chargePhoneNumber = PrefsHelper.getString(mainActivity, "umn");
                    mainActivity.wizardData.chargeOperator = InputValidator.getOperatorCode(mainActivity.wizardData.chargePhoneNumber, mainActivity);
                    mainActivity.wizardData.chargeAmount = PrefsHelper.getInt(mainActivity, "FSTAMOUNT");
                    mainActivity.wizardData.directChargeType = 4;
                    mainActivity.showTopFragment(new PaymentFragment());
                    break;

                case 8:
                    fillItemViews(v, 8);
                    analytics.logUserSelect("Main Operation","Money Transfer");
                    // This case sets no currentOperation, so wizardData keeps the value from the
                    // previous operation.
                    mainActivity.showTopFragment(new BankAccountFragment());
                    break;

                case 9:
                    analytics.logUserSelect("Main Operation","Charity");
                    if (listFeatures != null && listFeatures.getCharity().isDisabled()){
                        DialogHelper.showToast(listFeatures.getCharity().getMessage(), mainActivity);
                        actionInProgress = false;
                        break;

                    }
                    fillItemViews(v, 9);
                    mainActivity.wizardData.currentOperation = 100;
                    mainActivity.showTopFragment(new CharityListFragment());
                    break;
                // The ids 113 and 117 come from the keys of the item map, like the ids 1 to 9
                // above.
                case 113:
                    analytics.logUserSelect("Main Operation","Insurance");
                    if (listFeatures != null && listFeatures.getInsurance().isDisabled()){
                        DialogHelper.showToast(listFeatures.getInsurance().getMessage(), mainActivity);
                        actionInProgress = false;
                        break;

                    }
                    fillItemViews(v, 113);
                    mainActivity.wizardData.currentOperation = 120;
                    mainActivity.showTopFragment(new InsuranceStepOneFragment());
                    break;

                case 117:
                    analytics.logUserSelect("Main Operation","Anti Virus");
                    fillItemViews(v, 117);
                    mainActivity.wizardData.currentOperation = 130;
                    mainActivity.showTopFragment(new AntiVirusFragment());
                    break;

                default:
                    break;

            }

        }
     }


}
