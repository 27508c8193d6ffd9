/*
 * Incoming call forwarded like a message of type call, with the caller as sender and empty
 * content; it is saved and restored under type id call_in.
 */
package org.bratator.sms;

public class IncomingCall extends IncomingMessage
{
    public IncomingCall(App app)
    {
        super(app);
    }

    public IncomingCall(App app, String from, long timestamp)
    {
        super(app, from, "", timestamp);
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
