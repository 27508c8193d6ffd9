package org.bratator.sms.task;

import android.os.AsyncTask;

import org.apache.http.message.BasicNameValuePair;
import org.bratator.sms.IncomingItem;

// TODO skeleton: owned by the issue 4 developer
public class ForwarderTask extends AsyncTask<String, Void, Boolean>
{
    private IncomingItem item;
    private String action;
    private BasicNameValuePair[] params;

    public ForwarderTask(IncomingItem item, String action, BasicNameValuePair... params)
    {
        this.item = item;
        this.action = action;
        this.params = params;
    }

    @Override
    protected Boolean doInBackground(String... args)
    {
        return false;
    }
}
