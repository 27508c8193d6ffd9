package org.bratator.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.provider.Telephony;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.nortator.sms.R;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;

public class EnableTest extends TestBase
{
    private void disable()
    {
        app.saveBooleanSetting("enabled", false);
        app.notifyAppStatus();
        runStartedServices();
    }

    private boolean logged(int stringId)
    {
        return count(stringId) > 0;
    }

    private long count(int stringId)
    {
        return app.getLogLines().stream().filter(line -> line.contains(app.getString(stringId))).count();
    }

    private int consumers() throws Exception
    {
        ConnectionFactory factory = new ConnectionFactory();
        factory.setUri(server.amqpUri());
        try (Connection connection = factory.newConnection(); Channel channel = connection.createChannel())
        {
            return channel.queueDeclarePassive(app.getSettings().getString("amqp_queue", "")).getConsumerCount();
        }
    }

    @Test
    public void enableAndDisableSwitchEverything() throws Exception
    {
        configure();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        // an item persisted by an earlier run, and a message held by quiet hours
        app.getDatabaseHelper().insertItem(new QueuedAckEvents(app, new JSONArray().put(4242)));
        int now = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) * 60 + Calendar.getInstance().get(Calendar.MINUTE);
        app.getSettings().edit().putBoolean("quiet_hours_enabled", true).putInt("quiet_hours_start", (now + 1439) % 1440)
                .putInt("quiet_hours_end", (now + 60) % 1440).commit();
        OutgoingServerQueuedMessage later = new OutgoingServerQueuedMessage(app);
        later.setQueueName("later");
        app.outbox.sendMessage(later);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());

        enable();
        assertEquals(R.drawable.logo_transparent2, shadowOf(nm).getNotification(1).getSmallIcon().getResId());
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(Telephony.Sms.CONTENT_URI)
                .contains(app.getMessagingObserver()));
        assertEquals(PhoneStateListener.LISTEN_CALL_STATE, shadowOf(tm).getEventFlags());
        waitFor(() -> posts("ack_events").stream().anyMatch(post -> post.get("event_ids").equals("[4242]")));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> App.STATUS_CHANGED.equals(intent.getAction())));

        disable();
        assertNull(shadowOf(nm).getNotification(1));
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(Telephony.Sms.CONTENT_URI).isEmpty());
        assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(tm).getEventFlags());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    @Test
    public void eventsFromTheBrokerAreProcessedAndAcknowledged() throws Exception
    {
        if (server.amqpUri() == null)
        {
            server.startBroker();
        }
        configure();
        enable();
        assertTrue(logged(R.string.amqp_established));

        JSONObject event = new JSONObject().put("type", "settings")
                .put("settings", new JSONObject().put("phone_name", "Renamed"));
        server.publish(app.getPhoneId(), event);
        waitFor(() -> "Renamed".equals(app.getPhoneName()));
        waitFor(() -> posts("ack_events").stream()
                .anyMatch(post -> post.get("event_ids").equals("[" + event.optInt("id") + "]")));
        assertEquals(1, consumers());

        // a dropped connection is recovered, queue and consumer with it
        long connects = count(R.string.amqp_established);
        server.stopBroker();
        waitFor(() -> logged(R.string.amqp_interrupted));
        server.startBroker();
        waitFor(() -> count(R.string.amqp_established) > connects);
        server.publish(app.getPhoneId(), new JSONObject().put("type", "settings")
                .put("settings", new JSONObject().put("phone_name", "Recovered")));
        waitFor(() -> "Recovered".equals(app.getPhoneName()));

        disable();
        assertEquals(0, consumers());
        assertTrue(logged(R.string.amqp_stopped));
    }

    @Test
    public void missingOrUnreachableBrokerIsLogged() throws Exception
    {
        AmqpConsumer consumer = app.getAmqpConsumer();
        consumer.startBlocking();
        assertTrue(logged(R.string.amqp_not_configured));

        app.saveStringSetting("amqp_uri", "amqp://guest:guest@127.0.0.1:1/");
        app.saveStringSetting("amqp_queue", "phone.none");
        consumer.startBlocking();
        assertTrue(logged(R.string.amqp_error));
        assertFalse(logged(R.string.amqp_established));
    }
}
