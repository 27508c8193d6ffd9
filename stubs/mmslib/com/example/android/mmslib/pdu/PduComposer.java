// Stand-in written for this project, replacing the unavailable com.example.android.mmslib library.
package com.example.android.mmslib.pdu;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * Encodes a SendReq as a binary m-send-req PDU (OMA MMS encapsulation 1.2, with the WSP encodings of
 * WAP-230): the headers in the order the specification gives, then the multipart/related body.
 */
public class PduComposer
{
    private static final int MESSAGE_TYPE = 0x8C, TRANSACTION_ID = 0x98, MMS_VERSION = 0x8D, DATE = 0x85,
        FROM = 0x89, TO = 0x97, MESSAGE_CLASS = 0x8A, EXPIRY = 0x88, PRIORITY = 0x8F, DELIVERY_REPORT = 0x86,
        READ_REPORT = 0x90, MESSAGE_SIZE = 0x8E, CONTENT_TYPE = 0x84;
    private static final int M_SEND_REQ = 0x80, VERSION_1_2 = 0x92, ADDRESS_PRESENT = 0x80, INSERT_ADDRESS = 0x81,
        RELATIVE = 0x81, MULTIPART_RELATED = 0xB3;
    // Well-known parameters and part headers, as short integers.
    private static final int PARAM_CHARSET = 0x81, PARAM_NAME = 0x85, PARAM_TYPE = 0x89, PARAM_START = 0x8A,
        PART_CONTENT_LOCATION = 0x8E, PART_CONTENT_ID = 0xC0;
    private static final List<String> MESSAGE_CLASSES =
        Arrays.asList("personal", "advertisement", "informational", "auto");
    private static final String SMIL = "application/smil";

    private final SendReq req;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /** The context is not needed to encode a PDU. */
    public PduComposer(Context context, SendReq req)
    {
        this.req = req;
    }

    public byte[] make()
    {
        out.reset();
        out.write(MESSAGE_TYPE);
        out.write(M_SEND_REQ);
        out.write(TRANSACTION_ID);
        writeText(out, ("T" + Long.toHexString(System.currentTimeMillis())
            + Integer.toHexString(new Random().nextInt() & 0xFFFFFF)).getBytes(StandardCharsets.US_ASCII));
        out.write(MMS_VERSION);
        out.write(VERSION_1_2);
        out.write(DATE);
        writeLong(out, req.date);

        out.write(FROM);
        ByteArrayOutputStream from = new ByteArrayOutputStream();
        if (req.from != null)
        {
            from.write(ADDRESS_PRESENT);
            writeEncodedString(from, address(req.from));
        }
        else
        {
            from.write(INSERT_ADDRESS);
        }
        writeValue(out, from);

        for (EncodedStringValue to : req.to)
        {
            out.write(TO);
            writeEncodedString(out, address(to));
        }
        out.write(MESSAGE_CLASS);
        int index = MESSAGE_CLASSES.indexOf(new String(req.messageClass, StandardCharsets.US_ASCII));
        if (index >= 0)
        {
            out.write(0x80 + index);
        }
        else
        {
            writeText(out, req.messageClass);
        }
        out.write(EXPIRY);
        ByteArrayOutputStream expiry = new ByteArrayOutputStream();
        expiry.write(RELATIVE);
        writeLong(expiry, req.expiry);
        writeValue(out, expiry);
        writeOctetHeader(PRIORITY, req.priority);
        writeOctetHeader(DELIVERY_REPORT, req.deliveryReport);
        writeOctetHeader(READ_REPORT, req.readReport);
        out.write(MESSAGE_SIZE);
        writeLong(out, req.messageSize);

        List<PduPart> parts = req.body.parts;
        out.write(CONTENT_TYPE);
        ByteArrayOutputStream type = new ByteArrayOutputStream();
        type.write(MULTIPART_RELATED);
        PduPart first = parts.isEmpty() ? null : parts.get(0);
        if (first != null && first.contentType != null && SMIL.equals(new String(first.contentType, StandardCharsets.US_ASCII))
            && first.contentId != null)
        {
            type.write(PARAM_START);
            writeText(type, angleBracketed(first.contentId));
            type.write(PARAM_TYPE);
            writeText(type, SMIL.getBytes(StandardCharsets.US_ASCII));
        }
        writeValue(out, type);

        writeUintvar(out, parts.size());
        for (PduPart part : parts)
        {
            writePart(part);
        }
        return out.toByteArray();
    }

    /**
     * A multipart entry: headers length, data length, content type with its parameters, the
     * Content-Location and Content-ID headers, then the data.
     */
    private void writePart(PduPart part)
    {
        ByteArrayOutputStream headers = new ByteArrayOutputStream();
        ByteArrayOutputStream type = new ByteArrayOutputStream();
        writeText(type, part.contentType != null ? part.contentType
            : "application/octet-stream".getBytes(StandardCharsets.US_ASCII));
        if (part.charset != 0)
        {
            type.write(PARAM_CHARSET);
            writeInteger(type, part.charset);
        }
        if (part.name != null)
        {
            type.write(PARAM_NAME);
            writeText(type, part.name);
        }
        writeValue(headers, type);
        if (part.contentLocation != null)
        {
            headers.write(PART_CONTENT_LOCATION);
            writeText(headers, part.contentLocation);
        }
        if (part.contentId != null)
        {
            headers.write(PART_CONTENT_ID);
            headers.write('"');
            writeText(headers, angleBracketed(part.contentId));
        }
        byte[] data = part.data != null ? part.data : new byte[0];
        writeUintvar(out, headers.size());
        writeUintvar(out, data.length);
        out.write(headers.toByteArray(), 0, headers.size());
        out.write(data, 0, data.length);
    }

    private void writeOctetHeader(int header, int value)
    {
        if (value != 0)
        {
            out.write(header);
            out.write(value);
        }
    }

    /** A phone number gets the "/TYPE=PLMN" suffix; an e-mail or already typed address is kept. */
    private static byte[] address(EncodedStringValue value)
    {
        String address = new String(value.text, StandardCharsets.UTF_8);
        String number = address.replaceAll("[\\s()]", "");
        if (!address.contains("/TYPE=") && number.matches("\\+?[0-9.\\-]+"))
        {
            address = number + "/TYPE=PLMN";
        }
        return address.getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] angleBracketed(byte[] id)
    {
        String text = new String(id, StandardCharsets.UTF_8);
        return (text.startsWith("<") ? text : "<" + text + ">").getBytes(StandardCharsets.UTF_8);
    }

    /** Text-string: a Quote octet when the first octet has its high bit set, the text, then NUL. */
    private static void writeText(ByteArrayOutputStream to, byte[] text)
    {
        if (text.length > 0 && (text[0] & 0x80) != 0)
        {
            to.write(0x7F);
        }
        to.write(text, 0, text.length);
        to.write(0);
    }

    /** Encoded-string-value: plain Text-string for US-ASCII, else Value-length UTF-8 Text-string. */
    private static void writeEncodedString(ByteArrayOutputStream to, byte[] text)
    {
        for (byte b : text)
        {
            if ((b & 0x80) != 0)
            {
                ByteArrayOutputStream value = new ByteArrayOutputStream();
                writeInteger(value, EncodedStringValue.UTF_8);
                writeText(value, text);
                writeValue(to, value);
                return;
            }
        }
        writeText(to, text);
    }

    /** Integer-value: Short-integer below 128, else Long-integer. */
    private static void writeInteger(ByteArrayOutputStream to, long value)
    {
        if (value < 0x80)
        {
            to.write(0x80 | (int) value);
        }
        else
        {
            writeLong(to, value);
        }
    }

    /** Long-integer: Short-length octet count, then the value big-endian in that many octets. */
    private static void writeLong(ByteArrayOutputStream to, long value)
    {
        int count = 1;
        while (count < 8 && (value >>> (8 * count)) != 0)
        {
            count++;
        }
        to.write(count);
        for (int i = count - 1; i >= 0; i--)
        {
            to.write((int) (value >>> (8 * i)) & 0xFF);
        }
    }

    /** Value-length (Short-length up to 30, else Length-quote 31 and a uintvar) followed by the value. */
    private static void writeValue(ByteArrayOutputStream to, ByteArrayOutputStream value)
    {
        if (value.size() <= 30)
        {
            to.write(value.size());
        }
        else
        {
            to.write(31);
            writeUintvar(to, value.size());
        }
        to.write(value.toByteArray(), 0, value.size());
    }

    /** Uintvar: 7 bits an octet, most significant first, the high bit set on all but the last. */
    private static void writeUintvar(ByteArrayOutputStream to, long value)
    {
        int shift = 0;
        while ((value >>> (shift + 7)) != 0)
        {
            shift += 7;
        }
        for (; shift > 0; shift -= 7)
        {
            to.write(0x80 | (int) (value >>> shift) & 0x7F);
        }
        to.write((int) value & 0x7F);
    }
}
