// Stand-in written for this project, replacing the unavailable com.example.android.mmslib library.
package com.example.android.mmslib.pdu;

/**
 * One entry of a multipart message body: its content headers and data.
 */
public class PduPart
{
    /** 0 when no charset parameter is written. */
    int charset;
    byte[] contentType;
    byte[] contentLocation;
    byte[] contentId;
    byte[] name;
    byte[] data;

    public void setCharset(int charset)
    {
        this.charset = charset;
    }

    public void setContentType(byte[] contentType)
    {
        this.contentType = contentType;
    }

    public void setContentLocation(byte[] contentLocation)
    {
        this.contentLocation = contentLocation;
    }

    public void setContentId(byte[] contentId)
    {
        this.contentId = contentId;
    }

    public void setName(byte[] name)
    {
        this.name = name;
    }

    public void setData(byte[] data)
    {
        this.data = data;
    }

    public byte[] getData()
    {
        return data;
    }
}
