/*
 * Checks the settings screens: the status row of Prefs with its run, pause and off toggles, the
 * SendParams summaries and their side effects, and the DebugSettings pause and crash switches.
 * state() folds the three toggles, the app's enabled and outbox-paused flags and the small icon of
 * notification 1 into one string. That way each assertion compares the whole visible and stored
 * state at once. click() performs a click, runs any services it started and drains the main
 * looper, and the state checks rely on all three steps.
 */
package org.bratator.sms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.nortator.sms.R;

import java.io.File;

import org.bratator.sms.QueuedDeviceStatus;
import org.bratator.sms.TestBase;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNotificationManager;

public class PreferenceScreensTest extends TestBase
{
    /**
     * Row 0 of the Prefs list. It must be set before click() or state() are used.
     */
    private View statusRow;

    private void click(int buttonId)
    {
        statusRow.findViewById(buttonId).performClick();
        // The click may start services whose work must finish before the looper is drained and the
        // state read.
        runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String state()
    {
        ToggleButton run = statusRow.findViewById(R.id.runningButton);
        ToggleButton pause = statusRow.findViewById(R.id.pausedButton);
        ToggleButton off = statusRow.findViewById(R.id.disabledButton);
        // A missing notification gives icon 0. For example, "off false false 0" means off is
        // checked, the app is disabled, the outbox is not paused and no notification is shown.
        int icon = notifications().getNotification(1) == null ? 0
                : notifications().getNotification(1).getSmallIcon().getResId();
        // The checked toggle names are simply joined, so one clean word such as "run" means
        // exactly one toggle is checked.
        return (run.isChecked() ? "run" : "") + (pause.isChecked() ? "pause" : "") + (off.isChecked() ? "off" : "")
                + " " + app.isEnabled() + " " + app.isOutboxPaused() + " " + icon;
    }

    private ShadowNotificationManager notifications()
    {
        return shadowOf(app.getSystemService(NotificationManager.class));
    }

    @Test
    public void statusButtonsRunPauseAndDisable() throws Exception
    {
        configure();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Prefs prefs = Robolectric.buildActivity(Prefs.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        statusRow = prefs.getListView().getChildAt(0);
        TextView heading = main.findViewById(R.id.heading);
        TextView info = main.findViewById(R.id.info);
        // Right after configure, the gateway is expected to be off with no notification.
        assertEquals("off false false 0", state());
        // Position 3 of the Prefs list is expected to open SendParams; the third argument is the
        // item id.
        prefs.getListView().performItemClick(null, 3, 3);
        assertEquals(SendParams.class.getName(), shadowOf(prefs).getNextStartedActivity().getComponent().getClassName());

        click(R.id.pausedButton); // pausing also switches the gateway on
        // Pausing checks the pause toggle, enables the app, pauses the outbox and shows a
        // notification with the logo_transparent icon.
        assertEquals("pause true true " + R.drawable.logo_transparent, state());
        assertEquals(app.getString(R.string.app_running), heading.getText().toString());
        assertEquals(app.getString(R.string.deferring_sending), info.getText().toString());

        click(R.id.runningButton);
        // Running clears the outbox pause and changes the notification icon to logo_transparent2.
        assertEquals("run true false " + R.drawable.logo_transparent2, state());
        assertEquals(app.getString(R.string.connection_ok), info.getText().toString());

        click(R.id.disabledButton);
        // Disabling returns to the initial state and leaves no notification.
        assertEquals("off false false 0", state());
        assertEquals(app.getString(R.string.app_disabled), heading.getText().toString());
    }

    @Test
    public void sendParamsShowValuesSyncAndClearCache() throws Exception
    {
        configure();
        app.saveStringSetting("send_delay", "2500");
        SendParams screen = Robolectric.buildActivity(SendParams.class).setup().get();
        // The stored string "2500" is expected to be shown with a unit, as "2500 ms".
        assertEquals("2500 ms", screen.findPreference("send_delay").getSummary());
        // Unlike the delay, the retries summary is expected to show the bare number with no unit.
        assertEquals(app.getSendRetries() + "", screen.findPreference("send_retries").getSummary());

        ((EditTextPreference) screen.findPreference("send_retries")).setText("7");
        // Setting the text updates the summary at once, while the settings sync post to the server
        // arrives asynchronously, hence the wait.
        assertEquals("7", screen.findPreference("send_retries").getSummary());
        waitFor(() -> !posts("sync_settings").isEmpty());

        // A file is placed in the cache dir to stand for cached media. Changing the maximum MMS
        // size is expected to delete it and store the new limit.
        File media = new File(app.getCacheDir(), "media.1_0");
        media.createNewFile();
        ((EditTextPreference) screen.findPreference("max_mms_file_size_kb")).setText("100");
        assertFalse(media.exists());
        assertEquals(100, app.getMaxMMSFileSizeKB());

        // The home item is expected to navigate up to Prefs.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(Prefs.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void debugSettingsPauseQueueAndSimulateCrash() throws Exception
    {
        configure();
        DebugSettings screen = Robolectric.buildActivity(DebugSettings.class).setup().get();
        CheckBoxPreference pauseInbox = (CheckBoxPreference) screen.findPreference("pause_inbox");
        CheckBoxPreference pauseOutbox = (CheckBoxPreference) screen.findPreference("pause_outbox");
        pauseInbox.setChecked(true);
        pauseOutbox.setChecked(true);
        // With the inbox paused, this device status stays queued and shows the queued_forward
        // text.
        QueuedDeviceStatus status = new QueuedDeviceStatus(app, "battery_low", 0);
        app.inbox.addItem(status);
        assertEquals(app.getString(R.string.queued_forward), status.getStatusText());
        // A 'send' event for a server-queued message of type 'sq' is processed; with the outbox
        // paused it stays as the one outbox item.
        app.getJsonUtils().processEventsWithAck(
            new JSONObject("{events:[{id:1,type:'send',message:{id:'d1',message_type:'sq',queue_name:'qd'}}]}"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, app.outbox.getItems().size());

        // Unpausing the outbox lets the held message be handled on the main looper. The queue
        // fetch for 'qd' is checked by the fetch_queue post further down.
        pauseOutbox.setChecked(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.outbox.getItems().isEmpty());
        pauseInbox.setChecked(false);
        // Forwarding the inbox status happens off the main thread, so the test polls until the
        // inbox is empty.
        waitFor(() -> app.inbox.getItems().isEmpty());
        assertEquals("battery_low", posts("device_status").get(0).get("status"));
        assertEquals("qd", posts("fetch_queue").get(0).get("queue_name"));

        CheckBoxPreference crash = (CheckBoxPreference) screen.findPreference("simulate_app_crash");
        // Checking the crash switch throws out of setChecked. The setting is then read with true
        // as the fallback, so the assertion passes only if false is what is stored.
        assertThrows(RuntimeException.class, () -> crash.setChecked(true));
        assertFalse(app.tryGetBooleanSetting("simulate_app_crash", true));
    }
}
