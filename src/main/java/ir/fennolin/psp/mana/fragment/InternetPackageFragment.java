/*
 * Shows the data packages that match the operator, category and duration stored in
 * mainActivity.wizardData, and records the one the user taps. On the first visit onCreateView
 * requests the full package list through ChargeApi under a cancellable progress dialog, and the
 * success callback caches it in wizardData.dataPackageList. populatePackageList filters that
 * cached list on every call and either installs a new adapter or shows the no-package text. The
 * packagesLoaded flag is shared between the request callbacks and the dialog's onDisable handler.
 * A tap writes the chosen InternetDataModel into wizardData and then opens PaymentFragment2.
 */
package ir.fennolin.psp.mana.fragment;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.adapter.InternetPackageAdapter;
import ir.fennolin.psp.mana.api.ChargeApi;
import ir.fennolin.psp.mana.callback.ToggleCallbacks;
import ir.fennolin.psp.mana.firebase.AnalyticsTracker;
import ir.fennolin.psp.mana.gesture.InteractionLogger;
import ir.fennolin.psp.mana.model.InternetDataModel;
import ir.fennolin.psp.mana.model.InternetDataPackageList;
import ir.fennolin.psp.mana.networking.volley.VolleyCallback;
import ir.fennolin.psp.mana.util.ApiUtils;
import ir.fennolin.psp.mana.util.ChargeUtil;
import ir.fennolin.psp.mana.util.DialogHelper;

import java.util.ArrayList;

/**
 * Lists data packages for the chosen operator, category and duration. Picking one stores it in
 * wizardData and opens the payment screen.
 */
public class InternetPackageFragment extends BottomFragment implements AdapterView.OnItemClickListener {
    /**
     * False from the moment the fetch starts until either callback runs. The progress dialog's
     * onDisable dismisses the dialog only once this is true.
     */
    private boolean packagesLoaded;
    private InternetPackageAdapter packageAdapter;
    private GestureDetector gestureDetector;
    private InteractionLogger operationListener;
    private AnalyticsTracker analytics;

    private ListView packageListView;
    private TextView noPackageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = new AnalyticsTracker(mainActivity);
        analytics.logActivityView("Data Package Page", "20");
        // The listener is built first because the GestureDetector on the next line wraps it.
        operationListener
                = new InteractionLogger("Data Package");
        gestureDetector = new GestureDetector(mainActivity, operationListener);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup root = (ViewGroup) inflater.inflate(R.layout.internet_package_fragment, container, false);
        // The package list is fetched once and kept in wizardData. Later visits reuse it and skip
        // the request.
        if (mainActivity.wizardData.dataPackageList == null) {
            VolleyCallback packageFetchedCallback = new VolleyCallback() {

                @Override
                public void onSuccess(Object response) {
                    // The cast assumes ChargeApi delivers an InternetDataPackageList to this
                    // callback; any other type throws ClassCastException.
                    applyPackages((InternetDataPackageList) response);
                }

                public void applyPackages(InternetDataPackageList response) {
                    // Both dialogs are closed before the list is rebuilt, so the results are not
                    // hidden behind them.
                    DialogHelper.dismissCancelDialog();
                    DialogHelper.dismissProgressDialog();
                    mainActivity.wizardData.dataPackageList = response.getList();

                    // Runs the filter again now that the cache is filled, replacing the empty
                    // adapter the list got while the request was pending.
                    populatePackageList(root);
                    packagesLoaded = true;
                }

                @Override
                public void onError(VolleyError error) {
                    // Set on failure too, so that onDisable can still dismiss the progress dialog.
                    packagesLoaded = true;
                    DialogHelper.showToast(ApiUtils.getErrorMessage(mainActivity, error), mainActivity);

                    // onRetry runs only while the fragment is attached to its activity; a response
                    // arriving after detach shows just the toast.
                    if (isAdded()) {

                        onRetry();
                    }

                }
            };
            ChargeApi.fetchDataPackages(mainActivity, packageFetchedCallback);
            packagesLoaded = false;
            DialogHelper.showProgressDialog(mainActivity, true,
                    getString(R.string.please_wait), new ToggleCallbacks() {

                        @Override
                        public void onEnable() {
                            // Cancelling through Volley stops the pending package request from
                            // reaching the callback before onRetry runs.
                            ChargeApi.cancelRequests(mainActivity);
                            if (isAdded()) {

                                onRetry();
                            }

                        }

                        @Override
                        public void onDisable() {
                            if (packagesLoaded)
                                DialogHelper.dismissProgressDialog();
                        }
                    });

        }
        // Runs on both paths. While the fetch is pending, dataPackageList is null, so no package
        // is collected, the no-package branch is skipped, and the list gets an empty adapter.
        populatePackageList(root);
        return root;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItemAtPosition returns the adapter's item at that position, which is one of the
        // filtered packages.
        mainActivity.wizardData.internetDataModel = (InternetDataModel)
                parent.getItemAtPosition(position);
        fillItemViews(view,91);
        mainActivity.showTopFragment(new PaymentFragment2());
    }

    /**
     * Rebuilds the filtered list from wizardData on each call, and a new adapter replaces any
     * earlier one.
     */
    private void populatePackageList(ViewGroup root) {
        final ArrayList<InternetDataModel> packages = new ArrayList<>();
        // The operator title is compared with String.equals, so it must match each package's
        // operator title exactly, including case.
        String operatorTitle = ChargeUtil.getOperatorEnglishUpper(mainActivity.wizardData.chargeOperator);


        // keep the packages of the chosen operator, category and duration range
        if (mainActivity.wizardData.dataPackageList != null)
            for (int k = 0; k < mainActivity.wizardData.dataPackageList.size(); k++) {
                InternetDataModel dataPackage = mainActivity.wizardData.dataPackageList.get(k);
                String operator = dataPackage.getOperator().getTitle();
                if (operator.equals(operatorTitle)) {
                    // A package whose type is "all" passes for every category. With no braces
                    // here, this if governs the whole duration chain below.
                    if (dataPackage.getType().equals(mainActivity.wizardData.dataCategory) || dataPackage.getType().equals("all"))

                        if (mainActivity.wizardData.dataDuration == 16) {
                            if (dataPackage.getDuration() < 30) {
                                packages.add(dataPackage);
                            }
                        } else if (mainActivity.wizardData.dataDuration == 30) {
                            if (dataPackage.getDuration() >= 30 &&
                                    dataPackage.getDuration() < 365)
                                packages.add(dataPackage);
                        } else {
                            if (mainActivity.wizardData.dataDuration == 365 && dataPackage.getDuration() == 365)
                                packages.add(dataPackage);
                        }
                }
            }


        noPackageView = (TextView) root.findViewById(R.id.thereIsNoPackage);
        packageListView = (ListView) root.findViewById(R.id.internetPackageListView);

        // no package matches the selection
        if (mainActivity.wizardData.dataPackageList != null && packages.size() == 0) {
            // Cancels any outstanding ChargeApi request. No click listener or adapter is set in
            // this branch.
            ChargeApi.cancelRequests(mainActivity);
            noPackageView.setVisibility(View.VISIBLE);
            noPackageView.setText(getString(R.string.there_is_no_package));
        } else {
            packageListView.setOnItemClickListener(this);
            // A fresh adapter is built on each call and receives the selected duration along with
            // the filtered packages.
            packageAdapter = new InternetPackageAdapter(mainActivity, packages, mainActivity.wizardData.dataDuration);
            packageListView.setAdapter(packageAdapter);
        }
    }
}
