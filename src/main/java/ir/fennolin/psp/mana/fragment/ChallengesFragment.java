/*
 * Shows a list of generated challenge titles that grows by ten each time the endless-scroll
 * listener asks for more. All titles are built locally into a list that the adapter shares, so
 * appending to it and notifying the adapter is enough to show new rows. Two seconds after the view
 * is created, an animated scroll-down hint appears if the user has not scrolled yet.
 */
package ir.fennolin.psp.mana.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.adapter.ChallengesAdapter;
import ir.fennolin.psp.mana.callback.EndlessScrollListener;
import ir.fennolin.psp.mana.firebase.AnalyticsTracker;
import ir.fennolin.psp.mana.model.ChallengesFragmentModel;

import java.util.ArrayList;
import java.util.List;

public class ChallengesFragment extends BottomFragment {

	/**
	 * The same list instance is given to the adapter, so entries added here appear after
	 * notifyDataSetChanged.
	 */
	private List<ChallengesFragmentModel> challenges = new ArrayList<>();
	/**
	 * Running number used in titles; it keeps growing across loads so titles never repeat.
	 */
	private int challengeCount;
	private ImageView scrollDownIcon;
	private ListView challengesListView;
	/**
	 * Set by any scroll state change and read by the delayed hint to decide whether to show it.
	 */
	private boolean scrolled;

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		// Runs while attached, so getString works, and the list already holds ten entries before
		// the adapter is built.
		loadChallenges();
		// Analytics
		AnalyticsTracker analyticsTracker = new AnalyticsTracker(mainActivity);
		analyticsTracker.logActivityView("Challenge Page", "13");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final ChallengesAdapter adapter = new ChallengesAdapter(mainActivity, challenges);
		View view = inflater.inflate(R.layout.challenges_fragment, container, false);

		challengesListView = (ListView) view.findViewById(R.id.challengesListView);
		challengesListView.setAdapter(adapter);
		challengesListView.setOnScrollListener(new EndlessScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView listView, int scrollState) {
				// Any change of scroll state, including the start of a touch scroll, counts as
				// scrolling.
				scrolled = true;
			}

			@Override
			public boolean onLoadMore(int page, int totalItemsCount) {
				// getString in loadChallenges needs an attached fragment, so loading is skipped
				// once the activity is gone.
				if (getActivity() == null)
					return true;
				loadChallenges();
				adapter.notifyDataSetChanged();
				return true;
			}

		});
		scrollDownIcon = (ImageView) view.findViewById(R.id.scrollDownIcon);
		showScrollHint();
		return view;
	}

	private void loadChallenges() {
		// Each call adds ten entries: the first call titles them 1 to 10, the second 11 to 20.
		for (int i = 1; i <= 10; i++) {
			challengeCount++;
			ChallengesFragmentModel challenge = new ChallengesFragmentModel();
			challenge.setTitle(getString(R.string.challenge,challengeCount));
			challenges.add(challenge);
		}
	}

	private void showScrollHint() {
		// The Handler is bound to the looper of the calling thread, here the UI thread, so the
		// delayed code may touch views.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!scrolled) {
					Animation a = AnimationUtils.loadAnimation(mainActivity, R.anim.vertical_oscillation);
					// Twenty repeats after the first run means the icon oscillates 21 times before
					// onAnimationEnd hides it.
					a.setRepeatCount(20);
					a.setAnimationListener(new Animation.AnimationListener() {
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
					scrollDownIcon.setAnimation(a);
					scrollDownIcon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							// Each tap scrolls one row past the last visible row.
							int current = challengesListView.getLastVisiblePosition();
							challengesListView.smoothScrollToPosition(current + 1);
						}
					});
					scrollDownIcon.setVisibility(View.VISIBLE);
				}
			}
		}, 2000);

	}

}
