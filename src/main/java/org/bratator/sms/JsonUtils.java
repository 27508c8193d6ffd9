package org.bratator.sms;

import org.json.JSONArray;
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
        JSONArray events = json.optJSONArray("events");
        if (events == null || events.length() == 0)
        {
            return;
        }

        JSONArray eventIds = new JSONArray();
        for (int i = 0; i < events.length(); i++)
        {
            JSONObject event = events.getJSONObject(i);
            String type = event.optString("type");

            if ("settings".equals(type))
            {
                app.saveSettings(event.getJSONObject("settings"));
            }
            else if ("send".equals(type))
            {
                processSendEvent(event.getJSONObject("message"));
            }
            else
            {
                app.log("Unknown event type " + type, 0);
            }
            eventIds.put(event.get("id"));
        }

        app.inbox.addItem(new QueuedAckEvents(app, eventIds));
    }

    /**
     * A message that can't be sent is reported to the server as failed.
     */
    private void processSendEvent(JSONObject message)
    {
        String messageType = optString(message, "message_type", "sms");
        try
        {
            OutgoingMessage outgoing;
            if ("sms".equals(messageType))
            {
                outgoing = new OutgoingSms(app);
            }
            else if ("mms".equals(messageType))
            {
                outgoing = new OutgoingMms(app);
            }
            else if ("ussd".equals(messageType))
            {
                outgoing = new OutgoingUssd(app);
            }
            else if ("call".equals(messageType))
            {
                outgoing = new OutgoingCall(app);
            }
            else if ("sq".equals(messageType))
            {
                outgoing = new OutgoingServerQueuedMessage(app);
            }
            else
            {
                throw new ValidationException("Unknown message type " + messageType);
            }

            outgoing.initFromJson(message);
            outgoing.validate();
            app.outbox.sendMessage(outgoing);
        }
        catch (ValidationException ex)
        {
            app.log("Can't send message: " + ex.getMessage());
            app.inbox.addItem(new QueuedSendStatus(app, messageType, optString(message, "id"), "failed",
                    ex.getMessage(), 0, null));
        }
    }
}
