/*
 * Incoming MMS built from raw PDUs. readNotification scans a WAP push and, for a notification,
 * returns an item that downloads the message. readPdu reads the retrieved message: it sets sender
 * and subject from the headers and turns each multipart entry into a JSON part with type, name and
 * base64 data, joining the text/plain parts as content. PduReader is a cursor over the bytes that
 * both methods move forward as they decode the header and body encodings. Subject and parts are
 * saved with the base fields and sent as subject and mms_parts.
 */
package org.bratator.sms;

import android.util.Base64;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A downloaded MMS, forwarded with its subject and its parts (type, name and base64 data); its
 * content is the text of its text/plain parts.
 */
public class IncomingMms extends IncomingMessage
{
    /**
     * Header field codes compared with whole octets from next(), so they keep the high bit that
     * marks a well-known field or token.
     */
    private static final int FROM = 0x89, SUBJECT = 0x96, CONTENT_TYPE = 0x84, ADDRESS_PRESENT = 0x80,
        PART_CONTENT_LOCATION = 0x8E, MESSAGE_TYPE = 0x8C, NOTIFICATION_IND = 0x82, CONTENT_LOCATION = 0x83;
    // Well-known parameters (WAP-230 table 38) without their high bit: Charset, Name and Filename (and
    // their version 1.4 forms).
    private static final int PARAM_CHARSET = 0x01, PARAM_NAME = 0x05, PARAM_FILENAME = 0x06, PARAM_NAME_14 = 0x17,
        PARAM_FILENAME_14 = 0x18;
    // Well-known media types (WAP-230 table 40) by their number.
    private static final String[] MEDIA_TYPES = {"*/*", "text/*", "text/html", "text/plain", "text/x-hdml",
        "text/x-ttml", "text/x-vCalendar", "text/x-vCard", "text/vnd.wap.wml", "text/vnd.wap.wmlscript",
        "text/vnd.wap.wta-event", "multipart/*", "multipart/mixed", "multipart/form-data", "multipart/byterantes",
        "multipart/alternative", "application/*", "application/java-vm", "application/x-www-form-urlencoded",
        "application/x-hdmlc", "application/vnd.wap.wmlc", "application/vnd.wap.wmlscriptc",
        "application/vnd.wap.wta-eventc", "application/vnd.wap.uaprof", "application/vnd.wap.wtls-ca-certificate",
        "application/vnd.wap.wtls-user-certificate", "application/x-x509-ca-cert", "application/x-x509-user-cert",
        "image/*", "image/gif", "image/jpeg", "image/tiff", "image/png", "image/vnd.wap.wbmp"};

    /**
     * Null when the PDU has no Subject header.
     */
    private String subject;
    /**
     * One JSON object per body entry, appended by readPdu and saved and sent whole as mms_parts.
     */
    private JSONArray parts = new JSONArray();

    public IncomingMms(App app)
    {
        super(app);
    }

    public IncomingMms(App app, String from, long timestamp)
    {
        super(app, from, "", timestamp);
    }

    @Override
    public String getMessageType()
    {
        return "mms";
    }

    @Override
    public String getTypeId()
    {
        return "mms_in";
    }

    @Override
    public String getDisplayType()
    {
        return "MMS";
    }

    @Override
    protected List<BasicNameValuePair> getExtraParams()
    {
        List<BasicNameValuePair> params = super.getExtraParams();
        params.add(new BasicNameValuePair("subject", subject));
        params.add(new BasicNameValuePair("mms_parts", parts.toString()));
        return params;
    }

    @Override
    public JSONObject getPersistedValues() throws JSONException
    {
        return super.getPersistedValues().put("subject", subject).put("mms_parts", parts);
    }

    @Override
    public void reload(JSONObject json) throws JSONException
    {
        super.reload(json);
        subject = JsonUtils.optString(json, "subject");
        // getJSONArray throws when mms_parts is missing, so such a saved row fails to restore.
        parts = json.getJSONArray("mms_parts");
    }

    /**
     * Reads a retrieved MMS PDU (OMA MMS encapsulation, with the WSP encodings of WAP-230): the From
     * and Subject headers up to Content-Type, then each entry of the multipart body.
     */
    public void readPdu(byte[] pdu) throws JSONException
    {
        PduReader in = new PduReader(pdu);
        while (true)
        {
            // Headers are read in order until Content-Type, which ends the header section; the
            // multipart body follows directly after its value.
            int header = in.next();
            if (header == FROM)
            {
                // The current sender is passed in, so an address the PDU leaves to be inserted
                // keeps the one set at construction.
                from = in.from(from);
            }
            else if (header == SUBJECT)
            {
                subject = in.encodedString();
            }
            else if (header == CONTENT_TYPE)
            {
                in.contentType();
                break;
            }
            else
            {
                in.skipHeader(header);
            }
        }

        StringBuilder text = new StringBuilder();
        // The body starts with a uintvar count of entries. Each entry gives its headers length and
        // data length, then its content type, headers and data.
        for (int count = in.uintvar(); count > 0; count--)
        {
            int headersLength = in.uintvar();
            int dataLength = in.uintvar();
            // The headers length covers the content type as well as the other part headers, so the
            // end is fixed before contentType moves pos.
            int headersEnd = in.pos + headersLength;
            String type = in.contentType();
            while (in.pos < headersEnd)
            {
                int header = in.next();
                // contentType has just reset name, so Content-Location supplies the name only when
                // no Name or Filename parameter set one.
                if (header == PART_CONTENT_LOCATION && in.name == null)
                {
                    in.name = in.text(StandardCharsets.UTF_8);
                }
                else
                {
                    in.skipHeader(header);
                }
            }
            // Data is sliced from headersEnd rather than from pos, and pos jumps past it, so the
            // next entry starts exactly after this one whatever the header loop consumed.
            byte[] data = Arrays.copyOfRange(pdu, headersEnd, headersEnd + dataLength);
            in.pos = headersEnd + dataLength;
            if ("text/plain".equals(type))
            {
                // Decoded with the Charset parameter of this part's content type, or UTF-8 when it
                // has none.
                text.append(new String(data, in.charset));
            }
            parts.put(new JSONObject().put("type", type).put("name", in.name)
                .put("data", Base64.encodeToString(data, Base64.NO_WRAP)));
        }
        content = text.toString();
    }

    /**
     * Reads the PDU of a WAP push: an m-notification-ind gives the item that downloads the MMS from
     * its X-Mms-Content-Location; any other PDU gives null.
     */
    public static PendingIncomingMms readNotification(App app, byte[] pdu, long timestamp)
    {
        PduReader in = new PduReader(pdu);
        boolean notification = false;
        String from = null, contentLocation = null;
        // Every header up to the end is scanned, so the three wanted fields are found wherever
        // they sit.
        while (in.pos < pdu.length)
        {
            int header = in.next();
            if (header == MESSAGE_TYPE)
            {
                // The message type's value is one octet, compared whole with NOTIFICATION_IND.
                notification = in.next() == NOTIFICATION_IND;
            }
            else if (header == FROM)
            {
                // No sender exists yet, so an address left to be inserted gives null.
                from = in.from(null);
            }
            else if (header == CONTENT_LOCATION)
            {
                contentLocation = in.text(StandardCharsets.UTF_8);
            }
            else
            {
                in.skipHeader(header);
            }
        }
        // Without the notification type or a content location there is nothing to download, so
        // null is returned.
        return notification && contentLocation != null ? new PendingIncomingMms(app, from, timestamp, contentLocation) : null;
    }

    private static class PduReader
    {
        private final byte[] pdu;
        /**
         * Shared cursor: every read method advances it, and readPdu also sets it directly to jump
         * to part boundaries.
         */
        int pos = 0;
        // The parameters of the last content type read.
        String name;
        Charset charset;

        PduReader(byte[] pdu)
        {
            this.pdu = pdu;
        }

        int peek()
        {
            // Masking with 0xFF turns Java's signed byte into 0 to 255, so codes such as 0x89
            // compare correctly.
            return pdu[pos] & 0xFF;
        }

        int next()
        {
            return pdu[pos++] & 0xFF;
        }

        int uintvar()
        {
            int value = 0;
            int b;
            do
            {
                b = next();
                // Seven bits per octet, most significant first, continuing while the top bit is
                // set; for example, 0x81 0x05 gives (1 << 7) | 5 = 133.
                value = (value << 7) | (b & 0x7F);
            }
            while ((b & 0x80) != 0);
            return value;
        }

        /** Value-length: a Short-length, or Length-quote 31 and a uintvar; gives where the value ends. */
        int valueEnd()
        {
            int length = next();
            // Octets 0 to 30 are the length itself, while 31 quotes a uintvar length; for example,
            // 31 0x81 0x05 means 133 octets follow.
            if (length == 31)
            {
                length = uintvar();
            }
            return pos + length;
        }

        /** Integer-value: a Short-integer, or a Long-integer of Short-length octets. */
        long integer()
        {
            // A Short-integer has its top bit set and carries seven bits, so 0x83 gives 3.
            // Otherwise the octet counts the big-endian bytes that follow, so 0x02 0x01 0x00 gives
            // 256.
            if (peek() >= 0x80)
            {
                return next() & 0x7F;
            }
            long value = 0;
            for (int length = next(); length > 0; length--)
            {
                value = (value << 8) | next();
            }
            return value;
        }

        /** Text-string or Quoted-string, up to its NUL. */
        String text(Charset charset)
        {
            // A leading quote octet, 0x7F or a double quote, is dropped before the text.
            if (peek() == 0x7F || peek() == '"')
            {
                pos++;
            }
            int start = pos;
            while (pdu[pos] != 0)
            {
                pos++;
            }
            // The length is taken before pos++ moves past the NUL, so the terminator is consumed
            // but not included in the string.
            return new String(pdu, start, pos++ - start, charset);
        }

        /** Encoded-string-value: a Text-string, or Value-length Char-set Text-string. */
        String encodedString()
        {
            // An octet of 32 or more starts plain text; a lower one is a Value-length before the
            // charset and text.
            if (peek() >= 32)
            {
                return text(StandardCharsets.UTF_8);
            }
            int end = valueEnd();
            String value = text(charset((int) integer()));
            // Jumping to end skips anything left after the NUL inside the declared length.
            pos = end;
            return value;
        }

        /** From-value: Value-length, then an address (without its /TYPE suffix), or the one given when it is to be inserted. */
        String from(String current)
        {
            int end = valueEnd();
            // Only ADDRESS_PRESENT is followed by an address; the other token keeps current.
            // Everything from /TYPE= onward is stripped, leaving the bare address.
            String address = next() == ADDRESS_PRESENT ? encodedString().replaceFirst("/TYPE=.*$", "") : current;
            pos = end;
            return address;
        }

        /** Any value: length-prefixed, text, or a single Short-integer octet. */
        void skipValue()
        {
            // The first octet tells the form: below 32 a Value-length, up to 127 text, and from
            // 128 a one-octet Short-integer.
            if (peek() < 32)
            {
                pos = valueEnd();
            }
            else if (peek() < 0x80)
            {
                text(StandardCharsets.UTF_8);
            }
            else
            {
                pos++;
            }
        }

        /** The rest of a header whose first octet was read: a well-known field's value, or an application header. */
        void skipHeader(int first)
        {
            if (first < 0x80)
            {
                // An application header starts with its textual name, whose first octet was
                // already consumed, so pos steps back before reading the name. A value follows in
                // either case.
                pos--;
                text(StandardCharsets.UTF_8);
            }
            skipValue();
        }

        /** Content-type: a well-known or textual media type, with parameters in the general form. */
        String contentType()
        {
            // Parameters are reset first, so a type without them leaves name null and charset
            // UTF-8.
            name = null;
            charset = StandardCharsets.UTF_8;
            // An octet of 32 or more is the Constrained-media form: a bare type with no length and
            // no parameters.
            if (peek() >= 32)
            {
                return mediaType();
            }
            int end = valueEnd();
            String type = mediaType();
            while (pos < end)
            {
                int param = next();
                // A parameter below 0x80 is untyped, a text name followed by a value, and both are
                // skipped.
                if (param < 0x80)
                {
                    pos--;
                    text(StandardCharsets.UTF_8);
                    skipValue();
                    continue;
                }
                param &= 0x7F;
                if (param == PARAM_CHARSET)
                {
                    charset = charset((int) integer());
                }
                else if (param == PARAM_NAME || param == PARAM_FILENAME || param == PARAM_NAME_14
                    || param == PARAM_FILENAME_14)
                {
                    name = text(StandardCharsets.UTF_8);
                }
                else
                {
                    skipValue();
                }
            }
            // Ending at end skips any bytes the parameter loop left unread.
            pos = end;
            return type;
        }

        String mediaType()
        {
            // Text is read from 32 to 127. Otherwise a numeric code indexes MEDIA_TYPES, so 0x83
            // gives text/plain, and codes past the table become application/octet-stream.
            if (peek() >= 32 && peek() < 0x80)
            {
                return text(StandardCharsets.UTF_8);
            }
            int code = (int) integer();
            return code < MEDIA_TYPES.length ? MEDIA_TYPES[code] : "application/octet-stream";
        }

        /** A charset by its IANA MIBenum; UTF-8 for 106 and for any other. */
        static Charset charset(int mib)
        {
            if (mib == 3)
            {
                return StandardCharsets.US_ASCII;
            }
            if (mib == 4)
            {
                return StandardCharsets.ISO_8859_1;
            }
            if (mib == 1000)
            {
                return StandardCharsets.UTF_16BE;
            }
            return mib == 1015 ? StandardCharsets.UTF_16 : StandardCharsets.UTF_8;
        }
    }
}
