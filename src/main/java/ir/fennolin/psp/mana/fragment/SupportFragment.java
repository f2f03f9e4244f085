/*
 * Shows the user's support message thread page by page and sends new messages. The first page is
 * requested in onCreate. Each response appends to the shared messages list and updates nextPageUrl
 * and hasMorePages, and scrolling back to the top while idle requests the following page. The list
 * adapter is built only after the profile fetch ends, because it needs the user's id. Sending a
 * message resets the paging state and reloads from the first page, while the requestDone flag
 * tells each progress dialog whether it may dismiss itself.
 */
package ir.fennolin.psp.mana.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.AppCompatImageButton;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.adapter.MessageListAdapter;
import ir.fennolin.psp.mana.api.SupportService;
import ir.fennolin.psp.mana.api.UserService;
import ir.fennolin.psp.mana.application.ApiEndpoints;
import ir.fennolin.psp.mana.callback.ToggleCallbacks;
import ir.fennolin.psp.mana.model.MessageContentModel;
import ir.fennolin.psp.mana.model.MessageListModel;
import ir.fennolin.psp.mana.model.SendMessageResponse;
import ir.fennolin.psp.mana.model.SupportSendMessageModel;
import ir.fennolin.psp.mana.model.UserProfileInfo;
import ir.fennolin.psp.mana.networking.volley.VolleyCallback;
import ir.fennolin.psp.mana.util.ApiUtils;
import ir.fennolin.psp.mana.util.DialogHelper;
import ir.fennolin.psp.mana.util.FontUtils;
import ir.fennolin.psp.mana.util.NetworkUtils;
import ir.fennolin.psp.mana.util.PrefsHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class SupportFragment extends BottomFragment {
    /**
     * Set false when a request starts and true when its response or error arrives; the progress
     * dialogs' onDisable dismisses only once it is true.
     */
    boolean requestDone = false;
    private MessageListAdapter messageAdapter;
    private LinearLayout noMessageView;
    private ListView messageList;
    private AppCompatEditText messageInput;
    /**
     * Paging state: loadingMore blocks overlapping page requests, hasMorePages turns false after
     * an empty page or one without a next URL, and nextPageUrl holds the URL of the following
     * page.
     */
    private boolean loadingMore = false;
    private boolean hasMorePages = true;
    private String nextPageUrl = "";
    /**
     * Backing list shared with the adapter: pages are appended to it, and it is cleared on a
     * successful send.
     */
    private List<MessageContentModel> messages = new ArrayList<>();
    int scrollState;
    String userInfoJson;
    UserProfileInfo userProfile;
    int firstVisibleItem;
    int totalItemCount;
    int visibleItemCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The first page is requested before the view exists, so its items may arrive while the
        // adapter is still missing; they wait in messages until the adapter is built.
        loadMessages(ApiEndpoints.myMessagesPath);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.support_fragment, container, false);
        // Pan mode shifts the window so the focused input stays visible when the keyboard opens.
        this.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        messageInput = (AppCompatEditText) view.findViewById(R.id.message_body);
        messageInput.setTypeface(FontUtils.getTypeface(mainActivity));
        AppCompatImageButton sendMessageBtn = (AppCompatImageButton) view.findViewById(R.id.send_message);
        noMessageView = (LinearLayout) view.findViewById(R.id.no_message);
        final VolleyCallback volleyCallback = new VolleyCallback() {
            @Override
            public void onSuccess(Object object) {
                handleSendResponse((SendMessageResponse) object);
            }
            @Override
            public void onError(VolleyError error) {
                try {
                    // Brackets are removed before parsing, so {"message":["Too short"]} becomes
                    // {"message":"Too short"} and maps onto the model's message field. Brackets
                    // inside the text itself are removed as well.
                    String json = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers)).replace("[", "").replace("]", "");
                    final Gson gson = new Gson();
                    SupportSendMessageModel messageModel = gson.fromJson(json, SupportSendMessageModel.class);
                    showSendError(messageModel, mainActivity);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    DialogHelper.showToast(ApiUtils.getErrorMessage(mainActivity, error), mainActivity);
                }
                // Set after either branch, so the dialog's onDisable can dismiss it.
                requestDone = true;
            }
            public void handleSendResponse(SendMessageResponse sendResponse) {
                DialogHelper.dismissCancelDialog();
                DialogHelper.dismissProgressDialog();
                requestDone = true;
                // On success the list is emptied and redrawn, and the paging state goes back to
                // its starting values. The first page is then loaded again, so the sent message
                // appears through a fresh load.
                if (sendResponse.is_success()) {
                    DialogHelper.showToast(mainActivity.getString(R.string.message_sent_successful), mainActivity);
                    messages.clear();
                    notifyAdapterChanged();
                    nextPageUrl = "";
                    loadingMore = false;
                    hasMorePages = true;
                    loadMessages(ApiEndpoints.myMessagesPath);
                    messageInput.setText("");
                } else
                    DialogHelper.showToast(mainActivity.getString(R.string.message_sent_failed), mainActivity);
            }
        };
        sendMessageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SupportSendMessageModel messageModel = new SupportSendMessageModel();
                messageModel.setMessage(messageInput.getText().toString());
                if (NetworkUtils.isConnected(mainActivity)) {
                    requestDone = false;
                    // The request is sent before the progress dialog is shown; the dialog's enable
                    // toggle cancels pending SupportService requests.
                    SupportService.sendMessage(mainActivity, volleyCallback, messageModel);
                    DialogHelper.showProgressDialog(mainActivity, true, getString(R.string.please_wait), new ToggleCallbacks() {
                        @Override
                        public void onEnable() {
                            SupportService.cancelRequests(mainActivity);
                        }
                        @Override
                        public void onDisable() {
                            if (requestDone) {
                                DialogHelper.dismissProgressDialog();
                            }
                        }
                    });
                } else {
                    DialogHelper.showToast(getString(R.string.error_internet_access), mainActivity);
                }
            }
        });
        messageList = (ListView) view.findViewById(R.id.message_list);
        // Cached profile JSON from preferences. If nothing is stored, Gson returns null, and the
        // profile error path below then builds no adapter.
        userInfoJson = PrefsHelper.getString(mainActivity, "USRINFORMATION");
        userProfile = (new Gson()).fromJson(userInfoJson, UserProfileInfo.class);
        messageList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                FontUtils.hideKeyboard(view, mainActivity);
                return false;
            }
        });
        messageList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                SupportFragment.this.scrollState = scrollState;
                // The next page loads only when the list is idle (state 0), its first item is at
                // the top, it shows at least one row, no page is loading and more pages exist.
                // loadingMore is set first, so repeated idle events don't start a second request.
                if (visibleItemCount > 0 && scrollState == 0 && firstVisibleItem == 0 && !loadingMore && hasMorePages) {
                    loadingMore = true;
                    loadMessages(nextPageUrl);
                }
            }

            @Override
            public void onScroll(AbsListView view, int fvi, int vic, int tic) {
                // Only the latest positions are stored; onScrollStateChanged reads them when
                // scrolling stops.
                firstVisibleItem = fvi;
                visibleItemCount = vic;
                totalItemCount = tic;
            }
        });
        UserService.fetchAndStoreProfile(mainActivity, new VolleyCallback() {
            @Override
            public void onSuccess(Object object) {
                // On success the stored profile is reread from preferences rather than taken from
                // the response object.
                userInfoJson = PrefsHelper.getString(mainActivity, "USRINFORMATION");
                userProfile = (new Gson()).fromJson(userInfoJson, UserProfileInfo.class);
                // The adapter is created once the profile fetch ends (on an error, from the cached
                // profile) and takes the user's id. Until then pages collect in messages and
                // notifyAdapterChanged does nothing.
                messageAdapter = new MessageListAdapter(mainActivity, messages, userProfile.getId());
                messageList.setAdapter(messageAdapter);
            }

            @Override
            public void onError(VolleyError error) {
                if (userProfile != null) {
                    messageAdapter = new MessageListAdapter(mainActivity, messages, userProfile.getId());
                    messageList.setAdapter(messageAdapter);
                }
            }
        });
        return view;
    }
    private void loadMessages(String url) {
        // When offline, loadingMore is reset so a later scroll to the top can try again.
        if (!NetworkUtils.isConnected(getActivity())) {
            loadingMore = false;
            DialogHelper.showToast(getResources().getString(R.string.error_internet_access), mainActivity);
        } else {
            VolleyCallback volleyCallback = new VolleyCallback() {
                @Override
                public void onSuccess(Object object) {
                    handleMessageList((MessageListModel) object);
                }

                @Override
                public void onError(VolleyError error) {
                    // Errors clear both flags, so the dialog can close and paging can be retried.
                    requestDone = true;
                    loadingMore = false;
                    DialogHelper.showToast(ApiUtils.getErrorMessage(mainActivity, error), mainActivity);
                }

                public void handleMessageList(MessageListModel cardListResponse) {
                    DialogHelper.dismissCancelDialog();
                    DialogHelper.dismissProgressDialog();
                    requestDone = true;
                    // A null response or null data leaves the list and the paging state unchanged.
                    if (cardListResponse != null && cardListResponse.getOutput().getData() != null) {
                        loadingMore = false;
                        messages.addAll(cardListResponse.getOutput().getData());
                        // Visibility follows the total list size, not this page's size: the empty
                        // view shows only when no message has been loaded at all.
                        if (messages.size() != 0) {
                            noMessageView.setVisibility(View.GONE);
                            messageList.setVisibility(View.VISIBLE);
                            // A non-empty page redraws the list and takes its next-page URL, while
                            // a null URL or an empty page ends paging. For example, a last page
                            // with items but no next URL sets hasMorePages to false, and later
                            // scrolls to the top then do nothing.
                            if (cardListResponse.getOutput().getData().size() != 0) {
                                notifyAdapterChanged();
                                if (cardListResponse.getOutput().getNext_page_url() != null)
                                    nextPageUrl = cardListResponse.getOutput().getNext_page_url();
                                else
                                    hasMorePages = false;
                            }
                            else
                                hasMorePages = false;
                        } else {
                            noMessageView.setVisibility(View.VISIBLE);
                            messageList.setVisibility(View.GONE);
                        }
                    }
                }
            };
            SupportService.fetchMessages(mainActivity, volleyCallback, url);
            // Marked pending once the request has been issued; the dialog's onDisable checks this
            // flag.
            requestDone = false;
            DialogHelper.showProgressDialog(mainActivity, true, getString(R.string.please_wait), new ToggleCallbacks() {
                @Override
                public void onEnable() {
                    // Cancelling through the dialog cancels pending support requests and then
                    // calls onRetry.
                    SupportService.cancelRequests(mainActivity);
                    onRetry();
                }
                @Override
                public void onDisable() {
                    if (requestDone) {
                        DialogHelper.dismissProgressDialog();
                    }
                }
            });
        }
    }

    private void notifyAdapterChanged() {
        // Posted to the UI thread and skipped while the adapter is null, which it is until the
        // profile fetch ends.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (messageAdapter != null)
                    messageAdapter.notifyDataSetChanged();
            }
        });
    }

    private void showSendError(SupportSendMessageModel errorModel, Context context) {
        // The message gets a newline that trim removes again, and a null message leaves the dialog
        // body empty; the confirm button only dismisses the current dialog.
        String message = "";
        if (null != errorModel.getMessage()) {
            message += errorModel.getMessage() + "\n";
        }
        message = message.trim();
        DialogHelper.showCustomDialog(
                context,
                getString(R.string.error),
                message,
                null,
                true, false,
                null,
                getString(R.string.confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DialogHelper.dismissCurrentDialog();
                    }
                }, null, null, null, null);
    }
}
