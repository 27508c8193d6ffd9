package org.bratator.sms;

// TODO skeleton: owned by the issue 4 developer
public class Outbox
{
    private App app;

    public Outbox(App app)
    {
        this.app = app;
    }

    public void sendMessage(OutgoingMessage message)
    {
    }

    public void messageSent(OutgoingMessage message)
    {
    }

    public void messageFailed(OutgoingMessage message, String error, boolean retry)
    {
    }

    public long getMaxScheduledTime()
    {
        return 0;
    }

    public long getNextScheduledTime()
    {
        return 0;
    }

    public long getNextValidOutgoingTime(int numParts)
    {
        return 0;
    }

    public void maybeDequeueMessage()
    {
    }
}
