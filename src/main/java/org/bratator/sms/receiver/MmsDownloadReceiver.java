package org.bratator.sms.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.bratator.sms.App;
import org.bratator.sms.IncomingItem;
import org.bratator.sms.IncomingMms;

/**
 * Called by the SMS manager when PendingIncomingMms's download ends: the downloaded PDU (in the cache
 * directory, under the name of the intent's file URI) is forwarded as an IncomingMms and the pending
 * item completed, or the pending item fails.
 */
public class MmsDownloadReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        App app = (App) context.getApplicationContext();

        IncomingItem pending = null;
        for (IncomingItem item : app.inbox.getItems())
        {
            if (item.getUri().toString().equals(intent.getStringExtra("inbox_uri")))
            {
                pending = item;
                break;
            }
        }

        File file = new File(app.getCacheDir(), intent.getData().getLastPathSegment());
        try
        {
            if (getResultCode() == Activity.RESULT_OK)
            {
                IncomingMms mms = new IncomingMms(app, intent.getStringExtra("from"), intent.getLongExtra("timestamp", 0));
                mms.readPdu(FileUtils.readFileToByteArray(file));
                app.inbox.addItem(mms);
                if (pending != null)
                {
                    app.inbox.itemForwarded(pending);
                }
                return;
            }
            app.log("MMS download failed with result code " + getResultCode());
        }
        catch (Exception ex)
        {
            app.logError("Error reading downloaded MMS", ex);
        }
        finally
        {
            file.delete();
        }
        if (pending != null)
        {
            app.inbox.itemFailed(pending);
        }
    }
}
