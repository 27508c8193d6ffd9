/*
 * Holds one navigation entry: its label, icon resource, target intent and login flag. Subclasses
 * may override the getters to compute these values instead of storing them.
 */
package org.bratator.sms.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.bratator.sms.App;

public class AppMenuItem 
{
    public View view;
    
    protected App app;
    protected Intent intent;
    protected boolean needsLogin = false;
    protected int icon;    
    protected String label;
        
    public AppMenuItem (App app)
    {
        this.app = app;
    }

    public AppMenuItem (App app,String label, Intent intent)
    {
        this(app);
        this.label = label;
        this.intent = intent;
    }

    public AppMenuItem (App app,String label, Intent intent,int icon)
    {
        this(app, label, intent);
        this.icon = icon;
    }

    public AppMenuItem (App app,String label, Intent intent,int icon, boolean needsLogin)
    {
        this(app,label, intent,icon);
        
        this.needsLogin = needsLogin;
    }

    /**
     * The activity argument is ignored here and the stored intent is returned as is, so flags a
     * caller adds land on the same instance on every later use.
     */
    public Intent getIntent(Activity activity)
    {
        return intent;
    }
    
    public String getLabel()
    {
        return this.label;
    }
    
    public int getIconResource()
    {
        return this.icon;
    }
}
