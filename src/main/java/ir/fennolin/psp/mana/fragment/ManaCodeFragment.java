/*
 * Shows the mana code screen: each entry from mainActivity.buildManaCodeItems becomes a view whose
 * id is its map key, and onViewClick routes clicks by id. Id 48 is the confirm button, which
 * redeems the typed code through ManaCodeService for validated accounts. The result dialog shows
 * either the won reward's name, looked up in DbManager.rewardDao, or the response metadata. Id 49
 * is the barcode item, which starts the scanner activity once camera permission is granted; the
 * scan result fills the input and calls onViewClick again. The barcode image shakes on a timer
 * started in onResume and stopped in onPause, and the reward list is fetched once in onCreate and
 * saved.
 */
package ir.fennolin.psp.mana.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.android.volley.VolleyError;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.activity.ManaCodeBarcodeScanner;
import ir.fennolin.psp.mana.api.ManaCodeService;
import ir.fennolin.psp.mana.api.UpdateChecker;
import ir.fennolin.psp.mana.callback.ToggleCallbacks;
import ir.fennolin.psp.mana.dao.DbManager;
import ir.fennolin.psp.mana.dao.NewReward;
import ir.fennolin.psp.mana.data.dto.BaseItem;
import ir.fennolin.psp.mana.data.dto.ItemViewFactory;
import ir.fennolin.psp.mana.data.dto.ManaCodeResponse;
import ir.fennolin.psp.mana.data.dto.ManaCodeRewardList;
import ir.fennolin.psp.mana.firebase.AnalyticsTracker;
import ir.fennolin.psp.mana.gesture.InteractionLogger;
import ir.fennolin.psp.mana.networking.volley.VolleyCallback;
import ir.fennolin.psp.mana.util.DialogHelper;
import ir.fennolin.psp.mana.util.FontUtils;
import ir.fennolin.psp.mana.util.NetworkUtils;
import ir.fennolin.psp.mana.util.PermissionHelper;
import ir.fennolin.psp.mana.util.UserStateStore;

import java.util.Map;

public class ManaCodeFragment extends BottomFragment {
	AnalyticsTracker analytics;
	UpdateChecker controller = new UpdateChecker(mainActivity);
	private InteractionLogger operationListener;
	private View container;
	private GestureDetector gestureDetector;
	private final Handler shakeHandler = new Handler();
	ImageButton confirmButton;
	private EditText manaCodeInput;
	private ImageView barcodeImage;
	/**
	 * Calls onViewClick only when the gesture detector reports the event as handled, and returns
	 * false so the touch isn't consumed here. setView runs first so operationListener knows the
	 * touched view.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		public boolean onTouch(View view, MotionEvent event) {
			operationListener.setView(view);
			if (gestureDetector.onTouchEvent(event)) {
				analytics.logUserSelect("ManacCode", "acceptButton");
				onViewClick(view);
			}
			return false;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		analytics = new AnalyticsTracker(mainActivity);
		analytics.logActivityView("Mana Code Page", "18");
		operationListener = new InteractionLogger("Mana Code Operation");
		gestureDetector = new GestureDetector(mainActivity, operationListener);

		// Errors are ignored; on success the reward list is passed to ManaCodeService.saveRewards
		// and nothing else on this screen changes.
		VolleyCallback rewardCallback = new VolleyCallback() {
			@Override
			public void onSuccess(Object result) {
				handleRewards((ManaCodeRewardList) result);
			}

			@Override
			public void onError(VolleyError error) {
			}

			void handleRewards(ManaCodeRewardList result) {
				ManaCodeService.saveRewards(result.getRewardList());
			}
		};

		ManaCodeService.fetchCheatCodeRewards(mainActivity, rewardCallback);
	}

	@Override
	public void onResume() {
		super.onResume();
		// barcodeImage is set in onCreateView only when the mana code map has key 49.
		shakeView(barcodeImage, 0);
		controller.checkUpdate();
		mainActivity.updateToolbar();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the running animation and removes every pending restart from shakeHandler, the
		// handler that all shake runnables are posted to.
		barcodeImage.clearAnimation();
		shakeHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup viewGroup = (ViewGroup) inflater.inflate(R.layout.base_fragment, container, false);
		int index = 1;
		Map<Integer, BaseItem> items = mainActivity.buildManaCodeItems();
		// Every entry except the last gets a negative margin: with 3 entries, indexes 1 and 2 are
		// below 3, but index 3 is not. index counts map entries, including those whose view is
		// null.
		int columnSize = items.size();
		for (Map.Entry<Integer, BaseItem> entry : items.entrySet()) {
			ViewGroup item = (ViewGroup) ItemViewFactory.makeView(entry.getValue(), viewGroup, inflater);
			if (item != null) {
				// The map key becomes the view id that onViewClick switches on.
				item.setId(entry.getKey());
				if (entry.getKey() == 49) {
					barcodeImage = (ImageView) item.findViewById(R.id.imageViewManaBarcodeScan);
					item.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {
							onViewClick(view);
						}
					});
				}
				if (index < columnSize)
					applyNegativeMargin(item);
				viewGroup.addView(item);
			}
			index++;
		}
		initViews(viewGroup);
		return viewGroup;
	}

	private void startBarcodeScanner() {
		Intent barcodeAvtivityIntet = new Intent(mainActivity, ManaCodeBarcodeScanner.class);
		startActivityForResult(barcodeAvtivityIntet, 5433);
	}

	private void initViews(ViewGroup container) {
		manaCodeInput = (EditText) container.findViewById(R.id.mana_code_number);
		manaCodeInput.setTypeface(FontUtils.getTypeface(mainActivity));
		confirmButton = (ImageButton) container.findViewById(R.id.confirm_code);
		// Id 48 routes this button to the redeem branch of onViewClick.
		confirmButton.setId(48);
		confirmButton.setOnTouchListener(touchListener);
		// The input's grandparent is kept for onActivityResult, which passes it to onViewClick;
		// that call redeems only if this view's id is 48.
		this.container = (View) manaCodeInput.getParent().getParent();
	}

	/**
	 * Id 48 redeems the typed code, and id 49 opens the scanner; other ids do nothing.
	 */
	public void onViewClick(View v) {
		switch (v.getId()) {
		case 48:
			final String mana = manaCodeInput.getText().toString();
			// An account that isn't validated gets no request and no message.
			boolean isVerified = UserStateStore.isAccountValidated(mainActivity);
			if (isVerified) {
				VolleyCallback manaCallBack = new VolleyCallback() {
					@Override
					public void onSuccess(Object result) {
						handleResponse((ManaCodeResponse) result);
					}

					@Override
					public void onError(VolleyError error) {
						DialogHelper.showToast(error.getMessage(), mainActivity);
					}

					void handleResponse(ManaCodeResponse result) {
						DialogHelper.dismissCancelDialog();
						DialogHelper.dismissProgressDialog();

						if (result.isWon()) {
							NewReward curReward = new NewReward();
							// The lookup replaces the NewReward created above, and a null result
							// shows an empty dialog body.
							curReward = DbManager.rewardDao.load(result.getRewardId());
							String rewardTitle = "جایزه شما";
							DialogHelper.showCustomDialog(mainActivity, rewardTitle, curReward != null ? curReward.getName() : "", null,
									true, false, null, getString(R.string.accept_informal), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											DialogHelper.dismissCurrentDialog();
											mainActivity.goToHomePage();
										}
									}, null, null, null, null);
						} else {
							// When nothing is won, the response metadata becomes the message under
							// an empty title, and closing it keeps this screen open.
							DialogHelper.showCustomDialog(mainActivity, "", result.getMetadata(), null, true,
									false, null, getString(R.string.accept_informal), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											DialogHelper.dismissCurrentDialog();
										}
									}, null, null, null, null);
						}
					}
				};

				// The code is checked for emptiness first, then connectivity. Only after both pass
				// is the request sent and a progress dialog shown, whose onEnable callback cancels
				// ManaCodeService requests.
				if (TextUtils.isEmpty(mana))
					DialogHelper.showToast(getString(R.string.empty_mana_code), mainActivity);
				else if (!NetworkUtils.isConnected(mainActivity))
					DialogHelper.showToast(getString(R.string.error_internet_access), mainActivity);
				else {
					ManaCodeService.redeemCheatCode(mainActivity, mana, manaCallBack);
					DialogHelper.showProgressDialog(mainActivity, true, getString(R.string.please_wait), new ToggleCallbacks() {
						@Override
						public void onEnable() {
							ManaCodeService.cancelRequests(mainActivity);
						}

						@Override
						public void onDisable() {
						}
					});

					FontUtils.hideKeyboard(v, mainActivity);
				}
			}
			break;
		case 49:
			// Without camera permission, a request is made with code 3 and the scanner isn't
			// started here.
			boolean hasCameraPermission = PermissionHelper.hasPermission(mainActivity, Manifest.permission.CAMERA);
			if (hasCameraPermission)
				startBarcodeScanner();
			else
				PermissionHelper.requestPermissionFromFragment(this, Manifest.permission.CAMERA,
						3, getString(R.string.camera_permission_message), null);
			break;
		}
	}

	/**
	 * A repeat count of 4 makes each start play five times. When a run ends, a restart is posted
	 * 3000 ms later while shakeCount is below 5, so one call gives the first run after delay plus
	 * five restarts. shakeCount lives in this listener, so every call, such as one from each
	 * onResume, counts from zero.
	 */
	private void shakeView(final ImageView imageView, int delay) {
		final Handler handler = shakeHandler;
		final Animation shakeAnimation = AnimationUtils.loadAnimation(mainActivity, R.anim.shake);
		shakeAnimation.setRepeatCount(4);
		shakeAnimation.setAnimationListener(new Animation.AnimationListener() {
			int shakeCount;

			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				if (shakeCount < 5) {
					handler.postDelayed(new Runnable() {
						public void run() {
							imageView.startAnimation(shakeAnimation);
						}
					}, 3000);
					shakeCount++;
				}
			}
		});
		handler.postDelayed(new Runnable() {
			public void run() {
				imageView.startAnimation(shakeAnimation);
			}
		}, delay);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only a successful result for request 5433, the code used by startBarcodeScanner, is
		// handled; the scanned text comes from the "manaCode" extra.
		if (resultCode == Activity.RESULT_OK)
			if (requestCode == 5433) {
				manaCodeInput.setText(intent.getStringExtra("manaCode"));
				onViewClick(container);
			}
	}
}
