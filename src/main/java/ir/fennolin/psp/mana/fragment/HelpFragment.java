/*
 * Shows a help page from ApiEndpoints.helpIndexPath in an ObservableWebView with the app cache
 * enabled, and prefers the cached copy when there is no connection. After loading, showScrollHint
 * listens for the first scroll. If none happens within 2000 ms, it shows an oscillating icon that
 * scrolls the page down when tapped and hides itself when the animation ends.
 */
package ir.fennolin.psp.mana.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.application.ApiEndpoints;
import ir.fennolin.psp.mana.component.ObservableWebView;
import ir.fennolin.psp.mana.util.NetworkUtils;

import java.util.HashMap;

public class HelpFragment extends BottomFragment {

	private ObservableWebView webView;
	private ImageView scrollDownIcon;

	private boolean userScrolled;

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {

		final ViewGroup
				base =
				(ViewGroup) inflater.inflate(R.layout.base_fragment, container, false);

		final View rootView = inflater.inflate(R.layout.help_fragment, base, true);

		this.scrollDownIcon = (ImageView) rootView.findViewById(R.id.scrollDownIcon);

		HashMap<String, String> headers = new HashMap<>();

		this.webView = (ObservableWebView) rootView.findViewById(R.id.helpWebView);

		// A WebViewClient keeps page navigation inside this WebView instead of handing links to
		// another app.
		this.webView.setWebViewClient(new WebViewClient());

		WebSettings webSettings = this.webView.getSettings();
		// The app cache is stored under the activity's cache directory.
		webSettings.setAppCachePath(this.getActivity().getCacheDir().getAbsolutePath());
		webSettings.setAppCacheEnabled(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

		if (!NetworkUtils.isConnected(this.mainActivity)) {
			// When offline, the cache mode switches from LOAD_DEFAULT to LOAD_CACHE_ELSE_NETWORK,
			// so a page cached on an earlier visit can still be shown.
			webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		}

		// Loaded once the client and cache mode are set, so this load already uses them.
		this.webView.loadUrl(ApiEndpoints.helpIndexPath);

		this.showScrollHint();

		return base;
	}

	/**
	 * Shows an oscillating icon to hint user to scroll to see more. If user clicks on the icon, scrolls to show more.
	 */
	private void showScrollHint() {
		// The first scroll change marks the user as having scrolled and removes the callback, so
		// it runs once.
		this.webView.setOnScrollChangedCallback(new ObservableWebView.OnScrollChangedCallback() {
			public void onScrollChanged(int l, int t) {
				HelpFragment.this.userScrolled = true;
				HelpFragment.this.webView.setOnScrollChangedCallback(null);
			}
		});

		(new Handler()).postDelayed(new Runnable() {
			public void run() {
				if (!HelpFragment.this.userScrolled) {
					Animation
							animation =
							AnimationUtils.loadAnimation(ActivityAwareFragment.mainActivity,
									R.anim.vertical_oscillation);

					// After 20 repeats the animation ends, and its listener hides the icon.
					animation.setRepeatCount(20);
					animation.setAnimationListener(new Animation.AnimationListener() {
						public void onAnimationStart(Animation animation) {

						}

						public void onAnimationEnd(Animation animation) {
							HelpFragment.this.scrollDownIcon.setVisibility(View.GONE);
						}

						public void onAnimationRepeat(Animation animation) {

						}
					});
					HelpFragment.this.scrollDownIcon.setAnimation(animation);
					HelpFragment.this.scrollDownIcon.setOnClickListener(new View
							.OnClickListener() {
						public void onClick(View view) {
							// Each tap scrolls 200 pixels down from the current vertical position.
							HelpFragment.this.webView.scrollTo(0, HelpFragment.this.webView.getScrollY() + 200);
						}
					});
					HelpFragment.this.scrollDownIcon.setVisibility(View.VISIBLE);
				}

			}
		}, 2000L);
	}
}
