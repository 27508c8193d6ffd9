/*
 * Holds an incoming MMS notification whose content has not yet been downloaded: the sender, a
 * timestamp and the content location, which are persisted to JSON and restored by reload.
 * forwardToServer does not use a ForwarderTask. Instead it asks SmsManager on a background thread
 * to download the message into a freshly named content URI. A broadcast PendingIntent aimed at
 * MmsDownloadReceiver carries the sender, the timestamp and this item's URI. Below Lollipop the
 * download API is missing, so the item is marked failed in the inbox.
 */
package org.bratator.sms;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.SmsManager;

import java.util.Random;

import org.bratator.sms.receiver.MmsDownloadReceiver;
import org.bratator.sms.task.ForwarderTask;
import org.json.JSONException;
import org.json.JSONObject;

public class PendingIncomingMms extends IncomingItem
{
    /**
     * Shared by every instance and used only to make download file names unique.
     */
    private static Random mRandom = new Random();

    private String contentLocation;
    private String from;
    private long timestamp;
    
    public PendingIncomingMms(App app, String from, long timestamp, String contentLocation)
    {
        super(app);
        this.contentLocation = contentLocation;
        this.timestamp = timestamp;
        this.from = from;
    }
    
    /**
     * Blank instance for newFromTypeId; the fields stay unset until reload fills them.
     */
    public PendingIncomingMms(App app)
    {
        super(app);
    }
    
    @Override
    public String getTypeId() 
    {
        return "pending_incoming_mms";
    }

    @Override
    protected ForwarderTask getForwarderTask() 
    {
        // Throws because this class downloads through forwardToServer instead of forwarding
        // through a task.
        throw new UnsupportedOperationException("PendingIncomingMms getForwarderTask not implemented");
    }
    
    @Override
    public JSONObject getPersistedValues() throws JSONException 
    {
        JSONObject json = new JSONObject();
        json.put("content_location", contentLocation);
        json.put("from", from);
        json.put("timestamp", timestamp);
        return json;
    }

    @Override
    public void reload(JSONObject json) throws JSONException 
    {
        contentLocation = JsonUtils.optString(json, "content_location");
        from = JsonUtils.optString(json, "from");
        // A missing timestamp reloads as 0.
        timestamp = json.optLong("timestamp", 0);
    }
    
    @Override
    public Uri getUri() 
    {
        return Uri.withAppendedPath(App.ACTION_URI,"pending_incoming_mms/" + contentLocation);
    }

    @Override
    public String getDescription() 
    {
        return "Pending MMS from " + from;
    }

    @Override
    public String getDisplayType() 
    {
        return "Pending incoming MMS";
    }
    
    @Override
    public String getContent() 
    {
        return contentLocation;
    }
    
    @Override
    public void forwardToServer()
    {
        app.log("Downloading incoming MMS", 0);
        
        // Millisecond time plus a random number gives names such as "download.1000_42.dat", so two
        // downloads started in the same millisecond still get different files.
        String fileName = "download."
                + System.currentTimeMillis() + "_"
                + Math.abs(mRandom.nextLong()) + ".dat";

        // Runs on the shared AsyncTask pool, so the download request is issued off the caller's
        // thread.
        AsyncTask.THREAD_POOL_EXECUTOR.execute( new Runnable() {
            public void run() 
            {
                Uri fileUri = new Uri.Builder()
                        .authority("com.nortator.sms.mms")
                        .path(fileName)
                        .scheme("content")
                        .build();

                Intent downloadIntent = new Intent(app, MmsDownloadReceiver.class);
                downloadIntent.setData(fileUri);
                downloadIntent.putExtra("from", from);
                downloadIntent.putExtra("timestamp", timestamp);
                // This item's URI is passed as a string extra so the receiver gets it along with
                // the downloaded file.
                downloadIntent.putExtra("inbox_uri", getUri().toString());

                // All downloads use request code 0, but each intent has its own data URI, so
                // PendingIntent treats them as distinct and one does not overwrite another's
                // extras.
                PendingIntent callbackIntent = PendingIntent.getBroadcast(app, 0, downloadIntent, PendingIntent.FLAG_IMMUTABLE);
                
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
                {
                    // Available since Lollipop; the result arrives later at MmsDownloadReceiver,
                    // not here.
                    SmsManager.getDefault().downloadMultimediaMessage(app, contentLocation, fileUri, null, callbackIntent);
                }
                else 
                {
                    app.inbox.itemFailed(PendingIncomingMms.this);
                }
            }
        });
    }    
}
