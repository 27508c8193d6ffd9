/*
 * Holds the app-wide state that screens and services reach through the Application object. This
 * covers the default shared preferences with typed getters and defaults, a bounded in-memory log,
 * the internet and send status, accounts with their session tokens, expansion-pack lookups, wake
 * and Wi-Fi locks, the outgoing alarm, and helper objects built once in onCreate. Status changes
 * go through notifyAppStatus. It either broadcasts STATUS_CHANGED directly or, when the stored
 * enabled flag differs from servicesEnabled, hands over to enabledChanged and ForegroundService.
 * Log, settings and expansion-pack changes each have their own broadcast. The log list is
 * synchronized on itself because the message-queue client's threads also call log.
 */
package org.bratator.sms;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebStorage;

import androidx.core.content.ContextCompat;
import androidx.core.content.UnusedAppRestrictionsConstants;

import com.nortator.sms.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.bratator.sms.receiver.NudgeReceiver;
import org.bratator.sms.service.ForegroundService;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application: settings, status, log, accounts and the shared objects the services and
 * screens reach through it.
 */
public class App extends Application
{
    /**
     * Serves as both the account type and the auth-token type of this app's accounts.
     */
    public static final String ACCOUNT_TYPE = "com.nortator.sms";

    public static final Uri ACTION_URI = Uri.parse("content://com.nortator.sms/action");
    public static final Uri OUTGOING_URI = Uri.parse("content://com.nortator.sms/outgoing");

    public static final String DEFAULT_SERVER = "https://sms-gateway.example";

    public static final String LOG_CHANGED = "com.nortator.sms.LOG_CHANGED";
    public static final String STATUS_CHANGED = "com.nortator.sms.STATUS_CHANGED";
    public static final String SETTINGS_CHANGED = "com.nortator.sms.SETTINGS_CHANGED";
    public static final String EXPANSION_PACKS_CHANGED = "com.nortator.sms.EXPANSION_PACKS_CHANGED";

    /**
     * The in-memory log never holds more lines than this; the oldest lines are dropped first.
     */
    private static final int MAX_LOG_LINES = 200;

    /**
     * Settings that the server keeps a copy of; a change queues a settings sync.
     */
    private static final List<String> SYNCED_SETTINGS = Arrays.asList(
        "send_delay", "send_delay_error", "send_delay_two_errors", "send_delay_three_errors",
        "send_timeout", "mms_send_timeout", "max_outbox_size", "outgoing_call_hangup_delay",
        "send_retries", "max_mms_file_size_kb", "fetch_routed_message_delay", "fetch_routed_message_jitter"
    );

    public enum InternetStatus
    {
        OK, ConnectionError, ServerError, PaymentRequiredError
    }

    public enum SendStatus
    {
        OK, SendError
    }

    public static class ExpansionPackInfo
    {
        public String versionName;
        /**
         * Whether SEND_SMS is granted to the pack. It is a Boolean object, but
         * getExpansionPackInfo always fills it in.
         */
        public Boolean canSendSms;
    }

    /**
     * Created in onCreate and read directly as fields by other classes.
     */
    public Outbox outbox;
    public Inbox inbox;
    public boolean showedUpgradeDialog = false;

    private SharedPreferences settings;
    private Handler mainThreadHandler;
    private HttpClient httpClient;
    private JsonUtils jsonUtils;
    private MessagingUtils messagingUtils;
    private MessagingObserver messagingObserver;
    private CallListener callListener;
    private DatabaseHelper databaseHelper;
    private AmqpConsumer amqpConsumer;

    /**
     * Changed only through the setters, which react only when the value really changes.
     */
    private InternetStatus internetStatus = InternetStatus.OK;
    private SendStatus sendStatus = SendStatus.OK;

    /**
     * Oldest line first. Guarded by synchronizing on the list itself, because log is also called
     * from the message-queue client's threads.
     */
    private final LinkedList<String> logLines = new LinkedList<String>();

    /**
     * Created on first acquire and not reference counted, so any number of acquires is undone by a
     * single release.
     */
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;

    /**
     * Null until updateExpansionPacks has looked at the installed packages.
     */
    private List<String> installedExpansionPacks;

    /**
     * The enabled state that the services were last switched to.
     */
    private boolean servicesEnabled = false;

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Settings and the handler are assigned before the helpers below are built, so getSettings
        // and getMainThreadHandler already return them inside the helpers' constructors.
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        mainThreadHandler = new Handler(Looper.getMainLooper());

        jsonUtils = new JsonUtils(this);
        messagingUtils = new MessagingUtils(this);
        databaseHelper = new DatabaseHelper(this);
        inbox = new Inbox(this);
        outbox = new Outbox(this);
        messagingObserver = new MessagingObserver(this);
        callListener = new CallListener(this);
        amqpConsumer = new AmqpConsumer(this);

        // Applies a stored locale choice; without one the system locale stays.
        updateLocale();
    }

    // Log

    public void log(String message)
    {
        // Uses level 1 unless the caller gives another. The level reaches only the broadcast, not
        // the stored line.
        log(message, 1);
    }

    public void log(String message, int level)
    {
        Log.i("gateway", message);

        // Fixed to Locale.US so the time stamp's digits do not follow the locale chosen in
        // updateLocale.
        String time = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(new Date());
        synchronized (logLines)
        {
            logLines.add(time + " " + message);
            // Trims from the front: the 201st line pushes out the oldest, leaving 200.
            if (logLines.size() > MAX_LOG_LINES)
            {
                logLines.removeFirst();
            }
        }

        // The broadcast is sent after the lock is released, and receivers get the bare message
        // without the time stamp.
        Intent intent = new Intent(LOG_CHANGED);
        intent.putExtra("message", message);
        intent.putExtra("level", level);
        sendBroadcast(intent);
    }

    public void logError(String message, Throwable ex)
    {
        Log.e("gateway", message, ex);
        // The stored line carries only the exception's toString; the stack trace goes only to the
        // system log.
        log(message + ": " + ex, 1);
    }

    /**
     * The most recent log lines, oldest first.
     */
    public List<String> getLogLines()
    {
        synchronized (logLines)
        {
            // Copied under the lock, so callers can iterate while other threads keep logging.
            return new ArrayList<String>(logLines);
        }
    }

    // Settings

    public SharedPreferences getSettings()
    {
        return settings;
    }

    public int tryGetIntegerSetting(String key, int defaultValue)
    {
        // Reads the raw stored object because a key may hold an Integer saved from server JSON or
        // a String. getInt would throw on a String.
        Object value = settings.getAll().get(key);
        if (value instanceof Integer)
        {
            return (Integer) value;
        }
        if (value instanceof String)
        {
            try
            {
                // Whitespace is trimmed, so " 1500 " gives 1500. Values such as "1.5", "abc", a
                // Boolean or any other type give the default.
                return Integer.parseInt(((String) value).trim());
            }
            catch (NumberFormatException ex)
            {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public boolean tryGetBooleanSetting(String key, boolean defaultValue)
    {
        Object value = settings.getAll().get(key);
        if (value instanceof Boolean)
        {
            return (Boolean) value;
        }
        if (value instanceof String)
        {
            // Only exactly "1" or "true" count as true. Any other string, such as "yes" or "TRUE",
            // gives false rather than the default.
            return "1".equals(value) || "true".equals(value);
        }
        return defaultValue;
    }

    public void saveBooleanSetting(String key, boolean value)
    {
        // commit writes to storage before returning.
        settings.edit().putBoolean(key, value).commit();
    }

    public void saveStringSetting(String key, String value)
    {
        settings.edit().putString(key, value).commit();
    }

    /**
     * Saves each value of a settings event from the server under its own key.
     */
    public void saveSettings(JSONObject values) throws JSONException
    {
        // All keys go into one editor with one commit, so receivers of SETTINGS_CHANGED see the
        // whole set at once.
        SharedPreferences.Editor editor = settings.edit();
        Iterator<String> keys = values.keys();
        while (keys.hasNext())
        {
            String key = keys.next();
            Object value = values.get(key);
            if (value instanceof Boolean)
            {
                editor.putBoolean(key, (Boolean) value);
            }
            else if (value instanceof Integer)
            {
                // Only an Integer is stored as an int. A Long or Double falls through to a string,
                // for example 2.5 becomes "2.5", which tryGetIntegerSetting cannot parse and
                // answers with its default.
                editor.putInt(key, (Integer) value);
            }
            else if (value == JSONObject.NULL)
            {
                // A JSON null removes the key, so its getter falls back to the built-in default.
                editor.remove(key);
            }
            else
            {
                editor.putString(key, value.toString());
            }
        }
        editor.commit();
        sendBroadcast(new Intent(SETTINGS_CHANGED));
    }

    public boolean isSettingSynced(String key)
    {
        return SYNCED_SETTINGS.contains(key);
    }

    public void queueSyncSettings()
    {
        // The sync is queued in the inbox, as enabledChanged does with the device status, not sent
        // from here.
        inbox.addItem(new QueuedSyncSettings(this));
    }

    public String getConfigureServer()
    {
        String server = settings.getString("configure_server", "");
        // An empty or missing value means the built-in default server.
        return TextUtils.isEmpty(server) ? DEFAULT_SERVER : server;
    }

    public String getPhoneId()
    {
        return settings.getString("phone_id", "");
    }

    public String getPhoneSecret()
    {
        return settings.getString("phone_secret", "");
    }

    public String getProjectName()
    {
        return settings.getString("project_name", "");
    }

    public String getProjectUrl()
    {
        // The default follows the configure server: with nothing stored it is the default server
        // plus /dashboard.
        return settings.getString("project_url", getConfigureServer() + "/dashboard");
    }

    public String getPhoneName()
    {
        // Returns null, not an empty string, when unset.
        return settings.getString("phone_name", null);
    }

    public String getPhoneNumber()
    {
        return settings.getString("phone_number", "");
    }

    public String getAppSource()
    {
        return settings.getString("app_source", "");
    }

    public String getMarketVersionName()
    {
        return settings.getString("market_version_name", "");
    }

    public boolean isUpgradeAvailable()
    {
        PackageInfo info = getPackageInfo();
        // market_version_code defaults to 0, which is not above any positive versionCode, so no
        // upgrade is reported until a code has been stored.
        return info != null && tryGetIntegerSetting("market_version_code", 0) > info.versionCode;
    }

    public boolean isConfigured()
    {
        // A phone counts as configured as soon as it has a phone id.
        return !TextUtils.isEmpty(getPhoneId());
    }

    public boolean isEnabled()
    {
        return settings.getBoolean("enabled", false);
    }

    public boolean isOutboxPaused()
    {
        return settings.getBoolean("pause_outbox", false);
    }

    public boolean isInboxPaused()
    {
        return settings.getBoolean("pause_inbox", false);
    }

    public boolean deliveryReportsEnabled()
    {
        // These go through tryGetBooleanSetting because saveSettings stores any non-Boolean JSON
        // value as a string.
        return tryGetBooleanSetting("delivery_reports", false);
    }

    public boolean isCallNotificationsEnabled()
    {
        return tryGetBooleanSetting("call_notifications", true);
    }

    public boolean isHangupIncomingCallsEnabled()
    {
        return tryGetBooleanSetting("hangup_incoming_calls", false);
    }

    public int getSendDelay()
    {
        return tryGetIntegerSetting("send_delay", 1000);
    }

    public int getSendDelayError()
    {
        return tryGetIntegerSetting("send_delay_error", 5000);
    }

    public int getSendDelayTwoErrors()
    {
        return tryGetIntegerSetting("send_delay_two_errors", 30000);
    }

    public int getSendDelayThreeErrors()
    {
        return tryGetIntegerSetting("send_delay_three_errors", 300000);
    }

    public int getSendTimeout()
    {
        return tryGetIntegerSetting("send_timeout", 60000);
    }

    public int getMMSSendTimeout()
    {
        return tryGetIntegerSetting("mms_send_timeout", 180000);
    }

    public int getMaxOutboxSize()
    {
        return tryGetIntegerSetting("max_outbox_size", 500);
    }

    public int getOutgoingCallHangupDelay()
    {
        return tryGetIntegerSetting("outgoing_call_hangup_delay", 30000);
    }

    public int getSendRetries()
    {
        return tryGetIntegerSetting("send_retries", 3);
    }

    public int getMaxMMSFileSizeKB()
    {
        return tryGetIntegerSetting("max_mms_file_size_kb", 300);
    }

    public int getMaxMMSPixels()
    {
        return tryGetIntegerSetting("max_mms_pixels", 1000000);
    }

    public int getOutgoingSmsLimitPerPackagePerHour()
    {
        return tryGetIntegerSetting("outgoing_sms_limit_per_hour", 60);
    }

    /**
     * Each active expansion pack sends under its own platform limit, adding one package's worth.
     */
    public int getOutgoingSmsLimitPerHour()
    {
        // While the pack list is still null, before the first updateExpansionPacks, no pack counts
        // as active.
        int activePacks = 0;
        if (installedExpansionPacks != null)
        {
            for (String pack : installedExpansionPacks)
            {
                if (isSmsPackageActive(pack))
                {
                    activePacks++;
                }
            }
        }
        // For example, 60 per package with two active packs gives 60 × 3 = 180 per hour.
        return getOutgoingSmsLimitPerPackagePerHour() * (1 + activePacks);
    }

    public long getNextValidOutgoingTime(int numParts)
    {
        return outbox.getNextValidOutgoingTime(numParts);
    }

    /**
     * Minutes until the quiet hours end, or 0 outside them. Start and end are minutes after
     * midnight; an end before the start wraps past midnight.
     */
    public int getMinutesUntilNotQuietHours()
    {
        if (!tryGetBooleanSetting("quiet_hours_enabled", false))
        {
            return 0;
        }
        // The defaults, in minutes after midnight, are 22:00 and 07:00.
        int start = tryGetIntegerSetting("quiet_hours_start", 22 * 60);
        int end = tryGetIntegerSetting("quiet_hours_end", 7 * 60);

        Calendar cal = Calendar.getInstance();
        int now = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);

        // With start 60 and end 120, quiet means 60 ≤ now < 120. With start 1320 and end 420,
        // quiet means now ≥ 1320 or now < 420. An equal start and end is never quiet.
        boolean quiet = start <= end ? (now >= start && now < end) : (now >= start || now < end);
        if (!quiet)
        {
            return 0;
        }
        // Adding a day before the modulo keeps the result positive across midnight. For now 1410
        // (23:30) and end 420: (420 − 1410 + 1440) % 1440 = 450 minutes.
        return (end - now + 24 * 60) % (24 * 60);
    }

    // Status

    public InternetStatus getInternetStatus()
    {
        return internetStatus;
    }

    public void setInternetStatus(InternetStatus status)
    {
        // Repeating the same status changes nothing, so repeated reports do not broadcast again.
        if (status != internetStatus)
        {
            internetStatus = status;
            notifyAppStatus();
        }
    }

    public SendStatus getSendStatus()
    {
        return sendStatus;
    }

    public void setSendStatus(SendStatus status)
    {
        if (status != sendStatus)
        {
            sendStatus = status;
            notifyAppStatus();
        }
    }

    public String getNotificationHeading()
    {
        if (!isEnabled())
        {
            return getString(R.string.app_disabled);
        }
        return getString(R.string.app_running);
    }

    public String getNotificationInfo()
    {
        // Checked in priority order and only the first match is shown: disabled, payment required,
        // other internet error, paused outbox, then send error.
        if (!isEnabled())
        {
            return getString(R.string.enable_app_summary);
        }
        if (internetStatus == InternetStatus.PaymentRequiredError)
        {
            return getString(R.string.payment_required);
        }
        if (internetStatus != InternetStatus.OK)
        {
            return getString(R.string.internet_error);
        }
        if (isOutboxPaused())
        {
            return getString(R.string.deferring_sending);
        }
        if (sendStatus != SendStatus.OK)
        {
            return getString(R.string.send_error);
        }
        return getString(R.string.connection_ok);
    }

    /**
     * Switches the services to the stored enabled state when it changed, otherwise tells the
     * screens and the notification that the status changed.
     */
    public void notifyAppStatus()
    {
        // servicesEnabled starts false, so the first call after start-up with enabled stored as
        // true goes to enabledChanged.
        if (isEnabled() != servicesEnabled)
        {
            enabledChanged();
        }
        else
        {
            sendBroadcast(new Intent(STATUS_CHANGED));
        }
    }

    /**
     * ForegroundService shows or hides the notification and runs EnabledChangedService, which
     * switches listeners, locks and alarms and then sends STATUS_CHANGED.
     */
    public void enabledChanged()
    {
        // Recorded first, so notifyAppStatus calls made while the services are still switching do
        // not start the change again.
        servicesEnabled = isEnabled();
        // a phone that is not linked (or was just reset) has no server to tell
        if (isConfigured())
        {
            // The server learns the new state from this queued device status item.
            inbox.addItem(new QueuedDeviceStatus(this, servicesEnabled ? "enabled" : "disabled", 0));
        }
        startService(new Intent(this, ForegroundService.class));
    }

    /**
     * Called by each screen as it comes back: it learns the current state even when it missed the
     * STATUS_CHANGED sent while another screen was in front.
     */
    public void ensureForeground()
    {
        notifyAppStatus();
    }

    public int getLockLevel()
    {
        // Returns 1 while locked and 0 otherwise.
        return isLocked() ? 1 : 0;
    }

    /**
     * A configured phone whose user has logged out is locked: project settings stay hidden until
     * someone logs in again.
     */
    public boolean isLocked()
    {
        return isConfigured() && !isLoggedIn();
    }

    // Accounts

    public AccountManager getAccountManager()
    {
        return AccountManager.get(this);
    }

    public Account getCurrentAccount()
    {
        // Only the account name is kept in settings; the account itself is looked up again on
        // every call.
        String name = settings.getString("current_account", null);
        if (name == null)
        {
            return null;
        }
        for (Account account : getAccountManager().getAccountsByType(ACCOUNT_TYPE))
        {
            if (account.name.equals(name))
            {
                return account;
            }
        }
        // Also returns null when the stored name no longer matches any account of this type.
        return null;
    }

    public void setCurrentAccount(Account account)
    {
        // null clears the stored name. STATUS_CHANGED lets screens show the new lock state.
        saveStringSetting("current_account", account == null ? null : account.name);
        sendBroadcast(new Intent(STATUS_CHANGED));
    }

    public boolean isLoggedIn()
    {
        Account account = getCurrentAccount();
        // peekAuthToken returns only an already cached token. After logout's invalidate it is
        // null, so a configured phone counts as locked.
        return account != null && getAccountManager().peekAuthToken(account, ACCOUNT_TYPE) != null;
    }

    /**
     * Stores the account with its session token. The password is null when the session came
     * from the web page, and then the stored one stays.
     */
    public Account loginComplete(String email, String password, String sessionId)
    {
        AccountManager accountManager = getAccountManager();
        Account account = new Account(email, ACCOUNT_TYPE);
        // Accounts compare by name and type, so an existing account with this email is reused.
        if (!Arrays.asList(accountManager.getAccountsByType(ACCOUNT_TYPE)).contains(account))
        {
            // A new account takes the password as given, which may be null.
            accountManager.addAccountExplicitly(account, password, null);
        }
        else if (password != null)
        {
            accountManager.setPassword(account, password);
        }
        // The session id always replaces the stored token. The account is not made current here;
        // setCurrentAccount does that.
        accountManager.setAuthToken(account, ACCOUNT_TYPE, sessionId);
        return account;
    }

    public void logout()
    {
        Account account = getCurrentAccount();
        if (account != null)
        {
            AccountManager accountManager = getAccountManager();
            // Only the token is invalidated. The account, its password and current_account all
            // stay, so isLoggedIn turns false while isConfigured does not change.
            accountManager.invalidateAuthToken(ACCOUNT_TYPE, accountManager.peekAuthToken(account, ACCOUNT_TYPE));
        }
        // Cookies and web storage are cleared as well, which drops the web page's session.
        clearWebAppCache();
        log(getString(R.string.logged_out), 0);
        sendBroadcast(new Intent(STATUS_CHANGED));
    }

    public String getSessionCookieName()
    {
        return "gw_session";
    }

    public String getUserAgent()
    {
        PackageInfo info = getPackageInfo();
        // Gives "Gateway/" followed by the installed versionName, or just "Gateway/" when the
        // package info is missing.
        return "Gateway/" + (info == null ? "" : info.versionName);
    }

    // Locale and caches

    public void updateLocale()
    {
        String tag = settings.getString("locale", "");
        // An empty tag keeps the system locale.
        if (TextUtils.isEmpty(tag))
        {
            return;
        }
        Locale locale = Locale.forLanguageTag(tag);
        Locale.setDefault(locale);
        Configuration config = new Configuration(getResources().getConfiguration());
        config.setLocale(locale);
        // Changes both the JVM default locale and this application's resources, so later getString
        // calls use the chosen language.
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
    }

    /**
     * Removes the cached media of outgoing MMS; files of messages being sent stay.
     */
    public void clearCache()
    {
        File[] files = getCacheDir().listFiles();
        if (files != null)
        {
            for (File file : files)
            {
                // Only top-level cache files whose names start with "media." are removed, and a
                // failed delete is ignored.
                if (file.getName().startsWith("media."))
                {
                    file.delete();
                }
            }
        }
    }

    public void clearWebAppCache()
    {
        CookieManager.getInstance().removeAllCookies(null);
        WebStorage.getInstance().deleteAllData();
    }

    // Package, permissions, upgrades

    public PackageInfo getPackageInfo()
    {
        try
        {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            return null;
        }
    }

    public static List<String> getRequiredPermissions()
    {
        // Built anew on each call; the SDK checks add permissions that only newer platforms
        // define.
        List<String> permissions = new ArrayList<String>(Arrays.asList(
            Manifest.permission.SEND_SMS,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.READ_SMS,
            Manifest.permission.RECEIVE_MMS,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_CONTACTS
        ));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            permissions.add(Manifest.permission.ANSWER_PHONE_CALLS);
            // without it the call listener is given no caller number
            permissions.add(Manifest.permission.READ_CALL_LOG);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        return permissions;
    }

    public boolean isPermissionMissing(String permission)
    {
        return ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED;
    }

    public boolean checkRequiredPermissions()
    {
        // Checks every permission and logs each missing one instead of stopping at the first.
        boolean ok = true;
        for (String permission : getRequiredPermissions())
        {
            if (isPermissionMissing(permission))
            {
                log("Missing permission " + permission, 0);
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Before Android O, USSD goes through an expansion pack, which works only after a reboot
     * once it has been installed.
     */
    public boolean ussdNeedsReboot()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            return false;
        }
        try
        {
            // This is the wall-clock time of the last boot: now minus the time elapsed since boot.
            // A pack installed after it, such as boot at 10:00 and install at 10:05, still needs a
            // reboot.
            long bootTime = System.currentTimeMillis() - SystemClock.elapsedRealtime();
            // The USSD pack's package name is this app's plus ".ussd"; if it is not installed, no
            // reboot is needed.
            return getPackageManager().getPackageInfo(getPackageName() + ".ussd", 0).firstInstallTime > bootTime;
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            return false;
        }
    }

    /**
     * FEATURE_NOT_AVAILABLE means the platform has no auto-reset of unused apps' permissions; before
     * Android 11 it came only as an app-store backport.
     */
    public int getUnusedAppRestrictions()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            // Whitelisted means the app is exempt from auto-revoke, which is reported as DISABLED.
            return getPackageManager().isAutoRevokeWhitelisted()
                ? UnusedAppRestrictionsConstants.DISABLED : UnusedAppRestrictionsConstants.API_30;
        }
        return UnusedAppRestrictionsConstants.FEATURE_NOT_AVAILABLE;
    }

    // Expansion packs

    public void updateExpansionPacks()
    {
        List<String> packs = new ArrayList<String>();
        // Every installed package whose name starts with this app's package name plus ".pack"
        // counts as a pack.
        String prefix = getPackageName() + ".pack";
        for (PackageInfo info : getPackageManager().getInstalledPackages(0))
        {
            if (info.packageName.startsWith(prefix))
            {
                packs.add(info.packageName);
            }
        }
        // The list is replaced whole, so a scan that finds nothing leaves an empty list rather
        // than null, and isInstalledExpansionPacksUnknown turns false.
        installedExpansionPacks = packs;
        sendBroadcast(new Intent(EXPANSION_PACKS_CHANGED));
    }

    public boolean isInstalledExpansionPacksUnknown()
    {
        return installedExpansionPacks == null;
    }

    public boolean isSmsExpansionPackInstalled(String packageName)
    {
        try
        {
            // The package manager knowing the package is enough, enabled or not;
            // isSmsPackageActive also requires it to be enabled.
            getPackageManager().getPackageInfo(packageName, 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            return false;
        }
    }

    /**
     * A pack is active when it is installed and enabled.
     */
    public boolean isSmsPackageActive(String packageName)
    {
        try
        {
            return getPackageManager().getApplicationInfo(packageName, 0).enabled;
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            return false;
        }
    }

    public ExpansionPackInfo getExpansionPackInfo(String packageName)
    {
        try
        {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, 0);
            ExpansionPackInfo info = new ExpansionPackInfo();
            info.versionName = packageInfo.versionName;
            // Checks whether the pack itself, by package name, holds SEND_SMS.
            info.canSendSms = getPackageManager().checkPermission(Manifest.permission.SEND_SMS, packageName)
                == PackageManager.PERMISSION_GRANTED;
            return info;
        }
        catch (PackageManager.NameNotFoundException ex)
        {
            // Returns null when the pack is not installed.
            return null;
        }
    }

    // Locks and alarms

    public void acquireWakeLock()
    {
        if (wakeLock == null)
        {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "gateway:enabled");
            // Not reference counted: acquire holds the lock with no timeout until one release.
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire();
    }

    public void releaseWakeLock()
    {
        // Releases only when held, and does nothing for a lock never created, so this may be
        // called any number of times.
        if (wakeLock != null && wakeLock.isHeld())
        {
            wakeLock.release();
        }
    }

    public void acquireHighPerfWifiLock()
    {
        if (wifiLock == null)
        {
            // Obtained through the application context.
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "gateway:wifi");
            wifiLock.setReferenceCounted(false);
        }
        wifiLock.acquire();
    }

    public void releaseHighPerfWifiLock()
    {
        if (wifiLock != null && wifiLock.isHeld())
        {
            wifiLock.release();
        }
    }

    /**
     * Wakes the outbox through NudgeReceiver when its next scheduled message is due, while the
     * app is enabled.
     */
    public void setOutgoingMessageAlarm()
    {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Request code 0 and the same intent give the same PendingIntent every time, so set
        // replaces an earlier alarm and cancel matches it.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
            new Intent(this, NudgeReceiver.class), PendingIntent.FLAG_IMMUTABLE);

        long time = outbox.getNextScheduledTime();
        // A next time of 0 or less means nothing is scheduled. In that case, or while disabled,
        // the alarm is cancelled.
        if (isEnabled() && time > 0)
        {
            // RTC_WAKEUP wakes the device at that wall-clock time.
            alarmManager.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);
        }
        else
        {
            alarmManager.cancel(pendingIntent);
        }
    }

    // Shared objects

    public Handler getMainThreadHandler()
    {
        return mainThreadHandler;
    }

    public synchronized HttpClient getHttpClient()
    {
        // Built lazily under the App's lock, so all callers share one client. Its user agent is
        // fixed when the client is first built.
        if (httpClient == null)
        {
            httpClient = HttpClientBuilder.create().setUserAgent(getUserAgent()).build();
        }
        return httpClient;
    }

    public JsonUtils getJsonUtils()
    {
        return jsonUtils;
    }

    public MessagingUtils getMessagingUtils()
    {
        return messagingUtils;
    }

    public MessagingObserver getMessagingObserver()
    {
        return messagingObserver;
    }

    public CallListener getCallListener()
    {
        return callListener;
    }

    public DatabaseHelper getDatabaseHelper()
    {
        return databaseHelper;
    }

    public AmqpConsumer getAmqpConsumer()
    {
        return amqpConsumer;
    }
}
