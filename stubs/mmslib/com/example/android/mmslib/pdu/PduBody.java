// Stand-in written for this project, replacing the unavailable com.example.android.mmslib library.
package com.example.android.mmslib.pdu;

import java.util.ArrayList;
import java.util.List;

/**
 * The ordered parts of a multipart message body.
 */
public class PduBody
{
    final List<PduPart> parts = new ArrayList<PduPart>();

    public boolean addPart(PduPart part)
    {
        return parts.add(part);
    }

    public void addPart(int index, PduPart part)
    {
        parts.add(index, part);
    }
}
