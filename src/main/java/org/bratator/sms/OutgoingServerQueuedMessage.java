/*
 * Represents, in the outbox, a message held in a named server-side queue. When its turn comes,
 * send() adds a FetchServerQueuedMessage for that queue to the inbox and then marks itself sent on
 * the main thread. scheduleSend holds it back for quiet hours, the sending rate limit, other
 * scheduled outbox messages and a configured delay with random jitter. The queue name is its only
 * state of its own: initFromJson requires it, and it is saved and restored under the queue_name
 * key.
 */
package org.bratator.sms;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

public class OutgoingServerQueuedMessage extends OutgoingMessage {

    private String queueName;
    
    public OutgoingServerQueuedMessage(App app)
    {
        super(app);
    }
    
    @Override
    public Uri getUri() {
        // The path sq/<queueName> under the outgoing URI identifies this message by its queue.
        return Uri.withAppendedPath(App.OUTGOING_URI, "sq/" + queueName);
    }
    
    @Override
    public String getTo() {
        return "???";
    }
    
    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }
    
    @Override
    public String getMessageType()
    {
        return "sq";
    }
    
    @Override
    public String getTypeId()
    {
        return "sq_out";
    }
           
    @Override
    public String getDisplayType()
    {
        return "???";
    }
    
    @Override
    public String getDescription() 
    {
        return "Server queued message";
    }
    
    @Override
    public ScheduleInfo scheduleSend()
    {
        ScheduleInfo info = new ScheduleInfo();
        long now = System.currentTimeMillis();
        
        int minutes = app.getMinutesUntilNotQuietHours();               
        if (minutes > 0)
        {
            info.reason = "Waiting to fetch next queued message for " + minutes + " minutes due to quiet hours";
            // Resumes once quiet hours end; for example, 15 minutes gives now + 900,000 ms.
            info.rtcTime = now + minutes * 60 * 1000;
            info.now = false;
            return info;
        }

        long existingScheduleTime = app.getNextValidOutgoingTime(1);
        if (existingScheduleTime > now)
        {
            info.reason = "Waiting to fetch next queued message due to SMS sending rate limit";
            // Waits until 1 ms after the time the rate limit next allows a send.
            info.rtcTime = existingScheduleTime + 1;
            info.now = false;
            return info;
        }
                        
        long lastScheduleTime = app.outbox.getMaxScheduledTime();               
        if (lastScheduleTime > now)
        {
            info.reason = "Waiting to fetch next queued message because other messages are scheduled";
            // Runs one second after the latest scheduled outbox message.
            info.rtcTime = lastScheduleTime + 1000;
            info.now = false;
            return info;
        }
        
        int delay = app.tryGetIntegerSetting("fetch_routed_message_delay", 0);
        int jitter = app.tryGetIntegerSetting("fetch_routed_message_jitter", 0);
        
        // A jitter of 0 turns off the random part. With delay 2000 and jitter 1000, the total
        // delay falls between 2000 and 2999 ms.
        int random = jitter > 0 ? (int) (Math.random() * jitter) : 0;
        
        delay += random;
                
        long timePassed = System.currentTimeMillis() - timeCreated;
        long timeRemaining = delay - timePassed;
        
        // A message older than 50 ms goes out at once, so the delay applies only to a freshly
        // created message. For example, delay 2000 at 10 ms old gives a wait of 1990 ms.
        if (timePassed > 50 || timeRemaining <= 0)
        {
            info.now = true;
        }
        else
        {
            info.rtcTime = System.currentTimeMillis() + timeRemaining;
            info.reason = "Waiting " + timeRemaining + " ms to fetch message from route";
            info.now = false;
        }
                
        return info;
    }
    
    @Override
    public void send(ScheduleInfo info)
    {
        // The fetch item is queued first, and messageSent is posted to the main thread instead of
        // being called on the current thread.
        app.inbox.addItem(new FetchServerQueuedMessage(app, getQueueName()));
        
        app.getMainThreadHandler().post(new Runnable() {
            @Override
            public void run() 
            {
                app.outbox.messageSent(OutgoingServerQueuedMessage.this);
            }
        });
    }
    
    @Override
    public JSONObject getPersistedValues() throws JSONException
    {
        JSONObject json = super.getPersistedValues();
        
        json.put("queue_name", getQueueName());
        
        return json;
    }
    
    @Override
    public void reload(JSONObject json) throws JSONException
    {
        super.reload(json);

        setQueueName(JsonUtils.optString(json, "queue_name"));
    }
    
    @Override
    public void initFromJson(JSONObject params) throws ValidationException 
    {
        // A missing queue_name is rejected here, unlike in reload. The base initFromJson is not
        // called, so only the queue name is taken from params.
        String queueName = JsonUtils.optString(params, "queue_name", null);
        
        if (queueName == null)
        {
            throw new ValidationException("Server queued message missing queue name");
        }        
        
        setQueueName(queueName);        
    }
    
}
