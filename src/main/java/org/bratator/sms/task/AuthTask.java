package org.bratator.sms.task;

import android.os.AsyncTask;

import com.nortator.sms.R;

import java.io.IOException;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.bratator.sms.App;
import org.bratator.sms.JsonUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts a form to the configure server and hands its JSON reply to handleJsonResponse on the main
 * thread. A failed connection, an HTTP error or an {"error": msg} reply goes to showError instead.
 */
public class AuthTask extends AsyncTask<String, Void, Boolean>
{
    private App app;
    private String url;
    private BasicNameValuePair[] params;

    private JSONObject response;
    private String error;

    public AuthTask(App app, String url, BasicNameValuePair... params)
    {
        this.app = app;
        this.url = url;
        this.params = params;
    }

    protected HttpPost makeHttpPost() throws Exception
    {
        HttpPost post = new HttpPost(url);
        post.setEntity(new UrlEncodedFormEntity(Arrays.asList(params), "UTF-8"));
        return post;
    }

    @Override
    protected Boolean doInBackground(String... args)
    {
        try
        {
            HttpResponse httpResponse = app.getHttpClient().execute(makeHttpPost());
            int status = httpResponse.getStatusLine().getStatusCode();
            HttpEntity entity = httpResponse.getEntity();
            String body = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");

            JSONObject json = null;
            try
            {
                json = new JSONObject(body);
            }
            catch (JSONException ex)
            {
                // not JSON: reported below
            }

            String message = json == null ? null : JsonUtils.optString(json, "error");
            if (message != null)
            {
                error = message;
            }
            else if (status != 200)
            {
                error = "Server error (HTTP " + status + ")";
            }
            else if (json == null)
            {
                error = "Invalid response from server";
            }
            else
            {
                response = json;
                return true;
            }
        }
        catch (IOException ex)
        {
            error = app.getString(R.string.cant_connect) + " (" + ex.getMessage() + ")";
        }
        catch (Exception ex)
        {
            error = ex.toString();
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        if (!success)
        {
            showError(error);
            return;
        }
        try
        {
            handleJsonResponse(response);
        }
        catch (Exception ex)
        {
            showError(ex.toString());
        }
    }

    protected void handleJsonResponse(JSONObject json) throws Exception
    {
    }

    protected void showError(String message)
    {
        app.log(message);
    }
}
