/*
 * Shows the app's dialogs, toasts and notifications through static helpers that share a few static
 * fields, each holding the latest progress dialog, cancel prompt or custom dialog. Custom alert
 * dialogs are pushed onto dialogStack when built and leave it when dismissed, which lets
 * dismissCurrentDialog close the newest one. Score feedback is a chain driven by dismiss
 * listeners. showScoreDialog shows a popup, and its dismissal runs showNextMessage, which pops the
 * first stored message and shows it the same way. Once the queue is empty, showLevelUpDialog runs
 * before the caller's callback. Push popups instead update stored state and then call into
 * MessagingServiceMana.
 */
package ir.fennolin.psp.mana.util;

import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ir.fennolin.psp.mana.R;
import ir.fennolin.psp.mana.activity.MainActivity;
import ir.fennolin.psp.mana.callback.CompletionCallback;
import ir.fennolin.psp.mana.callback.ToggleCallbacks;
import ir.fennolin.psp.mana.data.dto.PushMessageDto;
import ir.fennolin.psp.mana.data.dto.UserStateDto;
import ir.fennolin.psp.mana.firebase.MessagingServiceMana;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class DialogHelper {

    /**
     * Each showProgressDialog call overwrites this, so dismissProgressDialog reaches only the
     * latest one.
     */
    private static ProgressDialog progressDialog;
    /**
     * Confirmation built when the progress dialog is canceled, kept so dismissCancelDialog can
     * close it.
     */
    private static AlertDialog cancelDialog;
    /**
     * Newest dialog from showCustomDialog, or null once that same dialog is dismissed.
     */
    private static AlertDialog currentDialog;
    /**
     * Custom dialogs in creation order, newest last. Vector's methods are synchronized.
     */
    private static Vector<AlertDialog> dialogStack = new Vector<>();

    /**
     * A null caption leaves that button out. The show listener is attached only when it is
     * non-null. A dismissed dialog leaves dialogStack, then the given dismiss listener, if any, runs.
     */
    public static void showCustomDialog(Context context, String title, String message, Integer resIdToLogo, boolean cancelable, boolean allowSoftInput, View content,
                                        String positiveButtonCaption, DialogInterface.OnClickListener positiveClickListener,
                                        String negativeButtonCaption, DialogInterface.OnClickListener negativeClickListener,
                                        DialogInterface.OnShowListener showListener, DialogInterface.OnDismissListener dismissListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(cancelable);
        if (resIdToLogo != null)
            builder.setIcon(resIdToLogo);
        if (content != null)
            builder.setView(content);
        if (positiveButtonCaption != null)
            builder.setPositiveButton(positiveButtonCaption, positiveClickListener);
        if (negativeButtonCaption != null)
            builder.setNegativeButton(negativeButtonCaption, negativeClickListener);
        currentDialog = builder.create();
        // The dialog joins the stack before it is shown, and the dismiss listener below removes it
        // again.
        dialogStack.add(currentDialog);
        if (allowSoftInput) {
            Window window = currentDialog.getWindow();
            if (window != null)
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        if (showListener != null) {
            currentDialog.setOnShowListener(showListener);
        }
        // Final copies for the listener. Comparing against this dialog keeps an older dialog's
        // dismissal from clearing a newer currentDialog.
        final AlertDialog dialog = currentDialog;
        final DialogInterface.OnDismissListener userDismissListener = dismissListener;
        // Stack cleanup runs first, then the caller's listener gets the same DialogInterface.
        currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                dialogStack.remove(dialog);
                if (currentDialog == dialog)
                    currentDialog = null;
                if (userDismissListener != null)
                    userDismissListener.onDismiss(dialogInterface);
            }
        });
        // show must come first, because the AlertDialog builds its views on show and findViewById
        // finds no button panel before that.
        currentDialog.show();

        // Reverse the order of the dialog buttons (the bar inside the buttonPanel scroller).
        LinearLayout buttonLL = (LinearLayout) ((ViewGroup) currentDialog.findViewById(R.id.buttonPanel)).getChildAt(0);
        // getChildAt(0) yields null when the panel is empty, and the buttons then keep their
        // order.
        if (buttonLL == null)
            return;
        List buttons = new ArrayList<>();
        for (int i = 0; i < buttonLL.getChildCount(); ++i)
            buttons.add(buttonLL.getChildAt(i));
        // Children are collected, all removed, then re-added in reverse, so A, B, C becomes C, B,
        // A. Removing them first matters because a view cannot be added while it still has a
        // parent.
        buttonLL.removeAllViews();
        for (int i = buttons.size() - 1; i >= 0; --i)
            buttonLL.addView((View) buttons.get(i));
    }

    public static void showToast(String text, Context context) {
        // The toast is shown for the long duration but cancelled after 2000 ms. new Handler()
        // binds to the calling thread's Looper, so this must run on a thread that has one.
        final Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
        toast.show();
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                toast.cancel();
            }
        }, 2000);
    }

    public static void showScoreDialog(final Context context, String scoreMessage, String status, final CompletionCallback callback) {
        // The wrapper callback continues the message chain after the popup closes. The caller's
        // callback is passed on and runs only at the end of the chain.
        showScorePopup(context, scoreMessage, status, new CompletionCallback() {
            @Override
            public void onComplete() {
                showNextMessage(context, callback);
            }
        });
    }


    private static void showScorePopup(Context context, String scorePopupText, String status, final CompletionCallback callback) {
        // Dismissal by the overlay button, or by back since the dialog is cancelable, fires the
        // dismiss listener. That listener calls callback unconditionally, so callback must not be
        // null.
        final Dialog dialog = new Dialog(context, R.style.AppTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.score_dialog);
        dialog.setCancelable(true);
        dialog.findViewById(R.id.overlay_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                callback.onComplete();
            }
        });

        TextView popupStatus = (TextView) dialog.findViewById(R.id.popup_status_textview);
        popupStatus.setText(scorePopupText);

        dialog.show();
    }

    public static void showProgressDialog(final Context context, Boolean callCancelApi, String message, final ToggleCallbacks callbacks) {
        // A null context returns without touching progressDialog.
        if (context == null)
            return;
        progressDialog = new ProgressDialog(context);
        // A null or empty message falls back to the please_wait string.
        if (message == null || message.equals("")) {
            progressDialog.setMessage(context.getResources().getString(R.string.please_wait));
        } else {
            progressDialog.setMessage(message);
        }
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // callCancelApi is unboxed here and must be non-null. When it is false, back cannot
        // cancel, and touching outside never cancels in either case.
        progressDialog.setCancelable(callCancelApi);
        progressDialog.setCanceledOnTouchOutside(false);
        // Without callbacks, a cancel just closes the spinner. With them, a confirmation appears:
        // accept dismisses the spinner and calls onEnable, while no or back re-shows the spinner
        // and calls onDisable.
        if (callbacks != null)
            progressDialog.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            cancelDialog = new AlertDialog.Builder(context)
                                    .setTitle(context.getString(R.string.do_cancel))
                                    .setMessage(context.getString(R.string.do_cancel_ops))
                                    .setPositiveButton(context.getString(R.string.accept), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            dismissProgressDialog();
                                            callbacks.onEnable();
                                        }
                                    })
                                    .setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // progressDialog is read at click time, so this
                                            // re-shows whichever progress dialog was created last.
                                            progressDialog.show();
                                            callbacks.onDisable();
                                        }
                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            progressDialog.show();
                                            callbacks.onDisable();
                                        }
                                    })
                                    .create();
                            cancelDialog.show();
                        }
                    }
            );
        progressDialog.show();
    }

    public static void dismissProgressDialog() {
        // Does nothing when no progress dialog exists or it is not showing.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    public static void dismissCancelDialog() {
        if (cancelDialog != null && cancelDialog.isShowing()) {
            cancelDialog.dismiss();
        }
    }

    public static void dismissCurrentDialog() {
        if (!dialogStack.isEmpty()) {
            // The local shadows the field. Dismissing triggers the dialog's own listener, which
            // clears the field and removes it from the stack. The remove below still drops a
            // dialog that was not showing.
            AlertDialog currentDialog = dialogStack.get(dialogStack.size() - 1);
            if (currentDialog != null && currentDialog.isShowing()) {
                currentDialog.dismiss();
            }
            dialogStack.remove(currentDialog);
        }
    }

    public static void showNextMessage(final Context context, final CompletionCallback callback) {
        final UserStateDto userState = UserStateStore.getUserState(context);
        List<String> messageList = userState.getMessageList();
        // A missing or empty queue ends the message chain with the level-up check.
        if (messageList == null || messageList.size() == 0) {
            showLevelUpDialog(context, callback);
            return;
        }

        String message = messageList.get(0);
        // The message is shown first, then removed from the stored list and saved at once, so it
        // leaves storage while its popup is still open.
        showScoreDialog(context, message, null, callback);
        messageList.remove(0);
        userState.setMessageList(messageList);
        UserStateStore.saveUserState(context, userState);
    }

    private static void showLevelUpDialog(final Context context, final CompletionCallback callback) {
        final UserStateDto userState = UserStateStore.getUserState(context);
        // The flag is cleared and saved only when the popup is dismissed. Until then, a later call
        // shows the level-up popup again.
        if (userState.isLevelUp()) {
            showScorePopup(context, context.getString(R.string.level_up_message, userState.getCurrentLevelName()), null, new CompletionCallback() {
                @Override
                public void onComplete() {
                    userState.setLevelUp(false);
                    UserStateStore.saveUserState(context, userState);
                    // Here callback may be null, unlike in showScorePopup.
                    if (callback != null)
                        callback.onComplete();
                }
            });
        } else {
            if (callback != null)
                callback.onComplete();
        }
    }

    public static void showPushScoreDialog(final MainActivity activity, final PushMessageDto push, String message) {
        // On dismissal, the push's user state is stored if present and its notification is
        // cancelled by push id. The push is then removed and notificationHandled is cleared, and
        // only after that is showPendingPush called.
        showScorePopup(activity, push.getScoreMessage(), message, new CompletionCallback() {
            @Override
            public void onComplete() {
                UserStateDto userState = push.getUserState();
                if (userState != null) {
                    UserStateStore.updateUserState(activity, userState);
                }
                // Cancel the notification of this push.
                cancelNotification(activity, push.getId());
                MessagingServiceMana.removePush(activity, push);
                MessagingServiceMana.notificationHandled = false;
                MessagingServiceMana.showPendingPush(activity);
            }
        });
    }

    public static void showNotification(Context context, String caption, Integer pushId) {
        // pushId is the PendingIntent request code, so each push id gets its own intent, and
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        PendingIntent intent = PendingIntent.getActivity(context, pushId, MessagingServiceMana.buildMainIntent(context), PendingIntent.FLAG_UPDATE_CURRENT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on, so the channel with id mana is registered
        // before the notification is built for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManager.createNotificationChannel(new NotificationChannel("mana", context.getString(R.string.notification), NotificationManager.IMPORTANCE_DEFAULT));
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(context, "mana")
                        .setSmallIcon(R.drawable.logo_new)
                        .setContentTitle(context.getString(R.string.notification))
                        .setContentText(caption)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(intent);
        notificationBuilder.setTicker(context.getString(R.string.notification));
        // Using pushId as the notification id makes a repeat of the same push replace its
        // notification and lets cancelNotification remove it.
        notificationManager.notify(pushId, notificationBuilder.build());
    }

    private static void cancelNotification(Context context, Integer pushId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(pushId);
    }
}
