/*
 * Shows a preference row with three toggle buttons that map two boolean settings, "enabled" and
 * "pause_outbox", onto three states: running (enabled and not paused), paused (enabled and paused)
 * and disabled (not enabled). Each click writes only the settings that differ from the wanted
 * state, calls notifyAppStatus, and then redraws all three buttons from the stored settings.
 * onBindView also redraws the buttons, so changes made elsewhere appear when the row is bound
 * again.
 */
package org.bratator.sms.ui;

import android.content.Context;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.nortator.sms.R;

import org.bratator.sms.App;

public class StatusPreference extends Preference
{
    
    public StatusPreference(Context context) {
        super(context);
    }    
    
    public StatusPreference(Context context, AttributeSet attrs) {
        super(context, attrs);    
    }
    
    public StatusPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected View onCreateView(ViewGroup parent)
    {
        // The widget layout must be set before super.onCreateView, which inflates it into the
        // row's widget area.
        setWidgetLayoutResource(R.layout.status_selector);
        
        final View view = super.onCreateView(parent);
        
        final App app = (App) getContext().getApplicationContext();
        
        ToggleButton pausedButton = view.findViewById(R.id.pausedButton);
        ToggleButton disabledButton = view.findViewById(R.id.disabledButton);
        ToggleButton runningButton = view.findViewById(R.id.runningButton);
        
        pausedButton.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                // Pausing also enables the app, so the paused state always has enabled set to
                // true.
                if (!app.isEnabled())
                {
                    app.saveBooleanSetting("enabled", true);
                }
                if (!app.isOutboxPaused())
                {
                    app.saveBooleanSetting("pause_outbox", true);
                    app.log("Paused sending messages (Incoming messages will still be forwarded to server)");
                }
                app.notifyAppStatus();
                updateCheckedButtons(view);
            }
        });           
        
        disabledButton.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                // Disabling leaves pause_outbox untouched; the running and paused buttons each set
                // it explicitly when chosen later.
                if (app.isEnabled())
                {
                    app.saveBooleanSetting("enabled", false);
                }
                app.notifyAppStatus();
                updateCheckedButtons(view);
            }
        });
        runningButton.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                if (!app.isEnabled())
                {
                    app.saveBooleanSetting("enabled", true);
                }
                if (app.isOutboxPaused())
                {
                    app.saveBooleanSetting("pause_outbox", false);
                    // After unpausing, the outbox is prompted to check its queue so that waiting
                    // messages can go out without another trigger.
                    app.outbox.maybeDequeueMessage();
                }
                app.notifyAppStatus();
                updateCheckedButtons(view);
            }
        });
        
        return view;
    }

    /**
     * The checked state is recomputed from the stored settings rather than taken from the click.
     * Clicking a button that is already selected would toggle it off, and this puts it back. For
     * example, enabled=true with outbox paused checks only the paused button.
     */
    protected void updateCheckedButtons(View view) 
    {
        App app = (App) getContext().getApplicationContext();
        
        ToggleButton pausedButton = view.findViewById(R.id.pausedButton);
        ToggleButton disabledButton = view.findViewById(R.id.disabledButton);
        ToggleButton runningButton = view.findViewById(R.id.runningButton);
        
        boolean enabled = app.isEnabled();
        boolean outboxPaused = app.isOutboxPaused();
        boolean running = enabled && !outboxPaused;
        boolean paused = enabled && outboxPaused;
        
        // The selected button gets the darker grey text and the other two get the lighter grey.
        int checkedColor = Color.rgb(0x33, 0x33, 0x33);
        int otherColor = Color.rgb(0x80, 0x80, 0x80);
        
        runningButton.setChecked(running);
        runningButton.setTextColor(running ? checkedColor : otherColor);

        pausedButton.setChecked(paused);
        pausedButton.setTextColor(paused ? checkedColor : otherColor);

        disabledButton.setChecked(!enabled);
        disabledButton.setTextColor(enabled ? otherColor : checkedColor);
    }

    @Override
    protected void onBindView(View view)
    {
        super.onBindView(view);
        
        updateCheckedButtons(view);
    }
    
}
