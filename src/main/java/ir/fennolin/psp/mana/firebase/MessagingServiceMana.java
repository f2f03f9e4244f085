/*
 * Receives data pushes, queues them as JSON under the "PUSHNOTIFS" preference and shows them one
 * at a time on MainActivity. onMessageReceived stores each push first; in the foreground it then
 * applies the state or shows the score message at once, and otherwise it launches MainActivity.
 * showPendingPush drains the stored queue: state-only entries are applied and removed, a score
 * entry opens a dialog and sets notificationHandled, and an empty queue shows the next message
 * with a listener that sets awaitingUnlock. The two static flags gate showPendingPush, and
 * storeIncomingPush clears awaitingUnlock so that a new push reopens the queue.
 */
package ir.fennolin.psp.mana.firebase;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;

import ir.fennolin.psp.mana.activity.MainActivity;
import ir.fennolin.psp.mana.application.PrjApplication;
import ir.fennolin.psp.mana.callback.CompletionCallback;
import ir.fennolin.psp.mana.data.dto.PushMessageDto;
import ir.fennolin.psp.mana.data.dto.PushMessageListDto;
import ir.fennolin.psp.mana.data.dto.UserStateDto;
import ir.fennolin.psp.mana.util.DialogHelper;
import ir.fennolin.psp.mana.util.LevelWaveController;
import ir.fennolin.psp.mana.util.PrefsHelper;
import ir.fennolin.psp.mana.util.UserStateStore;

import java.util.Map;

public class MessagingServiceMana extends FirebaseMessagingService {

    /**
     * Set once the unlock listener runs. While it is true, showPendingPush does nothing, until the
     * next stored push resets it.
     */
    private static boolean awaitingUnlock = false;
    private static Gson gson = new Gson();

    /**
     * True while a queued score dialog is showing; it is reset when a foreground push arrives with
     * id 0.
     */
    public static boolean notificationHandled = false;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // Pushes without a data payload are ignored entirely.
        if (!data.isEmpty()) {
            PushMessageDto msg = storeIncomingPush(data);
            if (PrjApplication.activityTracker.isForeground()) {
                String scoreMessage = msg.getScoreMessage();
                if (TextUtils.isEmpty(scoreMessage)) {
                    //Only User State Changed
                    UserStateDto state = msg.getUserState();
                    if (state != null) {
                        UserStateStore.updateUserState(this, state);
                        // Id 0 means the queue was empty before this push, so no queued dialog is open.
                        if (msg.getId() == 0)
                            notificationHandled = false;
                    }
                } else {
                    if (msg.getId() == 0)
                        notificationHandled = false;
                    DialogHelper.showNotification(this, scoreMessage, msg.getId());
                }
            } else {
                // The push is already stored, so it waits in the queue for showPendingPush.
                startActivity(buildMainIntent(this));
            }
        }
    }

    public static Intent buildMainIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK is required when starting an activity from a non-activity context such as this
        // service, and CLEAR_TOP removes any activities above an existing MainActivity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    private PushMessageDto storeIncomingPush(Map<String, String> data) {
        // Locks the class object, which is the same monitor that the static synchronized
        // removePush uses, so their read-modify-write of the stored list never interleaves.
        synchronized (MessagingServiceMana.class) {
            awaitingUnlock = false;
            PushMessageListDto messages = loadPushList(this);
            PushMessageDto pushMessageDto = new PushMessageDto();
            pushMessageDto.setUserState(gson.fromJson(data.get("userState"), UserStateDto.class));
            pushMessageDto.setScoreMessage(data.get("scoreMessage"));
            // The id is the queue length before adding, so the first pending push gets 0 and the
            // third gets 2.
            pushMessageDto.setId(messages.size());
            messages.add(pushMessageDto);
            PrefsHelper.putString(this, "PUSHNOTIFS", gson.toJson(messages));
            return pushMessageDto;
        }
    }

    public static synchronized void removePush(Context context, PushMessageDto pushMessageDto) {
        PushMessageListDto messages = loadPushList(context);
        messages.remove(pushMessageDto);
        PrefsHelper.putString(context, "PUSHNOTIFS", gson.toJson(messages));
    }

    private static PushMessageListDto loadPushList(Context context) {
        PushMessageListDto messages = gson.fromJson(PrefsHelper.getString(context, "PUSHNOTIFS"), PushMessageListDto.class);
        return messages == null ? new PushMessageListDto() : messages;
    }

    private static PushMessageDto peekFirstPush(Context context) {
        PushMessageListDto content = loadPushList(context);
        return content.size() > 0 ? content.get(0) : null;
    }

    public static void showPendingPush(MainActivity homeActivity) {
        if (!awaitingUnlock && !notificationHandled) {
            PushMessageDto first = peekFirstPush(homeActivity);
            if (first == null) {
                DialogHelper.showNextMessage(homeActivity, createUnlockListener(homeActivity));
            } else {
                if (TextUtils.isEmpty(first.getScoreMessage())) {
                    UserStateDto userState = first.getUserState();
                    if (userState != null)
                        UserStateStore.updateUserState(homeActivity, userState);
                    removePush(homeActivity, first);
                    // Recursion continues through state-only entries until it reaches a score
                    // entry or an empty queue.
                    showPendingPush(homeActivity); // Process next push
                } else {
                    notificationHandled = true;
                    DialogHelper.showPushScoreDialog(homeActivity, first, null);
                }
            }
        }
    }

    private static CompletionCallback createUnlockListener(final MainActivity activity) {
        return new CompletionCallback() {
            @Override
            public void onComplete() {
                awaitingUnlock = true;
                LevelWaveController.setAnimationBlocked(true);
                activity.profileRefresher.refreshScore();
            }
        };
    }
}
