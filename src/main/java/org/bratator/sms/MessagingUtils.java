package org.bratator.sms;

// TODO skeleton: owned by the issue 5 developer
public class MessagingUtils
{
    private App app;

    public MessagingUtils(App app)
    {
        this.app = app;
    }

    public void saveSentSms(String to, String body)
    {
    }
}
