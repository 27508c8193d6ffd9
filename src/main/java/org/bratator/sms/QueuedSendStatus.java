/*
 * Reports a sent message's outcome to the server as the "send_status" action. The report carries
 * the server id, network id, status, error text and part count. itemDescription is persisted and
 * displayed but never sent. The JSON keys differ from the form field names, so getPersistedValues
 * and reload must change together.
 */
package org.bratator.sms;

import android.net.Uri;

import org.apache.http.message.BasicNameValuePair;
import org.bratator.sms.task.ForwarderTask;
import org.json.JSONException;
import org.json.JSONObject;

public class QueuedSendStatus extends IncomingItem
{
    private String itemDescription;
    private String serverId;
    private String networkId;
    private String status;
    private String errorMessage;
    private int numParts;
    
    /**
     * networkId comes last in the parameter list, although it is sent second.
     */
    public QueuedSendStatus(App app, String itemDescription, String serverId, String status, String errorMessage, int numParts, String networkId)
    {
        super(app);
        this.serverId = serverId;
        this.networkId = networkId;
                
        this.status = status;
        this.errorMessage = errorMessage;        
        this.itemDescription = itemDescription;
        this.numParts = numParts;
    }
    
    public QueuedSendStatus(App app)
    {
        super(app);
    }
    
    @Override
    public String getTypeId() 
    {
        return "send_status";
    }
    
    @Override
    protected ForwarderTask getForwarderTask()
    {
        // numParts is turned into a string by concatenation, for example 3 becomes "3".
        return new ForwarderTask(this, "send_status",
                new BasicNameValuePair("id", serverId),
                new BasicNameValuePair("network_id", networkId),
                new BasicNameValuePair("status", status),
                new BasicNameValuePair("error", errorMessage),
                new BasicNameValuePair("num_parts", "" + numParts)
        );         
    }

    @Override
    public JSONObject getPersistedValues() throws JSONException 
    {
        JSONObject json = new JSONObject();
        json.put("server_id", serverId);
        json.put("network_id", networkId);
        
        json.put("status", status);
        json.put("error", errorMessage);
        json.put("desc", itemDescription);
        json.put("num_parts", numParts);
        
        return json;
    }

    @Override
    public void reload(JSONObject json) throws JSONException 
    {
        // "server_id" and "desc" are storage keys only; the server receives the id as "id".
        serverId = JsonUtils.optString(json, "server_id");
        networkId = JsonUtils.optString(json, "network_id");
        
        status = JsonUtils.optString(json, "status");
        errorMessage = JsonUtils.optString(json, "error");
        itemDescription = JsonUtils.optString(json, "desc");
        // A missing part count reloads as 0.
        numParts = json.optInt("num_parts");
    }
    
    @Override
    public Uri getUri() 
    {
        // For example, server id 42 with status "sent" gives send_status/42/sent.
        return Uri.withAppendedPath(App.ACTION_URI,"send_status/" + serverId + "/" + status);
    }

    @Override
    public String getDescription() 
    {
        // A null description gives "Message status"; "abc" gives "Message status (abc)".
        return "Message status" + (itemDescription == null ? "" : (" ("+itemDescription+")"));
    }

    @Override
    public String getDisplayType() 
    {
        return "Message status";
    }
    
    @Override
    public String getContent() 
    {
        // Null or empty error text shows the status alone; otherwise both are shown, for example
        // "failed: timeout".
        if (errorMessage == null || "".equals(errorMessage))
        {
            return status;
        }
        else
        {
            return status + ": " + errorMessage;
        }
    }
}
