/*
 * Shows the sending-parameter preferences and keeps each summary in step with the value the app
 * reads. onResume refreshes every summary, descending into categories, and then registers for
 * preference changes; onPause unregisters, so changes are observed only while the screen is in the
 * foreground. Each change may queue a settings sync, clears the app cache when the MMS size limit
 * changes, and refreshes that preference's summary.
 */
package org.bratator.sms.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.nortator.sms.R;

public class SendParams extends BasePreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        base.setUpScreenClass(Prefs.class);
        addPreferencesFromResource(R.xml.send_params);
        setTitle(getString(R.string.send_params));
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        
        PreferenceScreen prefs = getPreferenceScreen();
        int prefCount = prefs.getPreferenceCount();

        for (int i = 0; i < prefCount; i++)
        {
            // Only top-level entries are listed here; updatePrefSummary recurses into any
            // PreferenceCategory to reach the nested ones.
            updatePrefSummary(prefs.getPreference(i));
        }

        // Registration happens after the summaries are refreshed and is undone in onPause, keeping
        // the listener paired with the visible lifetime of the screen.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Newer Android versions report a preference clear with a null key. Returning early avoids
        // a sync check and a findPreference lookup on null.
        if (key == null)
        {
            return;
        }
        
        if (app.isSettingSynced(key))
        {
            app.queueSyncSettings();
        }
        
        // Of all the keys, only the MMS size limit triggers clearCache.
        if ("max_mms_file_size_kb".equals(key))
        {
            app.clearCache();
        }
        
        // findPreference returns null for keys not on this screen; updatePrefSummary ignores null.
        Preference pref = findPreference(key);
        
        updatePrefSummary(pref);
    }

    /**
     * Summaries are built from the app's getters rather than from the raw stored strings, so they
     * show the values the app actually uses. Keys not listed below get no summary change.
     */
    private void updatePrefSummary(Preference pref)
    {
        if (pref != null)
        {
            String key = pref.getKey();

            if ("send_delay".equals(key))
            {
                pref.setSummary(app.getSendDelay() + " ms");            
            }
            else if ("send_delay_error".equals(key))
            {
                pref.setSummary(app.getSendDelayError() + " ms");
            }
            else if ("send_delay_two_errors".equals(key))
            {
                pref.setSummary(app.getSendDelayTwoErrors() + " ms");
            }
            else if ("send_delay_three_errors".equals(key))
            {
                pref.setSummary(app.getSendDelayThreeErrors() + " ms");
            }
            else if ("send_timeout".equals(key))
            {
                pref.setSummary(app.getSendTimeout() + " ms");
            }
            else if ("mms_send_timeout".equals(key))
            {
                pref.setSummary(app.getMMSSendTimeout() + " ms");
            }
            else if ("max_outbox_size".equals(key))
            {
                pref.setSummary("" + app.getMaxOutboxSize());
            }
            else if ("outgoing_call_hangup_delay".equals(key))
            {
                pref.setSummary(app.getOutgoingCallHangupDelay() + " ms");
            }
            else if ("send_retries".equals(key))
            {
                pref.setSummary("" + app.getSendRetries());
            }
            else if ("max_mms_file_size_kb".equals(key))
            {
                pref.setSummary(app.getMaxMMSFileSizeKB() + " kB (larger image files will be compressed to avoid exceeding network limits)");
            }
            else if ("fetch_routed_message_delay".equals(key))
            {
                // These two keys are read with a default of 0, so an unset value shows as "0 ms
                // …".
                pref.setSummary(app.tryGetIntegerSetting("fetch_routed_message_delay", 0) + " ms delay before sending message from route");
            }
            else if ("fetch_routed_message_jitter".equals(key))
            {
                pref.setSummary(app.tryGetIntegerSetting("fetch_routed_message_jitter", 0) + " ms maximum additional random delay before sending message from route");
            }
            else if (pref instanceof PreferenceCategory)
            {
                PreferenceCategory pc = (PreferenceCategory)pref;
                int prefCount = pc.getPreferenceCount();
                for (int i = 0; i < prefCount; i++)
                {
                    updatePrefSummary(pc.getPreference(i));
                }
            }
        }
    }
}
