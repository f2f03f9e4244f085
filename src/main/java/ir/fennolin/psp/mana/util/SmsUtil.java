/*
 * Feeds incoming SMS to a listener. enableSmsListener stores a static callback and enables this
 * receiver through the package manager, and disableSmsListener clears the callback and disables
 * the receiver. While enabled, each message part from a fixed sender goes to the callback and the
 * broadcast is aborted. Because the callback is static, only the most recently set listener is
 * served.
 */
package ir.fennolin.psp.mana.util;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.telephony.SmsMessage;

import ir.fennolin.psp.mana.callback.ResultCallback;

public class SmsUtil extends BroadcastReceiver
{
    private static ResultCallback<String> smsCallback;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (smsCallback == null)
        {
            // A receiver that is still enabled after the callback was cleared ignores every
            // message.
            return;
        }

        if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED"))
        {
            Bundle bundle = intent.getExtras();
            if (bundle != null)
            {
                Object[] pdus = (Object[]) bundle.get("pdus");
                if (pdus != null)
                {
                    for (Object pdu : pdus)
                    {
                        SmsMessage smsMessage = SmsMessage.createFromPdu((byte [])pdu);
                        String senderAddress = smsMessage.getOriginatingAddress();
                        String message = smsMessage.getMessageBody();
                        // Matching is by substring, so any sender address containing this number
                        // counts. Each matching part calls the callback once, so a multi-part
                        // message arrives as several bodies.
                        if (senderAddress.contains("300012345678"))
                        {
                            smsCallback.onResult(message);
                            // abortBroadcast keeps lower-priority receivers from getting the SMS
                            // only when the broadcast is delivered as ordered.
                            abortBroadcast();
                        }
                    }
                }
            }
        }
    }

    public static void enableSmsListener(Context context, ResultCallback<String> callback)
    {
        // The callback is set before the receiver is enabled, so the first delivered message
        // already has a target.
        smsCallback = callback;
        ComponentName componentName = new ComponentName(context, SmsUtil.class);
        PackageManager packageManager = context.getPackageManager();
        packageManager.setComponentEnabledSetting(
                componentName,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
    }

    public static void disableSmsListener(Context context)
    {
        // Clearing the callback first means a message arriving before the disable takes effect is
        // dropped by the null check.
        smsCallback = null;
        ComponentName componentName = new ComponentName(context, SmsUtil.class);
        PackageManager packageManager = context.getPackageManager();
        packageManager.setComponentEnabledSetting(
                componentName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
