/*
 * Lists the user's levels and opens SlotMachineFragment for a level that passes every check. When
 * online at view creation, it asks LevelService for the levels with this fragment as the
 * VolleyCallback. showLevels then fills the shared list behind LevelAdapter, saves it and
 * schedules a scroll hint, while errors replace the list with a message and a retry button. When
 * offline, it shows a message and registers a connectivity receiver that reattaches the fragment
 * once a network returns. onStop and onStart take that receiver down and put it back across stops,
 * and retry also works by reattaching, which runs onCreateView again.
 */
package ir.fennolin.psp.mana.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.adapter.LevelAdapter;
import ir.fennolin.psp.mana.api.LevelService;
import ir.fennolin.psp.mana.callback.ToggleCallbacks;
import ir.fennolin.psp.mana.dao.NewLevel;
import ir.fennolin.psp.mana.data.dto.LevelListDto;
import ir.fennolin.psp.mana.firebase.AnalyticsTracker;
import ir.fennolin.psp.mana.networking.volley.VolleyCallback;
import ir.fennolin.psp.mana.util.ApiUtils;
import ir.fennolin.psp.mana.util.DialogHelper;
import ir.fennolin.psp.mana.util.NetworkUtils;
import ir.fennolin.psp.mana.util.UserStateStore;

import java.util.ArrayList;
import java.util.List;

public class LevelListFragment extends BottomFragment implements AdapterView.OnItemClickListener, VolleyCallback {

    private ListView levelListView;
    /**
     * The same list instance is given to LevelAdapter, so showLevels edits it in place and
     * notifies the adapter rather than replacing it.
     */
    private List<NewLevel> levels = new ArrayList<>();
    private LevelAdapter levelAdapter;
    private LevelService levelManager;
    private LinearLayout messageLayout;
    private TextView messageView;
    private Button retryButton;
    /**
     * Set on the first scroll state change; it stops the delayed scroll hint from appearing.
     */
    private boolean userScrolled;
    private ImageView scrollDownIcon;
    private IntentFilter filter;
    private BroadcastReceiver connectionReceiver;
    /**
     * True after onStop has unregistered a still-waiting receiver; onStart uses it to register
     * that receiver again and then clears it.
     */
    private boolean connectionRegistered;

    @Override
    public void onSuccess(Object levelListDto) {

        showLevels((LevelListDto) levelListDto);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AnalyticsTracker(mainActivity).logActivityView("Level List Page", "16");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.base_fragment, container, false);
        View listRoot = inflater.inflate(R.layout.level_list_fragment, root, true);
        bindViews(listRoot);
        setupList();
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-registers only when onStop took the receiver down and onReceive has not cleared it,
        // so the receiver is not registered again after it finished its job.
        if (connectionRegistered && connectionReceiver != null) {
            mainActivity.registerReceiver(connectionReceiver, filter);
            connectionRegistered = false;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // onReceive sets the field to null after unregistering itself, and the check avoids
        // unregistering it a second time, which Android rejects with an exception.
        if (connectionReceiver != null) {
            mainActivity.unregisterReceiver(connectionReceiver);
            connectionRegistered = true;
        }

    }

    private void bindViews(View root) {
        levelListView = (ListView) root.findViewById(R.id.levelListView);
        levelListView.setOnItemClickListener(this);
        messageLayout = (LinearLayout) root.findViewById(R.id.messageLayout);
        messageView = (TextView) root.findViewById(R.id.messageTextView);
        retryButton = (Button) root.findViewById(R.id.retryButton);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reattaching rebuilds the view, so setupList runs again and re-checks
                // connectivity before fetching.
                mainActivity.reattachFragment(LevelListFragment.this);
            }
        });
        scrollDownIcon = (ImageView) root.findViewById(R.id.scrollDownIcon);
    }

    private void setupList() {
        levelManager = new LevelService(mainActivity);
        levelAdapter = new LevelAdapter(mainActivity, levels);
        levelListView.setAdapter(levelAdapter);

        boolean isConnected = NetworkUtils.isConnected(mainActivity);

        if (isConnected) {
            // fetchLevels reports to this fragment's onSuccess or onError, while loadLevels only
            // puts up the progress dialog that showLevels later dismisses.
            levelManager.fetchLevels(this);
            loadLevels();
        } else {
            showMessage(getString(R.string.connectToInternet), false);
            registerConnectivityReceiver();
        }
    }

    private void registerConnectivityReceiver() {
        filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        connectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // CONNECTIVITY_ACTION also fires when a connection is lost, so the receiver acts
                // only once connected. It unregisters and clears itself first, so the reattached
                // fragment's setupList finds no stale receiver.
                if (NetworkUtils.isConnected(mainActivity)) {
                    mainActivity.unregisterReceiver(connectionReceiver);
                    connectionReceiver = null;
                    mainActivity.reattachFragment(LevelListFragment.this);
                }
            }
        };
        mainActivity.registerReceiver(connectionReceiver, filter);
    }


    public void showLevels(LevelListDto levelListDto) {
        DialogHelper.dismissCancelDialog();
        DialogHelper.dismissProgressDialog();

        List<NewLevel> list = levelListDto.getLevelList();
        // A null or empty list shows a message with the retry button hidden, and the adapter keeps
        // whatever it held.
        if (list == null || list.size() == 0) {
            showMessage(getString(R.string.no_information_found), false);
        } else {
            this.levels.clear();
            this.levels.addAll(list);
            levelAdapter.notifyDataSetChanged();
            levelManager.saveLevels(levels);
            showScrollHint();
        }

    }

    @Override
    public void onError(VolleyError error) {
        showMessage(ApiUtils.getErrorMessage(mainActivity, error), true);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // Ignores taps while an earlier tap is already opening the slot machine.
        if (actionInProgress)
            return;

        NewLevel level = (NewLevel) adapterView.getItemAtPosition(position);

        // Checks run in this order and the first failing one shows its toast: no rewards, locked,
        // usage spent, rewards finished, score too low, offline. For example, used_count 3 with
        // allowed_usage_count 3 stops at the usage check even when the score is high enough.
        if (level.getRewards() == null || level.getRewards().size() == 0) {
            String message = getString(R.string.item_locked);
            DialogHelper.showToast(message, mainActivity);
        } else if (level.getLocked()) {
            String message = getString(R.string.slot_machine_available_in_next_level);
            DialogHelper.showToast(message, mainActivity);
        } else if (level.getUsed_count() >= level.getAllowed_usage_count()) {
            String message = getString(R.string.slot_machine_empty_usage_count);
            DialogHelper.showToast(message, mainActivity);
        } else if (level.getRewards_finished()) {
            String message = getString(R.string.no_remaining_level_rewards);
            DialogHelper.showToast(message, mainActivity);

        } else if (UserStateStore.getUserState(mainActivity).getCurrentScore() < level.getExit_score()) {
            String message = getString(R.string.slot_machine_not_enough_score);
            DialogHelper.showToast(message, mainActivity);
        } else if (NetworkUtils.isConnected(mainActivity)) {
            // Set before navigating, so a second tap on another row is ignored.
            actionInProgress = true;

            fillItemViews(view, 45);
            int index = level.getId();
            // The chosen level's id reaches SlotMachineFragment through the activity's shared
            // wizardData.
            mainActivity.wizardData.selectedLevelId = index;
            mainActivity.showTopFragment(new SlotMachineFragment());
        } else {
            String message = getString(R.string.error_internet_access);
            DialogHelper.showToast(message, mainActivity);

        }

    }

    private void loadLevels() {
        DialogHelper.showProgressDialog(mainActivity, true, getString(R.string.please_wait), new ToggleCallbacks() {
            @Override
            public void onEnable() {
                // Cancels the level request and then calls onRetry from BottomFragment.
                levelManager.cancelRequests();
                onRetry();
            }

            @Override
            public void onDisable() {
                // The dialog stays up while neither levels nor a message are showing, which is the
                // case while the request is still pending.
                if (levels.size() != 0 || messageLayout.getVisibility() == View.VISIBLE)
                    DialogHelper.dismissProgressDialog();
            }
        });
    }

    private void showMessage(String message, boolean showRetry) {
        messageView.setText(message);
        messageView.setTextColor(ContextCompat.getColor(mainActivity, R.color.Crimson));
        // The message replaces the list in the same space rather than showing above it.
        levelListView.setVisibility(View.GONE);
        messageLayout.setVisibility(View.VISIBLE);
        // Retry is offered only for request errors; the offline and empty-data messages hide it.
        if (showRetry) {
            retryButton.setVisibility(View.VISIBLE);
        } else {
            retryButton.setVisibility(View.GONE);
        }
    }


    private void showScrollHint() {
        // The listener removes itself on the first scroll state change, so only the first scroll
        // sets userScrolled.
        levelListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                userScrolled = true;
                levelListView.setOnScrollListener(null);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        Handler handler = new Handler();
        // After 2000 ms, if the user has not scrolled yet, the down icon bounces, and tapping it
        // scrolls to one row past the last visible one.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!userScrolled) {
                    Animation oscillationAnimation = AnimationUtils.loadAnimation(mainActivity,
                            R.anim.vertical_oscillation);
                    // A repeat count of 20 means 21 passes in all. When the last one ends, the
                    // icon is hidden again.
                    oscillationAnimation.setRepeatCount(20);
                    oscillationAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            scrollDownIcon.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    scrollDownIcon.setAnimation(oscillationAnimation);
                    scrollDownIcon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            levelListView.smoothScrollToPosition(levelListView.getLastVisiblePosition() + 1);
                        }
                    });
                    scrollDownIcon.setVisibility(View.VISIBLE);
                }
            }
        }, 2000);
    }

}
