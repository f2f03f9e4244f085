/*
 * Builds a screen of items from mainActivity.buildAntiVirusItems and below them shows a list of
 * antivirus entries. The entries come from the wizardData cache, or otherwise from AntiVirusApi
 * behind a cancellable progress dialog, and a successful fetch fills that cache. Tapping an entry
 * stores it in wizardData.antiVirusDetailModel and opens PaymentFragment2. dataLoaded tells the
 * dialog's onDisable when a callback has arrived.
 */
package ir.fennolin.psp.mana.fragment;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.VolleyError;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.adapter.AntiVirusAdapter;
import ir.fennolin.psp.mana.api.AntiVirusApi;
import ir.fennolin.psp.mana.callback.ToggleCallbacks;
import ir.fennolin.psp.mana.data.dto.BaseItem;
import ir.fennolin.psp.mana.data.dto.ItemViewFactory;
import ir.fennolin.psp.mana.firebase.AnalyticsTracker;
import ir.fennolin.psp.mana.gesture.InteractionLogger;
import ir.fennolin.psp.mana.model.AntiVirusDetailModel;
import ir.fennolin.psp.mana.model.AntiVirusModel;
import ir.fennolin.psp.mana.networking.volley.VolleyCallback;
import ir.fennolin.psp.mana.util.ApiUtils;
import ir.fennolin.psp.mana.util.DialogHelper;

import java.util.Map;

public class AntiVirusFragment extends BottomFragment implements AdapterView.OnItemClickListener {

    private GestureDetector gestureDetector;
    private InteractionLogger gestureListener;
    private AnalyticsTracker analytics;

    private ListView antiVirusListView;

    private boolean dataLoaded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = new AnalyticsTracker(mainActivity);
        gestureListener = new InteractionLogger("Operation Type");
        gestureDetector = new GestureDetector(mainActivity, gestureListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.base_fragment, container, false);
        Map<Integer, BaseItem> items = mainActivity.buildAntiVirusItems();
        // Entries for which ItemViewFactory returns null are skipped. Each added view takes its
        // map key as its id and gets the negative margin.
        for (Map.Entry<Integer, BaseItem> entry : items.entrySet()) {
            View view = ItemViewFactory.makeView(entry.getValue(), rootView, inflater);
            if (view != null) {
                view.setId(entry.getKey());
                applyNegativeMargin(view);
                rootView.addView(view);
            }
        }

        // Once the list is cached in wizardData, recreating the view reuses it and does not fetch
        // again.
        if (mainActivity.wizardData.antiVirusList != null) {
            bindAntiVirusList(rootView);
        } else {
            VolleyCallback callback = new VolleyCallback() {

                @Override
                public void onSuccess(Object result) {
                    AntiVirusModel antiVirusModel = (AntiVirusModel) result;
                    onAntiVirusLoaded(antiVirusModel);
                }

                public void onAntiVirusLoaded(AntiVirusModel antiVirusModel) {
                    DialogHelper.dismissCancelDialog();
                    DialogHelper.dismissProgressDialog();
                    // The list is cached before binding because bindAntiVirusList reads it from
                    // wizardData, not from this result.
                    mainActivity.wizardData.antiVirusList = antiVirusModel.getInfo();
                    dataLoaded = true;
                    bindAntiVirusList(rootView);
                }

                @Override
                public void onError(VolleyError error) {
                    // This path does not dismiss the dialogs itself. Setting dataLoaded lets
                    // onDisable dismiss the progress dialog, and the list stays unbound.
                    dataLoaded = true;
                    DialogHelper.showToast(ApiUtils.getErrorMessage(mainActivity, error), mainActivity);
                }
            };

            // The request is sent before dataLoaded is reset and before the dialog is shown.
            AntiVirusApi.fetchAntiVirus(mainActivity, callback);

            dataLoaded = false;
            DialogHelper.showProgressDialog(mainActivity, true, getString(R.string.please_wait), new ToggleCallbacks() {
                @Override
                public void onEnable() {
                    AntiVirusApi.cancelRequests(mainActivity);
                }

                @Override
                public void onDisable() {
                    if (dataLoaded) {
                        DialogHelper.dismissProgressDialog();
                    }
                }
            });

        }
        return rootView;
    }

    private void bindAntiVirusList(ViewGroup rootView) {
        antiVirusListView = (ListView) rootView.findViewById(R.id.antivirusListView);
        // The adapter and click listener are attached only when a list is cached. A null getInfo
        // result leaves the ListView empty.
        if (mainActivity.wizardData.antiVirusList != null) {
            AntiVirusAdapter adapter = new AntiVirusAdapter(mainActivity, mainActivity.wizardData.antiVirusList);
            antiVirusListView.setAdapter(adapter);
            antiVirusListView.setOnItemClickListener(this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped entry is stored in wizardData. fillItemViews receives the constant 118, not
        // the tapped row's id.
        mainActivity.wizardData.antiVirusDetailModel = (AntiVirusDetailModel) parent.getItemAtPosition(position);
        fillItemViews(view, 118);
        mainActivity.showTopFragment(new PaymentFragment2());
    }
}
