package org.bratator.sms;

// TODO skeleton: owned by a feature developer
public class OutgoingSms extends OutgoingMessage
{
    public OutgoingSms(App app)
    {
        super(app);
    }

    public void setMessageBody(String body)
    {
        content = body;
    }

    public String getMessageBody()
    {
        return content;
    }

    @Override
    public String getMessageType()
    {
        return "sms";
    }

    @Override
    public void send(ScheduleInfo info)
    {
    }

    @Override
    public String getTypeId()
    {
        return "sms_out";
    }

    @Override
    public String getDisplayType()
    {
        return "SMS";
    }
}
