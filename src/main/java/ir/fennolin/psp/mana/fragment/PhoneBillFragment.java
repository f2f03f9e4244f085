/*
 * Shows the current and recent phone bill cycles for wizardData.billForPhoneNumber and lets the
 * user pick one to pay. onCreateView inflates one view per entry of
 * mainActivity.buildPhoneBillDetailItems. Each view takes its map key as its id and gets a shared
 * touch listener. bindCycleViews then treats the first two children as the current and recent
 * cycle items, shows a progress dialog and requests the cycles through BillApi. The success
 * callback fills those two items, disables flagged cycles, may show a server message, and stores
 * the response in the response field. Taps go through the GestureDetector into handleBillClick. It
 * chooses a cycle by view id and does nothing until response is set.
 */
package ir.fennolin.psp.mana.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.api.BillApi;
import ir.fennolin.psp.mana.data.dto.BaseItem;
import ir.fennolin.psp.mana.data.dto.ItemViewFactory;
import ir.fennolin.psp.mana.firebase.AnalyticsTracker;
import ir.fennolin.psp.mana.gesture.InteractionLogger;
import ir.fennolin.psp.mana.callback.ToggleCallbacks;
import ir.fennolin.psp.mana.model.PhoneBillCycleResponse;
import ir.fennolin.psp.mana.networking.volley.VolleyCallback;
import ir.fennolin.psp.mana.util.BillIdentifier;
import ir.fennolin.psp.mana.util.DialogHelper;
import ir.fennolin.psp.mana.util.FontUtils;
import ir.fennolin.psp.mana.util.NumberFormatter;

import java.util.Map;

/**
 * Screen for the current and recent phone bill cycles fetched for wizardData.billForPhoneNumber.
 * Tapping either one copies that cycle into wizardData and opens the payment screen.
 */
public class PhoneBillFragment extends BottomFragment {
    /**
     * Null until the cycle request succeeds; handleBillClick ignores taps while it is null.
     */
    PhoneBillCycleResponse response;
    private AnalyticsTracker analytics;
    private GestureDetector gestureDetector;
    private InteractionLogger operationListener;
    TextView currentAmountView, recentAmountView, currentBillIdView, recentBillIdView,
            currentPayIdView, recentPayIdView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = new AnalyticsTracker(mainActivity);
        analytics.logActivityView("Phone bill Page", "28");
        operationListener = new InteractionLogger("Phone bill Operation");
        // The InteractionLogger is both the gesture listener and the object told which view is
        // being touched.
        gestureDetector = new GestureDetector(mainActivity, operationListener);

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.base_fragment, container, false);
        View view = null;
        Map<Integer, BaseItem> items = mainActivity.buildPhoneBillDetailItems();
        int index = 1;
        int size = items.size();
        // index counts map entries, not added views, so every entry except the last in iteration
        // order gets the negative margin. An entry whose view is null still advances index.
        for (Map.Entry<Integer, BaseItem> entry : items.entrySet()) {
            view = ItemViewFactory.makeView(entry.getValue(), root, inflater);
            if (view != null) {
                view.setId(entry.getKey());
                // All items share one listener, and handleBillClick tells them apart by the id set
                // above.
                view.setOnTouchListener(touchListener);
                if (index < size)
                    applyNegativeMargin(view);
                root.addView(view);
            }
            index++;
        }
        bindCycleViews(root);
        return root;
    }

    /**
     * Requires at least two children. getChildAt returns null past the last child, so findViewById
     * on it would throw NullPointerException.
     */
    private void bindCycleViews(final ViewGroup container) {
        currentAmountView = (TextView) container.getChildAt(0).findViewById(R.id.bill_amount);
        recentAmountView = (TextView) container.getChildAt(1).findViewById(R.id.bill_amount);

        currentPayIdView = (TextView) container.getChildAt(0).findViewById(R.id.payId);
        currentBillIdView = (TextView) container.getChildAt(0).findViewById(R.id.billId);
        recentPayIdView = (TextView) container.getChildAt(1).findViewById(R.id.payId);
        recentBillIdView = (TextView) container.getChildAt(1).findViewById(R.id.billId);

        currentAmountView.setTypeface(FontUtils.getTypeface(mainActivity));
        recentAmountView.setTypeface(FontUtils.getTypeface(mainActivity));

        VolleyCallback fetchPhoneCycleCallback = new VolleyCallback() {

            @Override
            public void onSuccess(Object response) {
                // The cast assumes BillApi hands this callback a PhoneBillCycleResponse.
                applyCycleResponse((PhoneBillCycleResponse) response);
            }

            public void applyCycleResponse(PhoneBillCycleResponse response) {
                DialogHelper.dismissCancelDialog();
                DialogHelper.dismissProgressDialog();
                // The shown amount is roundToThousands of the pay id, cut with long division by
                // 10, then given thousands separators. If the rounded value were 1250005, the text
                // would be built from 125000, since the last digit is dropped.
                currentAmountView.setText(NumberFormatter.addThousandsSeparators(String.valueOf((
                        BillIdentifier.roundToThousands((response.getCycles().getCurrent().getPayId())).longValue() / 10))));

                recentAmountView.setText(NumberFormatter.addThousandsSeparators(String.valueOf((
                        BillIdentifier.roundToThousands((response.getCycles().getRecent().getPayId())).longValue() / 10))));

                currentBillIdView.setText(response.getCycles().getCurrent().getBillId());
                recentBillIdView.setText(response.getCycles().getRecent().getBillId());

                // The raw pay id is shown as well as the amount derived from it.
                currentPayIdView.setText(response.getCycles().getCurrent().getPayId());
                recentPayIdView.setText(response.getCycles().getRecent().getPayId());

                if (response.getCycles().getCurrent().isDisabled()) {
                    // Removing the touch listener keeps taps on a disabled cycle from ever
                    // reaching handleBillClick; setEnabled only changes the view's state.
                    container.getChildAt(0).setOnTouchListener(null);
                    container.getChildAt(0).setEnabled(false);
                }
                if (response.getCycles().getRecent().isDisabled()) {
                    container.getChildAt(1).setOnTouchListener(null);
                    container.getChildAt(1).setEnabled(false);
                }

                // The dialog needs both messages to be non-null and at least one to be non-empty,
                // and it shows the current cycle's message, or the recent one's when that is empty.
                if (response.getCycles().getCurrent().getErrorMessage() != null && response.getCycles().getRecent().getErrorMessage() != null)
                    if (!response.getCycles().getCurrent().getErrorMessage().equals("") ||
                            !response.getCycles().getRecent().getErrorMessage().equals(""))
                    {
                        if (isAdded()) {

                            DialogHelper.showCustomDialog(mainActivity,
                                    null,
                                    !response.getCycles().getCurrent().getErrorMessage().equals("")
                                            ? response.getCycles().getCurrent().getErrorMessage()
                                            : response.getCycles().getRecent().getErrorMessage(),
                                    null,
                                    false,
                                    false,
                                    null,
                                    PhoneBillFragment.this.getString(R.string.confirm),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Pressing confirm closes the dialog and then calls
                                            // onRetry.
                                            DialogHelper.dismissCurrentDialog();

                                            onRetry();


                                        }
                                    },
                                    null,
                                    null,
                                    null,
                                    null);
                        }
                    }
                // Stored only after the views are filled, so taps before this point find response
                // null and do nothing.
                PhoneBillFragment.this.response = response;
            }

            @Override
            public void onError(VolleyError error) {
                try {
                    // If the error has no networkResponse, as on a timeout, this throws
                    // NullPointerException and the catch block below handles it.
                    String mydata = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                    // extract the text of the mobileNumber error from the response body
                    int startIndex = mydata.indexOf("mobileNumber");
                    // If "mobileNumber" is absent, indexOf returns -1, substring(-1) throws, and
                    // the generic error path runs. Example: the body {"mobileNumber":["bad
                    // number"]} is reduced to mobileNumber:bad number, and the text after the
                    // first colon, "bad number", is shown.
                    mydata = mydata.substring(startIndex);
                    mydata = mydata.replace("]", "");
                    mydata = mydata.replace("[", "");
                    mydata = mydata.replace("{", "");
                    mydata = mydata.replace("}", "");
                    mydata = mydata.replace("\"", "");
                    startIndex = mydata.indexOf(":");
                    mydata = mydata.substring(startIndex + 1);
                    // On this path only the toast appears, and onRetry is not called.
                    DialogHelper.showToast(mydata, mainActivity);
                } catch (Exception e) {
                    // Any failure while reading the body shows a fixed message, and calls onRetry
                    // only if the fragment is still attached.
                    if (isAdded()) {
                        DialogHelper.showToast(PhoneBillFragment.this.getString(R.string.phone_bill_check_error), mainActivity);

                        onRetry();
                    }
                }

            }
        };
        DialogHelper.showProgressDialog(mainActivity, true,
                getString(R.string.please_wait), new ToggleCallbacks() {

                    @Override
                    public void onEnable() {
                        // Cancelling the Volley request stops the callback above from running
                        // after the user backs out. onRetry is then called without checking
                        // isAdded.
                        BillApi.cancelRequests(mainActivity);


                        onRetry();

                    }

                    @Override
                    public void onDisable() {
                        // Unlike the package screen, this dismisses the dialog without waiting for
                        // a loaded flag.
                        DialogHelper.dismissProgressDialog();
                    }
                });


        // The request is sent after the dialog is shown, so the dialog's cancel handler can reach
        // it.
        BillApi.fetchPhoneBillCycle(mainActivity, fetchPhoneCycleCallback, mainActivity.wizardData.billForPhoneNumber);


    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            operationListener
                    .setView(view);
            if (PhoneBillFragment.this.gestureDetector.onTouchEvent(event)) {
                // tap detected
                handleBillClick(view);
            }
            // Returning false leaves the touch unconsumed, so the view's normal touch handling
            // still runs.
            return false;
        }
    };

    private void handleBillClick(View view) {
        // actionInProgress is set true after every tap once the cycles have arrived, so once set,
        // all later taps return here while it stays true.
        if (actionInProgress)
            return;
        int viewId = view.getId();
        switch (viewId) {
            // current bill cycle item
            case 17:

                if (response != null) {


                    // Bill number, payment number, company name and logo all come from the current
                    // cycle's ids. BillIdentifier derives the name and logo from the bill id.
                    mainActivity.wizardData.billNumber = response.getCycles().getCurrent().getBillId();
                    mainActivity.wizardData.billPaymentNumber = response.getCycles().getCurrent().getPayId();
                    mainActivity.wizardData.billCompany = BillIdentifier.getBillTypeName(
                            response.getCycles().getCurrent().getBillId());
                    mainActivity.wizardData.billCompanyLogoId
                            = BillIdentifier.getBillIconFor(
                            response.getCycles().getCurrent().getBillId());

                    // billAmount keeps the rounded pay id as a string, without the division by 10
                    // applied on screen.
                    mainActivity.wizardData.billAmount = BillIdentifier
                            .roundToThousands(response.getCycles().getCurrent().getPayId()).toString();

                    // The current cycle is reported to analytics as "Middle Bill".
                    analytics.logUserSelect("Phone Bill", "Middle Bill");
                    fillItemViews(view,viewId);

                    mainActivity.showTopFragment(new PaymentFragment2());
                }
                break;
            // recent bill cycle item
            case 18:
                if (response != null) {
                    mainActivity.wizardData.billNumber = response.getCycles().getRecent().getBillId();
                    mainActivity.wizardData.billPaymentNumber = response.getCycles().getRecent().getPayId();
                    mainActivity.wizardData.billCompany = BillIdentifier.getBillTypeName(
                            response.getCycles().getRecent().getBillId());
                    mainActivity.wizardData.billCompanyLogoId
                            = BillIdentifier.getBillIconFor(
                            response.getCycles().getRecent().getBillId());
                    mainActivity.wizardData.billAmount = BillIdentifier
                            .roundToThousands(response.getCycles().getRecent().getPayId()).toString();
                    // The recent cycle is reported to analytics as "End Bill".
                    analytics.logUserSelect("Phone Bill", "End Bill");
                    fillItemViews(view,viewId);

                    mainActivity.showTopFragment(new PaymentFragment2());
                }
                break;
        }
        // A tap that arrives before the response leaves the flag false, so a later tap is still
        // handled once the cycles arrive.
        if (response != null) actionInProgress = true;
    }
}
