/*
 * Base class for inbox and outbox items. It tracks the creation time, a storage id, and retries
 * scheduled with growing delays through AlarmManager. Subclasses supply the display text, URI,
 * JSON persistence and the intent that a retry alarm delivers. newFromTypeId maps a stored type id
 * to a blank instance, which the caller then fills with reload.
 */
package org.bratator.sms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class QueuedItem
{
    public App app;
    
    protected long timeCreated;
    /**
     * Measured on the elapsedRealtime clock; 0 means no retry is scheduled.
     */
    protected long nextRetryTime = 0;
    
    protected int numRetries = 0;
    
    /**
     * 0 means the item has not been stored.
     */
    protected long persistedId = 0;
    protected IncomingMessage parentMessage;
    
    /**
     * Built lazily from timeCreated and reset by setTimeCreated.
     */
    private Date dateCreated;
    
    /**
     * Added to the app-wide retry limit, and raised one step per incrementMaxRetries call.
     */
    int extraRetries = 0;
    
    public QueuedItem(App app)
    {
        this.app = app;
        timeCreated = System.currentTimeMillis();
    }
    
    public long getAge()
    {
        return System.currentTimeMillis() - timeCreated;
    }
    
    public boolean isPersisted()
    {
        return persistedId != 0;
    }
    
    public long getPersistedId()
    {
        return persistedId;
    }
    
    public void setPersistedId(long id)
    {
        persistedId = id;
    }
    
    public abstract String getContent();
    public abstract String getDescription();
    public abstract String getDisplayType();
    public abstract String getStatusText();
    public abstract String getTypeId();
    public abstract Uri getUri();
    public abstract JSONObject getPersistedValues() throws JSONException;
    public abstract void reload(JSONObject json) throws JSONException;
    
    public long getTimeCreated()
    {
        return timeCreated;
    }
    
    public Date getDateCreated()
    {
        if (dateCreated == null)
        {
            dateCreated = new Date(timeCreated);
        }
        return dateCreated;
    }
    
    public void setTimeCreated(long time)
    {
        timeCreated = time;
        dateCreated = null; // invalidate
    }
    
    public int getNumRetries()
    {
        return numRetries;
    }
    
    public boolean canRetryNow()
    {
        // Uses the same monotonic clock as nextRetryTime, so wall-clock changes do not affect it,
        // and it is false while nothing is scheduled.
        return nextRetryTime > 0 && nextRetryTime < SystemClock.elapsedRealtime();
    }
    
    public void incrementMaxRetries()
    {
        extraRetries++;
    }
    
    public boolean scheduleRetry() 
    {
        long elapsed = SystemClock.elapsedRealtime();

        // retry a limited number of times, with increasing delays
        numRetries++;

        if (numRetries <= app.getSendRetries() + extraRetries) 
        { 
            // The delay depends only on the attempt number: 30 s, 5 min, 1 h, then 1 day for
            // attempt four and every later one.
            if (numRetries == 1) 
            {
                app.log("Retry in 30 seconds", 0);
                nextRetryTime = elapsed + 1000 * 30;
            }
            else if (numRetries == 2) 
            {
                app.log("Retry in 5 minutes", 0);
                nextRetryTime = elapsed + 1000 * 60 * 5;
            }
            else if (numRetries == 3) 
            {
                app.log("Retry in 1 hour", 0);
                nextRetryTime = elapsed + 1000 * 60 * 60;
            }
            else 
            {
                app.log("Retry in 1 day", 0);
                // 86,400,000 ms still fits in an int before it is widened to long.
                nextRetryTime = elapsed + 1000 * 60 * 60 * 24;
            } 

            AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            // AlarmManager replaces any alarm set with an equal PendingIntent, so items only keep
            // separate alarms if their retry intents differ in action, data or component.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(app, 0, getRetryIntent(), PendingIntent.FLAG_IMMUTABLE); 
            
            try 
            {
                // ELAPSED_REALTIME_WAKEUP matches the clock used for nextRetryTime and wakes the
                // device when the retry is due.
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, nextRetryTime, pendingIntent);
                return true;
            }
            catch (SecurityException | IllegalStateException e)
            {
                app.logError("Error scheduling retry: ", e);
                return false;
            }
        }
        else 
        {
            // Past the limit; numRetries keeps its raised value and no alarm is set.
            return false;
        }
    }
    
    protected abstract Intent getRetryIntent();

    /**
     * Each id must match a subclass's getTypeId. An unknown id returns null, which callers have to
     * handle. "device_status" is absent, which fits those items never being persisted.
     */
    public static QueuedItem newFromTypeId(App app, String typeId)
    {
        if ("sms_in".equals(typeId))
        {
            return new IncomingSms(app);
        }
        if ("sms_out".equals(typeId))
        {
            return new OutgoingSms(app);
        }
        if ("mms_in".equals(typeId))
        {
            return new IncomingMms(app);
        }
        if ("call_in".equals(typeId))
        {
            return new IncomingCall(app);
        }
        if ("ussd_in".equals(typeId))
        {
            return new IncomingUssd(app);
        }
        if ("ussd_out".equals(typeId))
        {
            return new OutgoingUssd(app);
        }
        if ("mms_out".equals(typeId))
        {
            return new OutgoingMms(app);
        }
        if ("sq_out".equals(typeId))
        {
            return new OutgoingServerQueuedMessage(app);
        }
        if ("call_out".equals(typeId))
        {
            return new OutgoingCall(app);
        }        
        if ("sync_settings".equals(typeId))
        {
            return new QueuedSyncSettings(app);
        }        
        if ("send_status".equals(typeId))
        {
            return new QueuedSendStatus(app);
        }
        if ("pending_incoming_mms".equals(typeId))
        {
            return new PendingIncomingMms(app);
        }
        if ("sync_contact".equals(typeId))
        {
            return new QueuedSyncContact(app);
        }
        if ("ack_events".equals(typeId))
        {
            return new QueuedAckEvents(app);
        }
        if ("fetch_queue".equals(typeId))
        {
            return new FetchServerQueuedMessage(app);
        }
        return null;
    }

    /**
     * Subclasses return false to keep items out of storage.
     */
    public boolean allowPersist()
    {
        return true;
    }
    
}
