/*
 * Fetches a list of guide rewards and shows them, or shows a message when there is no network, the
 * request fails or the list is empty. onCreateView binds the views and calls setupList. When
 * online, setupList starts GuideRewardService with this fragment as the VolleyCallback and shows a
 * progress dialog; onSuccess and onError then route to showRewards or showMessage. When offline, a
 * connectivity receiver waits for a connection, unregisters itself and reattaches the fragment so
 * setupList runs again. onStop and onStart unregister and re-register that receiver while it
 * exists. Once rewards arrive, a delayed oscillating icon suggests scrolling.
 */
package ir.fennolin.psp.mana.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import ir.fennolin.psp.mana.adapter.GuideRewardAdapter;
import ir.fennolin.psp.mana.api.GuideRewardService;
import ir.fennolin.psp.mana.callback.ToggleCallbacks;
import ir.fennolin.psp.mana.dao.GuideReward;
import ir.fennolin.psp.mana.data.dto.GuideRewardListDto;
import ir.fennolin.psp.mana.firebase.AnalyticsTracker;
import ir.fennolin.psp.mana.networking.volley.VolleyCallback;
import ir.fennolin.psp.mana.util.ApiUtils;
import ir.fennolin.psp.mana.util.DialogHelper;
import ir.fennolin.psp.mana.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class GuideRewardFragment extends BottomFragment implements AdapterView
		.OnItemClickListener, VolleyCallback {

	private GuideRewardService     rewardService;
	private ListView               listView;
	private GuideRewardAdapter     rewardAdapter;
	/**
	 * showRewards refills this same instance in place and then notifies the adapter that was built
	 * over it.
	 */
	private List<GuideReward>      rewards       = new ArrayList<>();
	private TextView               messageTextView;
	private LinearLayout           messageLayout;
	private Button                 retryButton;
	private ImageView              scrollDownIcon;
	/**
	 * Set by the first scroll-state change and read by the delayed hint, 2000 ms after rewards are
	 * shown.
	 */
	private boolean                userScrolled;
	private BroadcastReceiver      connectivityReceiver;
	private IntentFilter           connectivityFilter;
	/**
	 * Set to true when onStop has unregistered the receiver, so that onStart registers it again.
	 * Set to false after that re-registration.
	 */
	private boolean                receiverRegistered;

	@Override
	public void onSuccess(final Object data) {
		// The cast assumes the service delivers a GuideRewardListDto.
		this.showRewards((GuideRewardListDto) data);
	}

	@Override
	public void onError(final VolleyError error) {
		// Only request errors show the retry button. The offline and empty-list messages hide it.
		this.showMessage(ApiUtils.getErrorMessage(this.mainActivity, error), true);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		(new AnalyticsTracker(mainActivity)).logActivityView("Guide Reward Page", "12");
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

		final ViewGroup
				base =
				(ViewGroup) inflater.inflate(R.layout.base_fragment, container, false);

		final View rootView = inflater.inflate(R.layout.guide_reward_fragment, base, true);

		this.bindViews(rootView);
		this.setupList();

		return base;
	}

	@Override
	public void onStart() {
		super.onStart();

		// Skipped on the first start because registerConnectivityReceiver already registered the
		// receiver. Also skipped once reconnection has set the receiver to null.
		if (this.receiverRegistered && this.connectivityReceiver != null) {
			this.mainActivity.registerReceiver(this.connectivityReceiver, this.connectivityFilter);
			this.receiverRegistered = false;
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// The receiver is non-null only while the fragment is still waiting for a connection, so
		// that is the only time this unregisters.
		if (this.connectivityReceiver != null) {
			this.mainActivity.unregisterReceiver(this.connectivityReceiver);
			this.receiverRegistered = true;
		}
	}

	private void bindViews(final View rootView) {
		this.listView = (ListView) rootView.findViewById(R.id.guideRewardListView);
		this.listView.setOnItemClickListener(this);
		this.messageLayout = (LinearLayout) rootView.findViewById(R.id.messageLayout);
		this.messageTextView = (TextView) rootView.findViewById(R.id.messageTextView);
		this.retryButton = (Button) rootView.findViewById(R.id.retryButton);
		this.retryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Reattaching rebuilds the views, and setupList runs again with a new request.
				ActivityAwareFragment.mainActivity.reattachFragment(GuideRewardFragment.this);
			}
		});

		this.scrollDownIcon = (ImageView) rootView.findViewById(R.id.scrollDownIcon);
	}

	/**
	 * Setup {@link ListView}
	 */
	private void setupList() {
		this.rewardService = new GuideRewardService(this.mainActivity);
		this.rewardAdapter = new GuideRewardAdapter(this.mainActivity, this.rewards);
		this.listView.setAdapter(this.rewardAdapter);

		// The request is started before the progress dialog is shown. onDisable only dismisses the
		// dialog once rewards or a message are visible.
		if (NetworkUtils.isConnected(this.mainActivity)) {
			this.rewardService.fetchRewards(this);
			this.loadRewards();
		} else {
			this.showMessage(this.getString(R.string.connectToInternet), false);
			this.registerConnectivityReceiver();
		}
	}

	private void registerConnectivityReceiver() {
		this.connectivityFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
		this.connectivityReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				if (NetworkUtils.isConnected(ActivityAwareFragment.mainActivity)) {
					// The receiver is unregistered and set to null before the reattach, so onStop
					// and onStart skip it from then on.
					ActivityAwareFragment.mainActivity.unregisterReceiver(GuideRewardFragment.this.connectivityReceiver);
					GuideRewardFragment.this.connectivityReceiver = null;
					ActivityAwareFragment.mainActivity.reattachFragment(GuideRewardFragment.this);
				}

			}
		};
		this.mainActivity.registerReceiver(this.connectivityReceiver, this.connectivityFilter);
	}

	/**
	 * Handles fetched rewards
	 *
	 * @param dto {@link GuideRewardListDto} response data
	 */
	public void showRewards(final GuideRewardListDto dto) {
		DialogHelper.dismissCancelDialog();
		DialogHelper.dismissProgressDialog();

		List<GuideReward> rewardList = dto.getGuideRewardList();

		// A null or empty list keeps any earlier rewards but hides the list behind the no-guide
		// message.
		if (rewardList != null && rewardList.size() != 0) {
			this.rewards.clear();
			this.rewards.addAll(rewardList);
			this.rewardAdapter.notifyDataSetChanged();
			this.showScrollHint();
		} else {
			this.showMessage(this.getString(R.string.no_guide_found), false);
		}
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		GuideReward reward = (GuideReward) parent.getItemAtPosition(position);

		// Tapping a hidden reward only shows a locked toast. Visible rewards do nothing here.
		if (reward.getHidden()) {
			DialogHelper.showToast(this.getString(R.string.item_locked), this.mainActivity);
		}
	}

	private void loadRewards() {
		DialogHelper.showProgressDialog(this.mainActivity, true, this.getString(R.string.please_wait),
				new ToggleCallbacks() {

					@Override
					public void onEnable() {
						// Cancels the service's pending requests and then calls onRetry.
						GuideRewardFragment.this.rewardService.cancelRequests();
						GuideRewardFragment.this.onRetry();
					}

					@Override
					public void onDisable() {
						if (GuideRewardFragment.this.rewards.size() != 0
								|| GuideRewardFragment.this.messageLayout.getVisibility() == View.VISIBLE) {
							DialogHelper.dismissProgressDialog();
						}
					}
				});
	}

	private void showMessage(final String message, final boolean retryButtonVisible) {
		this.messageTextView.setText(message);
		this.messageTextView.setTextColor(ContextCompat.getColor(this.mainActivity, R.color
				.Crimson));
		// The list is hidden whenever a message is shown, so only one of the two is visible.
		this.listView.setVisibility(View.GONE);
		this.messageLayout.setVisibility(View.VISIBLE);

		if (retryButtonVisible) {
			this.retryButton.setVisibility(View.VISIBLE);
		} else {
			this.retryButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows an oscillating icon to hint user to scroll to see more. If user clicks on the icon, scrolls to show more.
	 */
	private void showScrollHint() {
		this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any scroll-state change counts as the user scrolling. The listener then removes
				// itself, so it fires only once.
				GuideRewardFragment.this.userScrolled = true;
				GuideRewardFragment.this.listView.setOnScrollListener(null);
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});

		(new Handler()).postDelayed(new Runnable() {
			public void run() {
				if (!GuideRewardFragment.this.userScrolled) {
					Animation
							animation =
							AnimationUtils.loadAnimation(ActivityAwareFragment.mainActivity,
									R.anim.vertical_oscillation);

					// After 20 repeats the animation ends, and onAnimationEnd hides the icon.
					animation.setRepeatCount(20);
					animation.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationStart(Animation animation) {

						}

						public void onAnimationEnd(Animation animation) {
							GuideRewardFragment.this.scrollDownIcon.setVisibility(View.GONE);
						}

						public void onAnimationRepeat(Animation animation) {

						}
					});
					GuideRewardFragment.this.scrollDownIcon.setAnimation(animation);
					GuideRewardFragment.this.scrollDownIcon.setOnClickListener(new View
							.OnClickListener() {
						public void onClick(View view) {
							// Scrolls to one row past the last visible row. For example, if rows 0
							// to 5 are visible, it scrolls to row 6.
							GuideRewardFragment.this.listView.smoothScrollToPosition(
									GuideRewardFragment.this.listView.getLastVisiblePosition() + 1);
						}
					});
					GuideRewardFragment.this.scrollDownIcon.setVisibility(View.VISIBLE);
				}

			}
		}, 2000L);
	}
}
