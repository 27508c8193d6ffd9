package org.bratator.sms.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.bratator.sms.App;
import org.bratator.sms.IncomingMms;
import org.bratator.sms.PendingIncomingMms;

/**
 * Takes the WAP push that announces an incoming MMS while the app is enabled, and queues the item
 * that downloads the MMS and forwards it.
 */
public class WapPushReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        App app = (App) context.getApplicationContext();
        if (!app.isEnabled())
        {
            return;
        }
        PendingIncomingMms mms = IncomingMms.readNotification(app, intent.getByteArrayExtra("data"), System.currentTimeMillis());
        if (mms != null)
        {
            app.inbox.addItem(mms);
        }
    }
}
