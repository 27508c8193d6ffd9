/*
 * Base for the app's screens; it passes menu, title, activity-result and lifecycle events to a
 * BaseBehavior created in onCreate. It also gates activities behind permissions:
 * startActivityAfterPermissionsGranted either starts the intent at once or holds it while the
 * missing permissions are requested. The held intent is then started or dropped when the result
 * arrives. Subclasses adjust the behavior through isHome, onBeforeActionBar and initBaseBehavior.
 */
package org.bratator.sms.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import org.bratator.sms.App;

public class BaseActivity extends AppCompatActivity
{
    /**
     * Results that carry any other request code are ignored in onRequestPermissionsResult.
     */
    public static final int PERMISSIONS_REQUEST_CODE = 31393;

    protected App app;
    protected BaseBehavior base;
    
    /**
     * Only one deferred intent is held at a time; a second deferred request replaces the first,
     * and the field is cleared after every permission result.
     */
    private Intent postPermissionIntent;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        app = (App) getApplication();

        // Runs before the behavior is built, and the behavior's onCreate reads the action bar, so
        // subclasses get a chance to prepare the bar first.
        onBeforeActionBar();

        base = this.initBaseBehavior();

        // The up arrow shows only on non-home screens once the app is configured.
        base.setShowUp(!isHome() && app.isConfigured());  
        
        base.onCreate();
    }

    public void startActivityAfterPermissionsGranted(Intent intent, List<String> permissions)
    {
        // checkPermissions also sends the system request when anything is missing, so the intent
        // waits for onRequestPermissionsResult.
        if (this.checkPermissions(permissions)) 
        {
            this.startActivity(intent);
        }
        else
        {
            postPermissionIntent = intent;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) 
        {
            case PERMISSIONS_REQUEST_CODE: 
                // An empty result array, which the platform can deliver when the request is
                // interrupted, counts as denied; otherwise every entry must be granted.
                boolean granted = grantResults.length > 0;
                
                for (int grantResult : grantResults) 
                {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) 
                    {
                        granted = false;
                    }
                }
                
                if (granted) 
                {
                    if (postPermissionIntent != null)
                    {
                        startActivity(postPermissionIntent);
                    }
                } 
                else if (postPermissionIntent != null) 
                {
                    // The settings prompt appears only when an intent was waiting; a denial with
                    // nothing pending passes silently.
                    new AlertDialog.Builder(this)
                            .setMessage("The requested permissions must be granted in order to continue.")
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() 
                    {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent settingsIntent = new Intent();
                            settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            settingsIntent.setData(Uri.fromParts("package", getPackageName(), null));
                            startActivity(settingsIntent);

                            dialog.dismiss();
                        }
                    })
                            .show();
                }
                
                this.postPermissionIntent = null;
     
                break;
        }
    }

    public boolean checkPermissions(List<String> requestedPermissions) 
    {
        List<String> permissionsNeeded = new ArrayList<>();

        for (String permission : requestedPermissions) 
        {
            // Only permissions not yet held are requested, so a list that is fully granted, or
            // empty, returns true without showing a dialog.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) 
            {
                permissionsNeeded.add(permission);
            }
        }
        if (permissionsNeeded.size() > 0) 
        {
            ActivityCompat.requestPermissions(this, permissionsNeeded.toArray(new String[]{}),
                PERMISSIONS_REQUEST_CODE);
            
            return false;
        }
        
        return true;
    }

    public BaseBehavior initBaseBehavior()
    {
        return new BaseBehavior(app, this, this.getDelegate());
    }

    protected boolean isHome()
    {
        return false;
    }
    
    @Override
    public void setTitle(CharSequence title)
    {
        super.setTitle(title);
        
        // base is created in onCreate, so setTitle must only be called after super.onCreate has
        // run.
        base.setTitle(title);
    } 
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        return base.onOptionsItemSelected(item);
    }
   
    protected void onBeforeActionBar()
    {        
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        base.onActivityResult(requestCode, resultCode, data);        
    }
    
    // Status change notification
        
    @Override
    protected void onResume()
    {
        super.onResume();
        
        base.onResume();
    }

    @Override
    protected void onPause()
    {
        // The behavior unregisters its receivers before the platform pause and is torn down before
        // super.onDestroy runs.
        base.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() 
    {
        base.onDestroy();
        super.onDestroy();
    }
}
