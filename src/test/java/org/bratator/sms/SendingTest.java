/*
 * Drives the app's outgoing paths end to end under Robolectric. Each test hands the app a send
 * event as the server would. It then plays the device's part by firing sent PendingIntents,
 * answering the held USSD callback or advancing the main looper. Finally it reads the status the
 * app posted back. The nested shadows replace the telephony and telecom calls, and their static
 * fields carry state from the app's call to the test. setUp links a fresh account first, so each
 * test's posts are told apart by phone id.
 */
package org.bratator.sms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Telephony;
import android.telecom.TelecomManager;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.io.IOUtils;
import org.bratator.sms.service.HeadlessSmsSendService;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowTelephonyManager;

/**
 * SMS, MMS, USSD and calls sent for the server, and the rules they rest on.
 */
@Config(shadows = {SendingTest.DeviceTelephony.class, SendingTest.DeviceTelecom.class})
public class SendingTest extends TestBase
{
    /**
     * The device's telephony service names the subscription that SMS go out on. Set for all tests in
     * robolectric.properties, as SmsManager.getDefault() is one object for the whole run.
     */
    @Implements(SmsManager.class)
    public static class DeviceSms extends ShadowSmsManager
    {
        /**
         * Reports subscription 1 to every caller.
         */
        @Implementation
        protected int getSubscriptionId()
        {
            return 1;
        }
    }

    /** The device's part in a USSD request: it keeps the request until the test answers it. */
    @Implements(TelephonyManager.class)
    public static class DeviceTelephony extends ShadowTelephonyManager
    {
        /**
         * Holds only the latest request's callback, since each new request replaces it. A test
         * must answer one request before sending the next.
         */
        static TelephonyManager.UssdResponseCallback callback;

        @Implementation
        protected void sendUssdRequest(String request, TelephonyManager.UssdResponseCallback callback, Handler handler)
        {
            // Nothing is sent and no answer comes until the test calls this callback itself.
            DeviceTelephony.callback = callback;
        }
    }

    // Counts hang-ups instead of ending any call, so the hang-up delay can be measured against the
    // looper clock.
    @Implements(TelecomManager.class)
    public static class DeviceTelecom extends ShadowTelecomManager
    {
        /**
         * Static and shared by all tests, so a test resets it to 0 before counting.
         */
        static int callsEnded;

        @Implementation
        @Override
        public boolean endCall()
        {
            callsEnded++;
            return true;
        }
    }

    // Shadow of the single default SmsManager, which keeps the last params of each kind of send.
    private ShadowSmsManager sms;

    @Before
    public void setUp() throws Exception
    {
        configure();
        // Zero delays let a message go out as soon as its event is handled, so tests need not run
        // the clock through a wait.
        app.saveStringSetting("send_delay", "0");
        app.saveStringSetting("send_delay_error", "0");
        sms = shadowOf(SmsManager.getDefault());
        // The SmsManager shadow outlives each test, so last params from an earlier test are
        // cleared before this one reads any.
        sms.clearLastSentTextMessageParams();
        sms.clearLastSentMultipartTextMessageParams();
        sms.clearLastSentMultimediaMessageParams();
    }

    // Builds one send event in the shape the app reads from the server and hands it over as if it
    // came from a poll. putOpt adds the extra field only when key and value are both non-null, so
    // null, null sends a plain message. The main looper is then idled so work the event posted
    // runs before the caller checks.
    private void serverSends(String id, String type, String to, String content, String key, Object value) throws Exception
    {
        JSONObject message = new JSONObject().put("id", id).put("message_type", type).put("to_number", to)
            .put("content", content).putOpt(key, value);
        JSONObject event = new JSONObject().put("id", 1).put("type", "send").put("message", message);
        app.getJsonUtils().processEventsWithAck(new JSONObject().put("events", new JSONArray().put(event)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The last send status the server was told for a message: "sent" or "failed: error". */
    private String status(String id)
    {
        // Later posts overwrite earlier ones, so the result is the newest status, or null if none
        // was posted for the id. Status failed with error No service gives failed: No service; a
        // null or empty error adds nothing.
        String status = null;
        for (Map<String, String> post : posts("send_status"))
        {
            if (id.equals(post.get("id")))
            {
                String error = post.get("error");
                status = post.get("status") + (error == null || error.isEmpty() ? "" : ": " + error);
            }
        }
        return status;
    }

    private void waitForStatus(String id, String status)
    {
        waitFor(() -> status.equals(status(id)));
    }

    // SMS

    @Test
    public void serverSmsIsSentReportedAndSaved() throws Exception
    {
        serverSends("s1", "sms", "+15550001", "Hello", null, null);
        // Only the last single-part send is kept, so this is the message just sent.
        ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
        assertEquals("+15550001", sent.getDestinationAddress());
        assertEquals("Hello", sent.getText());

        // Plays the radio's report: RESULT_OK on the sent intent is what the app must report as
        // sent.
        sent.getSentIntent().send(app, Activity.RESULT_OK, null);
        waitForStatus("s1", "sent");

        // The sent-box insert is only waited for after the services the app started have been run
        // by hand. The content resolver shadow records each insert with its uri and values.
        runStartedServices();
        waitFor(() -> shadowOf(app.getContentResolver()).getInsertStatements().stream().anyMatch(insert ->
            insert.getUri().equals(Telephony.Sms.Sent.CONTENT_URI)
            && "Hello".equals(insert.getContentValues().getAsString(Telephony.Sms.BODY))
            && "+15550001".equals(insert.getContentValues().getAsString(Telephony.Sms.ADDRESS))));
    }

    @Test
    public void headlessSmsIsSentInPartsAndOtherSchemesRefused() throws Exception
    {
        // The string is 16 characters, so 13 copies make 208, more than one SMS holds. That forces
        // a multipart send, and the test expects exactly 2 parts that join back to the body.
        String body = "A long message. ".repeat(13);
        Intent intent = new Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, Uri.parse("smsto:5550002"));
        // handleIntent runs the service's work on this thread, so the send has happened when it
        // returns.
        Robolectric.buildIntentService(HeadlessSmsSendService.class, intent.putExtra(Intent.EXTRA_TEXT, body))
            .create().handleIntent();
        ShadowSmsManager.TextMultipartParams sent = sms.getLastSentMultipartTextMessageParams();
        assertEquals("5550002", sent.getDestinationAddress());
        assertEquals(2, sent.getParts().size());
        assertEquals(body, String.join("", sent.getParts()));

        // the message is sent once both parts are
        sent.getSentIntents().get(0).send(app, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        // One part reported still leaves the message in the outbox.
        assertEquals(1, app.outbox.getItems().size());
        sent.getSentIntents().get(1).send(app, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.outbox.getItems().isEmpty());

        // A mailto uri must be logged as an unsupported scheme and must leave the outbox empty.
        Robolectric.buildIntentService(HeadlessSmsSendService.class,
            new Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, Uri.parse("mailto:a@b.example"))).create().handleIntent();
        assertTrue(app.getLogLines().stream().anyMatch(line -> line.contains("Unsupported headless SMS scheme: data = mailto")));
        assertTrue(app.outbox.getItems().isEmpty());
    }

    @Test
    public void failedSmsIsRetriedThenReported() throws Exception
    {
        // With one retry allowed, the first failure must requeue the message and the second must
        // fail it.
        app.saveStringSetting("send_retries", "1");
        serverSends("s3", "sms", "5550003", "Retry me", null, null);
        sms.getLastSentTextMessageParams().getSentIntent().send(app, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, app.outbox.getItems().size());
        // Cleared so the reads below get the retry's params, not the first attempt's.
        sms.clearLastSentTextMessageParams();

        // the retry alarm wakes the outbox, which sends the message again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // 31 seconds of looper time are run first, then only ELAPSED_REALTIME_WAKEUP alarms are
        // fired. The list is copied because firing an alarm can change the scheduled list while it
        // is walked.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : new ArrayList<>(alarms.getScheduledAlarms()))
        {
            if (alarm.getType() == AlarmManager.ELAPSED_REALTIME_WAKEUP)
            {
                alarms.fireAlarm(alarm);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // A different error on the retry tells the final report apart from the first failure: the
        // status must carry No service.
        sms.getLastSentTextMessageParams().getSentIntent().send(app, SmsManager.RESULT_ERROR_NO_SERVICE, null);
        waitForStatus("s3", "failed: No service");
    }

    // MMS

    /** The MMS that SmsManager was last given, read back through the app's file provider. */
    private byte[] sentPdu() throws Exception
    {
        // The app hands SmsManager a content uri rather than bytes. The PDU is therefore read back
        // through the content resolver, which needs the provider registered by the test.
        Uri uri = sms.getLastSentMultimediaMessageParams().getContentUri();
        return IOUtils.toByteArray(app.getContentResolver().openInputStream(uri));
    }

    /**
     * Decodes an m-send-req: "to" and, for each part, its content type and data.
     */
    private static List<Object> decodePdu(byte[] pdu)
    {
        // The result holds the text after each 0x97 header, then each part's content type string
        // followed by its data bytes. Text after 0x98 is read only to step over it. The first two
        // octets must hold fixed values before any header is read.
        List<Object> fields = new ArrayList<Object>();
        assertEquals(0x8C, pdu[0] & 0xFF);
        assertEquals(0x80, pdu[1] & 0xFF);
        // A one-element array lets text and uintvar advance the shared read position.
        int[] i = {0};
        // Headers are read until a 0x84 octet, and every header before it must be one the loop
        // knows how to skip.
        while ((pdu[i[0]] & 0xFF) != 0x84)
        {
            int header = pdu[i[0]++] & 0xFF;
            if (header == 0x98 || header == 0x97)
            {
                String text = text(pdu, i);
                if (header == 0x97)
                {
                    fields.add(text);
                }
            }
            else
            {
                // long integers and short value lengths skip their length; the rest are one octet
                i[0] += header == 0x85 || header == 0x8E || header == 0x89 || header == 0x88 ? (pdu[i[0]] + 1) : 1;
            }
        }
        // Steps over the 0x84 octet, the length octet after it and that many value octets. A
        // length of 20 moves the position 22 octets, leaving it at the part count.
        i[0] += pdu[i[0] + 1] + 2;
        long count = uintvar(pdu, i);
        for (int part = 0; part < count; part++)
        {
            // Each part begins with its header length and data length as uintvars, and its data
            // starts headerLength octets after them.
            int headerLength = (int) uintvar(pdu, i);
            int dataLength = (int) uintvar(pdu, i);
            int data = i[0] + headerLength;
            // Skips the octet before the content type so the type is read as a zero-ended string.
            // The rest of the part header is never parsed.
            i[0]++;
            fields.add(text(pdu, i));
            fields.add(java.util.Arrays.copyOfRange(pdu, data, data + dataLength));
            // Jumps from wherever header reading stopped to just past the data, so the next part
            // starts in the right place.
            i[0] = data + dataLength;
        }
        return fields;
    }

    private static String text(byte[] pdu, int[] i)
    {
        // Reads up to and past the next zero octet and leaves the position after it. For a, b, 0
        // starting at 0 it returns ab and leaves the position at 3. Bytes are decoded with the
        // platform default charset.
        int start = i[0];
        while (pdu[i[0]++] != 0)
        {
        }
        return new String(pdu, start, i[0] - start - 1);
    }

    private static long uintvar(byte[] pdu, int[] i)
    {
        // Seven value bits per octet, most significant first, with the top bit set on every octet
        // but the last. For example, 0x81 0x00 gives 1 << 7 | 0 = 128.
        long value = 0;
        int octet;
        do
        {
            octet = pdu[i[0]++] & 0xFF;
            value = (value << 7) | (octet & 0x7F);
        }
        while ((octet & 0x80) != 0);
        return value;
    }

    private static byte[] image(int width, int height, Bitmap.CompressFormat format)
    {
        // Seeded noise is the same on every run and compresses poorly, so a PNG of it stays large.
        // Both bounds are negative ints, so every pixel has full alpha.
        int[] pixels = new Random(1).ints(width * height, 0xFF000000, 0xFFFFFFFF).toArray();
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless and ignores the quality value, so the served bytes are exactly what the
        // PDU must carry.
        bitmap.compress(format, 100, out);
        return out.toByteArray();
    }

    private static JSONArray media(String url) throws Exception
    {
        return new JSONArray().put(new JSONObject().put("url", url).put("filename", "pic"));
    }

    @Test
    public void mmsMediaIsFetchedComposedSentAndReported() throws Exception
    {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        // Registers the provider under the authority the app's MMS uris use, so the content
        // resolver can open the PDU file.
        Robolectric.setupContentProvider(MmsFileProvider.class, "com.nortator.sms.mms");
        byte[] png = image(20, 10, Bitmap.CompressFormat.PNG);
        server.serveMedia("/media/small.png", "image/png", png);
        serverSends("m1", "mms", "+15550004", "Look", "media", media(server.url() + "/media/small.png"));
        waitFor(() -> sms.getLastSentMultimediaMessageParams() != null);

        // The to address is at index 0. With text present, the parts follow in order: SMIL at 1
        // and 2, the text at 3 and 4, then the media at 5 and 6.
        List<Object> pdu = decodePdu(sentPdu());
        // The to address carries a /TYPE=PLMN suffix after the number.
        assertEquals("+15550004/TYPE=PLMN", pdu.get(0));
        assertEquals("application/smil", pdu.get(1));
        assertTrue(new String((byte[]) pdu.get(2)).contains("<region height=\"100%\" id=\"Text\" left=\"0%\""));
        assertEquals("text/plain", pdu.get(3));
        assertEquals("Look", new String((byte[]) pdu.get(4)));
        assertEquals("image/png", pdu.get(5));
        assertArrayEquals(png, (byte[]) pdu.get(6));

        String file = sms.getLastSentMultimediaMessageParams().getContentUri().getLastPathSegment();
        sms.getLastSentMultimediaMessageParams().getSentIntent().send(app, Activity.RESULT_OK, null);
        waitForStatus("m1", "sent");
        // Once the message is sent, the PDU file named by the uri's last segment must be gone from
        // the cache directory.
        assertFalse(new File(app.getCacheDir(), file).exists());
    }

    @Test
    public void mmsImageShrunkAndCachedAndFailedFetchFails() throws Exception
    {
        shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS);
        Robolectric.setupContentProvider(MmsFileProvider.class, "com.nortator.sms.mms");
        // The cap is 20 kb, while 300 by 200 pixels of noise as PNG is far larger, so the image
        // must be re-encoded. The check below allows at most 20000 bytes.
        app.saveStringSetting("max_mms_file_size_kb", "20");
        server.serveMedia("/media/big.png", "image/png", image(300, 200, Bitmap.CompressFormat.PNG));
        for (String id : new String[] {"m2", "m3"})
        {
            sms.clearLastSentMultimediaMessageParams();
            // No text is sent here, so the media is the first part after SMIL, at indexes 3 and 4.
            serverSends(id, "mms", "5550005", null, "media", media(server.url() + "/media/big.png"));
            waitFor(() -> sms.getLastSentMultimediaMessageParams() != null);
            List<Object> pdu = decodePdu(sentPdu());
            // The shrunk image goes out as JPEG, not as the served PNG.
            assertEquals("image/jpeg", pdu.get(3));
            assertTrue(((byte[]) pdu.get(4)).length <= 20000);
            sms.getLastSentMultimediaMessageParams().getSentIntent().send(app, Activity.RESULT_OK, null);
            waitForStatus(id, "sent");
        }
        // Two messages with the same url caused one fetch, so the second used the cached copy.
        assertEquals(1, server.mediaRequests("/media/big.png"));

        serverSends("m4", "mms", "5550005", "Gone", "media", media(server.url() + "/media/missing.png"));
        // A path the server does not serve must fail the message with the download error.
        waitForStatus("m4", "failed: Error downloading media file");
    }

    // USSD

    @Test
    public void ussdReplyIsForwardedAndFailuresFail() throws Exception
    {
        // The permission is granted first and revoked at the end to check the refusal.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        serverSends("u1", "ussd", "*100#", null, null, null);
        // Answers the request that DeviceTelephony is holding. The reply must reach the server as
        // an incoming ussd message from the code dialled.
        DeviceTelephony.callback.onReceiveUssdResponse(telephony, "*100#", "Balance: 5.00");
        waitForStatus("u1", "sent");
        waitFor(() -> posts("incoming_message").stream().anyMatch(post -> "ussd".equals(post.get("message_type"))
            && "*100#".equals(post.get("from")) && "Balance: 5.00".equals(post.get("content"))));

        serverSends("u2", "ussd", "*101#", null, null, null);
        // A network failure from the device must be reported with its own error text.
        DeviceTelephony.callback.onReceiveUssdResponseFailed(telephony, "*101#", TelephonyManager.USSD_RETURN_FAILURE);
        waitForStatus("u2", "failed: Mobile network failed to complete USSD request");

        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        // Without CALL_PHONE the message must fail with the permission error, and the test answers
        // no callback.
        serverSends("u3", "ussd", "*102#", null, null, null);
        waitForStatus("u3", "failed: App does not have permission to send USSD requests");
    }

    // calls

    @Test
    public void callIsPlacedHungUpAfterTheDelayAndReported() throws Exception
    {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.ANSWER_PHONE_CALLS);
        // A 5000 ms hang-up delay, checked on both sides of the boundary below.
        app.saveStringSetting("outgoing_call_hangup_delay", "5000");
        DeviceTelecom.callsEnded = 0;
        serverSends("c1", "call", "5550006", null, null, null);
        // The call is placed by starting an ACTION_CALL activity with a tel uri.
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550006", call.getDataString());

        // Four seconds of looper time end no call; one more, reaching 5 seconds, ends exactly one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(0, DeviceTelecom.callsEnded);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, DeviceTelecom.callsEnded);
        waitForStatus("c1", "sent");

        // ANSWER_PHONE_CALLS stays granted, so losing CALL_PHONE alone must fail the call.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        serverSends("c2", "call", "5550007", null, null, null);
        waitForStatus("c2", "failed: App does not have permission to make phone calls");
    }
}
