/*
 * Reacts to phone state changes only when a call starts ringing. If call notifications are on, it
 * logs the call and queues an IncomingCall stamped with the current time in the inbox. If hanging
 * up is on and the device runs Android 9 or later, it then ends the call through TelecomManager.
 */
package org.bratator.sms;

import android.content.Context;
import android.os.Build;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Tells the server about each ringing call when call notifications are on, and hangs the call up
 * when the app is set to hang up incoming calls.
 */
public class CallListener extends PhoneStateListener
{
    private App app;

    public CallListener(App app)
    {
        this.app = app;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber)
    {
        if (state != TelephonyManager.CALL_STATE_RINGING)
        {
            return;
        }
        if (app.isCallNotificationsEnabled())
        {
            app.log("Incoming call from " + incomingNumber, 0);
            app.inbox.addItem(new IncomingCall(app, incomingNumber, System.currentTimeMillis()));
        }
        // TelecomManager.endCall came with Android 9
        if (app.isHangupIncomingCallsEnabled() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            // A SecurityException, such as when the app lacks the permission endCall needs, is
            // logged and the listener carries on.
            try
            {
                ((TelecomManager) app.getSystemService(Context.TELECOM_SERVICE)).endCall();
                app.log("Hung up call from " + incomingNumber, 0);
            }
            catch (SecurityException ex)
            {
                app.logError("Error hanging up call", ex);
            }
        }
    }
}
