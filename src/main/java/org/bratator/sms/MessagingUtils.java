package org.bratator.sms;

import android.content.ContentValues;
import android.provider.Telephony;

/**
 * Access to the phone's message store.
 */
public class MessagingUtils
{
    private App app;

    public MessagingUtils(App app)
    {
        this.app = app;
    }

    /**
     * Records a sent SMS in the phone's sent folder, as messaging apps show it. The platform only
     * takes the write from the default SMS app, which must save its own sent messages.
     */
    public void saveSentSms(String to, String body)
    {
        ContentValues values = new ContentValues();
        values.put(Telephony.Sms.ADDRESS, to);
        values.put(Telephony.Sms.BODY, body);
        values.put(Telephony.Sms.DATE, System.currentTimeMillis());
        values.put(Telephony.Sms.READ, 1);
        values.put(Telephony.Sms.SEEN, 1);
        try
        {
            app.getContentResolver().insert(Telephony.Sms.Sent.CONTENT_URI, values);
        }
        catch (SecurityException ex)
        {
            app.logError("Error saving sent SMS", ex);
        }
    }
}
