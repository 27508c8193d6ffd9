package org.bratator.sms;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import org.bratator.sms.service.SaveMessageService;

/**
 * Outgoing SMS. A long body is sent in parts; the message counts as sent once every part is, and
 * fails with the first failed part's error otherwise. A sent message is saved to the phone's
 * message store.
 */
public class OutgoingSms extends OutgoingMessage
{
    private int partsReported;
    private String error;
    private BroadcastReceiver sentReceiver;

    public OutgoingSms(App app)
    {
        super(app);
    }

    public void setMessageBody(String body)
    {
        content = body;
    }

    public String getMessageBody()
    {
        return content;
    }

    @Override
    public int getNumParts()
    {
        return content == null ? 1 : SmsManager.getDefault().divideMessage(content).size();
    }

    @Override
    public String getMessageType()
    {
        return "sms";
    }

    @Override
    public void send(ScheduleInfo info)
    {
        SmsManager smsManager = SmsManager.getDefault();

        // The sent broadcasts of each message have their own action, so a late report of another
        // message is not counted for this one.
        String action = "com.nortator.sms.SMS_SENT." + getLocalId();
        unregisterSentReceiver();
        sentReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                partSent(getResultCode());
            }
        };
        ContextCompat.registerReceiver(app, sentReceiver, new IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED);

        try
        {
            ArrayList<String> parts = smsManager.divideMessage(content);
            partsReported = 0;
            error = null;

            ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
            for (int i = 0; i < parts.size(); i++)
            {
                Intent intent = new Intent(action).setPackage(app.getPackageName());
                sentIntents.add(PendingIntent.getBroadcast(app, i, intent, PendingIntent.FLAG_IMMUTABLE));
            }

            if (parts.size() > 1)
            {
                app.log("Sending the SMS in " + parts.size() + " parts", 0);
                smsManager.sendMultipartTextMessage(to, null, parts, sentIntents, null);
            }
            else
            {
                smsManager.sendTextMessage(to, null, content, sentIntents.get(0), null);
            }
        }
        catch (RuntimeException ex)
        {
            // An empty body or recipient, or a missing permission: trying again would not help.
            unregisterSentReceiver();
            app.logError("Error sending SMS", ex);
            app.outbox.messageFailed(this, ex.getMessage(), false);
        }
    }

    private void partSent(int resultCode)
    {
        partsReported++;
        if (resultCode != Activity.RESULT_OK && error == null)
        {
            error = getErrorMessage(resultCode);
        }
        if (partsReported < getNumParts())
        {
            return;
        }
        unregisterSentReceiver();

        if (error != null)
        {
            app.outbox.messageFailed(this, error, true);
        }
        else
        {
            app.outbox.messageSent(this);

            Intent save = new Intent(app, SaveMessageService.class);
            save.putExtra("to", to);
            save.putExtra("body", content);
            app.startService(save);
        }
    }

    private void unregisterSentReceiver()
    {
        if (sentReceiver != null)
        {
            app.unregisterReceiver(sentReceiver);
            sentReceiver = null;
        }
    }

    private static String getErrorMessage(int resultCode)
    {
        switch (resultCode)
        {
            case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                return "Generic failure";
            case SmsManager.RESULT_ERROR_RADIO_OFF:
                return "Radio off";
            case SmsManager.RESULT_ERROR_NULL_PDU:
                return "Null PDU";
            case SmsManager.RESULT_ERROR_NO_SERVICE:
                return "No service";
            default:
                return "Error " + resultCode;
        }
    }

    @Override
    public String getTypeId()
    {
        return "sms_out";
    }

    @Override
    public String getDisplayType()
    {
        return "SMS";
    }
}
