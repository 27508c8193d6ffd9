/*
 * Helpers shared by the screen tests: find does a depth-first search for a shown TextView with
 * exact text, and click uses it on a string resource from the content root. submit clicks a form
 * button and waits until the form's task is cleared. next consumes the next launch and checks its
 * target class, and start builds an activity from that intent through the full lifecycle. welcome
 * uses them to reach ChangeProject the way a first start does.
 */
package org.bratator.sms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.nortator.sms.R;

import org.bratator.sms.App;
import org.bratator.sms.TestBase;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Finds, fills and clicks the views of the app's screens.
 */
public abstract class UiTest extends TestBase
{
    static View find(View view, String text)
    {
        // Hidden views are skipped. Buttons are TextViews, so button labels match too, and a
        // parent is tested before its children.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown())
        {
            return view;
        }
        // Children are searched in order, and the first match found in any subtree wins; null
        // means no shown view carries the text.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    static void click(Activity activity, int textId)
    {
        // When no shown view carries the text, find returns null and the click throws, failing the
        // test at this step.
        find(activity.findViewById(android.R.id.content), activity.getString(textId)).performClick();
    }

    static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void type(Activity activity, int id, String text)
    {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The form error FormActivity shows above the form's first field. */
    static String error(Activity activity)
    {
        // Reads the first child of the scroll view's first child, so it depends on FormActivity
        // placing the error view first.
        return ((TextView) ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.scroll_view)).getChildAt(0)).getChildAt(0))
            .getText().toString();
    }

    /** Clicks a form's button and waits for the task it may start. */
    void submit(FormActivity form, int textId)
    {
        click(form, textId);
        // Polls until the form's task is cleared; a form that starts no task passes at once.
        waitFor(() -> form.formTask == null);
    }

    Intent next(Class<?> expected)
    {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Fails when the launch targets another class; with no launch at all, reading the
        // component throws.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    <T extends Activity> T start(Class<T> cls, Intent intent)
    {
        // setup runs the activity through create, start and resume, up to visible.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    void grant()
    {
        shadowOf(app).grantPermissions(App.getRequiredPermissions().toArray(new String[0]));
    }

    ChangeProject welcome()
    {
        grant();
        // Main is only created, not resumed. On first start it is expected to finish at once and
        // launch ChangeProject, and it is then destroyed.
        ActivityController<Main> main = Robolectric.buildActivity(Main.class).create();
        assertTrue(main.get().isFinishing());
        main.destroy();
        return start(ChangeProject.class, next(ChangeProject.class));
    }
}
