/*
 * Collects a bill id and payment id for a utility bill and validates them before moving on to
 * PaymentFragment2. The ids can be typed into an autocomplete field or filled in from a barcode
 * scan. onCreate either reuses wizardData.billIdList or fetches suggested ids over the network,
 * and onCreateView builds the cards and wires up the inputs. The confirm button and the scan
 * result both go through handleClick with the form's ancestor view, so the switch on that view's
 * id runs the checks. A valid pair is written into wizardData and saved to the local bill-number
 * table if it is new, while the barcode icon is shaken on resume through a Handler that onPause
 * clears.
 */
package ir.fennolin.psp.mana.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.VolleyError;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.activity.BarcodeScanActivity;
import ir.fennolin.psp.mana.adapter.BillIdAdapter;
import ir.fennolin.psp.mana.api.BillApi;
import ir.fennolin.psp.mana.dao.BillNumber;
import ir.fennolin.psp.mana.dao.DbManager;
import ir.fennolin.psp.mana.data.dto.BaseItem;
import ir.fennolin.psp.mana.data.dto.ItemViewFactory;
import ir.fennolin.psp.mana.firebase.AnalyticsTracker;
import ir.fennolin.psp.mana.gesture.InteractionLogger;
import ir.fennolin.psp.mana.model.BillNumberList;
import ir.fennolin.psp.mana.networking.volley.VolleyCallback;
import ir.fennolin.psp.mana.util.BillIdentifier;
import ir.fennolin.psp.mana.util.DialogHelper;
import ir.fennolin.psp.mana.util.FontUtils;
import ir.fennolin.psp.mana.util.PermissionHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Bill-id entry step. It builds its cards from mainActivity.buildBillItems() and takes a bill id and
 * a payment id, typed or scanned from a barcode. On success it stores them in wizardData and moves
 * to PaymentFragment2.
 */
public class BillIdFragment extends BottomFragment
{

    private GestureDetector gestureDetector;
    /**
     * Holds the ids last passed through validateBill; handleClick reads the icon and rounded
     * payment id from it afterwards, so those reads only reflect the current input right after
     * validateBill ran on it.
     */
    private BillIdentifier  validator;

    /**
     * Serves as the gesture listener for gestureDetector and is told which view is being touched
     * before each event is fed in.
     */
    private InteractionLogger operationTracker;

    /**
     * Shared by every shakeView call so onPause can drop all pending starts and restarts with one
     * removeCallbacksAndMessages.
     */
    private final Handler shakeHandler = new Handler();

    private AutoCompleteTextView billNumberInput;
    private EditText paymentNumberInput;
    private LinearLayout confirmAndPaymentButton;
    private BillIdAdapter billIdAdapter;
    private ImageView barcodeScanImage;
    private View formView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        new AnalyticsTracker(mainActivity)
                .logActivityView("Bill Page", "8");
        operationTracker = new InteractionLogger("Bill Operation");
        gestureDetector = new GestureDetector(mainActivity, operationTracker);

        // After the first fetch the list is cached in wizardData, so a later instance of this
        // fragment skips the network call; otherwise the adapter is attached only when
        // loadBillIds' callback arrives.
        if (mainActivity.wizardData.billIdList != null) {
            billIdAdapter = new BillIdAdapter(mainActivity, mainActivity.wizardData.billIdList);
        }
        else {
            loadBillIds();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Each resume builds a fresh animation and counter, so the shake cycle starts over when
        // the user returns to the screen.
        shakeView(barcodeScanImage, 0);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Stops the running shake and cancels queued restarts so the icon does not keep animating
        // while the fragment is paused.
        barcodeScanImage.clearAnimation();
        shakeHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.base_fragment, container, false);
        Map<Integer, BaseItem> items = mainActivity.buildBillItems();
        int itemCount = items.size();
        // i counts map entries, not added views: every entry except the last gets the negative
        // margin, so with three entries the first two get it and the third keeps its normal
        // margin. An entry that yields no view still advances i.
        int i = 1;
        for (Map.Entry<Integer, BaseItem> entry : items.entrySet()) {
            ViewGroup itemView = (ViewGroup) ItemViewFactory.makeView(entry.getValue(), layout, inflater);
            if (itemView != null) {
                // The map key becomes the view id, which handleClick switches on.
                itemView.setId(entry.getKey());
                // Item 28 is the barcode scan card
                if (entry.getKey() == 28) {
                    barcodeScanImage = (ImageView) itemView.findViewById(R.id.imageViewBarcodeScan);
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            handleClick(v);
                        }
                    });
                }
                else {
                    // The other cards go through the gesture detector, which decides whether a
                    // touch counts as a click.
                    itemView.setOnTouchListener(touchListener);
                }

                if (i < itemCount) {
                    applyNegativeMargin(itemView);
                }
                layout.addView(itemView);
            }
            i++;
        }

        initViews(layout);

        return layout;
    }

    private void launchBarcodeScan()
    {
        Intent i = new Intent(mainActivity, BarcodeScanActivity.class);
        // 5433 is the request code onActivityResult matches to read the scanned ids.
        startActivityForResult(i, 5433);
    }

    private void initViews(ViewGroup layout)
    {
        validator = new BillIdentifier();

        billNumberInput = (AutoCompleteTextView) layout.findViewById(R.id.new_bill_number);
        paymentNumberInput = (EditText) layout.findViewById(R.id.new_bill_payment_number);
        confirmAndPaymentButton = (LinearLayout) layout.findViewById(R.id.confirm_and_payment_btn);
        if (billIdAdapter != null) {
            // Threshold 1 makes suggestions appear after a single typed character.
            billNumberInput.setThreshold(1);
            billNumberInput.setAdapter(billIdAdapter);
            billNumberInput.findFocus();
            billNumberInput.setText("2");
            billNumberInput.setText("");
        }

        billNumberInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // The suggestion list is shown on focus or tap only once ids have been loaded into
                // wizardData.
                if (mainActivity.wizardData.billIdList != null) {
                    billNumberInput.showDropDown();
                }
            }
        });

        billNumberInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (mainActivity.wizardData.billIdList != null) {
                    billNumberInput.showDropDown();
                }
            }
        });

        // handleClick switches on this view's id, so the confirm button and the scan result reach
        // the validation branch only if the input's grandparent carries id 27.
        formView = (View) billNumberInput.getParent().getParent();

        // Restores the previous pair only when both parts were saved, so a half-filled earlier
        // entry is not brought back.
        if (!TextUtils.isEmpty(mainActivity.wizardData.billNumber) && !TextUtils.isEmpty(mainActivity.wizardData
                                                                                                   .billPaymentNumber)) {
            billNumberInput.setText(mainActivity.wizardData.billNumber);
            paymentNumberInput.setText(mainActivity.wizardData.billPaymentNumber);
        }
        confirmAndPaymentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                handleClick(formView);
            }
        });
    }

    private boolean isValidBillNumber(String input)
    {
        // Length-only check used for both ids: 6 to 13 characters pass, so "12345" fails, a
        // 13-digit id passes and a 14-digit one fails.
        return input.length() > 5 && input.length() < 14;
    }

    private boolean validateBill(String billNumber, String paymentNumber)
    {
        // Both setters must run before the two checks because the validator evaluates whatever ids
        // it holds; the ids also stay in place for the getters handleClick calls afterwards.
        validator.setBillId(billNumber);
        validator.setPaymentId(paymentNumber);
        return validator.isBillIdValid() && validator.isPaymentIdValid();
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(final View view, MotionEvent motionEvent)
        {
            operationTracker.setView(view);
            // Returning false after the detector has seen the event still lets the view run its
            // own handling.
            if (gestureDetector.onTouchEvent(motionEvent)) {
                handleClick(view);
            }

            return false;
        }
    };

    public void handleClick(View view)
    {
        int id = view.getId();
        switch (id) {
            case 27:
                String billNumber = billNumberInput.getText().toString();
                String paymentNumber = paymentNumberInput.getText().toString();
                // Empty fields are reported first, the bill id before the payment id, so one tap
                // shows at most one toast.
                if (TextUtils.isEmpty(billNumber)) {
                    DialogHelper.showToast(getString(R.string.error_empty_bill_id), mainActivity);
                }
                else if (TextUtils.isEmpty(paymentNumber)) {
                    DialogHelper.showToast(getString(R.string.error_empty_pay_id), mainActivity);
                }
                else if (isValidBillNumber(billNumber) && isValidBillNumber(paymentNumber) && validateBill(billNumber,
                                                                                                           paymentNumber)) {
                    // Reached only when both ids have 6 to 13 characters and pass the validator;
                    // the company name, icon and amount are all derived from these same validated
                    // ids.
                    mainActivity.wizardData.billNumber = billNumber;
                    mainActivity.wizardData.billPaymentNumber = paymentNumber;
                    mainActivity.wizardData.billCompany = BillIdentifier.getBillTypeName(billNumber);
                    mainActivity.wizardData.billCompanyLogoId = validator.getBillIcon();
                    // The amount stored for the next step comes from the payment id through the
                    // validator, not from a separate input.
                    mainActivity.wizardData.billAmount = validator.getRoundedPaymentId().toString();
                    FontUtils.hideKeyboard(view, mainActivity);

                    boolean exist = false;
                    // Loads every saved row and compares each bill id, so a bill already stored is
                    // not inserted twice; the loop goes through all rows even after a match.
                    List<BillNumber> allBillNumbers = DbManager.billNumberDao.loadAll();
                    for (int i = 0; i < allBillNumbers.size(); i++) {
                        if (allBillNumbers.get(i).getBillid().equals(billNumber)) {
                            exist = true;
                        }
                    }

                    if (!exist) {
                        BillNumber newBill = new BillNumber();
                        newBill.setBillid(billNumber);
                        DbManager.billNumberDao.insert(newBill);
                    }

                    // The item views are filled before the payment fragment is shown.
                    fillItemViews(view, id);
                    mainActivity.showTopFragment(new PaymentFragment2());
                }
                else if (isValidBillNumber(billNumber) && (validateBill(billNumber, paymentNumber) || validator.isBillIdValid())) {
                    // Reached when the bill id passes its length and validator checks but the full
                    // pair did not, so the payment id is at fault and its message is shown instead
                    // of the bill-id message.
                    if (!(isValidBillNumber(paymentNumber) && validator.isPaymentIdValid())) {
                        DialogHelper.showToast(getString(R.string.error_empty_pay_validation), mainActivity);
                    }
                }
                else {
                    // Any other failure, including a bill id of the wrong length, gets the bill-id
                    // validation message.
                    DialogHelper.showToast(getString(R.string.error_empty_bill_validation), mainActivity);
                }
                break;
            case 28:
                // Without camera permission the request goes out with code 3, and
                // onRequestPermissionsResult starts the scan once it is granted.
                if (PermissionHelper.hasPermission(mainActivity, Manifest.permission.CAMERA)) {
                    launchBarcodeScan();
                }
                else {
                    PermissionHelper.requestPermissionFromFragment(this, Manifest.permission.CAMERA, 3, getString(R
                                                                                                                          .string.camera_permission_message), null);
                }
                break;
            default:
                break;
        }
    }

    private void shakeView(final ImageView view, int delay)
    {
        final Handler handler = shakeHandler;
        final Animation animation = AnimationUtils.loadAnimation(mainActivity, R.anim.shake);
        // A repeat count of 4 makes each start play the shake five times before onAnimationEnd
        // fires.
        animation.setRepeatCount(4);
        animation.setAnimationListener(new Animation.AnimationListener() {
            int shakeCount;

            @Override
            public void onAnimationStart(Animation animation)
            {

            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // shakeCount belongs to this listener, so one shakeView call gives the first start
                // plus at most five restarts, each 3000 ms after the previous run ends. After that
                // the icon stays still until the next resume.
                if (shakeCount < 5) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run()
                        {
                            view.startAnimation(animation);
                        }
                    }, 3000);
                    shakeCount++;
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        });

        // The first start is also posted through the shared handler so onPause can cancel it;
        // onResume passes 0 for an immediate start.
        handler.postDelayed(new Runnable() {
            @Override
            public void run()
            {
                view.startAnimation(animation);
            }
        }, delay);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // The scanner returns both ids as extras; they are put into the fields and submitted
        // through formView, just as the confirm button would submit them.
        if (resultCode == Activity.RESULT_OK && requestCode == 5433) {
            billNumberInput.setText(data.getStringExtra("billId"));
            paymentNumberInput.setText(data.getStringExtra("paymentId"));
            handleClick(formView);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked, matching the single camera permission requested
        // with code 3.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == 3) {
            launchBarcodeScan();
        }
    }

    private void loadBillIds()
    {

        VolleyCallback volleyCallback = new VolleyCallback() {
            @Override
            public void onSuccess(Object result)
            {
                onBillIdsLoaded((BillNumberList) result);
            }

            public void onBillIdsLoaded(BillNumberList billNumberList)
            {
                // Storing the list in wizardData lets later instances of this fragment reuse it
                // without fetching again.
                mainActivity.wizardData.billIdList = new ArrayList<>();
                // Keeps at most the first four ids: a response with six ids yields four
                // suggestions, and one with two yields two.
                int billNumberCount = 4;
                if (billNumberList.getBill_id().size() < 4) {
                    billNumberCount = billNumberList.getBill_id().size();
                }
                for (int i = 0; i < billNumberCount; i++)
                    mainActivity.wizardData.billIdList.add(billNumberList.getBill_id().get(i));

                if (mainActivity.wizardData.billIdList != null) {
                    billIdAdapter = new BillIdAdapter(mainActivity, mainActivity.wizardData.billIdList);
                    billNumberInput.setThreshold(1);
                    billNumberInput.setAdapter(billIdAdapter);
                }
            }

            @Override
            public void onError(VolleyError error)
            {
            }
        };
        // The request is asynchronous, so the input has no suggestions until the callback runs; on
        // error it stays without them.
        BillApi.fetchBillNumbers(mainActivity, volleyCallback);

    }

    private TextWatcher billNumberWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
        {
            if ((billNumberInput.getText().toString()).length() == 0) {
                billNumberInput.showDropDown();
            }
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
        {

        }

        @Override
        public void afterTextChanged(Editable editable)
        {

        }
    };
}
