/*
 * Help screen that shows the app version and dashboard URL and opens web help pages through
 * makeWebAppIntent. Unless the app is locked, the options menu also offers debug settings,
 * clearing the cache and a full reset. Reset clears every default shared preference and the web
 * app cache, reports the change to the app and then opens ChangeProject.
 */
package org.bratator.sms.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.nortator.sms.R;

public class Help extends BaseActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.help));
        
        setContentView(R.layout.help);
                   
        ((TextView)findViewById(R.id.version)).setText(
            getString(R.string.app_name)+" "+app.getPackageInfo().versionName
        );

        ((TextView)findViewById(R.id.dashboardUrl)).setText(app.getConfigureServer()+"/dashboard");
    }

    /**
     * The reset happens only after the user confirms; cancelling just closes the dialog.
     */
    public void resetClicked() 
    {
        new AlertDialog.Builder(this)
        .setTitle("Are you sure you want to reset the Textgate app?")
        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
                // Clearing the default preferences also removes saved values such as locale and
                // configure_server, not only the project settings.
                settings.edit().clear().commit();
                
                app.clearWebAppCache();
                app.enabledChanged();
                
                dialog.dismiss();
                
                // ChangeProject is opened after the reset so the user can set the app up again.
                startActivity(new Intent(Help.this, ChangeProject.class));
            }
        })
        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        })
        .show();
    }
    
    public void openAppHelp(View view)
    {
        // Paths starting with "rel:" are passed to makeWebAppIntent, which builds the web app
        // intent for that page.
        startActivity(base.makeWebAppIntent("rel:/help/android"));
    }    
    
    public void openAppSettingsHelp(View view)
    {
        startActivity(base.makeWebAppIntent("rel:/help/android/settings"));
    }
    
    public void openMaintenanceInstructions(View view)
    {
        startActivity(base.makeWebAppIntent("rel:/help/android/maintenance"));
    }   
    
    public void openTroubleshooting(View view)
    {
        startActivity(base.makeWebAppIntent("rel:/help/android/troubleshooting"));
    }

    public void openFaq(View view)
    {
        startActivity(base.makeWebAppIntent("rel:/help/android/faq"));
    }

    public void openApiHelp(View view)
    {
        startActivity(base.makeWebAppIntent("rel:/api"));
    }

    public void openRulesHelp(View view)
    {
        startActivity(base.makeWebAppIntent("rel:/help/rules"));
    }

    public void sendFeedback(View view)
    {
        startActivity(base.makeWebAppIntent("rel:/pg/contact_support"));
    }
    
    public void emailSupport(View view)
    {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        // The message/rfc822 type limits the chooser to apps that handle email.
        emailIntent.setType("message/rfc822");
        
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{
            "support@textgate.example"
        });  
        
        startActivity(Intent.createChooser(emailIntent, "Send email with:"));      
    }
    
    /**
     * Each handled menu item returns true. Unknown items go to the parent class.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if(itemId == R.id.debug) {
            startActivity(new Intent(this, DebugSettings.class));
            return true;
        }
        else if (itemId == R.id.clear_cache)
        {
            app.clearCache();
            return true;
        }
        else if (itemId == R.id.reset)
        {
            resetClicked();
            return true;
        }        
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {            
        // A locked app gets no menu items, although true is still returned.
        if (!app.isLocked())
        {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.help, menu);          
        }                
        return true;
    }    
}
