package org.bratator.sms;

// TODO skeleton: owned by the issue 4 developer
public class Inbox
{
    private App app;

    public Inbox(App app)
    {
        this.app = app;
    }

    public void addItem(IncomingItem item)
    {
    }

    public void enqueueItem(IncomingItem item)
    {
        addItem(item);
    }

    public void itemFailed(IncomingItem item)
    {
    }

    public void maybeDequeueItem()
    {
    }
}
