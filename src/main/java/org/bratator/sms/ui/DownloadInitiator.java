/*
 * Opens a store or direct download page for the package named in the launching intent's data. If a
 * download source is already saved and this is a first creation, the download starts at once and
 * the activity finishes. Otherwise it shows a choice screen, and either button saves the source
 * and starts the download.
 */
package org.bratator.sms.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.nortator.sms.R;

public class DownloadInitiator extends BaseActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        String downloadSource = app.getAppSource();
        
        // savedInstanceState is null only on first creation, so recreating the activity, for
        // example after rotation, shows the chooser instead of starting the download again.
        if (!"".equals(downloadSource) && savedInstanceState == null)
        {
            startDownload();
            finish();
        }
        else
        {
            setContentView(R.layout.download_initiator);
            setTitle(getString(R.string.app_source));
        }
    }
    
    public void playClicked(View view)
    {
        app.saveStringSetting("app_source", "play");
        startDownload();
    }
    
    public void directClicked(View view)
    {
        app.saveStringSetting("app_source", "direct");
        startDownload();
    }
    
    private void startDownload()
    {
        Intent intent = getIntent();
        Uri data = intent.getData();
        
        // For data such as "package:com.x", the scheme-specific part is "com.x".
        String packageName = data.getSchemeSpecificPart();
        
        if (packageName != null)
        {        
            startDownload(packageName, app.getAppSource());
        }
    }
    
    private void startDownload(String packageName, String source)
    {
        Intent intent;
        if ("direct".equals(source))
        {
            intent = new Intent(Intent.ACTION_VIEW, 
                Uri.parse(app.getConfigureServer()+"/app/download?package="+packageName)
            );
        }
        else
        {
            intent = new Intent(Intent.ACTION_VIEW, 
                Uri.parse("market://details?id="+packageName)
            );            
        }
    
        // NEW_TASK is added because the activity is started from the application context, not from
        // this activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(intent);        
    }
}
