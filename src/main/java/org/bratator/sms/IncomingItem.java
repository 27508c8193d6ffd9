/*
 * Base of every item the inbox forwards: a subclass supplies the ForwarderTask that sends it, and
 * forwardToServer runs that task. It never expires unless a subclass says so. It shows its status
 * from the inbox's forwarding slot and its retry count.
 */
package org.bratator.sms;

import android.content.Intent;

import com.nortator.sms.R;

import org.bratator.sms.receiver.NudgeReceiver;
import org.bratator.sms.task.ForwarderTask;

/**
 * An item that the inbox forwards to the server, one at a time.
 */
public abstract class IncomingItem extends QueuedItem
{
    public IncomingItem(App app)
    {
        super(app);
    }

    protected abstract ForwarderTask getForwarderTask();

    public boolean isExpired()
    {
        return false;
    }

    public void forwardToServer()
    {
        getForwarderTask().execute();
    }

    @Override
    public String getStatusText()
    {
        // Being forwarded takes precedence over having been retried before.
        if (app.inbox.forwardingItem == this)
        {
            return app.getString(R.string.forwarding);
        }
        if (numRetries > 0)
        {
            return app.getString(R.string.retrying_forward);
        }
        return app.getString(R.string.queued_forward);
    }

    /**
     * The item's URI as data keeps each item's retry alarm apart.
     */
    @Override
    protected Intent getRetryIntent()
    {
        Intent intent = new Intent(app, NudgeReceiver.class);
        intent.setData(getUri());
        return intent;
    }
}
