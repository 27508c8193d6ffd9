package org.bratator.sms;

// TODO skeleton: owned by a feature developer
public class OutgoingCall extends OutgoingMessage
{
    public OutgoingCall(App app)
    {
        super(app);
    }

    @Override
    public String getMessageType()
    {
        return "call";
    }

    @Override
    public void send(ScheduleInfo info)
    {
    }

    @Override
    public String getTypeId()
    {
        return "call_out";
    }

    @Override
    public String getDisplayType()
    {
        return "Call";
    }
}
