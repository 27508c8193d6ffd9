package org.bratator.sms;

// TODO skeleton: owned by the issue 4 developer
public class DatabaseHelper
{
    private App app;

    public DatabaseHelper(App app)
    {
        this.app = app;
    }

    public void restorePendingItems()
    {
    }
}
