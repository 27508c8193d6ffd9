package org.bratator.sms;

import android.net.Uri;

import org.bratator.sms.task.ForwarderTask;
import org.json.JSONException;
import org.json.JSONObject;

// TODO skeleton: owned by a feature developer
public class FetchServerQueuedMessage extends IncomingItem
{
    public FetchServerQueuedMessage(App app)
    {
        super(app);
    }

    public FetchServerQueuedMessage(App app, String queueName)
    {
        super(app);
    }

    @Override
    protected ForwarderTask getForwarderTask()
    {
        return new ForwarderTask(this, "fetch_queue");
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
        return Uri.withAppendedPath(App.ACTION_URI, "fetch_queue");
    }

    @Override
    public String getDescription()
    {
        return "Fetch queued message";
    }

    @Override
    public String getContent()
    {
        return "";
    }

    @Override
    public String getTypeId()
    {
        return "fetch_queue";
    }

    @Override
    public String getDisplayType()
    {
        return "Fetch queued message";
    }
}
