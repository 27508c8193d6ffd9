/*
 * Shared screen logic that BaseActivity delegates to. It keeps the action-bar icon in step with
 * the app's state, handles the up button, and builds the navigation menu entries. While the screen
 * is resumed it listens for status and log broadcasts. A status change redraws the icon and
 * finishes the screen if the lock level has moved since construction, and log messages above level
 * zero become toasts. onDestroy drops the activity, app and delegate, so no method that uses them
 * may run afterwards.
 */
package org.bratator.sms.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import com.nortator.sms.R;

import java.util.ArrayList;
import java.util.Locale;

import org.bratator.sms.App;

public class BaseBehavior
{    
    private Activity activity;
    private App app;
    private AppCompatDelegate delegate;

    private ArrayAdapter<AppMenuItem> menuAdapter;
    
    /**
     * Lock level captured at construction; statusChanged compares the current level against it.
     */
    private int lockLevel = 0;

    /**
     * Started by onActivityResult once a RESULT_OK arrives while the app is logged in, then
     * cleared so it starts only once.
     */
    private Intent postLoginActivityIntent;
    
    /**
     * Null until the first onResume records the locale; later resumes compare against it.
     */
    private Locale initialLocale = null;
    
    private boolean showUp;
    private TextView titleView;
    /**
     * Screen the up button returns to when the app is configured; null means Main.
     */
    private Class upScreenClass;
   
    public BaseBehavior(App app, Activity activity, AppCompatDelegate delegate)
    {
        this.app = app;
        this.activity = activity;
        this.delegate = delegate;
        
        this.lockLevel = app.getLockLevel(); 
    }
    
    public void onCreate()
    {
        delegate.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        updateLogo();
    }
    
    public void onResume()
    {
        Locale currentLocale = Locale.getDefault();
        
        if (initialLocale == null)
        {
            initialLocale = currentLocale;
        }
        else if (initialLocale != currentLocale)
        {                                    
            Intent intent = new Intent(activity.getIntent());
            activity.finish();
            activity.startActivity(intent);              
        }     
        
        // Receivers registered as not exported only receive the app's own broadcasts. Each
        // registration here is paired with an unregister in onPause, and unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        ContextCompat.registerReceiver(activity, statusReceiver, new IntentFilter("com.nortator.sms.STATUS_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);

        ContextCompat.registerReceiver(activity, logReceiver, new IntentFilter("com.nortator.sms.LOG_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);

        updateLogo();      

        app.ensureForeground();
    }
    
    public void onPause()
    {
        activity.unregisterReceiver(statusReceiver);
        activity.unregisterReceiver(logReceiver);
    }
    
    public void onDestroy()
    {       
        activity = null;
        app = null;
        delegate = null;
    }
    
    public void onLogMessage(String message, int level)
    {
        // Only levels above zero show a toast, so the level-0 login message logged by
        // AuthenticatorActivity produces no popup.
        if (level > 0)
        {
            showToast(message);
        }
    }
    
    private Toast logToast;
    
    public void showToast(String message)
    {
        // Cancelling the previous toast first stops rapid messages from queueing up; only the
        // newest one is shown.
        if (logToast != null)
        {
            logToast.cancel();
        }
        
        logToast = Toast.makeText(activity, message, Toast.LENGTH_SHORT);
        logToast.show();
    }
    
    public void statusChanged()
    {
        updateLogo();
        
        if (app.getLockLevel() != lockLevel)
        {
            // A changed lock level closes this screen instead of updating it in place.
            activity.finish();
        }
    }
    
    public boolean isDropDownNavigationVisible()
    {
        return app.isConfigured();
    }
    
    public void setTitle(CharSequence title)
    {
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }
    
    public void initDropDownNavigation()
    {
    }
    
    private BroadcastReceiver statusReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) 
        {            
            statusChanged();
        }
    };

    protected BroadcastReceiver logReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {            
            Bundle extras = intent.getExtras();
            String msg = extras.getString("message");
            
            // Broadcasts without a message string are dropped. A missing level extra reads as 0,
            // so that message shows no toast.
            if (msg == null)
            {
                return;
            }
            
            int level = extras.getInt("level");
            
            onLogMessage(msg,level);
        }
    };
    
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == Activity.RESULT_OK)
        {
            if (postLoginActivityIntent != null
                && app.isLoggedIn())
            {
                activity.startActivity(postLoginActivityIntent);
                postLoginActivityIntent = null;
            }
        }        
    }

    public void doMenuNavigation(AppMenuItem item, boolean clearHistory)
    {
        Intent intent = item.getIntent(activity);
        
        // Without clearHistory the switch is unanimated. The flag is added to the item's own
        // intent, which a plain AppMenuItem reuses on every call.
        if (!clearHistory)
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        
        activity.startActivity(intent);
    }    
    
    public void setShowUp(boolean showUp)
    {
        this.showUp = showUp;
    }
    
    public void updateLogo() 
    {
        ActionBar ab = delegate.getSupportActionBar();
        
        // Unconfigured apps show the plain icon and disabled apps the disabled icon. Enabled apps
        // show the warning icon first, then the paused icon, then the normal one. Each icon has an
        // up variant that is used while showUp is set.
        if (!app.isConfigured())
        {
            ab.setHomeAsUpIndicator(showUp ? R.drawable.padded_sm_icon_up : R.drawable.padded_sm_icon);
        }
        else if (app.isEnabled())
        {
            boolean internetProblem = app.getInternetStatus() != App.InternetStatus.OK;
            
            boolean paused = app.isOutboxPaused();
            
            boolean sendProblem = app.getSendStatus() != App.SendStatus.OK;
            
            // send problems are not shown as warnings while the outbox is paused
            boolean showWarning = internetProblem || (!paused && sendProblem);
            
            // Example: enabled, internet OK, outbox paused and a send problem gives no warning, so
            // with showUp the disabled up icon is chosen.
            if (showUp)
            {            
                int imageResource = R.drawable.padded_sm_icon_up;

                if (showWarning)
                {
                    imageResource = R.drawable.padded_sm_icon_warning_up;
                }
                else if (paused)
                {
                    imageResource = R.drawable.padded_sm_icon_disabled_up;
                }
                
                ab.setHomeAsUpIndicator(imageResource);
            }
            else
            {
                int imageResource = R.drawable.padded_sm_icon;

                if (showWarning)
                {
                    imageResource = R.drawable.padded_sm_icon_warning;
                }
                else if (paused)
                {
                    imageResource = R.drawable.padded_sm_icon_disabled;
                }               
                
                ab.setHomeAsUpIndicator(imageResource);
            }
        }
        else
        {
            ab.setHomeAsUpIndicator(showUp ? R.drawable.padded_sm_icon_disabled_up : R.drawable.padded_sm_icon_disabled);
        }
    }

    public void upClicked()
    {
        // Ignored on screens where up is hidden, so tapping the home screen's icon does nothing.
        if (!showUp)
        {
            return;
        }

        Intent intent;
        
        // Before configuration, up leads back to the setup login, prefilled from the current
        // account.
        if (app.isConfigured())
        {
            Class targetClass = upScreenClass == null ? Main.class : upScreenClass;
            
            intent = new Intent(activity, targetClass);
        }
        else
        {
            intent = new Intent(activity, AuthenticatorActivity.class);
            intent.putExtra(AuthenticatorActivity.PARAM_SETUP, true);
            intent.putExtra(AuthenticatorActivity.PARAM_FILL_CURRENT_ACCOUNT, true);                
        } 

        // CLEAR_TOP reuses an existing instance of the target in the task and closes the screens
        // above it, instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    public void setUpScreenClass(Class upScreenClass)
    {
        this.upScreenClass = upScreenClass;
    }
    
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            
            case android.R.id.home:
                upClicked();
                return true;
            default:
                // Returning false leaves the item to other handlers.
                return false;
        }
    }
    
    // Menu
    
    protected Intent makeWebAppIntent(String urlPath)
    {
        Intent intent = new Intent(activity,WebApp.class);
        // The given path travels to WebApp as the intent's data URI.
        intent.setData(Uri.parse(urlPath));
        return intent;
    }
    
    /**
     * Drop-down mode adds Home first, uses the _nav icons and leaves out the capacity entry. The
     * dashboard is left out while the app is locked and is the only entry flagged as needing
     * login. For example, a locked drop-down yields Home, pending, log, settings and help.
     */
    protected ArrayList<AppMenuItem> makeAppMenuItems(boolean dropDown)
    {
        ArrayList<AppMenuItem> items = new ArrayList<>();
        
        boolean locked = app.isLocked();
        String projectUrl = app.getProjectUrl();
        
        if (dropDown)
        {
            items.add(new AppMenuItem(app, app.getString(R.string.home), new Intent(activity,Main.class), R.drawable.home_nav));
        }
        
        items.add(new AppMenuItem(app,
            activity.getString(R.string.pending_messages_title),
            new Intent(activity,PendingMessages.class),
            dropDown ? R.drawable.pending_nav : R.drawable.pending
        ));
        
        if (!locked)
        {
            items.add(new AppMenuItem(app, 
                activity.getString(R.string.project_dashboard),
                makeWebAppIntent(projectUrl),
                dropDown ? R.drawable.dashboard_nav : R.drawable.dashboard,
                true
            ));
        }
        
        items.add(new AppMenuItem(app, 
            activity.getString(R.string.status_log),
            new Intent(activity,LogView.class),
            dropDown ? R.drawable.logs_nav : R.drawable.logs
        ));
        
        items.add(new AppMenuItem(app, 
            activity.getString(R.string.phone_settings),
            new Intent(activity,Prefs.class),
            dropDown ? R.drawable.project_admin_nav : R.drawable.project_admin
        ));
        
        if (!dropDown)
        {
            items.add(new AddCapacityMenuItem(app));
        }

        items.add(new AppMenuItem(app, 
            activity.getString(R.string.help),
            new Intent(activity,Help.class),
            dropDown ? R.drawable.help_nav : R.drawable.help
        ));
        
        return items;
    }
}
