package org.bratator.sms;

// TODO skeleton: owned by a feature developer
public class IncomingSms extends IncomingMessage
{
    public IncomingSms(App app)
    {
        super(app);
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
