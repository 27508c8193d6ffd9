package org.bratator.sms;

/**
 * A message or setting from the server that can't be used as it is.
 */
public class ValidationException extends Exception
{
    public ValidationException(String message)
    {
        super(message);
    }
}
