/*
 * Shows one settings entry per expansion pack and lets the user open, start or download each pack.
 * Each entry's key begins with "pack" and is appended to the app's own package name to form that
 * pack's package name. A broadcast receiver is registered in onCreate and removed in onDestroy,
 * and it calls updateInstallStatus whenever the expansion-packs-changed action arrives, which
 * rewrites every pack entry's summary. onResume attaches the click handler to each pack entry and
 * asks the app to refresh its pack data. Subclasses must load the preference entries, because both
 * onResume and updateInstallStatus read them from the current screen.
 */
package org.bratator.sms.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import androidx.core.content.ContextCompat;

import com.nortator.sms.R;

import org.bratator.sms.App;

public class BaseExpansionPacks extends BasePreferenceActivity implements Preference.OnPreferenceClickListener
{    
    /**
     * One receiver instance is kept in a field because unregisterReceiver must be given the same
     * object that was registered.
     */
    private BroadcastReceiver installReceiver = new BroadcastReceiver() {         
      @Override
      public void onReceive(Context context, Intent intent) 
      {
          updateInstallStatus();
      }                    
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {    
        super.onCreate(savedInstanceState);        
        
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.nortator.sms.EXPANSION_PACKS_CHANGED");
        
        // RECEIVER_EXPORTED lets the broadcast come from other packages as well as from this app.
        ContextCompat.registerReceiver(this, installReceiver, intentFilter, ContextCompat.RECEIVER_EXPORTED);
    }        
      
    @Override
    public void onDestroy() 
    {
        // Unregistering here balances the registration in onCreate, so the receiver is registered
        // for exactly the activity's lifetime.
        unregisterReceiver(installReceiver);
        super.onDestroy();
    }      
    
    @Override
    protected void onResume()
    {     
        super.onResume();
        
        PreferenceScreen screen = getPreferenceScreen();
        
        int count = screen.getPreferenceCount();
        
        for (int i = 0; i < count; i++)
        {
            Preference preference = screen.getPreference(i);
            
            String key = preference.getKey();
            
            // Only PreferenceScreen entries whose key starts with "pack" get this handler; all
            // other entries keep their default click behaviour.
            if (key != null && key.startsWith("pack") && preference instanceof PreferenceScreen)
            {
                preference.setOnPreferenceClickListener(this);
            }
        }   
        
        app.updateExpansionPacks();
    }
    
    /**
     * Builds the pack package name from the key, for example base package "com.x" and key "pack2"
     * give "com.x.pack2". An active pack opens its system app-details page, an installed but
     * inactive pack is launched, and a missing pack opens a download page. Returning true marks
     * the click as handled.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) 
    {
        String packageSuffix = preference.getKey();

        String packageName = app.getPackageName() + "." + packageSuffix;

        if (app.isSmsPackageActive(packageName))
        {
            Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", packageName, null);
            intent.setData(uri);
            startActivity(intent);
        }
        else if (app.isSmsExpansionPackInstalled(packageName))
        {
            // App doesn't appear to be running -- try calling launch intent
            
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
            // A pack with no launcher activity has no launch intent, so the app-details page is
            // shown in its place.
            if (launchIntent != null)
            {
                startActivity(launchIntent);
            }
            else
            {
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", packageName, null);
                intent.setData(uri);
                startActivity(intent);
            }
        }
        else
        {
            // The download URL passes the pack's package name and this app's version code and
            // version name to the configured server as query parameters.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            PackageInfo gatewayInfo = app.getPackageInfo();
            intent.setData(Uri.parse(
                app.getConfigureServer()+"/app/download" + 
                    "?package="+packageName + 
                    "&gateway_version_code="+gatewayInfo.versionCode +
                    "&gateway_version_name="+gatewayInfo.versionName
                )
            );
            startActivity(intent);
        }

        return true;
    }     
    
    /**
     * Sets the window title to the hourly outgoing limit and then picks one summary for each pack
     * entry. The checks run in a fixed order: status unknown, pack active, pack installed, and
     * otherwise not installed. The first check that matches decides the text.
     */
    public void updateInstallStatus()
    {
        PreferenceScreen screen = getPreferenceScreen();
        
        int count = screen.getPreferenceCount();       
        
        String basePackageName = app.getPackageName();
        
        setTitle(getString(R.string.expansion_packs_title) + " (" + app.getOutgoingSmsLimitPerHour() + ")");   
        
        boolean unknown = app.isInstalledExpansionPacksUnknown();       
        
        for (int i = 0; i < count; i++)
        {
            Preference pref = screen.getPreference(i);
            
            
            String key = pref.getKey();
            
            if (pref instanceof PreferenceScreen && key != null && key.startsWith("pack"))
            {
                String packageName = basePackageName + "." + key;                
                
                String summary;
                
                // While installed packs are unknown, every pack entry shows the checking text,
                // whatever its real state is.
                if (unknown)
                {
                    summary = "Checking installed expansion packs...";
                }
                else if (app.isSmsPackageActive(packageName))
                {
                    App.ExpansionPackInfo packInfo = app.getExpansionPackInfo(packageName);                    

                    if (packInfo != null)
                    {   
                        boolean updatePermissions = false;
                        
                        if (packInfo.versionName != null)
                        {
                            summary = "Installed (version "+packInfo.versionName+").";                            
                        }
                        else
                        {
                            summary = "Installed (old version).";
                        }
                        
                        // canSendSms is a Boolean object: null adds nothing, and only an explicit
                        // false adds the missing-permission text and the prompt to update.
                        if (packInfo.canSendSms != null && !packInfo.canSendSms)
                        {
                            summary += " Missing permission to send SMS.";
                            updatePermissions = true;
                        }             
                        
                        if (updatePermissions)
                        {
                            summary += "\nClick to update permissions...";
                        }
                    }
                    else
                    {
                        summary = "Installed";
                    }
                }
                else if (app.isSmsExpansionPackInstalled(packageName))
                {
                    summary = "Installed, but not responding. Click to initialize...";
                }
                else
                {
                    // The {count} placeholder is replaced with the per-package hourly limit,
                    // showing how much installing this pack would add.
                    summary = getString(R.string.not_installed) +
                        "\n" + getString(R.string.install_increase_limit).replace("{count}", "" + app.getOutgoingSmsLimitPerPackagePerHour());                     
                }
                pref.setSummary(summary);
            }
        }
    }    
}
