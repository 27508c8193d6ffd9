/*
 * Loads the expansion pack entries, sets the title and fills in each entry's summary;
 * updateInstallStatus must come after addPreferencesFromResource because it reads the entries that
 * call adds.
 */
package org.bratator.sms.ui;

import android.os.Bundle;

import com.nortator.sms.R;

public class ExpansionPacks extends BaseExpansionPacks
{    
    @Override
    public void onCreate(Bundle savedInstanceState) {    
        super.onCreate(savedInstanceState);        
        
        setTitle(getString(R.string.app_name)+": "+getString(R.string.expansion_packs_title));
  
        addPreferencesFromResource(R.xml.expansion_packs);   
        
        updateInstallStatus();
    }        
      
}
