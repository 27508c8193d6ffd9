/*
 * Sets up each Robolectric test against a gateway server started once per JVM. It gives tests
 * shared steps: linking an account, enabling the app, running started services and waiting on the
 * main looper. setUpApp points the app at the server before every test, and configure logs in,
 * links the phone and waits for the link's events. posts reads back what this test's phone sent,
 * filtered by phone id because the server and its records outlive each test.
 */
package org.bratator.sms;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.nortator.sms.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.bratator.sms.stub.GatewayServer;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Points the app at the stand-in gateway server and offers the steps most tests start from.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestBase
{
    /**
     * Static so one server serves every test class in the JVM; it is started lazily and never
     * stopped here.
     */
    protected static GatewayServer server;
    /**
     * Counts accounts across tests so each configure gets a fresh email and project name.
     */
    private static int accounts = 0;

    protected App app;

    @Before
    public void setUpApp() throws Exception
    {
        if (server == null)
        {
            server = GatewayServer.start();
        }
        app = (App) RuntimeEnvironment.getApplication();
        // Set before every test, since the application object is fresh for each test while the
        // server stays the same.
        app.saveStringSetting("configure_server", server.url());
    }

    /**
     * Lets this test's forwards end, so that none answers into the next test.
     */
    @After
    public void settle()
    {
        // Waits out inbox items still showing the forwarding status, under the same 60 second
        // limit as waitFor.
        String forwarding = app.getString(R.string.forwarding);
        waitFor(() -> app.inbox.getItems().stream().noneMatch(item -> item.getStatusText().equals(forwarding)));
    }

    /**
     * Runs the main looper until the condition holds; background tasks go on meanwhile. The time
     * allowed is generous: CI machines may be slow and busy.
     */
    protected void waitFor(BooleanSupplier condition)
    {
        // The deadline uses wall-clock time, so it bounds real waiting on background threads
        // whatever the looper does.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
            {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try
            {
                // The short sleep gives background threads time to post results before the next
                // check.
                Thread.sleep(10);
            }
            catch (InterruptedException ex)
            {
                throw new RuntimeException(ex);
            }
        }
    }

    /** The params that this test's phone posted to the server for the action. */
    protected List<Map<String, String>> posts(String action)
    {
        // The server is shared by all tests, so only posts carrying this app's phone_id count.
        return server.posts(action).stream().filter(p -> app.getPhoneId().equals(p.params.get("phone_id")))
            .map(p -> p.params).collect(Collectors.toList());
    }

    /**
     * Params come as name, value pairs in turn, so an odd count fails at params[i + 1]. The body
     * is sent form-encoded in UTF-8 through the app's own client, and the answer must be JSON.
     */
    protected JSONObject post(String path, String... params) throws Exception
    {
        HttpPost post = new HttpPost(server.url() + path);
        List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
        for (int i = 0; i < params.length; i += 2)
        {
            pairs.add(new BasicNameValuePair(params[i], params[i + 1]));
        }
        post.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
        HttpResponse response = app.getHttpClient().execute(post);
        return new JSONObject(EntityUtils.toString(response.getEntity()));
    }

    /**
     * Logs in to a new account and links the phone to its project, as the setup screens do, and
     * waits until the link's events are acknowledged.
     */
    protected void configure() throws Exception
    {
        String email = "user" + (++accounts) + "@example.com";
        String code = server.addAccount(email, "password1", "Project " + accounts);
        // The setup login returns the session that loginComplete turns into the app's account. The
        // link answer carries events that are processed as if polled.
        JSONObject login = post("/app/login", "setup", "1", "username", email, "password", "password1");
        String sessionId = login.getString("session_id");
        app.setCurrentAccount(app.loginComplete(email, "password1", sessionId));
        JSONObject link = post("/app/link", "timezone_id", "UTC", "phone_number", "+15550001111",
            "secret_code", code, "email_alerts", "1");
        app.getJsonUtils().processEventsWithAck(link);
        // The link's events are done once the inbox is empty.
        waitFor(() -> app.inbox.getItems().isEmpty());
    }

    /**
     * Switches the app on as the status screen does, and runs the services that this starts.
     */
    protected void enable()
    {
        app.saveBooleanSetting("enabled", true);
        app.notifyAppStatus();
        runStartedServices();
    }

    /**
     * Controllers are kept per service class for the life of this test object. IntentServices are
     * not kept, since each intent gets a new one.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    /**
     * Runs each service the app started, as the system would, until none is left.
     */
    @SuppressWarnings("unchecked")
    protected void runStartedServices()
    {
        Intent intent;
        // Services started while others run are picked up as well, because the loop reads until
        // the started queue is empty.
        while ((intent = shadowOf(app).getNextStartedService()) != null)
        {
            try
            {
                Class<?> cls = Class.forName(intent.getComponent().getClassName());
                if (IntentService.class.isAssignableFrom(cls))
                {
                    Robolectric.buildIntentService((Class<IntentService>) cls, intent).create().handleIntent();
                }
                else
                {
                    // one running instance per service, as on a device
                    ServiceController<? extends Service> service = services.get(cls);
                    if (service == null)
                    {
                        // Created once per class; every later intent is delivered to the same
                        // instance through startCommand.
                        service = Robolectric.buildService((Class<Service>) cls, intent).create();
                        services.put(cls, service);
                    }
                    service.withIntent(intent).startCommand(0, 1);
                }
            }
            catch (ClassNotFoundException ex)
            {
                throw new RuntimeException(ex);
            }
        }
    }
}
