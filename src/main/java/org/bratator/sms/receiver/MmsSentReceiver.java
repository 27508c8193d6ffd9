package org.bratator.sms.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.SmsManager;

import java.io.File;

import org.bratator.sms.App;
import org.bratator.sms.OutgoingMessage;

/**
 * Takes the send result of an outgoing MMS (the intent's data is the message's URI), removes its
 * PDU file and reports the outcome to the outbox.
 */
public class MmsSentReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        App app = (App) context.getApplicationContext();

        String contentUri = intent.getStringExtra("content_uri");
        if (contentUri != null)
        {
            new File(app.getCacheDir(), Uri.parse(contentUri).getLastPathSegment()).delete();
        }

        OutgoingMessage mms = null;
        for (OutgoingMessage message : app.outbox.getItems())
        {
            if (message.getUri().equals(intent.getData()))
            {
                mms = message;
            }
        }
        if (mms == null)
        {
            app.log("Sent MMS is no longer in the outbox: " + intent.getData(), 0);
            return;
        }

        int resultCode = getResultCode();
        if (resultCode == Activity.RESULT_OK)
        {
            app.outbox.messageSent(mms);
        }
        else
        {
            app.outbox.messageFailed(mms, "MMS not sent (error " + resultCode + ", HTTP status "
                + intent.getIntExtra(SmsManager.EXTRA_MMS_HTTP_STATUS, 0) + ")", true);
        }
    }
}
