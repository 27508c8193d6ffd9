package org.bratator.sms;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.telecom.TelecomManager;

/**
 * Outgoing voice call: placed when sent, hung up after the hang-up delay, then reported as sent.
 * Hanging up needs Android 9 and the permission to answer calls.
 */
public class OutgoingCall extends OutgoingMessage
{
    public OutgoingCall(App app)
    {
        super(app);
    }

    @Override
    public String getMessageType()
    {
        return "call";
    }

    @Override
    public void validate() throws ValidationException
    {
        super.validate();

        if (app.isPermissionMissing(Manifest.permission.CALL_PHONE))
        {
            throw new ValidationException("App does not have permission to make phone calls");
        }
    }

    /**
     * The call is reported only after it is hung up.
     */
    @Override
    public int getSendTimeout()
    {
        return app.getOutgoingCallHangupDelay() + super.getSendTimeout();
    }

    @Override
    public void send(ScheduleInfo info)
    {
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", getTo(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try
        {
            app.startActivity(intent);
        }
        catch (SecurityException | ActivityNotFoundException ex)
        {
            app.log("Error placing call: " + ex.getMessage());
            app.outbox.messageFailed(this, ex.getMessage(), false);
            return;
        }

        int delay = app.getOutgoingCallHangupDelay();
        app.log("Calling " + getTo() + ", hanging up in " + delay / 1000 + " s", 0);
        app.getMainThreadHandler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                hangUp();
            }
        }, delay);
    }

    private void hangUp()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !app.isPermissionMissing(Manifest.permission.ANSWER_PHONE_CALLS))
        {
            TelecomManager telecomManager = (TelecomManager) app.getSystemService(Context.TELECOM_SERVICE);
            if (!telecomManager.endCall())
            {
                app.log("Call to " + getTo() + " had already ended", 0);
            }
        }
        else
        {
            app.log("Can't hang up the call to " + getTo() + ": needs Android 9 and permission to answer calls");
        }
        app.outbox.messageSent(this);
    }

    @Override
    public String getTypeId()
    {
        return "call_out";
    }

    @Override
    public String getDisplayType()
    {
        return "Call";
    }
}
