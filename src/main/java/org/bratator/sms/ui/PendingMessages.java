package org.bratator.sms.ui;

// TODO skeleton: owned by the issue 4 developer
public class PendingMessages extends BaseActivity
{
}
