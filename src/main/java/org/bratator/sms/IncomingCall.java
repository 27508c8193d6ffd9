package org.bratator.sms;

// TODO skeleton: owned by a feature developer
public class IncomingCall extends IncomingMessage
{
    public IncomingCall(App app)
    {
        super(app);
    }

    @Override
    public String getMessageType()
    {
        return "call";
    }

    @Override
    public String getTypeId()
    {
        return "call_in";
    }

    @Override
    public String getDisplayType()
    {
        return "Call";
    }
}
