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

import org.bratator.sms.task.RefreshTask;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSmsManager;

public class QueuesTest extends TestBase
{
    void setUp(String... settings) throws Exception
    {
        configure();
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

    @Test
    public void deviceStatusAndAcksReachServerAndAReplacedStatusExpires() throws Exception
    {
        setUp();
        assertEquals(app.getPhoneSecret(), posts("ack_events").get(0).get("phone_secret"));
        assertEquals(1, new JSONArray(posts("ack_events").get(0).get("event_ids")).length());

        app.saveBooleanSetting("pause_inbox", true);
        enable();
        app.saveBooleanSetting("enabled", false);
        app.notifyAppStatus();
        assertEquals(2, app.inbox.getItems().size());

        app.saveBooleanSetting("pause_inbox", false);
        app.inbox.maybeDequeueItem();
        waitFor(() -> app.inbox.getItems().isEmpty());
        assertEquals(1, posts("device_status").size());
        assertEquals("disabled", posts("device_status").get(0).get("status"));
    }

    @Test
    public void rateLimitHoldsSmsAndServerQueuedMessagesThenTheQueueIsFetchedAndSent() throws Exception
    {
        setUp("outgoing_sms_limit_per_hour", "1", "send_delay", "0");
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        server.addToServerQueue("q1", new JSONObject("{id:'m1',message_type:'sms',to_number:'+15551230000',content:'Hi'}"));
        server.addToServerQueue("q1", new JSONObject("{id:'m2',message_type:'sms',to_number:'+15551230001',content:'Ho'}"));
        receive("{id:'a',message_type:'sms',to_number:'+15550000001',content:'One'}");
        sms.getLastSentTextMessageParams().getSentIntent().send(app, Activity.RESULT_OK, null);
        waitFor(() -> posts("send_status").size() == 1);
        assertEquals("sent", posts("send_status").get(0).get("status"));

        receive("{id:'b',message_type:'sms',to_number:'+15550000002',content:'Two'}");
        receive("{id:'s1',message_type:'sq',queue_name:'q1'}");
        receive("{id:'s2',message_type:'sq',queue_name:'q1'}");
        assertEquals(app.getString(R.string.rate_limit_reached), app.outbox.getItems().get(0).getStatusText());
        assertEquals("Waiting to fetch next queued message due to SMS sending rate limit",
            app.outbox.getItems().get(1).getStatusText());
        assertTrue(app.outbox.getNextScheduledTime() > System.currentTimeMillis() + 59 * 60 * 1000);
        assertEquals("+15550000001", sms.getLastSentTextMessageParams().getDestinationAddress());

        // the two server-queued messages wait for neither each other nor the fetched messages
        app.saveStringSetting("outgoing_sms_limit_per_hour", "4");
        app.outbox.maybeDequeueMessage();
        assertEquals("+15550000002", sms.getLastSentTextMessageParams().getDestinationAddress());
        sms.getLastSentTextMessageParams().getSentIntent().send(app, Activity.RESULT_OK, null);
        waitFor(() -> "+15551230000".equals(sms.getLastSentTextMessageParams().getDestinationAddress()));
        sms.getLastSentTextMessageParams().getSentIntent().send(app, Activity.RESULT_OK, null);
        waitFor(() -> "+15551230001".equals(sms.getLastSentTextMessageParams().getDestinationAddress()));
        assertEquals(2, posts("fetch_queue").size());
        assertEquals("q1", posts("fetch_queue").get(0).get("queue_name"));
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
    public void quietHoursHoldMessagesUntilTheOutgoingAlarm() throws Exception
    {
        Calendar cal = Calendar.getInstance();
        int minute = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        setUp("quiet_hours_enabled", "true", "quiet_hours_start", "" + (minute + 1410) % 1440,
            "quiet_hours_end", "" + (minute + 30) % 1440);
        enable();
        receive("{id:'s3',message_type:'sq',queue_name:'q3'}");
        // 29 if the clock passed a minute since
        assertTrue(app.outbox.getItems().get(0).getStatusText()
            .matches("Waiting to fetch next queued message for (29|30) minutes due to quiet hours"));

        // the outgoing alarm wakes the outbox when quiet hours end
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).peekNextScheduledAlarm();
        assertEquals(app.outbox.getNextScheduledTime(), alarm.getTriggerAtMs());
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + 28 * 60 * 1000);

        app.saveStringSetting("quiet_hours_enabled", "false");
        alarm.operation.send();
        waitFor(() -> posts("fetch_queue").size() == 1);
    }

    @Test
    public void unreportedSendTimesOut() throws Exception
    {
        setUp("send_retries", "0", "send_timeout", "1000");
        receive("{id:'c',message_type:'sms',to_number:'+15550000003',content:'Three'}");
        assertEquals(app.getString(R.string.sending), app.outbox.getItems().get(0).getStatusText());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitFor(() -> posts("send_status").size() == 1);
        assertEquals("failed", posts("send_status").get(0).get("status"));
        assertEquals("Timed out", posts("send_status").get(0).get("error"));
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
}
