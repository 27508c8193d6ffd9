/*
 * Acts as a welcome screen when the app is not configured and as a change-project screen when it
 * is. onCreate reads isConfigured once to choose which container is visible, and onResume fills in
 * the current project name. Register and login both start their activity only after the app's
 * required permissions are granted. On the welcome screen a language spinner saves the chosen
 * locale and restarts this activity. Clicking the logo more than ten times opens a dialog that
 * changes the stored configure_server value.
 */
package org.bratator.sms.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.nortator.sms.R;

import java.util.Locale;

import org.bratator.sms.App;

public class ChangeProject extends BaseActivity
{
    /**
     * The count is never reset, so from the 11th click onward every click opens the server dialog.
     */
    int numLogoClicks = 0;
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        boolean isConfigured = app.isConfigured();
        
        setContentView(R.layout.change_project);
        
        TextView dataUsage = findViewById(R.id.data_usage);
        // The null check lets a layout without a data_usage view load without a crash, and the
        // movement method makes the links in this text clickable.
        if (dataUsage != null)
        {
            dataUsage.setMovementMethod(LinkMovementMethod.getInstance());
        }
        
        if (isConfigured)
        {
            setTitle(getString(R.string.change_project));
            findViewById(R.id.changeProjectContainer).setVisibility(View.VISIBLE);
            findViewById(R.id.welcomeContainer).setVisibility(View.GONE);
        }
        else
        {
            setTitle(getString(R.string.app_name));
            // The welcome screen hides the action bar and shows the language selector, and only
            // the welcome container is made visible.
            getSupportActionBar().hide();
            initLanguageSelector();
            findViewById(R.id.welcomeContainer).setVisibility(View.VISIBLE);
            findViewById(R.id.changeProjectContainer).setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        
        // The project name is read on every resume so that it is up to date after returning from
        // another screen.
        if (app.isConfigured())
        {
            TextView currentProject = findViewById(R.id.currentProject);

            currentProject.setText(app.getProjectName());
        }
    }

    public void registerClicked(View view)
    {
        Intent registerIntent = new Intent(this, Register.class);
        registerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Register opens only after App.getRequiredPermissions() are granted.
        startActivityAfterPermissionsGranted(registerIntent, App.getRequiredPermissions());
    }

    public void loginClicked(View view)
    {
        Intent addAccountIntent = new Intent(this, AuthenticatorActivity.class);
        addAccountIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // These extras tell the account screen to fill in the current account and that it is being
        // run as part of setup.
        addAccountIntent.putExtra("fillCurrentAccount", true);
        addAccountIntent.putExtra("setup", true);   
        
        startActivityAfterPermissionsGranted(addAccountIntent, App.getRequiredPermissions());
    }
    
    public void logoClicked(View view)
    {
        numLogoClicks++;
        
        if (numLogoClicks > 10)
        {
            openConfigureServerDialog(view);
        }
    }    
    
    public void imageClicked(View view)
    {
        final ScrollView scrollView = findViewById(R.id.scroll_view);
        
        // Posting the scroll defers it until the view has been laid out, so fullScroll can reach
        // the real bottom.
        scrollView.post(new Runnable() {
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        });        
    }
    
    /**
     * Selects the spinner entry whose locale value equals the device's current language, or index
     * 0 when none matches. If several entries match, the last one wins.
     */
    private void initLanguageSelector()
    {
        Spinner langSpinner = findViewById(R.id.language_spinner);
        
        final String curLang = Locale.getDefault().getLanguage();
        
        final String[] locales = getResources().getStringArray(R.array.locale_values);
        
        int selectedIndex = 0;
        
        for (int i = 0; i < locales.length; i++)
        {
            if (locales[i].equals(curLang))
            {
                selectedIndex = i;
            }            
        }
        
        langSpinner.setSelection(selectedIndex);

        langSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int pos, long id) {
                String newLang = locales[pos];
                
                // Choosing the language already in use does nothing, so the selection event the
                // spinner sends when it is first set up does not restart the activity.
                if (newLang != null && !newLang.equals(curLang))
                {
                    languageClicked(newLang);
                }
            }

            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });
    }
    
    /**
     * commit writes the locale synchronously before updateLocale runs. The activity then restarts
     * itself from a copy of its own intent, with no animation, and finishes so the layout reloads
     * in the new language.
     */
    public void languageClicked(String locale)
    {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("locale", locale);
        editor.commit();
        
        app.updateLocale();

        Intent intent = new Intent(getIntent());
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);  
        
        finish();
    }
    
    public void renameClicked(View view)
    {
        startActivity(base.makeWebAppIntent(app.getProjectUrl()+"/settings"));
    }
    
    public void openConfigureServerDialog(View view)
    {
        LayoutInflater factory = LayoutInflater.from(this);
        // The EditText is inflated with no parent because the dialog takes it as its whole content
        // view.
        final EditText textEntryView = (EditText) factory.inflate(R.layout.link_url, null);
        textEntryView.setText(app.getConfigureServer());
        new AlertDialog.Builder(this)
        .setTitle("Set Textgate URL")
        .setView(textEntryView)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {                
            public void onClick(DialogInterface dialog, int whichButton) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
                SharedPreferences.Editor editor = settings.edit();
                // The text is saved exactly as entered under "configure_server", the same key that
                // getConfigureServer is used to read elsewhere in these screens.
                editor.putString("configure_server", textEntryView.getText().toString());
                editor.commit();
                dialog.dismiss();
            }
        })
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {                
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        })
        .show();      
    }
    
    @Override
    protected boolean isHome()
    {
        // This is treated as the home screen only while the app has not been configured.
        return !app.isConfigured();
    }
}
