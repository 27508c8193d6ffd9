package org.bratator.sms.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatDelegate;

import org.bratator.sms.App;

/**
 * Preference screen with the app's action bar and base behaviour, as BaseActivity has them. The
 * action bar comes from an AppCompatDelegate, so the content views go through it too.
 */
public class BasePreferenceActivity extends PreferenceActivity
{
    protected App app;
    protected BaseBehavior base;
    private AppCompatDelegate delegate;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        app = (App) getApplication();

        delegate = AppCompatDelegate.create(this, null);
        delegate.installViewFactory();
        delegate.onCreate(savedInstanceState);

        super.onCreate(savedInstanceState);

        base = new BaseBehavior(app, this, delegate);
        base.setShowUp(app.isConfigured());
        base.onCreate();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        delegate.onPostCreate(savedInstanceState);
    }

    @Override
    public void setContentView(int layoutResID)
    {
        delegate.setContentView(layoutResID);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params)
    {
        delegate.addContentView(view, params);
    }

    @Override
    public void setTitle(CharSequence title)
    {
        super.setTitle(title);

        base.setTitle(title);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color)
    {
        super.onTitleChanged(title, color);
        delegate.setTitle(title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return base.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        base.onResume();
    }

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
        delegate.onPostResume();
    }

    @Override
    protected void onPause()
    {
        base.onPause();
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        delegate.onStop();
    }

    @Override
    public void onDestroy()
    {
        base.onDestroy();
        super.onDestroy();
        delegate.onDestroy();
    }
}
