/*
 * Shows the user's rewards in a list that loads page by page, and lets a new charge reward be
 * redeemed to a phone number. The first page is requested in onCreate, before the view exists, so
 * an offline result is parked in a flag and shown once onCreateView has built the message views.
 * Scrolling to the end requests the next-page URL stored from the previous response. isLoadingMore
 * keeps this to one request at a time, and hasMorePages stops it at the last page. Tapping a
 * reward opens a charge dialog, and a successful charge clears the list and the paging state and
 * then reloads from the first page.
 */
package ir.fennolin.psp.mana.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.adapter.UserRewardAdapter;
import ir.fennolin.psp.mana.api.UserRewardService;
import ir.fennolin.psp.mana.application.ApiEndpoints;
import ir.fennolin.psp.mana.callback.EndlessScrollListener;
import ir.fennolin.psp.mana.callback.ToggleCallbacks;
import ir.fennolin.psp.mana.data.dto.UserRewardChargeDto;
import ir.fennolin.psp.mana.firebase.AnalyticsTracker;
import ir.fennolin.psp.mana.model.UserRewardModel;
import ir.fennolin.psp.mana.model.UserRewardsListModel;
import ir.fennolin.psp.mana.networking.volley.VolleyCallback;
import ir.fennolin.psp.mana.util.ApiUtils;
import ir.fennolin.psp.mana.util.DialogHelper;
import ir.fennolin.psp.mana.util.FontUtils;
import ir.fennolin.psp.mana.util.InputValidator;
import ir.fennolin.psp.mana.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * charge gift
 */
public class UserRewardFragment extends BottomFragment implements AdapterView.OnItemClickListener {

    /**
     * Backing list shared with the adapter; each page is appended to it, and it is cleared only
     * after a successful charge.
     */
    private List<UserRewardModel> rewards = new ArrayList<>();
    private UserRewardService rewardsService;
    private View rewardsView;
    private ListView rewardListView;
    private UserRewardAdapter rewardAdapter;
    private LinearLayout messageLayout;
    private TextView messageTextView;
    private Button retryButton;
    /**
     * Set before a next-page request and cleared when a page with data arrives, so scroll events
     * during a fetch do not start a second request.
     */
    private boolean isLoadingMore = false;
    /**
     * Turned off when the server gives no next-page URL or returns an empty page, and turned back
     * on only after a successful charge.
     */
    private boolean hasMorePages = true;
    /**
     * Replaced with the server's next_page_url after each non-empty page; the first page always
     * uses ApiEndpoints.myRewardListPath instead.
     */
    private String nextPageUrl = "";
    /**
     * Set when the first load finds no connection before the message views exist.
     */
    private boolean offlineBeforeView = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AnalyticsTracker(mainActivity).logActivityView("User Reward Page", "15");
        rewardsService = new UserRewardService(mainActivity);
        // This runs before onCreateView, so loadRewards must cope with view fields that are still
        // null.
        loadRewards(ApiEndpoints.myRewardListPath);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.base_fragment, container, false);
        // The reward layout is attached to the base layout, so inflate returns that base
        // ViewGroup; rewardsView and the returned view are the same tree.
        this.rewardsView = inflater.inflate(R.layout.user_reward_fragment, view, true);
        initViews(rewardsView);
        if (offlineBeforeView) {
            showMessage(getString(R.string.connectToInternet), false);
        }
        return view;
    }

    private void initViews(View view) {
        rewardListView = view.findViewById(R.id.userRewardListView);
        rewardListView.setOnItemClickListener(this);
        messageLayout = view.findViewById(R.id.messageLayout);
        messageTextView = view.findViewById(R.id.messageTextView);
        retryButton = view.findViewById(R.id.retryButton);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retry opens a fresh instance instead of reloading here, so all paging state
                // starts over.
                mainActivity.showTopFragment(new UserRewardFragment());
            }
        });
        rewardListView.setOnScrollListener(new EndlessScrollListener() {
            @Override
            public boolean onLoadMore(int page, int totalItemsCount) {
                // Paging is driven from onScroll below rather than from this hook.
                return false;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                // Fires when the last visible row reaches the end; for example, with rows 15 to 19
                // visible out of 20, 15 + 5 >= 20. The zero check keeps an empty list from
                // starting a load before the first page arrives.
                if ((firstVisibleItem + visibleItemCount) >= totalItemCount && totalItemCount != 0 && !isLoadingMore && hasMorePages) {
                    isLoadingMore = true;
                    loadRewards(nextPageUrl);
                }
            }
        });
        rewardAdapter = new UserRewardAdapter(mainActivity, rewards);
        rewardListView.setAdapter(rewardAdapter);
    }

    private void loadRewards(String pageUrl) {
        VolleyCallback rewardsCallback = new VolleyCallback() {
            @Override
            public void onSuccess(Object items) {
                handleRewards(((UserRewardsListModel) items));
            }

            public void handleRewards(UserRewardsListModel rewardListModel) {
                DialogHelper.dismissCancelDialog();
                DialogHelper.dismissProgressDialog();
                // The page is appended first, so the size checks below look at the whole list.
                if (rewardListModel != null && rewardListModel.getRewards().getData() != null) {
                    isLoadingMore = false;
                    rewards.addAll(rewardListModel.getRewards().getData());
                    // An empty list after appending means the very first page had nothing, so a
                    // toast is shown and hasMorePages keeps its value.
                    if (rewards.size() != 0) {
                        if (rewardListModel.getRewards().getData().size() != 0) {
                            notifyRewardsChanged();
                            if (rewardListModel.getRewards().getNext_page_url() != null) {
                                nextPageUrl = rewardListModel.getRewards().getNext_page_url();
                            } else {
                                hasMorePages = false;
                            }
                        } else {
                            // An empty later page ends paging without refreshing the list.
                            hasMorePages = false;
                        }
                    } else {
                        DialogHelper.showToast(mainActivity.getString(R.string.no_reward), mainActivity);
                    }
                }
                // A null model shows the no-reward message in place of the list.
                if (rewardListModel == null) {
                    showNoRewardsMessage();
                }
            }

            @Override
            public void onError(VolleyError response) {
                String errorMessage = ApiUtils.getErrorMessage(mainActivity, response);
                // Server errors show the message together with the retry button.
                showMessage(errorMessage, true);
            }
        };
        // The progress dialog is shown after the request is queued.
        if (NetworkUtils.isConnected(mainActivity)) {
            rewardsService.fetchUserRewards(rewardsCallback, pageUrl);
            showProgressDialog();
        } else if (messageTextView == null) {
            // The view is not created yet; the message is shown once it is.
            offlineBeforeView = true;
        } else {
            showMessage(getString(R.string.connectToInternet), false);
        }
    }

    private void notifyRewardsChanged() {
        // Adapter notifications go through runOnUiThread, so this method can be called from any
        // thread.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rewardAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // actionInProgress is set when the charge dialog opens and cleared when it is dismissed,
        // so a second tap while the dialog is open does nothing.
        if (!actionInProgress) {
            final UserRewardModel userRewardModel = (UserRewardModel) parent.getItemAtPosition(position);

            final String userRewardId = userRewardModel.get_id();
            final String userRewardName = userRewardModel.getRewardType();
            final String userRewardStatus = userRewardModel.getRewardStatus();
            final String userRewardItemId = userRewardModel.getRewardId().toString();

            // Only charge rewards act here, and only when the device is online and the reward is
            // still NEW; a charge reward already used gets a toast instead.
            if ("CHARGE".equals(userRewardName)) {
                if (NetworkUtils.isConnected(mainActivity)) {
                    if ("NEW".equals(userRewardStatus)) {
                        actionInProgress = true;
                        showChargeDialog(parent, userRewardId, userRewardItemId);
                    } else {
                        DialogHelper.showToast(getString(R.string.charge_already_sent), mainActivity);
                    }
                } else {
                    DialogHelper.showToast(getString(R.string.error_internet_access), mainActivity);
                }
            } else if ("PRODUCT".equals(userRewardName)) {
                if ("NEW".equals(userRewardStatus)) {
                }
            } else if ("SCORE".equals(userRewardName)) {
            }
        }
    }

    private void showProgressDialog() {
        // On onEnable, this dialog cancels pending reward requests and then runs the same back
        // logic as onRetry; on onDisable, it closes only once rewards are listed or the message is
        // showing.
        DialogHelper.showProgressDialog(mainActivity, true, getString(R.string.please_wait), new ToggleCallbacks() {
            @Override
            public void onEnable() {
                rewardsService.cancelUserRewardRequests();
                onRetry();
            }

            @Override
            public void onDisable() {
                if (rewards.size() > 0 || messageLayout.getVisibility() == View.VISIBLE)
                    DialogHelper.dismissProgressDialog();
            }
        });
    }

    private void showMessage(String message, boolean showTryAgainButton) {
        messageTextView.setText(message);
        // Every message uses crimson text and replaces the list.
        messageTextView.setTextColor(ContextCompat.getColor(mainActivity, R.color.Crimson));
        rewardListView.setVisibility(View.GONE);
        messageLayout.setVisibility(View.VISIBLE);
        if (showTryAgainButton) {
            retryButton.setVisibility(View.VISIBLE);
        } else {
            retryButton.setVisibility(View.GONE);
        }
    }

    private void showNoRewardsMessage() {
        showMessage(getString(R.string.no_reward), false);
    }

    private void showChargeDialog(final ViewGroup parent, final String userRewardId, final String userRewardProductId) {
        // The dialog layout is built once and kept, so the positive button's listener reads the
        // number typed into this same layout.
        final LinearLayout dialogLayout = inflateChargeDialogView(parent);
        DialogHelper.showCustomDialog(mainActivity, getString(R.string.get_charge_dialog_title), null, R.drawable.ic_charge_gift, true, true,
                dialogLayout, getString(R.string.yes), null, getString(R.string.no), null,
                new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        // The click listener is set on the positive button only after the dialog
                        // is shown, replacing the dialog's automatic close, so an invalid number
                        // keeps the dialog open.
                        Button button = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                        button.setOnClickListener(createChargeClickListener(dialogLayout, userRewardId, userRewardProductId));
                    }
                },
                new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Any dismissal, by button or by cancel, frees onItemClick for the next
                        // tap.
                        actionInProgress = false;
                    }
                });
    }

    @NonNull
    private View.OnClickListener createChargeClickListener(final LinearLayout dialogLayout, final String userRewardId, final String userRewardProductId) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FontUtils.hideKeyboard(view, mainActivity);

                EditText phoneNumberEditText = dialogLayout.findViewById(R.id.chargeDialogNumberEditText);
                String phoneNumber = phoneNumberEditText.getText().toString();
                int operatorId = InputValidator.getOperatorCode(phoneNumber, mainActivity);
                // The number must be 11 characters long, pass isValidMobile and map to an operator
                // code above zero; otherwise a toast asks for a valid number and nothing is sent.
                if (phoneNumber.length() == 11 && InputValidator.isValidMobile(phoneNumber) && operatorId > 0) {
                    VolleyCallback callback = new VolleyCallback() {
                        @Override
                        public void onSuccess(Object items) {
                            handleResponse(((UserRewardChargeDto) items));
                        }

                        public void handleResponse(UserRewardChargeDto items) {
                            DialogHelper.dismissCancelDialog();
                            DialogHelper.dismissProgressDialog();
                            DialogHelper.showToast(items.getMessage(), mainActivity);
                            // The server message is shown either way, but only a success clears
                            // the list and the paging flags and reloads from the first page.
                            if (items.getSuccess()) {
                                rewards.clear();
                                nextPageUrl = "";
                                isLoadingMore = false;
                                hasMorePages = true;
                                notifyRewardsChanged();
                                loadRewards(ApiEndpoints.myRewardListPath);
                            }
                        }

                        @Override
                        public void onError(VolleyError response) {
                            DialogHelper.showToast(getString(R.string.charge_request_failed), mainActivity);
                        }
                    };
                    rewardsService.chargeUserReward(callback, phoneNumber, userRewardId, userRewardProductId);
                    // A second progress dialog covers the charge request, and its onEnable hook
                    // cancels the reward requests.
                    DialogHelper.showProgressDialog(mainActivity, false, "", new ToggleCallbacks() {
                        @Override
                        public void onEnable() {
                            rewardsService.cancelUserRewardRequests();
                        }

                        @Override
                        public void onDisable() {
                            DialogHelper.dismissProgressDialog();
                        }
                    });
                    // The charge dialog is closed only after the request has been sent.
                    DialogHelper.dismissCurrentDialog();
                } else {
                    DialogHelper.showToast(getString(R.string.error_mobile_number), mainActivity);
                }
            }
        };
    }

    private LinearLayout inflateChargeDialogView(ViewGroup parent) {
        // The parent supplies layout parameters, but the view is not attached to it, because the
        // dialog hosts it.
        return (LinearLayout) LayoutInflater.from(mainActivity).inflate(R.layout.get_user_reward_charge_dialog, parent, false);
    }

}
