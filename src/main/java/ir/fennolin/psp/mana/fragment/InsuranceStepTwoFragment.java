/*
 * Runs the second step of the travel-insurance wizard. It lists the insurance offers stored in
 * mainActivity.wizardData and submits the one the user taps. onCreateView builds the shared item
 * views and binds the list adapter. onItemClick writes the chosen package id into
 * wizardData.insuranceCheckModel and sends the add request while a progress dialog is shown. On
 * success, the response and the chosen model are saved to wizardData and the payment fragment
 * opens. On error, field messages from the server are shown in a dialog. wizardData carries state
 * between wizard steps, and the requestDone flag links the request outcome to when the progress
 * dialog may close.
 */
package ir.fennolin.psp.mana.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.adapter.InsuranceAdapter;
import ir.fennolin.psp.mana.api.InsuranceService;
import ir.fennolin.psp.mana.callback.ToggleCallbacks;
import ir.fennolin.psp.mana.data.dto.BaseItem;
import ir.fennolin.psp.mana.data.dto.ItemViewFactory;
import ir.fennolin.psp.mana.firebase.AnalyticsTracker;
import ir.fennolin.psp.mana.model.InsuranceAddResponse;
import ir.fennolin.psp.mana.model.InsuranceErrorModel;
import ir.fennolin.psp.mana.model.InsuranceModel;
import ir.fennolin.psp.mana.networking.volley.VolleyCallback;
import ir.fennolin.psp.mana.util.ApiUtils;
import ir.fennolin.psp.mana.util.DialogHelper;
import ir.fennolin.psp.mana.util.NetworkUtils;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class InsuranceStepTwoFragment extends BottomFragment implements AdapterView.OnItemClickListener {

    ListView insurancesListView;
    /**
     * Set to false when a request starts and to true once it succeeds or fails. The progress
     * dialog's onDisable hook only dismisses the dialog while this is true.
     */
    boolean requestDone = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AnalyticsTracker(mainActivity).logActivityView("Insurance Step Two Page", "33");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup baseLayout = (ViewGroup) inflater.inflate(R.layout.base_fragment, container, false);
        // Each map key becomes the id of the view built for that item.
        Map<Integer, BaseItem> baseItems = mainActivity.buildInsuranceListItems();
        int itemCount = baseItems.size();
        int j = 1;
        for (Map.Entry<Integer, BaseItem> baseItemEntry : baseItems.entrySet()) {
            // makeView can return null. That entry is then skipped, but j still advances.
            View toggableView = ItemViewFactory.makeView(baseItemEntry.getValue(), baseLayout, inflater);
            if (toggableView != null) {
                toggableView.setId(baseItemEntry.getKey());
                // Every item except the last gets applyNegativeMargin. With three entries, the
                // first two get it. Because j also counts skipped entries, if the last entry's
                // view is null, the view before it still keeps the margin.
                if (j < itemCount) {
                    applyNegativeMargin(toggableView);
                }
                baseLayout.addView(toggableView);
            }
            j++;
        }
        initListView(baseLayout);
        return baseLayout;
    }

    private void initListView(ViewGroup mainLayout) {
        insurancesListView = (ListView) mainLayout.findViewById(R.id.insurancesListView);
        insurancesListView.setOnItemClickListener(this);
        // Expects wizardData.insuranceListModel to be filled by an earlier step before this
        // view is created.
        InsuranceAdapter insuranceAdapter = new InsuranceAdapter(mainActivity, mainActivity.wizardData.insuranceListModel.getInsurances());
        insurancesListView.setAdapter(insuranceAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        final InsuranceModel insuranceModel = (InsuranceModel) parent.getItemAtPosition(position);
        // Uses the first element of the tapped model's list. If that list is empty, this throws
        // before any request is sent.
        mainActivity.wizardData.insuranceCheckModel.setManapay_insurance_package_id(insuranceModel.getList().get(0).getManapay_insurance_package_id());

        VolleyCallback callback = new VolleyCallback() {
            @Override
            public void onSuccess(Object result) {
                InsuranceAddResponse response = (InsuranceAddResponse) result;
                handleAddResponse(response);
            }

            // Closes both dialogs before moving to the next screen. It stores the response and the
            // chosen model so PaymentFragment2 can read them from wizardData.
            public void handleAddResponse(InsuranceAddResponse response) {
                DialogHelper.dismissCancelDialog();
                DialogHelper.dismissProgressDialog();
                mainActivity.wizardData.insuranceAddResponse = response;
                mainActivity.wizardData.insuranceModel = insuranceModel;
                requestDone = true;
                fillItemViews(view, 115);
                mainActivity.showTopFragment(new PaymentFragment2());
            }

            @Override
            public void onError(VolleyError error) {
                try {
                    // Decodes the raw error body using the charset from the response headers. If
                    // there was no network response, this throws and the generic catch below shows
                    // a toast instead.
                    String responseBody = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                    // Removes every square bracket, so a one-element JSON array such as
                    // [{"email":"bad"}] parses as the single object {"email":"bad"}. Brackets
                    // inside string values are removed too.
                    responseBody = responseBody.replace("[", "").replace("]", "");
                    Gson gson = new Gson();
                    InsuranceErrorModel errorModel = gson.fromJson(responseBody, InsuranceErrorModel.class);
                    showInsuranceError(errorModel, mainActivity);
                } catch (UnsupportedEncodingException e1) {
                    // Couldn't properly decode data to string
                    e1.printStackTrace();
                } catch (Exception ex) {
                    // Any other failure, including malformed JSON or a missing response, falls
                    // back to a toast built from the Volley error.
                    DialogHelper.showToast(ApiUtils.getErrorMessage(mainActivity, error), mainActivity);
                }
                // Set on every error path so the progress dialog is allowed to close.
                requestDone = true;
            }
        };

        if (NetworkUtils.isConnected(mainActivity)) {
            // Reset before sending, so a true value left over from an earlier tap cannot let the
            // new dialog close early.
            requestDone = false;
            InsuranceService.addInsurance(mainActivity, callback, mainActivity.wizardData.insuranceCheckModel);
            // The progress dialog is shown after the request is queued. Its onEnable hook cancels
            // pending insurance requests, and its onDisable hook closes the dialog only after a
            // result has arrived.
            DialogHelper.showProgressDialog(mainActivity, true, getString(R.string.please_wait), new ToggleCallbacks() {
                @Override
                public void onEnable() {
                    InsuranceService.cancelRequests(mainActivity);
                }

                @Override
                public void onDisable() {
                    if (requestDone) {
                        DialogHelper.dismissProgressDialog();
                    }
                }
            });
        } else {
            // Without a connection, no request is sent and only a toast is shown.
            DialogHelper.showToast(getString(R.string.error_internet_access), mainActivity);
        }
    }

    /**
     * Joins the message of each non-null field in a fixed order, one per line, and trims the final
     * newline. A birthday error "A" and an email error "B" become "A\nB". If every field is null,
     * the dialog body is empty. The confirm button only dismisses the dialog.
     */
    private void showInsuranceError(InsuranceErrorModel model, Context context) {
        String message = "";
        if (model.getBirthday() != null) {
            message += model.getBirthday() + "\n";
        }
        if (model.getCommitment_value() != null) {
            message += model.getCommitment_value() + "\n";
        }
        if (model.getCountry_id() != null) {
            message += model.getCountry_id() + "\n";
        }
        if (model.getDuration_id() != null) {
            message += model.getDuration_id() + "\n";
        }
        if (model.getAddress() != null) {
            message += model.getAddress() + "\n";
        }
        if (model.getBase64_encoded_image() != null) {
            message += model.getBase64_encoded_image() + "\n";
        }
        if (model.getCellphone() != null) {
            message += model.getCellphone() + "\n";
        }
        if (model.getEmail() != null) {
            message += model.getEmail() + "\n";
        }
        if (model.getFirst_name() != null) {
            message += model.getFirst_name() + "\n";
        }
        if (model.getLast_name() != null) {
            message += model.getLast_name() + "\n";
        }
        if (model.getPhone() != null) {
            message += model.getPhone() + "\n";
        }
        if (model.getNational_code() != null) {
            message += model.getNational_code() + "\n";
        }
        if (model.getEnquired_travel_insurance_company_id() != null) {
            message += model.getEnquired_travel_insurance_company_id() + "\n";
        }
        if (model.getManapay_insurance_package_id() != null) {
            message += model.getManapay_insurance_package_id() + "\n";
        }
        message = message.trim();
        DialogHelper.showCustomDialog(context, getString(R.string.error), message,
                null, true, false, null, getString(R.string.confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DialogHelper.dismissCurrentDialog();
                    }
                }, null, null, null, null);
    }
}
