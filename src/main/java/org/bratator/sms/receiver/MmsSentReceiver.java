package org.bratator.sms.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// TODO skeleton: owned by a feature developer
public class MmsSentReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
}
