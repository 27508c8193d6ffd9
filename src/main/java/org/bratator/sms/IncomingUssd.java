package org.bratator.sms;

/**
 * The network's reply to a USSD request, forwarded with the request's code as its sender.
 */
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
