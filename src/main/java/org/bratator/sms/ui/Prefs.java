package org.bratator.sms.ui;

// TODO skeleton: owned by the issue 7 developer
public class Prefs extends BasePreferenceActivity
{
}
