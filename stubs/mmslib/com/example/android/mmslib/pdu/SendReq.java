// Stand-in written for this project, replacing the unavailable com.example.android.mmslib library.
package com.example.android.mmslib.pdu;

import com.example.android.mmslib.InvalidHeaderValueException;

/**
 * The headers and body of an m-send-req, as PduComposer encodes them. Unset priority and report
 * headers are left out.
 */
public class SendReq
{
    /** Header values for X-Mms-Priority, X-Mms-Delivery-Report and X-Mms-Read-Report. */
    static final int PRIORITY_LOW = 128, PRIORITY_HIGH = 130, NO = 129;

    EncodedStringValue from;
    EncodedStringValue[] to;
    long date;
    PduBody body;
    long messageSize;
    byte[] messageClass;
    long expiry;
    int priority;
    int deliveryReport;
    int readReport;

    public void setFrom(EncodedStringValue from)
    {
        this.from = from;
    }

    public void setTo(EncodedStringValue[] to)
    {
        this.to = to;
    }

    /** Seconds since the epoch. */
    public void setDate(long date)
    {
        this.date = date;
    }

    public void setBody(PduBody body)
    {
        this.body = body;
    }

    public void setMessageSize(long messageSize)
    {
        this.messageSize = messageSize;
    }

    /** "personal", "advertisement", "informational", "auto" or any other token. */
    public void setMessageClass(byte[] messageClass)
    {
        this.messageClass = messageClass;
    }

    /** Seconds from the time the MMSC receives the message. */
    public void setExpiry(long expiry)
    {
        this.expiry = expiry;
    }

    /** 128 low, 129 normal, 130 high. */
    public void setPriority(int priority) throws InvalidHeaderValueException
    {
        this.priority = check("X-Mms-Priority", priority, PRIORITY_HIGH);
    }

    /** 128 yes, 129 no. */
    public void setDeliveryReport(int deliveryReport) throws InvalidHeaderValueException
    {
        this.deliveryReport = check("X-Mms-Delivery-Report", deliveryReport, NO);
    }

    /** 128 yes, 129 no. */
    public void setReadReport(int readReport) throws InvalidHeaderValueException
    {
        this.readReport = check("X-Mms-Read-Report", readReport, NO);
    }

    private static int check(String header, int value, int max) throws InvalidHeaderValueException
    {
        if (value < PRIORITY_LOW || value > max)
        {
            throw new InvalidHeaderValueException("Invalid " + header + " value " + value);
        }
        return value;
    }
}
