/*
 * Reads incoming SMS messages from senders 1527 and 2527 and hands the text to a listener that may
 * stop other apps from receiving them. Start registers this receiver on the given context with
 * high priority, and Stop unregisters it. The text goes to the context itself if it implements
 * SmsReceiveListener, otherwise to the listener set with setSmsListener. When that listener
 * returns true, the broadcast is aborted.
 */
package kg.mobilnik.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.SmsMessage;

/**
 * Класс автоматического чтения SMS
 */
public class SMSReceiver extends BroadcastReceiver {

    private SmsReceiveListener listener;
    private boolean stopped;

    Context mActivity;

    /**
     * SMSReceiver init
     * @param activity activity
     */
    public SMSReceiver(Context activity)
    {
        mActivity = activity;
    }

    /**
     * начать обработку
     */
    public void Start() {

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        // The highest priority lets this receiver get the ordered broadcast before lower-priority
        // receivers, so abortBroadcast can keep it from them.
        intentFilter.setPriority(1000);
        mActivity.registerReceiver(this, intentFilter);
        stopped = false;
    }

    /**
     * остановить обработку
     */
    public void Stop()
    {
        try {
            // Unregistering a receiver that is not registered, as with a second Stop or a Stop
            // before Start, throws this exception, which is ignored.
            mActivity.unregisterReceiver(this);
        } catch (IllegalArgumentException e) {
        }
        stopped = true;
    }

    /**
     * обработать SMS
     * @param context context
     * @param intent intent
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        Bundle data = intent.getExtras();
        // Each pdu is one part of the incoming message.
        Object[] pdus = (Object[]) data.get("pdus");
        SmsMessage[] msgs = new SmsMessage[pdus.length];
        boolean ok = false;
        for (int i = 0; i < msgs.length; i++) {
            msgs[i] = SmsMessage.createFromPdu((byte[])pdus[i]);
        }
        // Only the first part is checked and passed on, so the text of any further parts is not
        // delivered.
        if (msgs[0].getOriginatingAddress().equals("1527") || msgs[0].getOriginatingAddress().equals("2527")) {
            // A context that implements the listener interface takes precedence over the listener
            // set by setSmsListener.
            if (mActivity instanceof SmsReceiveListener) {
                ok = ((SmsReceiveListener)mActivity).OnSmsReceived(msgs[0].getMessageBody());
            } else if (listener != null) {
                ok = listener.OnSmsReceived(msgs[0].getMessageBody());
            }
            if (ok)
                abortBroadcast();
        }
    }

    public void setSmsListener(SmsReceiveListener listener)
    {
        this.listener = listener;
    }
    public boolean isStopped()
    {
        return stopped;
    }

    /**
     * Return true to consume the message and abort the broadcast.
     */
    public interface SmsReceiveListener {
        boolean OnSmsReceived(String text);
    }

}
