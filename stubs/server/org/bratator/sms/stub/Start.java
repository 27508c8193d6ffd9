/*
 * The start, not a test: Robolectric boots App from the manifest and opens Main, pointed at the
 * stand-in gateway server and broker started here on 127.0.0.1, and prints what the screen shows.
 * Run it with the README's start command.
 */
package org.bratator.sms.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.bratator.sms.App;
import org.bratator.sms.ui.Main;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Start
{
    @Test
    public void start() throws Exception
    {
        GatewayServer server = GatewayServer.start();
        server.startBroker();
        App app = (App) RuntimeEnvironment.getApplication();
        app.saveStringSetting("configure_server", server.url());
        System.out.println("Gateway server at " + server.url() + ", broker at " + server.amqpUri());

        // as on a device, an activity that finishes in onCreate is not started or resumed
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(Main.class).create();
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        if (next != null && controller.get().isFinishing())
        {
            controller.destroy();
            controller = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).create();
        }
        Activity activity = controller.start().postCreate(null).resume().visible().get();
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        print(activity.getWindow().getDecorView(), "  ");
        server.stop();
    }

    private void print(View view, String indent)
    {
        if (view.getVisibility() != View.VISIBLE)
        {
            return;
        }
        if (view instanceof Spinner)
        {
            System.out.println(indent + "[" + ((Spinner) view).getSelectedItem() + " v]");
        }
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            boolean button = view.isClickable() && view.getClass().getSimpleName().contains("Button");
            String text = ((TextView) view).getText().toString();
            System.out.println(indent + (button ? "[" + text + "]" : text));
        }
        else if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
