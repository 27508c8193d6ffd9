package org.bratator.sms.task;

import android.os.AsyncTask;

import org.bratator.sms.App;

// TODO skeleton: owned by the issue 4 developer
public class RefreshTask extends AsyncTask<String, Void, Boolean>
{
    protected App app;

    public RefreshTask(App app)
    {
        this.app = app;
    }

    @Override
    protected Boolean doInBackground(String... args)
    {
        return false;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
    }
}
