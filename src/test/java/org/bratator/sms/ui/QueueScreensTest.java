/*
 * Tests the PendingMessages and LogView screens. The first test builds one outbox item, a
 * server-queued message held back by pause_outbox, and one inbox item, the 'enabled' device status
 * that fails against a closed port. It checks both rows, retries everything against the working
 * server, then deletes the rest and checks that deletion also reaches stored pending items. The
 * second test writes 60 log lines and checks that LogView shows only the newest part until the
 * older-logs view is clicked, and that it follows new lines.
 */
package org.bratator.sms.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nortator.sms.R;

import java.net.ServerSocket;

import org.bratator.sms.App;
import org.bratator.sms.TestBase;
import org.bratator.sms.task.RefreshTask;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class QueueScreensTest extends TestBase
{
    static String text(ListView list, int position, int id)
    {
        // Inflates a fresh row through the adapter, with no view to reuse, and reads one text view
        // from it; every call builds a new row.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void pendingMessagesRetryAllAndDeleteAll() throws Exception
    {
        configure();
        // The outbox is paused so the fetched message stays queued instead of being handled.
        app.saveBooleanSetting("pause_outbox", true);
        server.queueSend(app.getPhoneId(), new JSONObject("{id:'p1',message_type:'sq',queue_name:'q'}"));
        new RefreshTask(app).execute();
        waitFor(() -> app.outbox.getItems().size() == 1 && app.inbox.getItems().isEmpty());

        // Binding port 0 and closing the socket yields a port that refuses connections.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0))
        {
            closedPort = socket.getLocalPort();
        }
        app.saveStringSetting("configure_server", "http://127.0.0.1:" + closedPort);
        // Enabling while the server points at the closed port is expected to queue an 'enabled'
        // device status whose forwarding fails, giving a ConnectionError.
        enable();
        waitFor(() -> app.getInternetStatus() == App.InternetStatus.ConnectionError);

        PendingMessages screen = Robolectric.buildActivity(PendingMessages.class).setup().get();
        ListView list = screen.findViewById(android.R.id.list);
        // Two rows are expected: the outbox message at position 0 and the inbox status at position
        // 1.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Server queued message", text(list, 0, R.id.pending_address));
        assertEquals(app.getString(R.string.queued_send), text(list, 0, R.id.pending_status));
        assertEquals("enabled", text(list, 1, R.id.pending_content));
        assertEquals(app.getString(R.string.retrying_forward), text(list, 1, R.id.pending_status));

        app.saveStringSetting("configure_server", server.url());
        // Retrying against the working server forwards the status. The paused outbox message
        // stays, so the count drops to 1.
        shadowOf(screen).clickMenuItem(R.id.retry_all);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(App.InternetStatus.OK, app.getInternetStatus());
        assertEquals("enabled", posts("device_status").get(0).get("status"));

        shadowOf(screen).clickMenuItem(R.id.delete_all);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertTrue(app.outbox.getItems().isEmpty());
        // Pending items are reloaded from the database; an outbox that is still empty shows the
        // deletion was stored, not only shown.
        app.getDatabaseHelper().restorePendingItems();
        assertTrue(app.outbox.getItems().isEmpty());
    }

    @Test
    public void statusLogShowsNewestLinesAndFollowsTheLog()
    {
        for (int i = 0; i < 60; i++)
        {
            app.log("line " + i, 0);
        }
        LogView screen = Robolectric.buildActivity(LogView.class).setup().get();
        TextView log = screen.findViewById(R.id.log);
        View older = screen.findViewById(R.id.older_logs);
        assertTrue(log.getText().toString().endsWith("line 59"));
        assertFalse(log.getText().toString().contains("line 9\n"));
        assertEquals(View.VISIBLE, older.getVisibility());

        // Clicking the older-logs view loads the earlier lines and hides the view.
        older.performClick();
        assertTrue(log.getText().toString().contains("line 9\n"));
        assertEquals(View.GONE, older.getVisibility());

        app.log("newest line", 0);
        // The log view updates asynchronously, so the test polls for the new line at the end.
        waitFor(() -> log.getText().toString().endsWith("newest line"));
    }
}
