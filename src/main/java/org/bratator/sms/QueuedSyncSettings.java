package org.bratator.sms;

import android.net.Uri;

import org.bratator.sms.task.ForwarderTask;
import org.json.JSONException;
import org.json.JSONObject;

// TODO skeleton: owned by a feature developer
public class QueuedSyncSettings extends IncomingItem
{
    public QueuedSyncSettings(App app)
    {
        super(app);
    }

    @Override
    protected ForwarderTask getForwarderTask()
    {
        return new ForwarderTask(this, "sync_settings");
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
