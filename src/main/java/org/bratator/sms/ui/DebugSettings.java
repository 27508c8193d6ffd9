/*
 * Debug settings screen that reacts at once to certain preference changes. It listens to its
 * shared preferences only between onResume and onPause.
 */
package org.bratator.sms.ui;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.nortator.sms.R;

public class DebugSettings extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
    @Override
    public void onCreate(Bundle savedInstanceState) {
    
        super.onCreate(savedInstanceState);

        base.setUpScreenClass(Help.class);

        addPreferencesFromResource(R.xml.debug_settings);
        
        setTitle("Debug Settings");
    }    
    
    @Override
    protected void onResume() {
        super.onResume();

        // Listen for preference changes while the screen is visible
        getPreferenceScreen().getSharedPreferences()
        .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stop listening once the screen is no longer visible
        getPreferenceScreen().getSharedPreferences()
        .unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Any change to either pause flag, whether turned on or off, asks the matching queue to try to
     * dequeue. Turning on simulate_app_crash first saves the flag back to false and then throws,
     * so after the crash the stored setting is off again.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                    String key) {
        if(key != null) {
            if(key.equals("pause_inbox")) {
                app.inbox.maybeDequeueItem();
            }
            if(key.equals("pause_outbox")) {
                app.outbox.maybeDequeueMessage();
            }
            if(key.equals("simulate_app_crash"))
            {
                app.saveBooleanSetting("simulate_app_crash", false);
                
                throw new RuntimeException("Simulated crash");
            }
        }
    }
}
