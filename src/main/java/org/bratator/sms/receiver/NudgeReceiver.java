package org.bratator.sms.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.bratator.sms.App;

/**
 * Wakes the queues: the outgoing message alarm and the retry alarm of each item end here.
 */
public class NudgeReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        App app = (App) context.getApplicationContext();
        app.outbox.maybeDequeueMessage();
        app.inbox.maybeDequeueItem();
    }
}
