package org.bratator.sms.task;

import android.os.AsyncTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.bratator.sms.App;
import org.bratator.sms.IncomingItem;
import org.bratator.sms.JsonUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts an action with the phone's id and secret to the server, then (on the main thread)
 * processes the events of the reply and tells the inbox how the item went.
 */
public class ForwarderTask extends AsyncTask<String, Void, Boolean>
{
    private App app;
    private IncomingItem item;
    private String action;
    private BasicNameValuePair[] params;

    private boolean connectionError = false;
    private int statusCode;
    private JSONObject reply;
    private String error;

    public ForwarderTask(IncomingItem item, String action, BasicNameValuePair... params)
    {
        this(item.app, item, action, params);
    }

    protected ForwarderTask(App app, IncomingItem item, String action, BasicNameValuePair... params)
    {
        this.app = app;
        this.item = item;
        this.action = action;
        this.params = params;
    }

    @Override
    protected Boolean doInBackground(String... args)
    {
        try
        {
            List<BasicNameValuePair> values = new ArrayList<BasicNameValuePair>(Arrays.asList(params));
            values.add(new BasicNameValuePair("phone_id", app.getPhoneId()));
            values.add(new BasicNameValuePair("phone_secret", app.getPhoneSecret()));

            HttpPost post = new HttpPost(app.getConfigureServer() + "/app/phone/" + action);
            post.setEntity(new UrlEncodedFormEntity(values, "UTF-8"));

            HttpResponse response = app.getHttpClient().execute(post);
            statusCode = response.getStatusLine().getStatusCode();
            String body = EntityUtils.toString(response.getEntity(), "UTF-8");

            try
            {
                reply = new JSONObject(body);
                error = JsonUtils.optString(reply, "error");
            }
            catch (JSONException ex)
            {
                error = "Invalid response from server";
            }
            if (error == null && statusCode != 200)
            {
                error = "HTTP " + statusCode;
            }
            return error == null;
        }
        catch (IOException ex)
        {
            connectionError = true;
            error = ex.toString();
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        String name = item == null ? action : item.getDescription();
        if (success)
        {
            app.setInternetStatus(App.InternetStatus.OK);
            try
            {
                app.getJsonUtils().processEventsWithAck(reply);
            }
            catch (Exception ex)
            {
                app.logError("Error processing server reply to " + name, ex);
            }
            if (item != null)
            {
                app.inbox.itemForwarded(item);
            }
        }
        else
        {
            if (connectionError)
            {
                app.setInternetStatus(App.InternetStatus.ConnectionError);
            }
            else if (statusCode == 402)
            {
                app.setInternetStatus(App.InternetStatus.PaymentRequiredError);
            }
            else
            {
                app.setInternetStatus(App.InternetStatus.ServerError);
            }
            app.log("Error sending " + name + " to server: " + error);

            if (item != null)
            {
                app.inbox.itemFailed(item);
            }
        }
    }
}
