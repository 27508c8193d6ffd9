/*
 * Drives Main through its states in one run, after configuring, enabling and granting every
 * required permission. It clicks each icon of the action grid and collects the screens they open,
 * then pauses sending from Prefs while Main is paused and checks what Main shows on resume.
 * Refreshes are then made against a server demanding payment and against a closed port, with
 * checks on internet status, heading colour, info text and where an info click leads. Finally a
 * queued settings event names a newer version, and the test checks the upgrade button and the
 * dialog a new Main raises. The helpers read whichever activity `main` holds at the time.
 */
package org.bratator.sms.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nortator.sms.R;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bratator.sms.App;
import org.bratator.sms.TestBase;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainTest extends TestBase
{
    /**
     * Must be set before any helper runs, since they all read this activity; near the end it is
     * replaced by a freshly built instance.
     */
    Main main;

    String started()
    {
        // Consumes the next started intent, so each call sees a later launch; it fails if nothing
        // was started or the intent has no component.
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    int headingColor()
    {
        // Assumes the heading container's background is a ColorDrawable; any other background
        // makes the cast fail.
        return ((ColorDrawable) main.findViewById(R.id.headingContainer).getBackground()).getColor();
    }

    String info()
    {
        return ((TextView) main.findViewById(R.id.info)).getText().toString();
    }

    /** Refresh from the menu: the spinner turns while the server is asked. */
    void refresh()
    {
        shadowOf(main).clickMenuItem(R.id.refresh);
        // A separate menu is created and prepared after the click, so its refresh item reflects
        // the state Main holds while the request is running.
        Menu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        main.onPrepareOptionsMenu(menu);
        // A non-null action view is the spinner; asserting it right after the click requires the
        // request to still be in progress.
        assertNotNull(menu.findItem(R.id.refresh).getActionView());
        waitFor(() -> {
            // The menu is prepared again on every poll so each check reads current state; the wait
            // ends once the spinner is gone.
            main.onPrepareOptionsMenu(menu);
            return menu.findItem(R.id.refresh).getActionView() == null;
        });
    }

    @Test
    public void mainFollowsStateAndRoutes() throws Exception
    {
        configure();
        enable();
        shadowOf(app).grantPermissions(App.getRequiredPermissions().toArray(new String[0]));
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        assertEquals(app.getString(R.string.app_running), ((TextView) main.findViewById(R.id.heading)).getText().toString());
        assertEquals(Color.parseColor("#006699"), headingColor());
        assertEquals(View.GONE, main.findViewById(R.id.upgrade_button).getVisibility());

        // the icon menu opens each screen
        List<String> screens = new ArrayList<>();
        ViewGroup actions = main.findViewById(R.id.actionsContainer);
        // Each child of the actions container is a row of icons. Every icon is clicked before any
        // intent is read, so all launches queue up first.
        for (int row = 0; row < actions.getChildCount(); row++)
        {
            ViewGroup icons = (ViewGroup) actions.getChildAt(row);
            for (int i = 0; i < icons.getChildCount(); i++)
            {
                icons.getChildAt(i).performClick();
            }
        }
        // Drains the queue until it is empty. Intents without a component are recorded by action,
        // so the list can hold more than the five names checked below.
        for (Intent intent; (intent = shadowOf(main).getNextStartedActivity()) != null; )
        {
            screens.add(intent.getComponent() == null ? intent.getAction() : intent.getComponent().getShortClassName());
        }
        // containsAll ignores order and extra entries; the list is printed if the check fails.
        assertTrue(screens.toString(), screens.containsAll(Arrays.asList("org.bratator.sms.ui.PendingMessages",
            "org.bratator.sms.ui.WebApp", "org.bratator.sms.ui.LogView", "org.bratator.sms.ui.Prefs", "org.bratator.sms.ui.Help")));

        // In the normal running state, an info click is expected to open Prefs. The View argument
        // is unused here, so null is passed.
        main.infoClicked(null);
        assertEquals(Prefs.class.getName(), started());

        // Main, paused while Phone Settings pauses sending, shows that when it comes back
        controller.pause();
        Prefs prefs = Robolectric.buildActivity(Prefs.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Row 0 of the Prefs list holds the run, pause and off toggles.
        prefs.getListView().getChildAt(0).findViewById(R.id.pausedButton).performClick();
        // Services started by the click must run before idling the looper; otherwise the pause
        // never reaches the app.
        runStartedServices();
        shadowOf(Looper.getMainLooper()).idle();
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.app_running), ((TextView) main.findViewById(R.id.heading)).getText().toString());
        assertEquals(app.getString(R.string.deferring_sending), info());
        // Switches back to running before the refresh checks below.
        prefs.getListView().getChildAt(0).findViewById(R.id.runningButton).performClick();

        server.setPaymentRequired(true);
        try
        {
            refresh();
        }
        finally
        {
            // Reset in finally so a failed refresh doesn't leave the server demanding payment for
            // later steps.
            server.setPaymentRequired(false);
        }
        assertEquals(App.InternetStatus.PaymentRequiredError, app.getInternetStatus());
        assertEquals(Color.parseColor("#bd7400"), headingColor());
        assertEquals(app.getString(R.string.payment_required), info());
        main.infoClicked(null);
        // With payment required, the info click opens the project's billing page rather than a
        // screen.
        assertEquals(app.getProjectUrl() + "/billing", shadowOf(main).getNextStartedActivity().getDataString());

        int closedPort;
        // Port 0 makes the system pick a free port. Closing the socket at once leaves a port that
        // refuses connections, which forces a connection error.
        try (ServerSocket socket = new ServerSocket(0))
        {
            closedPort = socket.getLocalPort();
        }
        app.saveStringSetting("configure_server", "http://127.0.0.1:" + closedPort);
        refresh();
        assertEquals(App.InternetStatus.ConnectionError, app.getInternetStatus());
        assertTrue(info().endsWith(app.getString(R.string.see_status_log)));
        main.infoClicked(null);
        assertEquals(LogView.class.getName(), started());

        // the server names a newer version
        app.saveStringSetting("configure_server", server.url());
        server.queueEvent(app.getPhoneId(), new JSONObject(
            "{type:'settings',settings:{market_version_name:'9.9',market_version_code:999}}"));
        refresh();
        // A successful refresh restores the heading colour asserted at the start.
        assertEquals(Color.parseColor("#006699"), headingColor());
        TextView upgrade = main.findViewById(R.id.upgrade_button);
        assertEquals(View.VISIBLE, upgrade.getVisibility());
        assertTrue(upgrade.getText().toString().contains("9.9"));

        // A new Main is built, and its setup is expected to raise a dialog naming the queued
        // version; the positive button should lead to DownloadInitiator.
        main = Robolectric.buildActivity(Main.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("9.9"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DownloadInitiator.class.getName(), started());
    }
}
