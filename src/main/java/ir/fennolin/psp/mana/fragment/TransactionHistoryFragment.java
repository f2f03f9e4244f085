/*
 * Shows charge-history transactions loaded ten at a time by offset. onCreate loads the first page.
 * onResume registers a receiver for the USER_ACTION broadcast, binds the list and its end-of-list
 * scroll listener, and creates the adapter over the shared transactions list. The broadcast, or a
 * stored PIN_ID that differs from the first transaction's id, resets paging to offset 0 and
 * reloads. onPause unregisters the receiver, and responseReceived decides when the progress dialog
 * may close.
 */
package ir.fennolin.psp.mana.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import com.android.volley.VolleyError;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.adapter.TransactionHistoryAdapter;
import ir.fennolin.psp.mana.api.ChargeHistoryService;
import ir.fennolin.psp.mana.callback.EndlessScrollListener;
import ir.fennolin.psp.mana.callback.ToggleCallbacks;
import ir.fennolin.psp.mana.dao.DbManager;
import ir.fennolin.psp.mana.model.HistoryTransactionResponse;
import ir.fennolin.psp.mana.model.TransactionHistory;
import ir.fennolin.psp.mana.networking.volley.VolleyCallback;
import ir.fennolin.psp.mana.util.ApiUtils;
import ir.fennolin.psp.mana.util.DialogHelper;
import ir.fennolin.psp.mana.util.NetworkUtils;
import ir.fennolin.psp.mana.util.PrefsHelper;

import java.util.ArrayList;
import java.util.List;

public class TransactionHistoryFragment extends BottomFragment {
	private ListView                                                           listView;
	private TransactionHistoryAdapter                                          adapter;
	private Activity                                                           activity;
	private Context                                                            context;
	/**
	 * Set to false when a request is queued and to true when its response or error arrives.
	 * onDisable closes the dialog only once it is true.
	 */
	private boolean                                                            responseReceived;
	private List<HistoryTransactionResponse>                                   transactions    = new ArrayList<>();
	/**
	 * Grows by 10 before each extra page is requested, and shrinks by 10 again if that page fails
	 * or there is no network. This keeps it equal to the number of rows already requested.
	 */
	int                                                                        pageOffset      = 0;
	private boolean                                                            loading         = false;
	private boolean                                                            hasMore         = true;
	private View                                                               rootView;
	/**
	 * Resets to the first page and clears the list. The adapter is detached while the reload is
	 * queued and then reattached. It also clears quickTransactionDetail.
	 */
	public BroadcastReceiver                                                   userActionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			pageOffset = 0;
			loading = false;
			hasMore = true;
			transactions.clear();
			listView.setAdapter(null);
			loadTransactions();
			listView.setAdapter(adapter);
			mainActivity.wizardData.quickTransactionDetail = null;
		}
	};
	boolean ready;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ready = false;
		activity = getActivity();
		// Callbacks use this application context for toasts and strings, so they do not depend on
		// the fragment being attached.
		context = activity.getApplicationContext();

		loadTransactions();
		ready = true;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater
				.inflate(R.layout.fragment_transaction_history_item, container, false);
		DbManager.setupDatabase(activity);
		return rootView;
	}


	@Override
	public void onResume() {
		super.onResume();
		// Registered on every resume and unregistered in onPause, so the two calls stay paired.
		mainActivity.registerReceiver(getUserActionReceiver(), new IntentFilter("ir.fennolin.psp.mana.USER_ACTION"));
		listView = (ListView) rootView.findViewById(R.id.transactionListView);
		listView.setOnScrollListener(new EndlessScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				if (firstVisibleItem + visibleItemCount >= totalItemCount && totalItemCount != 0
						&& !loading && hasMore) {
					// The offset is advanced before loading. For example, the second page is
					// requested with offset 10 and the third with offset 20.
					pageOffset += 10;
					loading = true;
					loadTransactions();
				}
			}

			@Override
			public boolean onLoadMore(int page, int totalItemsCount) {
				return false;
			}
		});
		// A new adapter is created on each resume over the same transactions list, so rows that
		// are already loaded reappear.
		adapter = new TransactionHistoryAdapter(activity, transactions);
		listView.setAdapter(adapter);
		// Reloads from scratch when a stored PIN_ID exists and is not the id of the first loaded
		// transaction.
		if (transactions.size() != 0 && PrefsHelper.getString(mainActivity, "PIN_ID") != null && !PrefsHelper.getString(mainActivity, "PIN_ID").equals(transactions.get(0).get_id())) {
			pageOffset = 0;
			loading = false;
			hasMore = true;
			transactions.clear();
			listView.setAdapter(null);
			loadTransactions();
			listView.setAdapter(adapter);
			mainActivity.wizardData.quickTransactionDetail = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mainActivity.unregisterReceiver(getUserActionReceiver());
	}

	private void loadTransactions() {
		if (!NetworkUtils.isConnected(mainActivity)) {
			// Only a page load, which has loading set, rolls back the offset. The first load from
			// onCreate keeps offset 0.
			if (loading) {
				loading = false;
				pageOffset -= 10;
			}
			DialogHelper.showToast(getResources().getString(R.string.error_internet_access), context);
		} else {
			VolleyCallback callback = new VolleyCallback() {
				@Override
				public void onSuccess(final Object data) {
					handleHistory((TransactionHistory) data);
				}

				@Override
				public void onError(final VolleyError error) {
					responseReceived = true;
					if (loading) {
						loading = false;
						pageOffset -= 10;
					}
					DialogHelper.showToast(ApiUtils.getErrorMessage(context, error), context);
				}

				public void handleHistory(final TransactionHistory history) {
					DialogHelper.dismissCancelDialog();
					DialogHelper.dismissProgressDialog();
					responseReceived = true;
					if (history != null && history.getActivities() != null) {
						loading = false;
						transactions.addAll(history.getActivities());
						if (transactions.size() != 0) {
							// An empty page marks the end of history, so scrolling stops
							// requesting more.
							if (history.getActivities().size() != 0) {
								notifyAdapterChanged();
							} else {
								hasMore = false;
							}
						} else {
							DialogHelper.showToast(context.getString(R.string.no_transaction_found), context);
						}
					}
				}
			};

			// Requests 10 rows starting at the current offset, both passed as strings.
			ChargeHistoryService.fetchChargeHistory(activity, String.valueOf(10), String.valueOf(pageOffset), callback);

			responseReceived = false;
			// getString needs an attached fragment, so the dialog is only shown while the fragment
			// is added.
			if (isAdded()) {
				DialogHelper.showProgressDialog(activity, true, getString(R.string.please_wait), new ToggleCallbacks() {
					@Override
					public void onEnable() {
						ChargeHistoryService.cancelRequests(activity);
						onRetry();
					}

					@Override
					public void onDisable() {
						if (responseReceived) {
							DialogHelper.dismissProgressDialog();
						}
					}
				});
			}
		}
	}

	private void notifyAdapterChanged() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The adapter is created in onResume, so a first-page response that arrives
				// earlier finds it null and only the list data is updated.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	public BroadcastReceiver getUserActionReceiver() {
		return userActionReceiver;
	}
}
