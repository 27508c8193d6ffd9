package org.bratator.sms;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.bratator.sms.task.ForwarderTask;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the server the current values of the settings it keeps a copy of.
 */
public class QueuedSyncSettings extends IncomingItem
{
    public QueuedSyncSettings(App app)
    {
        super(app);
    }

    @Override
    protected ForwarderTask getForwarderTask()
    {
        List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        for (Map.Entry<String, ?> entry : app.getSettings().getAll().entrySet())
        {
            if (app.isSettingSynced(entry.getKey()))
            {
                params.add(new BasicNameValuePair(entry.getKey(), entry.getValue().toString()));
            }
        }
        return new ForwarderTask(this, "sync_settings", params.toArray(new BasicNameValuePair[0]));
    }

    @Override
    public JSONObject getPersistedValues() throws JSONException
    {
        return new JSONObject();
    }

    @Override
    public void reload(JSONObject json) throws JSONException
    {
    }

    @Override
    public Uri getUri()
    {
        return Uri.withAppendedPath(App.ACTION_URI, "sync_settings");
    }

    @Override
    public String getDescription()
    {
        return "Settings sync";
    }

    @Override
    public String getContent()
    {
        return "";
    }

    @Override
    public String getTypeId()
    {
        return "sync_settings";
    }

    @Override
    public String getDisplayType()
    {
        return "Settings sync";
    }
}
