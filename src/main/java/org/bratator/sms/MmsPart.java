package org.bratator.sms;

import java.io.IOException;

/**
 * A media file of an outgoing MMS: its type, name and URL, and its data once fetched.
 */
public class MmsPart
{
    private String contentType;
    private String name;
    private String url;
    private byte[] data;

    public MmsPart(App app)
    {
    }

    public String getContentType()
    {
        return contentType;
    }

    public void setContentType(String contentType)
    {
        this.contentType = contentType;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public byte[] getData() throws IOException
    {
        if (data == null)
        {
            throw new IOException("Media file not loaded: " + url);
        }
        return data;
    }

    public void setData(byte[] data)
    {
        this.data = data;
    }
}
