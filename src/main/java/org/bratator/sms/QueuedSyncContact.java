package org.bratator.sms;

import android.net.Uri;

import org.bratator.sms.task.ForwarderTask;
import org.json.JSONException;
import org.json.JSONObject;

// TODO skeleton: owned by a feature developer
public class QueuedSyncContact extends IncomingItem
{
    public QueuedSyncContact(App app)
    {
        super(app);
    }

    public static class CustomParam
    {
        public CustomParam(String name, int value)
        {
        }
    }

    private String name;

    public void setContactId(int contactId)
    {
    }

    public void setServerExtra(String serverExtra)
    {
    }

    public void addRawContact(int rawId, int version, String accountType, String accountName, String sourceId)
    {
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void addVariable(String mimeType, String value, int version, boolean isPrimary, int rawId, CustomParam... params)
    {
    }

    @Override
    protected ForwarderTask getForwarderTask()
    {
        return new ForwarderTask(this, "sync_contact");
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
        return Uri.withAppendedPath(App.ACTION_URI, "sync_contact");
    }

    @Override
    public String getDescription()
    {
        return "Contact";
    }

    @Override
    public String getContent()
    {
        return "";
    }

    @Override
    public String getTypeId()
    {
        return "sync_contact";
    }

    @Override
    public String getDisplayType()
    {
        return "Contact";
    }
}
