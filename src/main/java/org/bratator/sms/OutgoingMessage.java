package org.bratator.sms;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.concurrent.atomic.AtomicLong;

import com.nortator.sms.R;

import org.bratator.sms.receiver.NudgeReceiver;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A message to send (from the server, or a local app's SMS). The outbox schedules it, sends it
 * and reports the outcome.
 */
public abstract class OutgoingMessage extends QueuedItem
{
    private static AtomicLong nextLocalId = new AtomicLong(System.currentTimeMillis());

    public static class ScheduleInfo
    {
        public boolean now;
        public long rtcTime;
        public String reason;
    }

    protected String serverId;
    protected String to;
    protected String content;
    protected long localId = nextLocalId.incrementAndGet();

    /**
     * Kept by the outbox: the time a waiting message is due and why it waits.
     */
    long scheduledTime = 0;
    String scheduleReason;

    public OutgoingMessage(App app)
    {
        super(app);
    }

    public abstract String getMessageType();

    public abstract void send(ScheduleInfo info);

    /**
     * SMS-like messages wait for the end of quiet hours, the hourly SMS limit and the send delay
     * after the previous message.
     */
    public ScheduleInfo scheduleSend()
    {
        ScheduleInfo info = new ScheduleInfo();
        long now = System.currentTimeMillis();

        int minutes = app.getMinutesUntilNotQuietHours();
        long rateLimitTime = app.getNextValidOutgoingTime(getNumParts());
        long delayTime = app.outbox.getSendDelayTime();

        if (minutes > 0)
        {
            info.reason = "Waiting " + minutes + " minutes due to quiet hours";
            info.rtcTime = now + minutes * 60 * 1000L;
        }
        else if (rateLimitTime > now)
        {
            info.reason = app.getString(R.string.rate_limit_reached);
            info.rtcTime = rateLimitTime + 1;
        }
        else if (delayTime > now)
        {
            info.reason = "Waiting " + (delayTime - now) + " ms before sending";
            info.rtcTime = delayTime;
        }
        else
        {
            info.now = true;
        }
        return info;
    }

    /**
     * Number of SMS parts the message counts for against the hourly limit.
     */
    public int getNumParts()
    {
        return 1;
    }

    public String getTo()
    {
        return to;
    }

    public void setTo(String to)
    {
        this.to = to;
    }

    public String getFrom()
    {
        return app.getPhoneNumber();
    }

    @Override
    public String getContent()
    {
        return content;
    }

    public String getServerId()
    {
        return serverId;
    }

    public long getLocalId()
    {
        return localId;
    }

    public int getSendTimeout()
    {
        return app.getSendTimeout();
    }

    @Override
    public Uri getUri()
    {
        return Uri.withAppendedPath(App.OUTGOING_URI, getMessageType() + "/" + localId);
    }

    @Override
    public String getDescription()
    {
        return getDisplayType() + " to " + getTo();
    }

    @Override
    public String getStatusText()
    {
        if (app.outbox.sendingMessage == this)
        {
            return app.getString(R.string.sending);
        }
        if (scheduleReason != null && scheduledTime > System.currentTimeMillis())
        {
            return scheduleReason;
        }
        if (numRetries > 0)
        {
            return app.getString(R.string.scheduled_retry);
        }
        return app.getString(R.string.queued_send);
    }

    @Override
    protected Intent getRetryIntent()
    {
        Intent intent = new Intent(app, NudgeReceiver.class);
        intent.setData(getUri());
        return intent;
    }

    public void validate() throws ValidationException
    {
        if (TextUtils.isEmpty(getTo()))
        {
            throw new ValidationException("Message has no recipient");
        }
    }

    public void initFromJson(JSONObject params) throws ValidationException
    {
        serverId = JsonUtils.optString(params, "id");
        to = JsonUtils.optString(params, "to_number");
        content = JsonUtils.optString(params, "content");
    }

    @Override
    public JSONObject getPersistedValues() throws JSONException
    {
        JSONObject json = new JSONObject();
        json.put("server_id", serverId);
        json.put("to", to);
        json.put("content", content);
        json.put("local_id", localId);
        return json;
    }

    @Override
    public void reload(JSONObject json) throws JSONException
    {
        serverId = JsonUtils.optString(json, "server_id");
        to = JsonUtils.optString(json, "to");
        content = JsonUtils.optString(json, "content");
        localId = json.optLong("local_id", localId);
    }
}
