package org.bratator.sms;

// TODO skeleton: owned by a feature developer
public class IncomingMms extends IncomingMessage
{
    public IncomingMms(App app)
    {
        super(app);
    }

    @Override
    public String getMessageType()
    {
        return "mms";
    }

    @Override
    public String getTypeId()
    {
        return "mms_in";
    }

    @Override
    public String getDisplayType()
    {
        return "MMS";
    }
}
