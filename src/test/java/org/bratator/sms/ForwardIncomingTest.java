package org.bratator.sms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.nortator.sms.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.bratator.sms.ui.WebApp;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSmsManager;

public class ForwardIncomingTest extends TestBase
{
    /** The device's message or contacts store: a table per first path segment, in memory. */
    public static class Store extends ContentProvider
    {
        final SQLiteDatabase db = SQLiteDatabase.create(null);

        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order)
        {
            return db.query("\"" + uri.getPathSegments().get(0) + "\"", columns, where, args, null, null, order);
        }
        public Uri insert(Uri uri, ContentValues values)
        {
            long id = db.insert(uri.getPathSegments().get(0), null, values);
            getContext().getContentResolver().notifyChange(uri, null);
            return ContentUris.withAppendedId(uri, id);
        }
        public String getType(Uri uri) { return null; }
        public int delete(Uri uri, String where, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    void receiveSms(String from, String body)
    {
        ContentValues values = new ContentValues();
        values.put("address", from);
        values.put("body", body);
        values.put("date", 1000);
        app.getContentResolver().insert(Uri.parse("content://sms/inbox"), values);
    }

    // incoming SMS, calls and MMS

    @Test
    public void newSmsReachTheServerOnceEach() throws Exception
    {
        Robolectric.setupContentProvider(Store.class, "sms").db
            .execSQL("CREATE TABLE inbox (_id INTEGER PRIMARY KEY, address TEXT, body TEXT, date INTEGER)");
        receiveSms("+15550001", "before enabling");
        configure();
        enable();
        receiveSms("+15550002", "first");
        waitFor(() -> posts("incoming_message").size() == 1);
        receiveSms("+15550003", "second");
        waitFor(() -> posts("incoming_message").size() >= 2 && app.inbox.getItems().isEmpty());

        List<Map<String, String>> posts = posts("incoming_message");
        assertEquals(List.of("first", "second"), posts.stream().map(p -> p.get("content")).collect(Collectors.toList()));
        assertEquals("sms", posts.get(1).get("message_type"));
        assertEquals("+15550003", posts.get(1).get("from"));
        assertEquals("1000", posts.get(1).get("timestamp"));
    }

    @Test
    @Config(shadows = SendingTest.DeviceTelecom.class)
    public void ringingCallsAreForwardedWhenNotifyingAndHungUpWhenSet() throws Exception
    {
        configure();
        enable();
        TelephonyManager phone = app.getSystemService(TelephonyManager.class);
        SendingTest.DeviceTelecom.callsEnded = 0;
        app.saveBooleanSetting("call_notifications", false);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "+15550004");
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        assertEquals(0, SendingTest.DeviceTelecom.callsEnded);

        app.saveBooleanSetting("call_notifications", true);
        app.saveBooleanSetting("hangup_incoming_calls", true);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "+15550005");
        assertEquals(1, SendingTest.DeviceTelecom.callsEnded);
        waitFor(() -> posts("incoming_message").size() >= 1 && app.inbox.getItems().isEmpty());
        assertEquals(1, posts("incoming_message").size());
        assertEquals("call", posts("incoming_message").get(0).get("message_type"));
        assertEquals("+15550005", posts("incoming_message").get(0).get("from"));
    }

    @Test
    public void pushedMmsIsDownloadedAndReachesTheServerAndAFailedDownloadWaitsForItsRetry() throws Exception
    {
        configure();
        ShadowSmsManager smsManager = shadowOf(SmsManager.getDefault());
        // the platform's WAP push of an m-notification-ind, to the receiver that the manifest names for
        // it, taken only while the app is enabled
        Intent push = new Intent("android.provider.Telephony.WAP_PUSH_DELIVER").setType("application/vnd.wap.mms-message")
            .putExtra("data", bytes(0x8C, 0x82, 0x98, "T0", 0x8D, 0x92, 0x89, 21, 0x80, "+15550006/TYPE=PLMN",
                0x8A, 0x80, 0x8E, 2, 0x10, 0x00, 0x88, 5, 0x81, 3, 0x01, 0x51, 0x80, 0x83, "http://mmsc.example/m1"));
        push.setClassName(app, app.getPackageManager().queryBroadcastReceivers(push, 0).get(0).activityInfo.name);
        app.sendBroadcast(push);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(app.inbox.getItems().isEmpty());
        enable();
        app.sendBroadcast(push);
        waitFor(() -> smsManager.getLastDownloadedMultimediaMessageParams() != null);
        ShadowSmsManager.DownloadMultimediaMessageParams download = smsManager.getLastDownloadedMultimediaMessageParams();
        assertEquals("http://mmsc.example/m1", download.getLocationUrl());
        File file = new File(app.getCacheDir(), download.getContentUri().getLastPathSegment());
        byte[] text = bytes(0x03, 0x83, 0x81, 0xEA, 0x8E, "text.txt");
        byte[] image = bytes(0x0A, 0x9E, 0x85, "cat.jpg", 0xC0, 0x22, "<c1>");
        Files.write(file.toPath(), bytes(0x8C, 0x84, 0x98, "T1", 0x8D, 0x92, 0x85, 4, 0x60, 0, 0, 0,
            0x89, 21, 0x80, "+15550007/TYPE=PLMN", 0x96, "Hello", 0x84, 0xB3,
            2, text.length, 8, text, "Hi there".getBytes(), image.length, 3, image, new byte[] {1, 2, -1}));

        download.getDownloadedIntent().send(app, Activity.RESULT_OK, null);
        waitFor(() -> posts("incoming_message").size() == 1 && app.inbox.getItems().isEmpty());
        Map<String, String> post = posts("incoming_message").get(0);
        assertEquals("mms", post.get("message_type"));
        assertEquals("+15550007", post.get("from"));
        assertEquals("Hello", post.get("subject"));
        assertEquals("Hi there", post.get("content"));
        JSONArray parts = new JSONArray(post.get("mms_parts"));
        assertEquals("text.txt", parts.getJSONObject(0).getString("name"));
        JSONObject jpeg = parts.getJSONObject(1);
        assertEquals("image/jpeg cat.jpg AQL/", jpeg.get("type") + " " + jpeg.get("name") + " " + jpeg.get("data"));
        assertFalse(file.exists());

        smsManager.clearLastDownloadedMultimediaMessageParams();
        PendingIncomingMms failing = new PendingIncomingMms(app, "+15550008", 3000, "http://mmsc.example/m2");
        app.inbox.addItem(failing);
        waitFor(() -> smsManager.getLastDownloadedMultimediaMessageParams() != null);
        smsManager.getLastDownloadedMultimediaMessageParams().getDownloadedIntent().send(app, Activity.RESULT_CANCELED, null);
        waitFor(() -> failing.getNumRetries() == 1);
        assertEquals(List.of(failing), app.inbox.getItems());
        assertEquals(1, posts("incoming_message").size());
    }

    /** Octets, NUL-terminated strings and byte arrays, in order. */
    static byte[] bytes(Object... items)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object item : items)
        {
            if (item instanceof Integer)
            {
                out.write((Integer) item);
            }
            else
            {
                out.writeBytes(item instanceof String ? (item + "\0").getBytes(StandardCharsets.UTF_8) : (byte[]) item);
            }
        }
        return out.toByteArray();
    }

    // contacts sync

    @Test
    public void importContactsFromTheWebPageSendsEachNamedContact() throws Exception
    {
        SQLiteDatabase db = Robolectric.setupContentProvider(Store.class, ContactsContract.AUTHORITY).db;
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, version INT, account_type TEXT, "
            + "account_name TEXT, sourceid TEXT, contact_id INT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, mimetype TEXT, display_name TEXT, data1 TEXT, "
            + "data2 INT, contact_id INT, raw_contact_id INT, data_version INT, is_primary INT)");
        db.execSQL("CREATE TABLE \"groups\" (_id INTEGER PRIMARY KEY, title TEXT)");
        db.execSQL("INSERT INTO raw_contacts VALUES (1, 4, 'com.google', 'ann@example.com', 's1', 10), "
            + "(2, 1, NULL, NULL, NULL, 10), (3, 1, NULL, NULL, NULL, 11)");
        db.execSQL("INSERT INTO \"groups\" VALUES (5, 'Friends')");
        db.execSQL("INSERT INTO data (mimetype, display_name, data1, data2, contact_id, raw_contact_id, data_version, "
            + "is_primary) VALUES ('vnd.android.cursor.item/phone_v2', 'Ann', '+15550010', 2, 10, 1, 1, 1), "
            + "('vnd.android.cursor.item/phone_v2', 'Ann', '+15550011', 1, 10, 2, 1, 0), "
            + "('vnd.android.cursor.item/email_v2', NULL, 'ann@example.com', 1, 10, 1, 1, 0), "
            + "('vnd.android.cursor.item/group_membership', NULL, '5', NULL, 10, 1, 1, 0), "
            + "('vnd.android.cursor.item/email_v2', NULL, 'nameless@example.com', 1, 11, 3, 1, 0)");
        configure();

        ViewGroup page = Robolectric.setupActivity(WebApp.class).findViewById(R.id.swipe_container);
        WebView view = (WebView) page.getChildAt(page.getChildCount() - 1);
        ((WebApp.AppJavaScriptInterface) shadowOf(view).getJavascriptInterface("app")).importContacts("list=7");
        runStartedServices();
        waitFor(() -> posts("sync_contact").size() >= 1 && app.inbox.getItems().isEmpty());

        assertEquals(1, posts("sync_contact").size());
        assertEquals("list=7", posts("sync_contact").get(0).get("server_extra"));
        JSONObject contact = new JSONObject(posts("sync_contact").get(0).get("contact"));
        assertEquals("Ann", contact.get("name"));
        assertEquals(2, contact.getJSONArray("raw_contacts").length());
        JSONArray data = contact.getJSONArray("data");
        StringBuilder values = new StringBuilder();
        for (int i = 0; i < data.length(); i++)
        {
            values.append(data.getJSONObject(i).get("value")).append(" ");
        }
        assertEquals("+15550010 +15550011 ann@example.com Friends ", values.toString());
        assertEquals(2, data.getJSONObject(0).get("type"));
    }
}
