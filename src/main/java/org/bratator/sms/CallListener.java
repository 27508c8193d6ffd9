package org.bratator.sms;

import android.telephony.PhoneStateListener;

// TODO skeleton: owned by the issue 6 developer
public class CallListener extends PhoneStateListener
{
    private App app;

    public CallListener(App app)
    {
        this.app = app;
    }
}
