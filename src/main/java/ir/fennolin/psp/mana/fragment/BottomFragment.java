/*
 * Base fragment for panels that stack at the bottom of the main screen. It slides panels in and
 * out with a vertical animator sized from the screen height and the number of stacked items, and
 * it answers back presses through onRetry. Subclasses call fillItemViews to turn tagged views of a
 * finished step into summary items pushed onto the activity's stack. They call applyNegativeMargin
 * to give each item view the same bottom margin that onCreateAnimator counts into each item's
 * height. Both the animator and the back-press logic read the stack through
 * mainActivity.getStackedItems(), and the activity's counter field carries the item count from one
 * enter transition to the next.
 */
package ir.fennolin.psp.mana.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.callback.RetryCallback;
import ir.fennolin.psp.mana.data.dto.BottomFragmentBillItem;
import ir.fennolin.psp.mana.data.dto.BottomFragmentImageItem;
import ir.fennolin.psp.mana.data.dto.BottomFragmentTextItem;
import ir.fennolin.psp.mana.util.DialogHelper;
import ir.fennolin.psp.mana.util.ScreenUtils;

import java.util.Locale;
import java.util.Set;

public class BottomFragment extends ActivityAwareFragment implements RetryCallback {

    /**
     * Time in milliseconds of the last back press that found no stacked items; it starts at zero,
     * so the first such press only shows the reminder toast.
     */
    private long lastBackPressTime;
    /**
     * Elevation of the view saved when an enter-from-bottom animation starts, so it can be
     * restored when the animation ends.
     */
    private float translationZ;

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {
        // A zero resource id means the transaction asked for no animation, so no custom animator
        // is returned.
        if (nextAnim == 0) {
            return null;
        }
        Animator animator = null;
        // Current number of stacked items. It is compared below with mainActivity.counter,
        // which holds the count from the previous enter transition.
        int visibleFragmentCount = mainActivity.getStackedItems().size();
        // One stacked item takes its own height plus the item margin dimension, the same margin
        // applyNegativeMargin sets on item views, so the two must change together.
        float itemHeight = getResources().getDimensionPixelSize(R.dimen.bottom_fragment_item_height)
                + getResources().getDimensionPixelSize(R.dimen.fragment_item_negative_margin);
        // maxItems is the free space above the stacked items; for example a 1920 px screen, 100 px
        // items, 2 items, a 112 px toolbar and a 48 px status bar give 1920 - 200 - 112 - 48 =
        // 1560.
        float maxItems = calculateItemOffset(itemHeight, visibleFragmentCount);
        float offset = maxItems;
        float toValue = 0;
        // Each case picks a start value (toValue) and an end value (offset) for the vertical
        // position: exit to bottom moves from 0 down to maxItems, enter from top starts at
        // -maxItems and ends at 0, and the other two cases are shifted by one item height per item
        // the stack has lost since the last enter.
        switch (nextAnim) {
            case R.animator.fragment_exit_bottom:
                toValue = 0;
                break;
            case R.animator.fragment_exit_top:
                toValue = 0;
                // With the numbers above and counter 3 (one item fewer now), offset = 100 * (3 -
                // 2) - 1560 = -1460, so the panel moves from 0 up to -1460.
                offset = (itemHeight * (mainActivity.counter - visibleFragmentCount)) - maxItems;
                break;
            case R.animator.fragment_enter_bottom:
                offset = 0;
                // With the same numbers, toValue = 1560 - 100 * (3 - 2) = 1460, so the panel rises
                // from 1460 to 0.
                toValue = maxItems - (itemHeight * (mainActivity.counter - visibleFragmentCount));
                break;
            case R.animator.fragment_enter_top:
                offset = 0;
                toValue = -maxItems;
                break;
            default:
                offset = 0;
                toValue = 0;
                break;
        }
        // When both ends are zero, no animator is built and null is returned; this also covers the
        // default case.
        if (toValue != 0 || offset != 0) {
            // ObjectAnimator.ofFloat treats the values as start then end, so the animation runs
            // from toValue to offset on the "y" property of this fragment object over 300 ms.
            animator = ObjectAnimator.ofFloat(BottomFragment.this, "y", toValue, offset);
            animator.setDuration(300);
            // Only panels entering from the bottom are lifted to elevation 100 while they move, so
            // they draw above the items they pass; getView() can be null if the view is gone
            // before the animator runs.
            if (nextAnim == R.animator.fragment_enter_bottom) {
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        if (getView() != null) {
                            translationZ = ViewCompat.getTranslationZ(getView());
                            ViewCompat.setTranslationZ(getView(), 100);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (getView() != null) {
                            ViewCompat.setTranslationZ(getView(), translationZ);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            }
        }
        // The counter is updated only on enter, and only after both offsets are computed, so the
        // next transition compares against the count seen at this enter.
        if (enter) {
            mainActivity.counter = visibleFragmentCount;
        }
        return animator;
    }

    /**
     * Returns the height left for a panel above the stacked items: the screen height minus all
     * item heights, the toolbar and the status bar. The result can be negative when the items
     * outgrow the screen.
     */
    float calculateItemOffset(float itemHeight, int visibleFragmentCount) {
        float toolbarHeight = getResources().getDimensionPixelSize(R.dimen.toolbar_height);
        return ScreenUtils.getScreenHeight() - (itemHeight * visibleFragmentCount) - toolbarHeight - ScreenUtils.getStatusBarHeight();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registers this fragment with the activity as its back handler once the view exists.
        mainActivity.setBackHandler(this);
    }


    // Steps back to a bottom item if there is one, otherwise leaves to the home screen on a second press within two seconds.
    @Override
    public void onRetry() {
        // The keys are the fragment numbers under which fillItemViews pushed items; the first key
        // is used as a view id inside the bottom container, and that view is clicked.
        Set<Integer> bottomItems = mainActivity.getStackedItems().keySet();
        if (bottomItems.size() > 0) {
            View bottomView = mainActivity.findViewById(R.id.bottom_fragment_container);
            bottomView.findViewById(bottomItems.iterator().next()).performClick();
        } else {
            // Two presses within 2000 ms leave to the home screen; for example, a press at 10,000
            // ms followed by one at 11,500 ms passes, because 12,000 > 11,500.
            if (lastBackPressTime + 2000L > System.currentTimeMillis()) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } else if (isAdded()) {
                DialogHelper.showToast(getString(R.string.double_press_back_button), mainActivity);
            }
            // The time is stored after either branch, so each press opens a fresh two-second
            // window.
            lastBackPressTime = System.currentTimeMillis();
        }
    }

    /**
     * Each tagged view found in the step's layout becomes a summary item, built from its text, its
     * image or the wizard data, and pushed under currentFragmentNumber. The checks are
     * independent, so a layout with several tags pushes several items in the order below, and a
     * layout with none pushes nothing.
     */
    void fillItemViews(View view, int currentFragmentNumber) {
        // The step's own background is reused as the colour of some items; items that pass null
        // rely on their background resource instead.
        Drawable currentDefaultColor = view.getBackground();
        TextView textItem = (TextView) view.findViewWithTag("text_item");
        ImageView imageItem = (ImageView) view.findViewWithTag("image_item");
        TextView chargeAmountItem = (TextView) view.findViewWithTag("charge_amount_item");
        TextView newChargeAmountItem = (TextView) view.findViewWithTag("new_charge_amount_item");
        TextView chargePhoneNumberItem = (TextView) view.findViewWithTag("new_phone_item");
        EditText billNumberItem = (EditText) view.findViewWithTag("new_bill_item");
        TextView selfPhoneNumberItem = (TextView) view.findViewWithTag("self_phone_item");
        TextView newNationalIdItem = (TextView) view.findViewWithTag("level_item");
        TextView dataPackageItem = (TextView) view.findViewWithTag("data_package_item");
        TextView dataPackagePrice = (TextView) view.findViewWithTag("data_pack_price");
        TextView billedPhoneNumberItem = (TextView) view.findViewWithTag("phone_bill_item");
        TextView nationalIdItem = (TextView) view.findViewWithTag("phone_bill_detail_item");
        TextView charityAmountItem = (TextView) view.findViewWithTag("charity_amount_item");
        TextView newCharityAmountItem = (TextView) view.findViewWithTag("new_charity_amount_item");
        TextView moneyTransferItem = (TextView) view.findViewWithTag("money_transfer_step_one");
        TextView insuranceTitle = (TextView) view.findViewWithTag("insurance_title");
        TextView antivirusName = (TextView) view.findViewWithTag("antivirus_name");
        if (textItem != null) {
            mainActivity.pushItem(currentFragmentNumber, new BottomFragmentTextItem(mainActivity, R.drawable.transparent_bg, currentDefaultColor, textItem.getText().toString()));
        }
        if (imageItem != null) {
            mainActivity.pushItem(currentFragmentNumber, new BottomFragmentImageItem(mainActivity, R.drawable.transparent_bg, currentDefaultColor, imageItem.getDrawable()));
        }
        if (chargeAmountItem != null) {
            mainActivity.pushItem(currentFragmentNumber, new BottomFragmentTextItem(mainActivity, mainActivity.getChargeAmountBottomBackground(), null, chargeAmountItem.getText().toString()));
        }
        if (newChargeAmountItem != null) {
            // The stored amount is divided by 10 and grouped with Locale.US so the digits stay
            // Latin; for example, 50000 becomes "5,000".
            mainActivity.pushItem(currentFragmentNumber, new BottomFragmentTextItem(mainActivity, mainActivity.getChargeAmountBottomBackground(), null, getString(R.string.item_charge_amount_any,
                    String.format(Locale.US, "%,d", (mainActivity.wizardData.chargeAmount / 10)))));
        }
        if (chargePhoneNumberItem != null) {
            // An empty field falls back to the number held in wizardData.
            if (!TextUtils.isEmpty(chargePhoneNumberItem.getText().toString()))
                mainActivity.pushItem(currentFragmentNumber, new BottomFragmentTextItem(mainActivity, mainActivity.getOperatorBackground(mainActivity.wizardData.chargeOperator), null, chargePhoneNumberItem.getText().toString()));
            else
                mainActivity.pushItem(currentFragmentNumber, new BottomFragmentTextItem(mainActivity, mainActivity.getOperatorBackground(mainActivity.wizardData.chargeOperator), null, mainActivity.wizardData.chargePhoneNumber));
        }
        if (selfPhoneNumberItem != null) {
            mainActivity.pushItem(currentFragmentNumber, new BottomFragmentTextItem(mainActivity, R.drawable.transparent_bg, currentDefaultColor, (String) selfPhoneNumberItem.getText()));
        }
        if (billNumberItem != null) {
            // The bill item is built from wizardData only, not from the text in the field.
            mainActivity.pushItem(currentFragmentNumber, new BottomFragmentBillItem(mainActivity, R.drawable.transparent_bg, mainActivity.wizardData.billCompanyLogoId, mainActivity.wizardData.billCompany, mainActivity.wizardData.billAmount, currentDefaultColor));
        }
        if (newNationalIdItem != null) {
            mainActivity.pushItem(currentFragmentNumber, new BottomFragmentTextItem(mainActivity, R.drawable.transparent_bg, ContextCompat.getDrawable(mainActivity, R.drawable.item_background_slot_machine_bottom), getString(R.string.item_slot_machine, newNationalIdItem.getText())));
        }
        if (dataPackageItem != null) {
            // The price view is read without its own null check, so a layout with
            // data_package_item must also carry data_pack_price; the two texts are joined as "name
            // - price".
            mainActivity.pushItem(currentFragmentNumber, new BottomFragmentTextItem(mainActivity, mainActivity.getInternetOperatorBackground(mainActivity.wizardData.chargeOperator), null, dataPackageItem.getText() + " - " + dataPackagePrice.getText()));
        }
        if (billedPhoneNumberItem != null) {
            // As with the charge number, an empty field falls back to wizardData.
            if (!TextUtils.isEmpty(billedPhoneNumberItem.getText().toString())) {
                mainActivity.pushItem(currentFragmentNumber, new BottomFragmentTextItem(mainActivity, R.drawable.transparent_bg, currentDefaultColor, billedPhoneNumberItem.getText().toString()));
            } else {
                mainActivity.pushItem(currentFragmentNumber, new BottomFragmentTextItem(mainActivity, R.drawable.transparent_bg, currentDefaultColor, mainActivity.wizardData.billForPhoneNumber));
            }
        }
        if (nationalIdItem != null) {
            mainActivity.pushItem(currentFragmentNumber, new BottomFragmentBillItem(mainActivity, R.drawable.transparent_bg, mainActivity.wizardData.billCompanyLogoId, mainActivity.wizardData.billCompany, mainActivity.wizardData.billAmount, currentDefaultColor));
        }
        if (charityAmountItem != null) {
            mainActivity.pushItem(currentFragmentNumber, new BottomFragmentTextItem(mainActivity, R.drawable.item_background_charity_amount_any, null, charityAmountItem.getText().toString()));
        }
        if (newCharityAmountItem != null) {
            // Uses the same formatting as the charge amount, applied to the charity amount and
            // passed to the charge-amount string resource.
            mainActivity.pushItem(currentFragmentNumber, new BottomFragmentTextItem(mainActivity, R.drawable.item_background_charity_amount_any, null, getString(R.string.item_charge_amount_any,
                    String.format(Locale.US, "%,d", (mainActivity.wizardData.charityAmount / 10)))));
        }
        if (moneyTransferItem != null) {
            // The item text is a fixed string resource, not the content of the tagged view.
            mainActivity.pushItem(currentFragmentNumber, new BottomFragmentTextItem(mainActivity, R.drawable.transparent_bg, null, getString(R.string.money_transfer)));
        }
        if (insuranceTitle != null) {
            mainActivity.pushItem(currentFragmentNumber, new BottomFragmentTextItem(mainActivity, R.drawable.transparent_bg, null, insuranceTitle.getText().toString()));
        }
        if (antivirusName != null) {
            mainActivity.pushItem(currentFragmentNumber, new BottomFragmentTextItem(mainActivity, R.drawable.transparent_bg, null, antivirusName.getText().toString()));
        }
    }

    /**
     * The view must sit in a LinearLayout, because the cast fails otherwise. The method sets the
     * bottom margin to the item margin dimension and zeroes the other three margins.
     */
    void applyNegativeMargin(View view) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.fragment_item_negative_margin));
        view.setLayoutParams(params);
    }
}
