/*
 * Reports one device status string to the server, with the status keyed by an integer category. A
 * static map, shared by all instances and guarded by the class lock, keeps the latest status for
 * each category. Each new instance records itself there, which makes older queued items in the
 * same category expire. These items refuse persistence: allowPersist returns false and both JSON
 * methods throw.
 */
package org.bratator.sms;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.bratator.sms.task.ForwarderTask;
import org.json.JSONException;
import org.json.JSONObject;

public class QueuedDeviceStatus extends IncomingItem
{
    private String status;
    private int statusCategory;
    
    /**
     * Maps category to the most recently created status; it is written only by the constructor.
     */
    private static Map<Integer,String> curStatusMap = new HashMap();
    
    private static synchronized void setCurrentStatus(String status, int statusCategory)
    {
        curStatusMap.put(statusCategory, status);
    }
    
    private static synchronized boolean isCurrentStatus(String status, int statusCategory)
    {
        String curStatus = curStatusMap.get(statusCategory);
        return curStatus != null && curStatus.equals(status);
    }
    
    public QueuedDeviceStatus(App app, String status, int statusCategory)
    {
        super(app);
        this.status = status;
        this.statusCategory = statusCategory;
        
        // Registering here means creating a newer item is enough to expire older ones in the same
        // category.
        setCurrentStatus(status, statusCategory);
    }
    
    @Override
    public boolean isExpired()
    {
        // For example, queuing "a" and then "b" in category 1 expires the "a" item. Queuing "a"
        // twice leaves both items current, because matching is by string equality.
        return !isCurrentStatus(status, statusCategory);
    }
    
    @Override
    protected ForwarderTask getForwarderTask()
    {
        // Only the status string is sent; the category stays local and only drives expiry.
        return new ForwarderTask(this, "device_status",
                new BasicNameValuePair("status", status)
        );
    }
    
    @Override
    public String getTypeId() 
    {
        return "device_status";
    }
    
    @Override
    public JSONObject getPersistedValues() throws JSONException 
    {
        throw new JSONException("Can't persist device status");
    }

    @Override
    public void reload(JSONObject json) throws JSONException 
    {
        throw new JSONException("Can't persist device status");
    }
    
    @Override
    public Uri getUri() 
    {
        return Uri.withAppendedPath(App.ACTION_URI,"device/" + status);
    }

    @Override
    public String getDescription() 
    {
        return "Device status";
    }

    @Override
    public String getDisplayType() 
    {
        return "Device status";
    }
    
    @Override
    public String getContent() 
    {
        return status;
    }
    
    @Override
    public boolean allowPersist() 
    {
        return false;
    }
}
