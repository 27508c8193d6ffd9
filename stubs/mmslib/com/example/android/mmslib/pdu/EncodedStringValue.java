// Stand-in written for this project, replacing the unavailable com.example.android.mmslib library.
package com.example.android.mmslib.pdu;

import java.nio.charset.StandardCharsets;

/**
 * A string header value (Encoded-string-value of the MMS encapsulation), kept as UTF-8 bytes.
 */
public class EncodedStringValue
{
    /** IANA MIBenum of UTF-8. */
    static final int UTF_8 = 106;

    final byte[] text;

    public EncodedStringValue(String value)
    {
        text = value.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Wraps each string; null for a null array.
     */
    public static EncodedStringValue[] encodeStrings(String[] values)
    {
        if (values == null)
        {
            return null;
        }
        EncodedStringValue[] encoded = new EncodedStringValue[values.length];
        for (int i = 0; i < values.length; i++)
        {
            encoded[i] = new EncodedStringValue(values[i]);
        }
        return encoded;
    }
}
