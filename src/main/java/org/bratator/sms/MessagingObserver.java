package org.bratator.sms;

import android.database.ContentObserver;
import android.database.Cursor;
import android.provider.Telephony;

/**
 * Watches the phone's SMS store and queues each new message of the inbox once: the highest _id seen
 * is remembered, starting from the newest message present when it is registered.
 */
public class MessagingObserver extends ContentObserver
{
    private App app;
    private long lastSmsId;

    public MessagingObserver(App app)
    {
        super(app.getMainThreadHandler());
        this.app = app;
    }

    public synchronized void register()
    {
        lastSmsId = 0;
        Cursor cursor = app.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
            new String[] {Telephony.Sms._ID}, null, null, Telephony.Sms._ID + " DESC");
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                lastSmsId = cursor.getLong(0);
            }
            cursor.close();
        }
        app.getContentResolver().registerContentObserver(Telephony.Sms.CONTENT_URI, true, this);
    }

    public void unregister()
    {
        app.getContentResolver().unregisterContentObserver(this);
    }

    @Override
    public synchronized void onChange(boolean selfChange)
    {
        Cursor cursor = app.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI,
            new String[] {Telephony.Sms._ID, Telephony.Sms.ADDRESS, Telephony.Sms.BODY, Telephony.Sms.DATE},
            Telephony.Sms._ID + " > ?", new String[] {"" + lastSmsId}, Telephony.Sms._ID);
        if (cursor == null)
        {
            return;
        }
        while (cursor.moveToNext())
        {
            lastSmsId = cursor.getLong(0);
            app.log("Received SMS from " + cursor.getString(1), 0);
            app.inbox.addItem(new IncomingSms(app, cursor.getString(1), cursor.getString(2), cursor.getLong(3)));
        }
        cursor.close();
    }
}
