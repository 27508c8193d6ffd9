/*
 * Base for received messages, holding sender, content and time. It saves and restores these as
 * JSON. It builds the incoming_message request from them plus what a subclass adds through
 * getExtraParams and getMessageType.
 */
package org.bratator.sms;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.bratator.sms.task.ForwarderTask;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Something the phone received (SMS, MMS, call, USSD reply), forwarded to the server as an
 * incoming_message with its type, sender, content and time.
 */
public abstract class IncomingMessage extends IncomingItem
{
    protected String from;
    protected String content;
    protected long timestamp;

    public IncomingMessage(App app)
    {
        super(app);
    }

    public IncomingMessage(App app, String from, String content, long timestamp)
    {
        super(app);
        this.from = from;
        this.content = content;
        this.timestamp = timestamp;
    }

    public abstract String getMessageType();

    @Override
    public String getContent()
    {
        return content;
    }

    /**
     * Parameters that a message type adds to the forwarded request.
     */
    protected List<BasicNameValuePair> getExtraParams()
    {
        // Returns a new mutable list on each call, because getForwarderTask appends the common
        // parameters to it.
        return new ArrayList<BasicNameValuePair>();
    }

    @Override
    protected ForwarderTask getForwarderTask()
    {
        // Subclass parameters come first, then type, sender, content and time; the timestamp is
        // sent as decimal text.
        List<BasicNameValuePair> params = getExtraParams();
        params.add(new BasicNameValuePair("message_type", getMessageType()));
        params.add(new BasicNameValuePair("from", from));
        params.add(new BasicNameValuePair("content", content));
        params.add(new BasicNameValuePair("timestamp", "" + timestamp));
        return new ForwarderTask(this, "incoming_message", params.toArray(new BasicNameValuePair[0]));
    }

    @Override
    public Uri getUri()
    {
        // Type id, time and URL-encoded sender identify the item; for example, a call_in item at
        // time 1000 from +100 gives App.ACTION_URI followed by call_in/1000/%2B100.
        return Uri.withAppendedPath(App.ACTION_URI, getTypeId() + "/" + timestamp + "/" + Uri.encode(from));
    }

    @Override
    public String getDescription()
    {
        return getDisplayType() + " from " + from;
    }

    @Override
    public JSONObject getPersistedValues() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("from", from);
        json.put("content", content);
        json.put("timestamp", timestamp);
        return json;
    }

    @Override
    public void reload(JSONObject json) throws JSONException
    {
        from = JsonUtils.optString(json, "from");
        content = JsonUtils.optString(json, "content");
        // A saved item without a timestamp reloads with time 0.
        timestamp = json.optLong("timestamp", 0);
    }
}
