package org.bratator.sms;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands the telephony process the MMS files in the cache directory, by name: the PDU of a message
 * being sent (send.*.dat) to read, and the file an incoming MMS is downloaded into
 * (download.*.dat) to write.
 */
public class MmsFileProvider extends ContentProvider
{
    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        String name = uri.getLastPathSegment();
        if (uri.getPathSegments().size() == 1 && name.endsWith(".dat"))
        {
            File file = new File(getContext().getCacheDir(), name);
            if (name.startsWith("send.") && "r".equals(mode))
            {
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            }
            if (name.startsWith("download.") && mode.startsWith("w"))
            {
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
            }
        }
        throw new FileNotFoundException("No MMS file " + uri + " to open with mode " + mode);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        return null;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }
}
