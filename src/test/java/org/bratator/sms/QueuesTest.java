package org.bratator.sms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.os.Looper;
import android.telephony.SmsManager;

import com.nortator.sms.R;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import org.bratator.sms.stub.GatewayServer;
import org.bratator.sms.task.RefreshTask;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSmsManager;

public class QueuesTest extends TestBase
{
    /** What the server received from this test's phone. */
    List<GatewayServer.Post> posts(String action)
    {
        return server.posts(action).stream().filter(p -> app.getPhoneId().equals(p.params.get("phone_id")))
            .collect(Collectors.toList());
    }

    /** Configures the phone and waits until the link's events are acknowledged. */
    void setUp(String... settings) throws Exception
    {
        configure();
        waitFor(() -> posts("ack_events").size() == 1 && app.inbox.getItems().isEmpty());
        for (int i = 0; i < settings.length; i += 2)
        {
            app.saveStringSetting(settings[i], settings[i + 1]);
        }
    }

    /** The server sends a message with its next reply, which a refresh asks for. */
    void receive(String json) throws Exception
    {
        int queued = app.outbox.getItems().size();
        server.queueSend(app.getPhoneId(), new JSONObject(json));
        new RefreshTask(app).execute();
        waitFor(() -> app.outbox.getItems().size() > queued);
    }

    void idle(int seconds)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void deviceStatusAndAcksReachServer() throws Exception
    {
        setUp();
        assertEquals(app.getPhoneSecret(), posts("ack_events").get(0).params.get("phone_secret"));
        assertEquals(1, new org.json.JSONArray(posts("ack_events").get(0).params.get("event_ids")).length());

        enable();
        waitFor(() -> posts("device_status").size() == 1);
        assertEquals("enabled", posts("device_status").get(0).params.get("status"));
    }

    @Test
    public void serverQueuedMessageIsScheduledThenFetchedAndSent() throws Exception
    {
        setUp("fetch_routed_message_delay", "300", "send_delay", "0");
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        sms.clearLastSentTextMessageParams();
        server.addToServerQueue("q1", new JSONObject("{id:'m1',message_type:'sms',to_number:'+15551230000',content:'Hi'}"));
        receive("{id:'s1',message_type:'sq',queue_name:'q1'}");
        assertTrue(app.outbox.getItems().get(0).getStatusText().endsWith("ms to fetch message from route"));
        assertTrue(posts("fetch_queue").isEmpty());

        Thread.sleep(400);
        idle(1);
        waitFor(() -> sms.getLastSentTextMessageParams() != null);
        assertEquals("q1", posts("fetch_queue").get(0).params.get("queue_name"));
        assertEquals("+15551230000", sms.getLastSentTextMessageParams().getDestinationAddress());
    }

    @Test
    public void queuedItemsSurviveRestart() throws Exception
    {
        setUp();
        app.saveBooleanSetting("pause_inbox", true);
        app.saveBooleanSetting("pause_outbox", true);
        receive("{id:'s2',message_type:'sq',queue_name:'q2'}");

        // a new process starts with empty queues
        app.inbox = new Inbox(app);
        app.outbox = new Outbox(app);
        enable();
        app.getDatabaseHelper().restorePendingItems();

        List<OutgoingMessage> outgoing = app.outbox.getItems();
        assertEquals(1, outgoing.size());
        assertEquals("q2", ((OutgoingServerQueuedMessage) outgoing.get(0)).getQueueName());
        List<IncomingItem> incoming = app.inbox.getItems();
        assertEquals(2, incoming.size()); // device status and the restored acknowledgement
        assertTrue(incoming.get(1) instanceof QueuedAckEvents);

        app.saveBooleanSetting("pause_inbox", false);
        app.inbox.maybeDequeueItem();
        waitFor(() -> posts("ack_events").size() == 2);
    }

    @Test
    public void quietHoursAndPauseHoldMessages() throws Exception
    {
        Calendar cal = Calendar.getInstance();
        int minute = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        setUp("quiet_hours_enabled", "true", "quiet_hours_start", "" + (minute + 1410) % 1440,
            "quiet_hours_end", "" + (minute + 30) % 1440);
        enable();
        receive("{id:'s3',message_type:'sq',queue_name:'q3'}");
        assertEquals("Waiting to fetch next queued message for 30 minutes due to quiet hours",
            app.outbox.getItems().get(0).getStatusText());

        // the outgoing alarm wakes the outbox when quiet hours end
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
        assertEquals(app.outbox.getNextScheduledTime(), alarm.getTriggerAtMs());
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + 29 * 60 * 1000);

        app.saveStringSetting("quiet_hours_enabled", "false");
        app.saveBooleanSetting("pause_outbox", true);
        alarm.operation.send();
        idle(1);
        assertTrue(posts("fetch_queue").isEmpty());

        app.saveBooleanSetting("pause_outbox", false);
        alarm.operation.send();
        waitFor(() -> posts("fetch_queue").size() == 1);
    }

    @Test
    public void rateLimitHoldsSms() throws Exception
    {
        setUp("outgoing_sms_limit_per_hour", "1", "send_delay", "0");
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        receive("{id:'a',message_type:'sms',to_number:'+15550000001',content:'One'}");
        receive("{id:'b',message_type:'sms',to_number:'+15550000002',content:'Two'}");
        sms.getLastSentTextMessageParams().getSentIntent().send(app, Activity.RESULT_OK, null);
        waitFor(() -> posts("send_status").size() == 1);
        assertEquals("sent", posts("send_status").get(0).params.get("status"));

        assertEquals(app.getString(R.string.rate_limit_reached), app.outbox.getItems().get(0).getStatusText());
        assertTrue(app.outbox.getNextScheduledTime() > System.currentTimeMillis() + 59 * 60 * 1000);
        assertEquals("+15550000001", sms.getLastSentTextMessageParams().getDestinationAddress());

        app.saveStringSetting("outgoing_sms_limit_per_hour", "2");
        app.outbox.maybeDequeueMessage();
        assertEquals("+15550000002", sms.getLastSentTextMessageParams().getDestinationAddress());
    }

    @Test
    public void unreportedSendTimesOut() throws Exception
    {
        setUp("send_retries", "0", "send_timeout", "1000");
        receive("{id:'c',message_type:'sms',to_number:'+15550000003',content:'Three'}");
        assertEquals(app.getString(R.string.sending), app.outbox.getItems().get(0).getStatusText());

        idle(2);
        waitFor(() -> posts("send_status").size() == 1);
        assertEquals("failed", posts("send_status").get(0).params.get("status"));
        assertEquals("Timed out", posts("send_status").get(0).params.get("error"));
        assertEquals(App.SendStatus.SendError, app.getSendStatus());
        assertTrue(app.outbox.getItems().isEmpty());
    }

    @Test
    public void itemFailingPastRetryCapIsDropped() throws Exception
    {
        int closedPort;
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0))
        {
            closedPort = socket.getLocalPort();
        }
        setUp("send_retries", "0", "configure_server", "http://127.0.0.1:" + closedPort);
        enable();
        waitFor(() -> app.inbox.getItems().isEmpty());
        assertEquals(App.InternetStatus.ConnectionError, app.getInternetStatus());
    }

    @Test
    public void replacedDeviceStatusExpires() throws Exception
    {
        setUp();
        app.saveBooleanSetting("pause_inbox", true);
        enable();
        app.saveBooleanSetting("enabled", false);
        app.notifyAppStatus();
        assertEquals(2, app.inbox.getItems().size());

        app.saveBooleanSetting("pause_inbox", false);
        app.inbox.maybeDequeueItem();
        waitFor(() -> app.inbox.getItems().isEmpty());
        assertEquals(1, posts("device_status").size());
        assertEquals("disabled", posts("device_status").get(0).params.get("status"));
    }
}
