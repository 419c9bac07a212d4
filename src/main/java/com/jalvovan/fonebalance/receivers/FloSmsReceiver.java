/*
 * Reads each PDU of an incoming SMS broadcast into an SmsMessage and keeps only the messages whose
 * originating address contains "FONVER". The body of each kept message goes to a single static
 * StringConsumer. Because the listener is static, one set call serves every receiver instance
 * until it is replaced. While the listener is null, matching messages are dropped.
 */
package com.jalvovan.fonebalance.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.jalvovan.fonebalance.listeners.StringConsumer;

/**
 * Hands the body of a verification SMS to the listener that ProfileFragment sets.
 */
public class FloSmsReceiver extends BroadcastReceiver {
    private static final String TAG = FloSmsReceiver.class.getSimpleName();
    private static StringConsumer smsListener;

    public static void setSmsListener(StringConsumer listener) {
        smsListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        final Bundle bundle = intent.getExtras();
        if (bundle != null) {
            Object[] pdusObj = (Object[]) bundle.get("pdus");
            for (int i = 0; i < pdusObj.length; i++) {
                SmsMessage smsMessage;
                // From KitKat the platform parses the whole intent into a message array, and index
                // i picks the message for the i-th PDU; older releases decode the raw PDU bytes
                // directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
                    smsMessage = messages[i];
                } else {
                    smsMessage = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                }

                String phoneNumber = smsMessage.getDisplayOriginatingAddress();
                String messageBody = smsMessage.getMessageBody();

                if (smsMessage != null && messageBody != null && phoneNumber != null) {
                    if (phoneNumber.contains("FONVER") && smsListener != null) {
                        smsListener.accept(messageBody);
                    }
                }
            }
        }
    }
}
