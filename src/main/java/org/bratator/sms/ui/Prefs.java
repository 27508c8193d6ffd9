package org.bratator.sms.ui;

import android.os.Bundle;

import com.nortator.sms.R;

/**
 * Phone settings: the run, pause and off buttons, the settings the app reads, and the way to the
 * send parameters.
 */
public class Prefs extends BasePreferenceActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.prefs);

        setTitle(getString(R.string.phone_settings));
    }
}
