package org.bratator.sms.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// TODO skeleton: owned by the issue 3 developer
public class AuthenticatorService extends Service
{
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
