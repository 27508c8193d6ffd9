// Stand-in written for this project, replacing the unavailable com.example.android.mmslib library.
package com.example.android.mmslib;

/**
 * Thrown when a PDU header is given a value outside the range the MMS encapsulation allows.
 */
public class InvalidHeaderValueException extends Exception
{
    public InvalidHeaderValueException(String message)
    {
        super(message);
    }
}
