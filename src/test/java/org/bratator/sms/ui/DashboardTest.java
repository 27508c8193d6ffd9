/*
 * Exercises the dashboard screens on a configured account. It covers the web view activity's uri
 * schemes and link handling, the page actions that change login state, and the help screen and its
 * menu. It also covers expansion pack downloads. Tests start activities and read the next started
 * intent to see where each action leads. Reset and lock go through a confirm dialog that yes()
 * accepts.
 */
package org.bratator.sms.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.nortator.sms.R;

import java.io.File;

import org.bratator.sms.App;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

public class DashboardTest extends UiTest
{
    WebView webView(WebApp web)
    {
        // The web view is taken as the swipe container's last child.
        ViewGroup swipe = web.findViewById(R.id.swipe_container);
        return (WebView) swipe.getChildAt(swipe.getChildCount() - 1);
    }

    void yes()
    {
        // Accepts the latest dialog, then idles so the confirmed action completes before the
        // caller checks.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void dashboardLoadsProjectPagesWithTheSessionCookie() throws Exception
    {
        configure();
        String token = app.getAccountManager().peekAuthToken(app.getCurrentAccount(), App.ACCOUNT_TYPE);
        WebApp web = start(WebApp.class, new Intent(app, WebApp.class).setData(Uri.parse("project:/messages")));
        // The account's token must already be set as the gw_session cookie for the server.
        assertTrue(CookieManager.getInstance().getCookie(app.getConfigureServer()).contains("gw_session=" + token));
        WebView view = webView(web);
        ShadowWebView shadow = shadowOf(view);
        // project:/messages resolves against the project url.
        assertEquals(app.getProjectUrl() + "/messages", shadow.getLastLoadedUrl());

        String phone = app.getProjectUrl() + "/phone/" + app.getPhoneId();
        // Pairs of intent data and the url it must load. rel: is relative to the server, phone: to
        // this phone's project page, and smsto: opens the send form for the number.
        String[][] pages = {{"rel:/help/faq", server.url() + "/help/faq"}, {"phone:/log", phone + "/log"},
            {"smsto:5551234", phone + "?mode=m&action=send&to_number=5551234"}};
        for (String[] page : pages)
        {
            web.onNewIntent(new Intent().setData(Uri.parse(page[0])));
            assertEquals(page[1], shadow.getLastLoadedUrl());
        }
        // An https url outside the server is not loaded in the view but handed to another
        // activity.
        web.onNewIntent(new Intent().setData(Uri.parse("https://elsewhere.example/a")));
        assertEquals("https://elsewhere.example/a", shadowOf(app).getNextStartedActivity().getDataString());
        WebViewClient client = shadow.getWebViewClient();
        // false keeps server pages in the view; true hands the url off, here as an ACTION_VIEW
        // activity.
        assertFalse(client.shouldOverrideUrlLoading(view, server.url() + "/p/x"));
        assertTrue(client.shouldOverrideUrlLoading(view, "https://elsewhere.example/b"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        // With activity checking on, startActivity throws for an intent nothing handles. The true
        // answer shows a link with no app for it is still handled.
        shadowOf(app).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(view, "nosuchapp:open"));

        WebApp.AppJavaScriptInterface js = (WebApp.AppJavaScriptInterface) shadow.getJavascriptInterface("app");
        // The page's upgrade call opens DownloadInitiator for the app's own package.
        js.upgrade();
        assertEquals("package:" + app.getPackageName(), next(DownloadInitiator.class).getDataString());
        assertEquals(app.getPackageInfo().versionCode, js.getVersionCode());
    }

    @Test
    public void pageAuthActionsRefreshTakeTheSessionAndLogOut() throws Exception
    {
        configure();
        WebApp web = start(WebApp.class, new Intent(app, WebApp.class).setData(Uri.parse("project:")));
        WebView view = webView(web);
        WebViewClient client = shadowOf(view).getWebViewClient();
        // Page actions arrive as the aa query parameter of a server url when a page starts
        // loading; refresh makes the app post refresh.
        client.onPageStarted(view, server.url() + "/p?aa=refresh", null);
        waitFor(() -> !posts("refresh").isEmpty());

        String email = app.getCurrentAccount().name;
        app.logout();
        assertFalse(app.isLoggedIn());
        // A session made outside the app is put in the cookie, and aa=session must log the app in
        // with it as the token.
        String session = post("/app/login", "username", email, "password", "password1").getString("session_id");
        CookieManager.getInstance().setCookie(server.url(), "gw_session=" + session);
        client.onPageStarted(view, server.url() + "/p?aa=session", null);
        waitFor(app::isLoggedIn);
        assertEquals(session, app.getAccountManager().peekAuthToken(app.getCurrentAccount(), App.ACCOUNT_TYPE));

        client.onPageStarted(view, server.url() + "/p?aa=logout", null);
        // aa=logout finishes the activity.
        assertTrue(web.isFinishing());

        web = start(WebApp.class, new Intent(app, WebApp.class).setData(Uri.parse("project:")));
        // The lock menu item asks for confirmation and logs out once it is accepted.
        shadowOf(web).clickMenuItem(R.id.lock);
        yes();
        assertFalse(app.isLoggedIn());
        assertTrue(web.isFinishing());
    }

    @Test
    public void helpOpensPagesAndSupportAndItsMenuClearsAndResets() throws Exception
    {
        configure();
        Help help = start(Help.class, null);
        // Must show the server's dashboard url and a version line ending with the package's
        // versionName.
        assertEquals(server.url() + "/dashboard", ((TextView) help.findViewById(R.id.dashboardUrl)).getText().toString());
        assertTrue(((TextView) help.findViewById(R.id.version)).getText().toString().endsWith(app.getPackageInfo().versionName));
        click(help, R.string.faq);
        assertEquals("rel:/help/android/faq", next(WebApp.class).getDataString());
        click(help, R.string.contact_support);
        // Contact support starts an intent wrapping another, which carries exactly one email
        // address.
        Intent email = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(1, email.getStringArrayExtra(Intent.EXTRA_EMAIL).length);

        shadowOf(help).clickMenuItem(R.id.debug);
        next(DebugSettings.class);
        // A file named like cached media, which clear_cache must remove.
        File media = new File(app.getCacheDir(), "media.1");
        assertTrue(media.createNewFile());
        shadowOf(help).clickMenuItem(R.id.clear_cache);
        assertFalse(media.exists());

        // Reset, once confirmed, unconfigures the app, empties the inbox and opens ChangeProject
        // with its welcome view shown.
        shadowOf(help).clickMenuItem(R.id.reset);
        yes();
        assertFalse(app.isConfigured());
        assertTrue(app.inbox.getItems().isEmpty());
        ChangeProject welcome = start(ChangeProject.class, next(ChangeProject.class));
        assertTrue(welcome.findViewById(R.id.welcomeContainer).isShown());
    }

    @Test
    public void expansionPacksOpenTheirDownloadAndTheChosenSourceIsKept() throws Exception
    {
        configure();
        // Only pack2 is installed, at version 2.0; pack1 stays not installed.
        PackageInfo installed = new PackageInfo();
        installed.packageName = app.getPackageName() + ".pack2";
        installed.versionName = "2.0";
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = installed.packageName;
        shadowOf(app.getPackageManager()).installPackage(installed);
        ExpansionPacks packs = start(ExpansionPacks.class, null);
        idle();
        assertTrue(packs.findPreference("pack1").getSummary().toString().startsWith(app.getString(R.string.not_installed)));
        assertTrue(packs.findPreference("pack2").getSummary().toString().startsWith("Installed (version 2.0)."));
        // Row 1 is pack2, which is installed, so it opens its package uri. Row 0 is pack1, which
        // opens the server's direct download url with gateway_version_code added.
        packs.getListView().performItemClick(null, 1, 1);
        assertEquals("package:" + installed.packageName, shadowOf(app).getNextStartedActivity().getDataString());
        packs.getListView().performItemClick(null, 0, 0);
        String direct = server.url() + "/app/download?package=" + app.getPackageName() + ".pack1";
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith(direct + "&gateway_version_code="));

        Intent download = new Intent(app, DownloadInitiator.class).setData(Uri.parse("package:" + app.getPackageName() + ".pack1"));
        // Choosing direct download opens the url without the version parameter, and the choice is
        // kept. A new DownloadInitiator for the same pack then finishes at once and opens it
        // again.
        click(start(DownloadInitiator.class, download), R.string.download_direct);
        assertEquals(direct, shadowOf(app).getNextStartedActivity().getDataString());
        assertTrue(Robolectric.buildActivity(DownloadInitiator.class, download).create().get().isFinishing());
        assertEquals(direct, shadowOf(app).getNextStartedActivity().getDataString());
        // An empty app_source clears the kept choice, so it is offered again. Choosing the store
        // opens a market uri and saves play as the source.
        app.saveStringSetting("app_source", "");
        click(start(DownloadInitiator.class, download), R.string.download_google);
        assertEquals("market://details?id=" + app.getPackageName() + ".pack1", shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals("play", app.getAppSource());
    }
}
