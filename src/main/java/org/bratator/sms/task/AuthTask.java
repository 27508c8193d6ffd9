package org.bratator.sms.task;

import android.os.AsyncTask;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.bratator.sms.App;
import org.json.JSONObject;

// TODO skeleton: owned by the issue 3 developer
public class AuthTask extends AsyncTask<String, Void, Boolean>
{
    private App app;
    private String url;
    private BasicNameValuePair[] params;

    public AuthTask(App app, String url, BasicNameValuePair... params)
    {
        this.app = app;
        this.url = url;
        this.params = params;
    }

    protected HttpPost makeHttpPost() throws Exception
    {
        return new HttpPost(url);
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

    protected void handleJsonResponse(JSONObject json) throws Exception
    {
    }

    protected void showError(String message)
    {
    }
}
