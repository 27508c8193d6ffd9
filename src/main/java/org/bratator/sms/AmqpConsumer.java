package org.bratator.sms;

// TODO skeleton: owned by the issue 7 developer
public class AmqpConsumer
{
    private App app;

    public AmqpConsumer(App app)
    {
        this.app = app;
    }

    public void startAsync()
    {
    }

    public void stopAsync()
    {
    }

    public void startBlocking()
    {
    }

    public void stopBlocking()
    {
    }
}
