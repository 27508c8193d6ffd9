package org.bratator.sms;

public class IncomingSms extends IncomingMessage
{
    public IncomingSms(App app)
    {
        super(app);
    }

    public IncomingSms(App app, String from, String content, long timestamp)
    {
        super(app, from, content, timestamp);
    }

    @Override
    public String getMessageType()
    {
        return "sms";
    }

    @Override
    public String getTypeId()
    {
        return "sms_in";
    }

    @Override
    public String getDisplayType()
    {
        return "SMS";
    }
}
