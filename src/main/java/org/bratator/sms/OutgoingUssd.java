/*
 * Sends a USSD code taken from getTo() as an outgoing queue item. scheduleSend always asks for an
 * immediate send, and scheduleRetry always refuses a retry. validate adds two checks to the base
 * checks: the CALL_PHONE permission and a reboot flag held by app. On Android O and later, the
 * request goes through TelephonyManager, and its callbacks report the result to app.outbox; on
 * success they also queue the network's reply in app.inbox as an IncomingUssd. On older versions,
 * an ordered broadcast hands the code to an external handler, and the request fails if no handler
 * changes the initial result code.
 */
package org.bratator.sms;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.nortator.sms.R;

public class OutgoingUssd extends OutgoingMessage
{
    /**
     * Initial result code of the fallback broadcast; if no receiver replaces it, the final
     * receiver sees this value and reports that no USSD handler exists.
     */
    public static int RESULT_NO_USSD_SUPPORT = 1;
    
    public OutgoingUssd(App app) 
    {
        super(app);
    }
    
    @Override
    public String getMessageType()
    {
        return "ussd";
    }
    
    @Override
    public String getTypeId() 
    {
        return "ussd_out";
    }
    
    @Override
    public String getDisplayType() 
    {
        return "USSD";
    }    

    @Override
    public void validate() throws ValidationException
    {
        // Base checks run first, so their errors are reported before the permission and reboot
        // checks here.
        super.validate();
        
        if (app.isPermissionMissing(Manifest.permission.CALL_PHONE))
        {
            throw new ValidationException("App does not have permission to send USSD requests");
        }
        
        if (app.ussdNeedsReboot())
        {
            throw new ValidationException(app.getString(R.string.ussd_needs_reboot));
        }
    }
    
    @Override
    public ScheduleInfo scheduleSend() 
    {
        ScheduleInfo sched = new ScheduleInfo();
        sched.now = true;
        return sched;
    }
    
    @TargetApi(Build.VERSION_CODES.O)
    public void sendUssdRequestDirect()
    {
        TelephonyManager telephonyManager = (TelephonyManager)app.getSystemService(Context.TELEPHONY_SERVICE);
        
        // Kept final so the anonymous callback can pair the reply with the code that produced it.
        final String mmiCode = getTo();
        
        try
        {
            telephonyManager.sendUssdRequest(mmiCode, new TelephonyManager.UssdResponseCallback() {

                @Override
                public void onReceiveUssdResponse(TelephonyManager telephonyManager, String request, CharSequence response) {
                    app.log("USSD request completed successfully", 0);
                    // The request is marked sent before the reply is queued, so the outbox item
                    // completes even if enqueuing the reply fails.
                    app.outbox.messageSent(OutgoingUssd.this);

                    // The reply is stored with the original code as its request and the callback's
                    // wall-clock time as its timestamp.
                    IncomingUssd ussd = new IncomingUssd(app, mmiCode, response.toString(), System.currentTimeMillis());
                    app.inbox.enqueueItem(ussd);
                }

                @Override
                public void onReceiveUssdResponseFailed(TelephonyManager telephonyManager, String request, int failureCode) {
                    String message;
                    if (failureCode == TelephonyManager.USSD_RETURN_FAILURE) {
                        message = "Mobile network failed to complete USSD request";                
                    }
                    else if (failureCode == TelephonyManager.USSD_ERROR_SERVICE_UNAVAIL) {
                        message = "Telephony service unavailable ";
                    }
                    else {
                        // Any other code is reported by its number, for example "Unknown error 7".
                        message = "Unknown error " + failureCode;
                    }
                    
                    app.log("USSD request failed: " + message, 0);
                    app.outbox.messageFailed(OutgoingUssd.this, message, false);
                }
            }, app.getMainThreadHandler());
        }
        catch (SecurityException e)
        {
            // sendUssdRequest can throw SecurityException synchronously, for example when
            // CALL_PHONE was revoked after validation, and this is reported as a failure.
            app.log("Error sending USSD request: " + e.getMessage());
            app.outbox.messageFailed(this, e.getMessage(), false);
        }
    }

    @Override
    public void send(ScheduleInfo sched)
    {
        app.log(app.getString(R.string.sending_ussd));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
        {
            sendUssdRequestDirect();
            // Returning here stops the broadcast fallback below from sending the same code a
            // second time.
            return;
        }
        
        Intent i = new Intent("com.nortator.ussd.USSD_REQUEST", getUri());
        i.putExtra("mmi_code", getTo());
        
        // An ordered broadcast lets a handler in another app change the result code; this final
        // receiver runs last and only flags failure when the code is unchanged. Nothing here marks
        // the item as sent on the fallback path.
        app.sendOrderedBroadcast(i, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) 
            {
                if (getResultCode() == RESULT_NO_USSD_SUPPORT) 
                {
                    app.outbox.messageFailed(OutgoingUssd.this, "Failed sending USSD: USSD Expansion Pack not installed", false);
                }
            }
        }, null, RESULT_NO_USSD_SUPPORT, null, null);
    }
    
    @Override
    public boolean scheduleRetry()
    {
        // USSD requests are never retried
        return false;
    }
}
