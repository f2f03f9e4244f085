/*
 * Shows winners grouped by name in an expandable list. onCreateView starts the request and first
 * gives the list an adapter over empty collections; the success callback fills those collections
 * and sets a new adapter. A progress dialog covers the wait, and its onDisable hook closes it only
 * after a response has set isDataLoaded.
 */
package ir.fennolin.psp.mana.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.android.volley.VolleyError;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.adapter.WinnersListAdapter;
import ir.fennolin.psp.mana.api.UserRewardService;
import ir.fennolin.psp.mana.callback.ToggleCallbacks;
import ir.fennolin.psp.mana.firebase.AnalyticsTracker;
import ir.fennolin.psp.mana.gesture.InteractionLogger;
import ir.fennolin.psp.mana.model.WinnerDataModel;
import ir.fennolin.psp.mana.model.WinnersListModel;
import ir.fennolin.psp.mana.networking.volley.VolleyCallback;
import ir.fennolin.psp.mana.util.ApiUtils;
import ir.fennolin.psp.mana.util.DialogHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WinnersListFragment extends BottomFragment {

    ExpandableListView winnersListView;
    ExpandableListAdapter winnersAdapter;
    List<String> winnerNames;
    HashMap<String, List<WinnerDataModel>> winnersByName;
    private AnalyticsTracker firebaseAnalytics;
    private InteractionLogger pageTracker;
    private boolean isDataLoaded;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firebaseAnalytics = new AnalyticsTracker(mainActivity);
        firebaseAnalytics.logActivityView("Winners List Page", "30");
        pageTracker = new InteractionLogger("Winners List");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.winners_list_fragment, container, false);
        winnersListView = view.findViewById(R.id.winners_list);
        // This must run before the adapter is built, because it creates the collections the
        // adapter receives.
        loadWinners();
        winnersAdapter = new WinnersListAdapter(mainActivity, winnerNames, winnersByName);
        winnersListView.setAdapter(winnersAdapter);
        return view;
    }

    private void loadWinners() {
        winnerNames = new ArrayList<>();
        winnersByName = new HashMap<>();
        VolleyCallback callback = new VolleyCallback() {
            @Override
            public void onSuccess(Object items) {
                handleWinners(((WinnersListModel) items));
            }

            public void handleWinners(WinnersListModel winnersList) {
                DialogHelper.dismissCancelDialog();
                DialogHelper.dismissProgressDialog();
                isDataLoaded = true;
                // Names and the name-to-winners map are filled in step, so index i of the names
                // list matches the i-th group; a repeated name appears twice in the list and maps
                // to the later group's winners.
                for (int i = 0; i < winnersList.getWinners().size(); i++) {
                    winnerNames.add(winnersList.getWinners().get(i).getName());
                    winnersByName.put(winnerNames.get(i), winnersList.getWinners().get(i).getWinner());
                }
                // A fresh adapter is set rather than notifying the old one.
                winnersAdapter = new WinnersListAdapter(mainActivity, winnerNames, winnersByName);
                winnersListView.setAdapter(winnersAdapter);
            }

            @Override
            public void onError(VolleyError response) {
                // Set on error as well, so the progress dialog can close.
                isDataLoaded = true;
                DialogHelper.showToast(ApiUtils.getErrorMessage(mainActivity, response), mainActivity);
            }
        };
        UserRewardService userRewardService = new UserRewardService(mainActivity);
        userRewardService.fetchWinners(callback, mainActivity);
        // Cleared before the dialog appears, so onDisable keeps the dialog open until a response
        // arrives.
        isDataLoaded = false;
        DialogHelper.showProgressDialog(mainActivity, true, getString(R.string.please_wait), new ToggleCallbacks() {
            @Override
            public void onEnable() {
                // Cancels this service's reward requests and then runs the inherited back logic.
                userRewardService.cancelUserRewardRequests();
                onRetry();
            }

            @Override
            public void onDisable() {
                if (isDataLoaded) {
                    DialogHelper.dismissProgressDialog();
                }
            }
        });
    }
}
