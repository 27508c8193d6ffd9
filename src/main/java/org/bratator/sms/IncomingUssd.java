package org.bratator.sms;

// TODO skeleton: owned by a feature developer
public class IncomingUssd extends IncomingMessage
{
    public IncomingUssd(App app)
    {
        super(app);
    }

    public IncomingUssd(App app, String mmiCode, String response, long timestamp)
    {
        super(app, mmiCode, response, timestamp);
    }

    @Override
    public String getMessageType()
    {
        return "ussd";
    }

    @Override
    public String getTypeId()
    {
        return "ussd_in";
    }

    @Override
    public String getDisplayType()
    {
        return "USSD";
    }
}
