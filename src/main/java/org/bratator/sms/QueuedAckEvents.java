/*
 * Sends the server a JSON array of event ids to acknowledge, as the "ack_events" action.
 * ForwarderTask sends the whole array as one string parameter. The same array is what gets
 * persisted, and reload restores it.
 */
package org.bratator.sms;

import android.net.Uri;

import org.apache.http.message.BasicNameValuePair;
import org.bratator.sms.task.ForwarderTask;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueuedAckEvents extends IncomingItem
{
    private JSONArray eventIds;

    public QueuedAckEvents(App app, JSONArray eventIds)
    {
        super(app);
        this.eventIds = eventIds;
    }
    
    /**
     * Blank instance for newFromTypeId; eventIds stays null until reload.
     */
    public QueuedAckEvents(App app)
    {
        super(app);
    }
    
    @Override
    protected ForwarderTask getForwarderTask()
    {
        return new ForwarderTask(this, "ack_events",
                new BasicNameValuePair("event_ids", eventIds.toString())
        );
    }
    
    @Override
    public String getTypeId() 
    {
        return "ack_events";
    }
    
    @Override
    public JSONObject getPersistedValues() throws JSONException 
    {
        JSONObject json = new JSONObject();
        json.put("event_ids", eventIds);
        return json;
    }

    @Override
    public void reload(JSONObject json) throws JSONException 
    {
        // getJSONArray throws if the key is missing, so a bad record fails to reload and does not
        // leave eventIds null.
        eventIds = json.getJSONArray("event_ids");
    }
    
    @Override
    public Uri getUri() 
    {
        // The array text becomes part of the URI, for example ack/[1,2].
        return Uri.withAppendedPath(App.ACTION_URI,"ack/" + eventIds.toString());
    }

    @Override
    public String getDescription() 
    {
        return "Event acknowledgement";
    }

    @Override
    public String getDisplayType() 
    {
        return "Event acknowledgement";
    }
    
    @Override
    public String getContent() 
    {
        // Shows only the count, for example "(3 events)" for three ids.
        return "(" + eventIds.length() + " events)";
    }
}
