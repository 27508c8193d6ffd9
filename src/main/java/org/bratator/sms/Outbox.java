package org.bratator.sms;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Outgoing messages waiting to be sent. One message is sent at a time, the first whose schedule
 * allows it; the outcome is reported to the server through the inbox.
 */
public class Outbox
{
    private static final long HOUR_MS = 60 * 60 * 1000;

    private App app;

    private final List<OutgoingMessage> messages = new ArrayList<OutgoingMessage>();
    OutgoingMessage sendingMessage;

    /**
     * Send times of the SMS parts of the last hour, one entry per part, oldest first.
     */
    private final LinkedList<Long> smsSendTimes = new LinkedList<Long>();

    private long lastSendTime = 0;
    private int numConsecutiveErrors = 0;

    private Runnable dequeueRunnable = new Runnable()
    {
        public void run()
        {
            maybeDequeueMessage();
        }
    };

    private Runnable timeoutRunnable = new Runnable()
    {
        public void run()
        {
            sendTimedOut();
        }
    };

    public Outbox(App app)
    {
        this.app = app;
    }

    public synchronized void sendMessage(OutgoingMessage message)
    {
        if (messages.size() >= app.getMaxOutboxSize())
        {
            app.log("Outbox full, not sending " + message.getDescription());
            app.getDatabaseHelper().deleteItem(message);
            reportStatus(message, "failed", "Outbox full");
            return;
        }

        messages.add(message);
        if (message.allowPersist() && !message.isPersisted())
        {
            app.getDatabaseHelper().insertItem(message);
        }
        app.log("Queued " + message.getDescription(), 0);

        maybeDequeueMessage();
    }

    public synchronized void maybeDequeueMessage()
    {
        if (sendingMessage == null && !app.isOutboxPaused())
        {
            // each message is scheduled anew, after those ahead of it
            for (OutgoingMessage message : messages)
            {
                message.scheduledTime = 0;
            }
            for (OutgoingMessage message : new ArrayList<OutgoingMessage>(messages))
            {
                // a failed message waits for its retry time
                if (message.nextRetryTime > 0 && !message.canRetryNow())
                {
                    continue;
                }

                OutgoingMessage.ScheduleInfo info = message.scheduleSend();
                if (info.now)
                {
                    send(message, info);
                    break;
                }

                if (info.reason != null && !info.reason.equals(message.scheduleReason))
                {
                    app.log(info.reason, 0);
                }
                message.scheduledTime = info.rtcTime;
                message.scheduleReason = info.reason;
            }
        }

        // wakes while the app runs; the alarm wakes it after the process is gone
        app.getMainThreadHandler().removeCallbacks(dequeueRunnable);
        long nextTime = getNextScheduledTime();
        if (nextTime > 0)
        {
            app.getMainThreadHandler().postDelayed(dequeueRunnable, nextTime - System.currentTimeMillis());
        }
        app.setOutgoingMessageAlarm();
    }

    private void send(OutgoingMessage message, OutgoingMessage.ScheduleInfo info)
    {
        sendingMessage = message;
        app.log("Sending " + message.getDescription(), 0);

        // a message whose outcome is not reported in time fails
        app.getMainThreadHandler().postDelayed(timeoutRunnable, message.getSendTimeout());

        message.send(info);
    }

    private synchronized void sendTimedOut()
    {
        if (sendingMessage != null)
        {
            messageFailed(sendingMessage, "Timed out", true);
        }
    }

    /**
     * Ends the send in progress of this message; returns whether the message is still queued.
     */
    private boolean sendFinished(OutgoingMessage message)
    {
        if (message == sendingMessage)
        {
            sendingMessage = null;
            lastSendTime = System.currentTimeMillis();
            app.getMainThreadHandler().removeCallbacks(timeoutRunnable);
        }
        return messages.contains(message);
    }

    public synchronized void messageSent(OutgoingMessage message)
    {
        if (sendFinished(message))
        {
            numConsecutiveErrors = 0;
            messages.remove(message);
            app.getDatabaseHelper().deleteItem(message);

            if ("sms".equals(message.getMessageType()))
            {
                // each part counts against the hourly limit
                for (int i = 0; i < message.getNumParts(); i++)
                {
                    smsSendTimes.add(System.currentTimeMillis());
                }
            }

            app.log("Sent " + message.getDescription(), 0);
            reportStatus(message, "sent", null);
            app.setSendStatus(App.SendStatus.OK);
        }
        maybeDequeueMessage();
    }

    /**
     * With retry, the message waits for its next retry while retries are left; otherwise it is
     * reported as failed.
     */
    public synchronized void messageFailed(OutgoingMessage message, String error, boolean retry)
    {
        if (sendFinished(message))
        {
            numConsecutiveErrors++;
            app.log("Failed sending " + message.getDescription() + ": " + error);

            if (!retry || !message.scheduleRetry())
            {
                messages.remove(message);
                app.getDatabaseHelper().deleteItem(message);
                reportStatus(message, "failed", error);
                app.setSendStatus(App.SendStatus.SendError);
            }
        }
        maybeDequeueMessage();
    }

    private void reportStatus(OutgoingMessage message, String status, String error)
    {
        // messages that did not come from the server have nothing to report
        if (message.getServerId() != null)
        {
            app.inbox.addItem(new QueuedSendStatus(app, message.getDescription(), message.getServerId(),
                    status, error, message.getNumParts(), null));
        }
    }

    /**
     * The earliest time at which numParts more SMS parts stay within the hourly limit (0 = now).
     */
    public synchronized long getNextValidOutgoingTime(int numParts)
    {
        long hourAgo = System.currentTimeMillis() - HOUR_MS;
        while (!smsSendTimes.isEmpty() && smsSendTimes.getFirst() <= hourAgo)
        {
            smsSendTimes.removeFirst();
        }

        int excess = smsSendTimes.size() + numParts - app.getOutgoingSmsLimitPerHour();
        if (excess <= 0 || smsSendTimes.isEmpty())
        {
            return 0;
        }
        return smsSendTimes.get(Math.min(excess, smsSendTimes.size()) - 1) + HOUR_MS;
    }

    /**
     * The time the send delay after the last message ends; the delay grows with up to three
     * consecutive errors.
     */
    public synchronized long getSendDelayTime()
    {
        int delay;
        if (numConsecutiveErrors == 0)
        {
            delay = app.getSendDelay();
        }
        else if (numConsecutiveErrors == 1)
        {
            delay = app.getSendDelayError();
        }
        else if (numConsecutiveErrors == 2)
        {
            delay = app.getSendDelayTwoErrors();
        }
        else
        {
            delay = app.getSendDelayThreeErrors();
        }
        return lastSendTime + delay;
    }

    public synchronized long getMaxScheduledTime()
    {
        long max = 0;
        for (OutgoingMessage message : messages)
        {
            max = Math.max(max, message.scheduledTime);
        }
        return max;
    }

    /**
     * The earliest time a waiting message is due, or 0 if none waits. While a message is sending
     * or the outbox is paused, the times are an earlier pass's, and only those still ahead count.
     */
    public synchronized long getNextScheduledTime()
    {
        long now = sendingMessage == null && !app.isOutboxPaused() ? 0 : System.currentTimeMillis();
        long next = 0;
        for (OutgoingMessage message : messages)
        {
            if (message.scheduledTime > now && (next == 0 || message.scheduledTime < next))
            {
                next = message.scheduledTime;
            }
        }
        return next;
    }

    public synchronized List<OutgoingMessage> getItems()
    {
        return new ArrayList<OutgoingMessage>(messages);
    }

    public synchronized void retryAll()
    {
        for (OutgoingMessage message : messages)
        {
            message.nextRetryTime = 0;
        }
        maybeDequeueMessage();
    }

    public synchronized void deleteAll()
    {
        for (OutgoingMessage message : messages)
        {
            app.getDatabaseHelper().deleteItem(message);
        }
        messages.clear();
        sendingMessage = null;
        app.getMainThreadHandler().removeCallbacks(timeoutRunnable);
        app.log("Deleted all outgoing messages", 0);
        maybeDequeueMessage();
    }
}
