/*
 * Listens for incoming SMS messages. For each message that begins with a fixed prefix, it removes
 * everything but the digits and rebroadcasts them as the "code" extra of an "sms.transfer" intent
 * addressed to this app's package.
 */
package io.meldatix.dieselmobile.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;

public class SmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();

        // From KitKat the platform helper parses the message PDUs; older versions read the raw
        // "pdus" extra and build each message by hand.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            for (SmsMessage smsMessage : Telephony.Sms.Intents.getMessagesFromIntent(intent)) {
                checkMessage(smsMessage, context);
            }

        } else if (bundle != null) {
            Object[] pdus = (Object[]) bundle.get("pdus");
            if (pdus != null) {
                for (Object pdu : pdus) {
                    checkMessage(SmsMessage.createFromPdu((byte[]) pdu), context);
                }
            }
        }

    }

    private void checkMessage(SmsMessage smsMessage, Context context) {
        String senderNum = smsMessage.getDisplayOriginatingAddress();
        String message = smsMessage.getDisplayMessageBody();

        if (message.startsWith("Ваш код")) {
            // Every non-digit is removed, so all digits in the text join into one string; for
            // example "12-34" becomes "1234".
            String code = message.replaceAll("[^0-9]", "");
            Intent intent = new Intent();
            intent.setAction("sms.transfer");
            // setPackage limits delivery of the broadcast to this app.
            intent.setPackage(context.getPackageName());
            intent.putExtra("code", code);
            context.sendBroadcast(intent);
        }
    }
}
