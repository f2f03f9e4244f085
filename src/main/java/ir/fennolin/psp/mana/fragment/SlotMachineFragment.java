/*
 * Runs a three-wheel slot machine screen where the player pays a score to spin and the server
 * decides the outcome. Tapping play opens a confirmation dialog; accepting deducts the score,
 * starts long scrolls on all three wheels and sends the draw request with this fragment as its
 * callback. A successful response stores the final item indexes, and each wheel's next change
 * event then steers it to its drawn item. When the last wheel finishes, a status overlay shows a
 * win, a loss, a timeout or a connection error, and the play button is enabled again if the score
 * still allows another spin. The shared state is the `slotMachine` model together with the
 * `spinning`, `exiting` and `wheelStopped` flags.
 */
package ir.fennolin.psp.mana.fragment;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelChangedListener;
import antistatic.spinnerwheel.OnWheelScrollListener;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.volley.VolleyError;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.adapter.SpinnerBitmapAdapter;
import ir.fennolin.psp.mana.api.RewardBitmapLoader;
import ir.fennolin.psp.mana.api.SlotMachineService;
import ir.fennolin.psp.mana.api.UpdateChecker;
import ir.fennolin.psp.mana.application.ApiEndpoints;
import ir.fennolin.psp.mana.callback.CompletionCallback;
import ir.fennolin.psp.mana.dao.NewReward;
import ir.fennolin.psp.mana.data.dto.BottomFragmentTextItem;
import ir.fennolin.psp.mana.data.dto.SlotMachineDto;
import ir.fennolin.psp.mana.data.dto.SlotMachineResponseDto;
import ir.fennolin.psp.mana.firebase.AnalyticsTracker;
import ir.fennolin.psp.mana.networking.volley.ForceCacheImageLoader;
import ir.fennolin.psp.mana.networking.volley.ForceCacheNetworkImageView;
import ir.fennolin.psp.mana.networking.volley.VolleyCallback;
import ir.fennolin.psp.mana.networking.volley.VolleyRequestQueue;
import ir.fennolin.psp.mana.util.DialogHelper;
import ir.fennolin.psp.mana.util.LevelWaveController;
import ir.fennolin.psp.mana.util.UserStateStore;

import java.util.ArrayList;
import java.util.List;

public class SlotMachineFragment extends BottomFragment implements View.OnClickListener,VolleyCallback {

	private ViewGroup rootView;
	private ForceCacheImageLoader imageLoader;
	private RewardBitmapLoader rewardRepository;

	private SlotMachineDto slotMachine;

	private ImageView playButton;

	private AnimationDrawable headerAnimation;
	private AnimationDrawable footerAnimation;

	private LinearLayout overlayContainer;

	private SlotMachineService slotMachineService;

	/**
	 * Maps each wheel's view id to its position, 0 to 2, so listeners can index `wheelStopped` and
	 * the per-wheel item lists from a wheel's id.
	 */
	private SparseIntArray wheelIndexes;

	private OnWheelScrollListener wheelScrollListener;
	private OnWheelChangedListener wheelChangedListener;

	/**
	 * Every wheel scroll and stop goes through this handler, so the 0, 100 and 300 ms delays
	 * stagger the three wheels.
	 */
	private Handler handler = new Handler();

	/**
	 * One flag per wheel, set once that wheel has been steered toward its final item, so later
	 * change events do not redirect it again.
	 */
	private boolean[] wheelStopped = {false, false, false};
	/**
	 * True from `startSpin` until a result is shown or the spin is reset; it separates a timeout
	 * (1111) from a connection error (2222) and makes leaving the screen ask for confirmation.
	 */
	private boolean spinning = false;
	/**
	 * Set only when the user confirms leaving mid-spin, so the last wheel's finish without a
	 * result shows no overlay.
	 */
	private boolean exiting = false;
	UpdateChecker sessionTracker = new UpdateChecker(mainActivity);
	@Override
	public void onSuccess(Object object) { 
		onResponse((SlotMachineResponseDto) object);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = (ViewGroup) inflater.inflate(R.layout.slot_machine_fragment, container, false);

		initDependencies();

		// If the service builds no slot machine for the selected level, the inflated layout is
		// returned without wheels, listeners, button or overlay being set up.
		if (slotMachine != null) {
			initWheelIds();
			initViews();
			initPlayButton();
			initOverlay();
		}

		return rootView;
	}

	private void initWheelIds() {
		wheelIndexes = new SparseIntArray();
		wheelIndexes.put(R.id.wheel0, 0);
		wheelIndexes.put(R.id.wheel1, 1);
		wheelIndexes.put(R.id.wheel2, 2);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		AnalyticsTracker tracker = new AnalyticsTracker(mainActivity);
		tracker.logActivityView("Slot Machine Page", "14");
	}
	@Override
	public void onResume() {
		super.onResume();
		sessionTracker.checkUpdate();
		mainActivity.updateToolbar();
	}

	/**
	 * Clears the drawn result so `hasFinalItems` is false before the next spin; reward id 0 makes
	 * `currentReward` fall back to an empty `NewReward`.
	 */
	private void resetResult() {
		slotMachine.setFinalItemIndexList(null);
		slotMachine.setRewardId(0L);
		slotMachine.setScoreDescription(null);
		wheelStopped = new boolean[]{false, false, false};
	}

	private void initDependencies() {
		slotMachineService = new SlotMachineService(mainActivity);
		rewardRepository = new RewardBitmapLoader(mainActivity);
		slotMachine = slotMachineService.buildSlotMachine(mainActivity.wizardData.selectedLevelId);

		imageLoader = VolleyRequestQueue.getInstance(mainActivity).getImageLoader();
	}

	/**
	 * Stores the draw in the model, which the change listener polls; until this runs, the wheels
	 * keep their initial long scroll.
	 */
	private void applyResponse(SlotMachineResponseDto slotMachineResponse) {
		slotMachine.setFinalItemIndexList(toItemIndexes(slotMachineResponse.getDrawResult()));
		slotMachine.setWon(slotMachineResponse.isWon());
		slotMachine.setRewardId(slotMachineResponse.getRewardId());
		slotMachine.setScoreDescription(slotMachineResponse.getScoreDescription());
	}

	private List<Integer> toItemIndexes(List<Long> ids) {
		List<Integer> list = new ArrayList<>();

		// Converts server item ids to positions in the model's item id list; an id missing from
		// that list becomes -1.
		for (Long id : ids) {
			list.add(slotMachine.getItemIdList().indexOf(id));
		}
		return list;
	}

	private void initViews() {
		initAnimations();
		initWheelListeners();
		setupWheel(R.id.wheel0);
		setupWheel(R.id.wheel1);
		setupWheel(R.id.wheel2);
	}

	private void initAnimations() {
		ImageView headerImage = (ImageView) rootView.findViewById(R.id.slot_machine_header_image);
		ImageView footerImage = (ImageView) rootView.findViewById(R.id.slot_machine_footer_image);
		headerAnimation = (AnimationDrawable) headerImage.getDrawable();
		footerAnimation = (AnimationDrawable) footerImage.getDrawable();
		stopAnimations();
		adjustButtonLayout();
	}

	private void adjustButtonLayout() {
		final int wheelHeight = (int) computeWheelHeight();
		final int minButtonSize = getResources().getDimensionPixelSize(R.dimen.slot_machine_button_min_size);
		final View slotMachineView = rootView.findViewById(R.id.slot_machine);
		final View playButtonLayout = slotMachineView.findViewById(R.id.slot_machine_play_button_layout);

		// The sizes are only known after layout, so the check runs once on the first layout change
		// and then removes its own listener.
		slotMachineView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				int viewHeight = slotMachineView.getHeight();
				int buttonHeight = playButtonLayout.getHeight();
				// The button is shrunk only when the view is taller than the wheel area and the
				// trimmed button stays at least the minimum size. For example, wheel 600, view
				// 700, button 200 and minimum 80 give 580 <= 600, so the button becomes 200 + 600
				// - 700 = 100. With a minimum of 150 the check gives 650 > 600 and nothing
				// changes.
				if (viewHeight > wheelHeight && viewHeight - buttonHeight + minButtonSize <= wheelHeight) {
					playButtonLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, buttonHeight + wheelHeight - viewHeight));
				}
				v.removeOnLayoutChangeListener(this);
			}
		});
	}

	private float computeWheelHeight() {
		// Sums the item height and the negative margin, then passes that sum and the stacked item
		// count to the inherited `calculateItemOffset`.
		float height = getResources().getDimensionPixelSize(R.dimen.bottom_fragment_item_height) + getResources().getDimensionPixelSize(R.dimen.fragment_item_negative_margin);
		return calculateItemOffset(height, mainActivity.getStackedItems().size());
	}

	// Status codes: 1111 timeout, 2222 connection error, 3333 lost, 4444 won
	private void initWheelListeners() {
		wheelScrollListener = new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(AbstractWheel wheel) {
			}

			@Override
			public void onScrollingFinished(AbstractWheel wheel) {
				// With a result present, only the last wheel's finish ends the round, because it
				// starts last, 300 ms after the first.
				if (slotMachine.hasFinalItems()) {
					if (wheel.getId() == R.id.wheel2) {
						if (slotMachine.isWon()) {
							showStatus(4444);
						} else {
							showStatus(3333);
						}
						showOverlay();
						// The status is drawn before the reset, because `showStatus` reads the
						// reward id and score description that `resetResult` clears.
						resetResult();
						spinning = false;
						if (slotMachineService.hasEnoughScore(slotMachine.getExitScore())) {
							playButton.setEnabled(true);
						}
					}
				} else if (wheel.getId() == R.id.wheel2 && !exiting) {
					if (spinning) {
						showStatus(1111);
						stopAnimations();
						slotMachineService.cancelRequests();
					} else {
						showStatus(2222);
					}
					showOverlay();
					spinning = false;
					if (slotMachineService.hasEnoughScore(slotMachine.getExitScore())) {
						playButton.setEnabled(true);
					}
				}
			}
		};

		wheelChangedListener = new OnWheelChangedListener() {
			@Override
			public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
				// Change events fire throughout the long scroll. The first one after the response
				// arrives redirects that wheel once with a new scroll computed from its current
				// position.
				if (slotMachine.hasFinalItems()) {
					int wheelIndex = wheelIndexes.get(wheel.getId());
					if (!wheelStopped[wheelIndex]) {
						int offset = computeTargetOffset(wheelIndex, oldValue);
						int duration = computeStopOffset(offset);
						spinWheel(wheel, offset, duration, 0);
						wheelStopped[wheelIndex] = true;
					}
				}
			}
		};
	}

	private void setupWheel(int wheelId) {
		AbstractWheel wheel = findWheel(wheelId);

		wheel.setViewAdapter(new SpinnerBitmapAdapter(mainActivity, slotMachine.getItemImageList(), slotMachine.getWheelSize()));

		boolean shouldTryAgain = true;
		// Only runs when the model has initial positions, and repeats `setCurrentItem` until it no
		// longer throws.
		while (shouldTryAgain && slotMachine.getInitialItemIndexList() != null) {
			try {
				wheel.setCurrentItem(slotMachine.getInitialItemIndexList().get(wheelIndexes.get(wheelId)));
				shouldTryAgain = false;
			} catch (Exception e) {
				//try again
			}
		}

		wheel.setInterpolator(new LinearInterpolator());
		// Wheels are driven only by code, so user touch is turned off.
		wheel.setEnabled(false);
		wheel.addScrollingListener(wheelScrollListener);
		wheel.addChangingListener(wheelChangedListener);
	}

	private void startSpin() {
		// The button stays disabled for the whole round and is re-enabled only in the scroll
		// listener, and only when the score covers another spin.
		playButton.setEnabled(false);
		startAnimations();
		hideStatusOverlay();
		showOverlay();
		spinning = true;
		// The request is sent before the wheels start, and the 25000 ms scroll acts as the timeout
		// if no response arrives in time.
		slotMachineService.fetchSlotMachine(this, mainActivity.wizardData.selectedLevelId);
		spinWheel(findWheel(R.id.wheel0), slotMachine.getScrollLength(), 25000, 0);
		spinWheel(findWheel(R.id.wheel1), slotMachine.getScrollLength(), 25000, 100);
		spinWheel(findWheel(R.id.wheel2), slotMachine.getScrollLength(), 25000, 300);
	}

	private void resetSpin() {
		stopWheel(findWheel(R.id.wheel0), 0);
		stopWheel(findWheel(R.id.wheel1), 100);
		stopWheel(findWheel(R.id.wheel2), 300);
		stopAnimations();
		// Clearing `spinning` here runs before the delayed stop calls, so any finish callback
		// those stops cause takes the connection-error branch, not the timeout branch.
		slotMachineService.cancelRequests();
		spinning = false;
	}

	private void closeSlotMachine() {
		hideOverlay();
		Integer tag = (Integer) overlayContainer.findViewById(R.id.slot_machine_status_overlay).getTag();
		// Only after a win or a loss does leaving first show the next message and refresh the
		// score; otherwise the parent's retry runs directly.
		if (tag != null && (tag == 4444 || tag == 3333)) {
			DialogHelper.showNextMessage(mainActivity, new CompletionCallback() {
				@Override
				public void onComplete() {
					mainActivity.profileRefresher.refreshScore();
					// Calls `BottomFragment`'s implementation so this fragment's override, with
					// its mid-spin dialog, is skipped.
					SlotMachineFragment.super.onRetry();
				}
			});
		} else {
			super.onRetry();
		}
	}

	@Override
	public void onRetry() {
		// Leaving during a spin needs confirmation; accepting stops the wheels, cancels the
		// request and closes.
		if (spinning) {
			DialogHelper.showCustomDialog(mainActivity, getString(R.string.slot_machine_exit_dialog_title), getString(R.string.slot_machine_exit_dialog_text), null, true, false, null, getString(R.string.accept), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							exiting = true;
							resetSpin();
							closeSlotMachine();
						}
					}, getString(R.string.no), null, null, null
			);
		} else {
			closeSlotMachine();
		}
	}

	private void initPlayButton() {
		playButton = (ImageView) rootView.findViewById(R.id.slot_machine_play_button);
		// The button starts in whatever enabled state the layout gives it and is only switched on
		// here when the score covers the exit score.
		if (slotMachineService.hasEnoughScore(slotMachine.getExitScore())) {
			playButton.setEnabled(true);
		}
		playButton.setOnClickListener(this);
	}

	private void startAnimations() {
		headerAnimation.start();
		footerAnimation.start();
	}

	private void stopAnimations() {
		headerAnimation.stop();
		footerAnimation.stop();
	}

	public void onResponse(SlotMachineResponseDto slotMachineResponse) {
		applyResponse(slotMachineResponse);
	}

	@Override
	public void onError(VolleyError error) {
		// Refunds the exit score deducted when the spin was accepted, unblocks the level wave
		// animation, and stops the spin.
		UserStateStore.increaseScore(mainActivity, slotMachine.getExitScore());
		LevelWaveController.setAnimationBlocked(false);
		mainActivity.profileRefresher.refreshScore();
		resetSpin();
	}

	@Override
	public void onClick(View view) {
		// Taps from an account that is not validated are ignored.
		if (UserStateStore.isAccountValidated(mainActivity)) {
			showEnterDialog();
		}
	}

	private void showEnterDialog() {
		DialogHelper.showCustomDialog(mainActivity, getString(R.string.slot_machine_enter_dialog_title, slotMachine.getTitle()), getString(R.string.slot_machine_enter_dialog_text, slotMachine.getExitScore()), null, true, false, null, getString(R.string.accept_informal), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The score is deducted and the display refreshed before the request is sent;
					// `onError` is what returns it.
					UserStateStore.decreaseScore(mainActivity, slotMachine.getExitScore());
					mainActivity.profileRefresher.refreshScore();
					startSpin();
					AdjustEvent playEvent = new AdjustEvent("YOUR_ADJUST_EVENT_TOKEN");
					Adjust.trackEvent(playEvent);
				}
			}, getString(R.string.no), null, null, null
		);
	}

	private void initOverlay() {
		// The overlay lives in the activity's container, not in this fragment's view; clearing it
		// first leaves only this layout inside.
		overlayContainer = (LinearLayout) mainActivity.findViewById(R.id.overlay_container);
		overlayContainer.removeAllViews();
		LayoutInflater.from(mainActivity).inflate(R.layout.slot_machine_overlay, overlayContainer, true);

		overlayContainer.findViewById(R.id.dismiss_slot_machine_overlay_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				int tag = (Integer) overlayContainer.findViewById(R.id.slot_machine_status_overlay).getTag();
				// After a win or a loss, dismissing leaves the slot machine; after an error it
				// only hides the overlay so the user can play again. The unboxing assumes a status
				// tag was set by `showStatus`.
				if (tag == 4444 || tag == 3333) {
					closeSlotMachine();
				} else {
					hideOverlay();
				}
			}
		});

		overlayContainer.findViewById(R.id.gifts_slot_machine_overlay_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideOverlay();
				showGifts();
			}
		});
	}

	private void showGifts() {
		DialogHelper.showNextMessage(mainActivity, new CompletionCallback() {
			@Override
			public void onComplete() {
				mainActivity.profileRefresher.refreshScore();
				// Trims the activity's stack down to item 40, then pushes the user rewards item as
				// 41 and shows the rewards fragment on top.
				mainActivity.popItemsUntil(40);
				mainActivity.pushItem(41, new BottomFragmentTextItem(
						mainActivity,
						R.drawable.item_background_user_rewards,
						null,
						getString(R.string.item_user_rewards)
				));
				mainActivity.showTopFragment(new UserRewardFragment());
			}
		});
	}

	private void hideStatusOverlay() {
		overlayContainer.findViewById(R.id.slot_machine_status_overlay).setVisibility(View.GONE);
	}

	private void showOverlay() {
		overlayContainer.setVisibility(View.VISIBLE);
	}

	private void hideOverlay() {
		overlayContainer.setVisibility(View.GONE);
	}

	private void showStatus(int status) {
		// Looked up before the views change; when no reward id is set this is an empty reward.
		NewReward reward = currentReward();

		ViewGroup statusOverlay = (ViewGroup) overlayContainer.findViewById(R.id.slot_machine_status_overlay);
		TextView statusText = (TextView) statusOverlay.findViewById(R.id.slot_machine_status_text);
		ForceCacheNetworkImageView statusIcon = (ForceCacheNetworkImageView) statusOverlay.findViewById(R.id.slot_machine_status_icon);
		ImageView checkIcon = (ImageView) statusOverlay.findViewById(R.id.slot_machine_status_check_icon);
		TextView drawScoreText = (TextView) statusOverlay.findViewById(R.id.slot_machine_draw_score);
		Button giftsButton = (Button) statusOverlay.findViewById(R.id.gifts_slot_machine_overlay_button);

		// The tag records the status code, which the dismiss handler and `closeSlotMachine` read
		// back later.
		statusOverlay.setTag(status);

		// The overlay views are reused between rounds, so the icon size and every optional view
		// are reset to their error-case defaults before the switch applies one case.
		ViewGroup.LayoutParams params = checkIcon.getLayoutParams();
		params.width = getResources().getDimensionPixelSize(R.dimen.slot_machine_small_check_icon);
		params.height = getResources().getDimensionPixelSize(R.dimen.slot_machine_small_check_icon);
		checkIcon.setLayoutParams(params);

		statusIcon.setDefaultImageResId(R.drawable.loading_image);
		statusIcon.setErrorImageResId(R.drawable.error_image);

		statusIcon.setVisibility(View.GONE);
		drawScoreText.setVisibility(View.GONE);
		giftsButton.setVisibility(View.GONE);

		Animation shakeAnimation = AnimationUtils.loadAnimation(mainActivity, R.anim.shake);

		switch (status) {
			case 2222:
				checkIcon.setImageResource(R.drawable.ic_failed);
				statusText.setTextColor(Color.parseColor("#ed1c24"));
				statusText.setText("خطای ارتباط");
				break;

			case 1111:
				checkIcon.setImageResource(R.drawable.ic_failed);
				statusText.setTextColor(Color.parseColor("#ed1c24"));
				statusText.setText("اتمام زمان ارتباط");
				break;

			case 4444:
				checkIcon.setImageResource(R.drawable.ic_done);
				// Only a win enlarges the check icon; the loss case keeps the small size set
				// above.
				params.width = getResources().getDimensionPixelSize(R.dimen.slot_machine_big_check_icon);
				params.height = getResources().getDimensionPixelSize(R.dimen.slot_machine_big_check_icon);
				checkIcon.setLayoutParams(params);
				// A win shakes longer (29 repeats) than a loss (20).
				shakeAnimation.setRepeatCount(29);
				checkIcon.setAnimation(shakeAnimation);

				statusIcon.setImageUrl(String.format(ApiEndpoints.publicImagePath, reward.getImage_id()), imageLoader);
				statusIcon.setVisibility(View.VISIBLE);
				statusText.setTextColor(Color.parseColor("#00a651"));
				statusText.setText(getString(R.string.slot_machine_won, reward.getName()));
				drawScoreText.setText(getString(R.string.slot_machine_draw_score, slotMachine.getScoreDescription()));
				drawScoreText.setVisibility(View.VISIBLE);
				giftsButton.setVisibility(View.VISIBLE);
				break;

			case 3333:
				checkIcon.setImageResource(R.drawable.ic_done);
				shakeAnimation.setRepeatCount(20);
				checkIcon.setAnimation(shakeAnimation);

				statusIcon.setImageUrl(String.format(ApiEndpoints.publicImagePath, reward.getImage_id()), imageLoader);
				statusIcon.setVisibility(View.VISIBLE);
				statusText.setTextColor(Color.parseColor("#ed1c24"));
				statusText.setText(getString(R.string.slot_machine_lose, reward.getName()));
				drawScoreText.setText(getString(R.string.slot_machine_draw_score, slotMachine.getScoreDescription()));
				drawScoreText.setVisibility(View.VISIBLE);
				giftsButton.setVisibility(View.VISIBLE);
				break;
		}

		statusOverlay.setVisibility(View.VISIBLE);
	}

	private void spinWheel(final AbstractWheel wheel, final int items, final int time, int delay) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Scrolls the given number of items over the given time; delay 0 still posts, so
				// the call runs after the current callback returns.
				wheel.scroll(items, time);
			}
		}, delay);
	}

	private void stopWheel(final AbstractWheel wheel, int delay) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				wheel.stopScrolling();
			}
		}, delay);
	}

	private int computeTargetOffset(int wheelIndex, int value) {
		// Target is the drawn index minus the current position minus one full set of items. For
		// example, drawn 3, current 10 and 5 items give 3 - 10 - 5 = -12.
		int target = slotMachine.getFinalItemIndexList().get(wheelIndex) - value - slotMachine.getItemCount() * 1;
		return target;
	}

	private int computeStopOffset(int offset) {
		// Turns the item offset into a scroll time of 250 ms per item, with the sign flipped. For
		// example, offset -12 gives -12 * -1000 / 4 = 3000 ms.
		return offset * -1000 / 4;
	}

	private AbstractWheel findWheel(int id) {
		return (AbstractWheel) rootView.findViewById(id);
	}

	private NewReward currentReward() {
		NewReward reward = new NewReward();
		// Reward id 0, the value `resetResult` sets, skips the lookup and keeps the empty reward.
		if (this.slotMachine.getRewardId() > 0L) {
			reward = rewardRepository.getReward(this.slotMachine.getRewardId());
		}
		return reward;
	}
}
