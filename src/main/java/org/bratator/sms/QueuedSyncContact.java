package org.bratator.sms;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.bratator.sms.task.ForwarderTask;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One of the phone's contacts, sent to the server as the JSON "contact": its id, name, raw contacts
 * and data rows (phone numbers, emails and groups, each with its MIME type).
 */
public class QueuedSyncContact extends IncomingItem
{
    public static class CustomParam
    {
        private String name;
        private int value;

        public CustomParam(String name, int value)
        {
            this.name = name;
            this.value = value;
        }
    }

    private int contactId;
    private String serverExtra;
    private String name;
    private JSONArray rawContacts = new JSONArray();
    private JSONArray variables = new JSONArray();

    public QueuedSyncContact(App app)
    {
        super(app);
    }

    public void setContactId(int contactId)
    {
        this.contactId = contactId;
    }

    public void setServerExtra(String serverExtra)
    {
        this.serverExtra = serverExtra;
    }

    public void addRawContact(int rawId, int version, String accountType, String accountName, String sourceId)
    {
        rawContacts.put(new JSONObject(map("id", rawId, "version", version, "account_type", accountType,
            "account_name", accountName, "source_id", sourceId)));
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
        Map<String, Object> variable = map("mimetype", mimeType, "value", value, "version", version,
            "is_primary", isPrimary, "raw_id", rawId);
        for (CustomParam param : params)
        {
            variable.put(param.name, param.value);
        }
        variables.put(new JSONObject(variable));
    }

    @Override
    protected ForwarderTask getForwarderTask()
    {
        return new ForwarderTask(this, "sync_contact",
            new BasicNameValuePair("contact", getContact().toString()),
            new BasicNameValuePair("server_extra", serverExtra));
    }

    @Override
    public JSONObject getPersistedValues() throws JSONException
    {
        return getContact().put("server_extra", serverExtra);
    }

    @Override
    public void reload(JSONObject json) throws JSONException
    {
        contactId = json.optInt("id");
        serverExtra = JsonUtils.optString(json, "server_extra");
        name = JsonUtils.optString(json, "name");
        rawContacts = json.getJSONArray("raw_contacts");
        variables = json.getJSONArray("data");
    }

    private JSONObject getContact()
    {
        return new JSONObject(map("id", contactId, "name", name, "raw_contacts", rawContacts, "data", variables));
    }

    private static Map<String, Object> map(Object... namesAndValues)
    {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < namesAndValues.length; i += 2)
        {
            map.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return map;
    }

    @Override
    public Uri getUri()
    {
        return Uri.withAppendedPath(App.ACTION_URI, "sync_contact/" + contactId);
    }

    @Override
    public String getDescription()
    {
        return "Contact " + name;
    }

    @Override
    public String getContent()
    {
        return name;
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
