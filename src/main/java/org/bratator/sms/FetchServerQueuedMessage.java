/*
 * Queued item that asks the server for the next message of a named server queue, forwarding a
 * fetch_queue action with queue_name; the message itself arrives through the send event of the
 * reply. Only the queue name is saved, and reload puts it back into an item built with the
 * app-only constructor.
 */
package org.bratator.sms;

import android.net.Uri;

import org.apache.http.message.BasicNameValuePair;
import org.bratator.sms.task.ForwarderTask;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server for the next message of a server queue; the reply's send event brings it.
 */
public class FetchServerQueuedMessage extends IncomingItem
{
    private String queueName;

    public FetchServerQueuedMessage(App app)
    {
        super(app);
    }

    public FetchServerQueuedMessage(App app, String queueName)
    {
        super(app);
        this.queueName = queueName;
    }

    @Override
    protected ForwarderTask getForwarderTask()
    {
        return new ForwarderTask(this, "fetch_queue", new BasicNameValuePair("queue_name", queueName));
    }

    @Override
    public JSONObject getPersistedValues() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("queue_name", queueName);
        return json;
    }

    @Override
    public void reload(JSONObject json) throws JSONException
    {
        queueName = JsonUtils.optString(json, "queue_name");
    }

    @Override
    public Uri getUri()
    {
        // The queue name in the URI gives each queue's fetch item its own retry alarm, because
        // IncomingItem uses this URI as the alarm intent's data.
        return Uri.withAppendedPath(App.ACTION_URI, "fetch_queue/" + queueName);
    }

    @Override
    public String getDescription()
    {
        return "Fetch queued message";
    }

    @Override
    public String getContent()
    {
        return queueName;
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
