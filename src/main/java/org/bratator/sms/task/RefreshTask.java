package org.bratator.sms.task;

import org.bratator.sms.App;

/**
 * Asks the server for its queued events and sets the internet status from the answer.
 */
public class RefreshTask extends ForwarderTask
{
    public RefreshTask(App app)
    {
        super(app, null, "refresh");
    }
}
