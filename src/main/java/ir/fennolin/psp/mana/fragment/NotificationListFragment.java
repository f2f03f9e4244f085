/*
 * Shows notifications one page at a time. onCreate requests the first page from
 * ApiEndpoints.notificationListPath. When the list is scrolled to its end, the next request goes
 * to nextPageUrl, which each response updates. Each response appends its items to the shared list
 * and refreshes the adapter on the UI thread. Paging stops once a page is empty or has no next
 * URL. A progress dialog stays up until loaded is set, and onResume also refreshes the stored user
 * profile, ignoring the result.
 */
package ir.fennolin.psp.mana.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.android.volley.VolleyError;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.adapter.NotificationAdapter;
import ir.fennolin.psp.mana.api.UserService;
import ir.fennolin.psp.mana.application.ApiEndpoints;
import ir.fennolin.psp.mana.callback.EndlessScrollListener;
import ir.fennolin.psp.mana.callback.ToggleCallbacks;
import ir.fennolin.psp.mana.model.NotificationDataModel;
import ir.fennolin.psp.mana.model.NotificationModel;
import ir.fennolin.psp.mana.networking.volley.VolleyCallback;
import ir.fennolin.psp.mana.util.ApiUtils;
import ir.fennolin.psp.mana.util.DialogHelper;
import ir.fennolin.psp.mana.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public class NotificationListFragment extends BottomFragment {

	/**
	 * Set to false when a request is queued and to true when any response arrives. onDisable
	 * dismisses the progress dialog only once it is true.
	 */
	private boolean loaded;

	private List<NotificationDataModel> notifications = new ArrayList<>();

	private String currentPage;
	private String nextPageUrl = "";

	private NotificationAdapter notificationAdapter;

	private boolean loadingMore = false;
	/**
	 * Becomes false after an empty page or a page without a next URL, which stops any further
	 * scroll requests.
	 */
	private boolean hasMorePages = true;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This request starts before onCreateView has built the adapter. Responses reach the list
		// through notifyAdapterChanged.
		loadNotifications(ApiEndpoints.notificationListPath);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.notification_list_fragment, container, false);
		final ListView listView = (ListView) rootView.findViewById(R.id.notificationListView);

		listView.setOnScrollListener(new EndlessScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				// loadingMore blocks a second request while one is pending. It is cleared by a
				// response with non-null data, an error, or a missing connection.
				if (firstVisibleItem + visibleItemCount >= totalItemCount && totalItemCount != 0
						&& !loadingMore && hasMorePages) {
					loadingMore = true;
					loadNotifications(nextPageUrl);
				}
			}

			@Override
			public boolean onLoadMore(int page, int totalItemsCount) {
				// Paging is done in the onScroll override above, so this callback asks for
				// nothing.
				return false;
			}
		});

		notificationAdapter = new NotificationAdapter(mainActivity, notifications);

		listView.setAdapter(notificationAdapter);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Both callbacks are empty, so the profile refresh result does not affect this screen.
		UserService.fetchAndStoreProfile(this.mainActivity, new VolleyCallback() {
			@Override
			public void onSuccess(final Object data) {

			}

			@Override
			public void onError(final VolleyError error) {

			}
		});
	}

	private void loadNotifications(String url) {
		if (!NetworkUtils.isConnected(getActivity())) {
			// Clearing loadingMore lets the next scroll to the end try again.
			loadingMore = false;
			DialogHelper
					.showToast(getResources().getString(R.string.error_internet_access), mainActivity);
		} else {
			VolleyCallback callback = new VolleyCallback() {
				@Override
				public void onSuccess(Object data) {
					handleNotifications((NotificationModel) data);
				}

				@Override
				public void onError(VolleyError error) {
					loaded = true;
					loadingMore = false;
					DialogHelper.showToast(ApiUtils
							.getErrorMessage(mainActivity, error), mainActivity);
				}

				public void handleNotifications(final NotificationModel notificationModel) {
					DialogHelper.dismissCancelDialog();
					DialogHelper.dismissProgressDialog();
					loaded = true;
					if (notificationModel != null && notificationModel.getData() != null) {
						loadingMore = false;
						notifications.addAll(notificationModel.getData());
						// The list can only be empty here when nothing was loaded before and this
						// page was empty too, and that case only shows a toast.
						if (notifications.size() != 0) {
							if (notificationModel.getData().size() != 0) {
								notifyAdapterChanged();
								// A null next URL is the signal that this was the last page.
								if (notificationModel.getNext_page_url() != null) {
									nextPageUrl = notificationModel.getNext_page_url();
									currentPage = notificationModel.getCurrent_page();
								} else {
									hasMorePages = false;
								}
							} else {
								hasMorePages = false;
							}
						} else {
							DialogHelper
									.showToast(mainActivity.getString(R.string.empty_notif_list),
											mainActivity);
						}
					}
				}
			};

			UserService.getNotifications(mainActivity, callback, url);
			// Reset after the request is queued, so onDisable keeps the dialog until this request
			// answers.
			loaded = false;
			DialogHelper.showProgressDialog(mainActivity, true, getString(R.string.please_wait),
					new ToggleCallbacks() {
						@Override
						public void onEnable() {
							UserService.cancelRequests(mainActivity);
							onRetry();
						}

						@Override
						public void onDisable() {
							if (loaded) {
								DialogHelper.dismissProgressDialog();
							}

						}
					});
		}
	}

	private void notifyAdapterChanged() {
		// Posted to the UI thread because the adapter's views may only be changed there.
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				notificationAdapter.notifyDataSetChanged();
			}
		});
	}
}
