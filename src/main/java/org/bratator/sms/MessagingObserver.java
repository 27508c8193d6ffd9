package org.bratator.sms;

// TODO skeleton: owned by the issue 6 developer
public class MessagingObserver
{
    private App app;

    public MessagingObserver(App app)
    {
        this.app = app;
    }

    public void register()
    {
    }

    public void unregister()
    {
    }
}
