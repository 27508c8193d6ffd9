/*
 * Menu entry that computes its label, icon and target on demand instead of using the stored
 * fields; its target is the ExpansionPacks screen.
 */
package org.bratator.sms.ui;

import android.app.Activity;
import android.content.Intent;

import com.nortator.sms.R;

import org.bratator.sms.App;

public class AddCapacityMenuItem extends AppMenuItem
{
    public AddCapacityMenuItem(App app)
    {
        super(app);
    }
    
    @Override
    public String getLabel()
    {
        return app.getString(R.string.add_sms_capacity);
    }
    
    @Override
    public int getIconResource()
    {
        return R.drawable.add_capacity;
    }
    
    @Override
    public Intent getIntent(Activity activity)
    {
        // A new intent is built on each call and bound to whichever activity asks for it.
        return new Intent(activity,ExpansionPacks.class);
    }
}
