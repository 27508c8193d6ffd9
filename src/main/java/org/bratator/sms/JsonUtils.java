package org.bratator.sms;

import org.json.JSONObject;

/**
 * JSON helpers, and the handling of the events that the server's replies carry.
 */
public class JsonUtils
{
    private App app;

    public JsonUtils(App app)
    {
        this.app = app;
    }

    /**
     * Unlike JSONObject.optString, a missing or null value gives null.
     */
    public static String optString(JSONObject json, String key)
    {
        return optString(json, key, null);
    }

    public static String optString(JSONObject json, String key, String defaultValue)
    {
        if (json.isNull(key))
        {
            return defaultValue;
        }
        return json.optString(key, defaultValue);
    }

    /**
     * Handles each event of a server reply, then queues one acknowledgement of their ids.
     */
    public void processEventsWithAck(JSONObject json) throws Exception
    {
        // TODO (issue 4 developer)
    }
}
