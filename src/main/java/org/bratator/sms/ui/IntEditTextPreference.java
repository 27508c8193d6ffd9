/*
 * Stores the value this text preference edits as an int in shared preferences. Typed text is
 * parsed into an int before saving, and a value saved earlier as a string is still read.
 */
package org.bratator.sms.ui;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/** EditText preference that knows how to save integers. */
public class IntEditTextPreference extends EditTextPreference {

    public IntEditTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public IntEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IntEditTextPreference(Context context) {
        super(context);
    }

    /**
     * Reads the value as an int with default 0 and returns it as text, so a missing value shows
     * "0", not defaultReturnValue. If the stored value is a string, the ClassCastException path
     * returns that string.
     */
    @Override
    protected String getPersistedString(String defaultReturnValue) {
    	try {
    		return String.valueOf(super.getPersistedInt(0));
    	}
    	catch (ClassCastException e)
    	{
    		return super.getPersistedString(defaultReturnValue);
    	}
    }

    /**
     * A value stored as a string is parsed as a fallback, for example "42" gives 42. Text that is
     * not a number, such as "abc", gives defaultReturnValue.
     */
    @Override
    protected int getPersistedInt(int defaultReturnValue) {
    	try
    	{
    		return super.getPersistedInt(defaultReturnValue);
    	}
    	catch (ClassCastException e)
    	{
    		try
    		{
    			return Integer.parseInt(super.getPersistedString(""+defaultReturnValue));
    		}
    		catch (NumberFormatException nfe)
    		{
    			return defaultReturnValue;
    		}
    	}
    }

    @Override
    protected boolean persistString(String value) {
    	try
    	{
    		// "15" is stored as the int 15. Text that does not parse, including an empty string,
    		// goes to persistString(null).
    		return persistInt(Integer.parseInt(value));
    	}
    	catch (NumberFormatException e)
    	{
    		return super.persistString(null);
    	}
    }
}
