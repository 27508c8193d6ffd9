package org.bratator.sms.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import androidx.appcompat.app.AppCompatDelegate;

import org.bratator.sms.App;

// TODO skeleton: owned by the issue 7 developer
public class BasePreferenceActivity extends PreferenceActivity
{
    protected App app;
    protected BaseBehavior base;
    protected AppCompatDelegate delegate;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        app = (App) getApplication();
        delegate = AppCompatDelegate.create(this, null);
        delegate.onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        base = new BaseBehavior(app, this, delegate);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
}
