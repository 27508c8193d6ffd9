/*
 * Hosts the server's web app in a WebView and decides where each link goes: http(s) URLs on the
 * configured server's host or one other fixed host load in place, and anything else is handed to
 * other apps through ACTION_VIEW. onCreate copies the account's cached auth token into the session
 * cookie before initUI builds the WebView and passes the launching intent to onNewIntent, which
 * maps rel, phone, project and sms/mms schemes onto server URLs. At each page start the
 * WebViewClient reads an "aa" query parameter, which can finish the activity, start a token
 * refresh, or post the current session cookie back so the account store learns who is logged in. A
 * counter shared by the client's callbacks lets a delayed check detect stalled loads, and page
 * scripts call back through the object named "app".
 */
package org.bratator.sms.ui;

import android.accounts.Account;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nortator.sms.R;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.bratator.sms.App;
import org.bratator.sms.JsonUtils;
import org.bratator.sms.service.SyncContactsService;
import org.bratator.sms.task.AuthTask;
import org.bratator.sms.task.RefreshTask;
import org.json.JSONObject;

public class WebApp extends BaseActivity {
	public static String ACTION_OPEN_AFTER_LOGIN = "com.nortator.sms.OPEN_AFTER_LOGIN";
	public static String PARAM_SETUP = "setup";

	private WebView webView;
	private ProgressBar progressBar;
	/**
	 * Host name only, compared with Uri.getHost() when routing links and used as the URL when
	 * writing the session cookie.
	 */
	private String urlDomain;
	/**
	 * Last hierarchical URL seen at page start; the refresh menu item loads it instead of calling
	 * reload().
	 */
	private String refreshUrl;
	/**
	 * Taken from the PARAM_SETUP extra and sent as "1" or "0" by UpdateSessionTask.
	 */
	private boolean setup;

	protected SwipeRefreshLayout swipeRefreshLayout;

	/**
	 * Created with the activity, so the timeout check posted in onPageStarted runs on the UI
	 * thread.
	 */
	private final Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setContentView(R.layout.webapp);
		setTitle(getString(R.string.loading) + "...");

		urlDomain = Uri.parse(app.getConfigureServer()).getHost();
		setup = getIntent().getBooleanExtra(PARAM_SETUP, false);

		// must exist before CookieSyncManager.getInstance() is used
		CookieSyncManager.createInstance(this);
		
		// The cookie is written before initUI because initUI loads the first URL, and that request
		// should carry the current session.
		updateSessionCookie();
		initUI();
	}

	@Override
	public BaseBehavior initBaseBehavior() {
		return new BaseBehavior(app, this, getDelegate()) {
			@Override
			public void doMenuNavigation(AppMenuItem item, boolean root) 
			{
				Intent intent = item.intent;
				// Menu items that target this activity load their data URL into the existing
				// WebView instead of starting a second instance.
				if (intent.getComponent().getClassName().equals(WebApp.class.getName()))
				{
					// prevent invoking this activity multiple times
					if (webView != null)
					{
						webView.loadUrl(intent.getData().toString());
					}
				}
				else
				{
					super.doMenuNavigation(item, root);
				}
			}
		};
	}

	@Override
	protected void onBeforeActionBar()
	{
		// Enables the window progress bar that AppWebViewClient drives with setSupportProgress and
		// setSupportProgressBarVisibility.
		requestWindowFeature(Window.FEATURE_PROGRESS);
	}
	
    public void initUI() {
		
		swipeRefreshLayout = findViewById(R.id.swipe_container);
		
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			public void onRefresh() {
				if (webView != null) {
					webView.reload();
				}
			}
		});

		progressBar = findViewById(R.id.progress_bar);
		
		// The WebView and its clients are set up only once, and the launching intent is only
		// loaded at that point.
		if (webView == null) {
			webView = new WebView(this);
			webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

			final WebSettings settings = webView.getSettings();

			webView.setWebViewClient(new AppWebViewClient());
			webView.setWebChromeClient(new AppWebChromeClient());
			// Page scripts see AppJavaScriptInterface as window.app; only its @JavascriptInterface
			// methods are callable.
			webView.addJavascriptInterface(new AppJavaScriptInterface(), "app");
			settings.setUserAgentString(settings.getUserAgentString() + " " + app.getUserAgent());
			settings.setJavaScriptEnabled(true);
			
			settings.setSupportMultipleWindows(true);
			settings.setLoadsImagesAutomatically(true);
			settings.setLightTouchEnabled(true);

			// Taps give the WebView focus so page text fields can take keyboard input; returning
			// false lets the WebView still handle the touch.
			webView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					int action = event.getAction();
					if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP)
							&& !v.hasFocus()) {
						v.requestFocus();
					}
					return false;
				}
			});

			settings.setSupportZoom(true);
			settings.setUseWideViewPort(true);
			settings.setSupportMultipleWindows(true);
			
			// Set initial url

			onNewIntent(getIntent());
		}
		
		swipeRefreshLayout.addView(webView);
		webView.requestFocus(View.FOCUS_DOWN);
    }
	
	/**
	 * Compares the stored cookie with the token the account manager has cached (peekAuthToken
	 * never prompts), treating null on either side as empty, and writes only on a difference. With
	 * a stored "abc" and no current account, the new value is empty, so the cookie is rewritten
	 * with an empty session.
	 */
	private void updateSessionCookie()
	{
		CookieManager cookieManager = CookieManager.getInstance();
		Account currentAccount = app.getCurrentAccount();
		String oldSessionId = getSessionCookie();
		if (oldSessionId == null)
		{
			oldSessionId = "";
		}
		String newSessionId = "";
		
		if (currentAccount != null)
		{
			newSessionId = app.getAccountManager().peekAuthToken(currentAccount, "com.nortator.sms");
			
			if (newSessionId == null)
			{
				newSessionId = "";
			}
		}

		if (!oldSessionId.equals(newSessionId))
		{
			String cookieValue = app.getSessionCookieName() + "=" + newSessionId + "; path=/; HttpOnly";
			cookieManager.setCookie(urlDomain, cookieValue);

			// Flushes the new cookie to persistent storage so it is in place for the next load.
			CookieSyncManager.getInstance().sync();
		}
	}
	
	private String getSessionCookie()
	{
		Map<String,String> cookies = parseCookies(app.getConfigureServer());
		return cookies.get(app.getSessionCookieName());
	}
	
	/**
	 * getCookie returns a string such as "sid=x; lang=en", so splitting on ";" yields "sid=x" and
	 * " lang=en"; names are trimmed, giving {sid=x, lang=en}. Pieces that do not split into
	 * exactly two parts are skipped, and null input gives an empty map.
	 */
	private Map<String,String> parseCookies(String url)
	{
		String cookieString = CookieManager.getInstance().getCookie(url);
		Map<String, String> cookies = new HashMap<String, String>();
		if (cookieString != null)
		{
			String[] cookieArray = cookieString.split(";");
			for (String cookie : cookieArray)
			{
				String[] cookiePair = cookie.split("=");
				if (cookiePair.length == 2)
				{
					// cookies after the first are separated by "; "
					cookies.put(cookiePair[0].trim(), cookiePair[1]);
				}
			}
		}
		return cookies;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// A "url" extra wins over the intent data. Otherwise "rel:/a/b" becomes the server URL
		// plus "/a/b", and "smsto:555" becomes the project URL plus
		// "/phone/<id>?mode=m&action=send&to_number=555".
		Bundle extras = intent.getExtras();

		if (extras != null) {
			String url = extras.getString("url");
			if (url != null) {
				loadAppUrl(url);
				return;
			}
		}

		Uri data = intent.getData();

		if (data == null) {
			return;
		}

		String scheme = data.getScheme();

		if ("rel".equals(scheme)) {
			loadAppUrl(app.getConfigureServer() + data.getEncodedSchemeSpecificPart());
		} 
		else if ("phone".equals(scheme)) {
			loadAppUrl(app.getProjectUrl() + "/phone/" + app.getPhoneId() + data.getEncodedSchemeSpecificPart());
		} 
		else if ("project".equals(scheme)) {
			loadAppUrl(app.getProjectUrl() + data.getEncodedSchemeSpecificPart());
		} 
		else if ("smsto".equals(scheme) || "mmsto".equals(scheme) || "sms".equals(scheme) || "mms".equals(scheme)) {
			loadAppUrl(app.getProjectUrl() + "/phone/" + app.getPhoneId() + "?mode=m&action=send&to_number=" + data.getEncodedSchemeSpecificPart());
		} 
		else { 
			// Unknown schemes pass the full data string on, and loadAppUrl decides whether it
			// stays in the WebView.
			loadAppUrl(intent.getDataString());
		}
	}

	/**
	 * Requires http or https (any case) and an exact host match, so subdomains of the server count
	 * as outside links.
	 */
	private boolean isAppUrl(Uri uri) {
		String urlScheme = uri.getScheme();
		String urlHost = uri.getHost();
		return ("http".equalsIgnoreCase(urlScheme) || "https".equalsIgnoreCase(urlScheme))
				&& urlHost != null
				&& (urlHost.equals(urlDomain) || urlHost.equals("sms-gateway.example"));
	}

	/**
	 * Null is ignored. A URL that is not an app URL goes to whatever app handles ACTION_VIEW, and
	 * the exception when none exists is swallowed.
	 */
	private void loadAppUrl(String url) {
		if (url == null) {
			return;
		}
		Uri uri = Uri.parse(url);
		if (isAppUrl(uri)) {
			webView.loadUrl(url);
		} else {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			} catch (ActivityNotFoundException ex) {
				// no application can open this link
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfiguration) {
		super.onConfigurationChanged(newConfiguration);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Keeps the WebView's back/forward history across recreation; restoreState puts it back.
		webView.saveState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		webView.restoreState(savedInstanceState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK: {
			// Back walks the page history first; only on the first page does the default back
			// handling run.
			if (webView.canGoBack()) {
				webView.goBack();
				return true;
			}

			break;
		}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webapp, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The lock item is shown only while logged in; invalidateOptionsMenu in UpdateSessionTask
		// makes this run again after a login.
		menu.findItem(R.id.lock).setVisible(app.isLoggedIn());
		return true;
	}

	/**
	 * Loads a path relative to the project URL and always returns true.
	 */
	private boolean loadTab(String path) {
		webView.loadUrl(app.getProjectUrl() + path);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		if (itemId == R.id.refresh) {
			if (refreshUrl != null) {
				webView.loadUrl(refreshUrl);
			} else {
				webView.reload();
			}
			return true;
		}
		else if (itemId == R.id.lock) {
			confirmLogout();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

    /**
     * On confirmation, logs out and closes the activity; cancel only dismisses the dialog.
     */
    public void confirmLogout() {
        new AlertDialog.Builder(this)
            .setTitle(getString(R.string.confirm_logout))
            .setPositiveButton(getString(R.string.logout), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        app.logout();
						finish();
                    }
                })
            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
            .show();
    }
	
	private class AppWebChromeClient extends WebChromeClient {
		public void onProgressChanged(WebView view, int newProgress) {
			progressBar.setProgress(newProgress);
			// The bar is hidden only at exactly 100 and shown again on any lower value.
			if (newProgress == 100) {
				progressBar.setVisibility(View.GONE);
			} else {
				progressBar.setVisibility(View.VISIBLE);
			}
		}

		public boolean onJsBeforeUnload (WebView view, String url, String message, JsResult result)
		{
			swipeRefreshLayout.setRefreshing(false);
			return false;
		}
				
		/**
		 * For target=_blank links, the hit test's extra holds the tapped link's URL, which is
		 * routed through loadAppUrl. Returning false tells the WebView no new window was created;
		 * when there is no extra, nothing loads.
		 */
		public boolean onCreateWindow(WebView view, boolean isDialog,
				boolean isUserGesture, Message resultMsg) 
		{
			WebView.HitTestResult result = view.getHitTestResult();

			if (result != null) 
			{
				String data = result.getExtra();

				if (data != null) 
				{
					loadAppUrl(data);
				}
			}
			return false;
		}

		public void onReceivedTitle(WebView view, String title) {
			setTitle(title);
		}
	}

	private class AppWebViewClient extends WebViewClient {
		public void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
			// Stops the failed load and replaces it with a local error page built from string
			// resources and the error description.
			view.stopLoading();
			view.loadData(
					"<!DOCTYPE html PUBLIC \"-//WAPFORUM//DTD XHTML Mobile 1.0//EN\" \"http://www.wapforum.org/DTD/xhtml-mobile10.dtd\">\n" +
					"<html><title>" + getString(R.string.page_not_available) + "</title><body>" +
					"<h2>" + description + "</h2>" +
					"<p>" + getString(R.string.web_error_reasons) + "</p>" +
					"<h3>Suggestions:</h3>" +
					"<ul><li>" + getString(R.string.debug_try_browser) + "</li>" +
					"<li>" + getString(R.string.debug_try_switch_network) + "</li>" +
					"<li>" + getString(R.string.debug_try_wait) + "</li>" +
					"</ul></body></html>",
					"text/html",
					"utf-8"
					);
		}
		
		/**
		 * Bumped at every page start, page finish and /cometd resource load; the timeout check in
		 * onPageStarted fires only if no such event happened in between.
		 */
		long counter = 0;

		@Override
		public void onLoadResource(WebView view, String url) {
			if (url != null && url.contains("/cometd"))
			{
				counter++;
				
				// Requests whose URL contains "/cometd" also hide the window progress bar.
				setSupportProgressBarVisibility(false);
			}
		}

		@Override
		public void onPageStarted (final WebView view, final String url, final Bitmap favicon)
		{
			// For example, a start sets counter to 7 and the check captures 7; if onPageFinished
			// raises it to 8 within 25 seconds, nothing happens, but if it is still 7 and progress
			// is below 50, the timeout error page is shown.
			final long curCounter = ++counter;

			handler.postDelayed(new Runnable() {
					public void run() {
						if (counter == curCounter && webView.getProgress() < 50) {
							onReceivedError(view, WebViewClient.ERROR_TIMEOUT, "Timeout connecting to server", url);
						}
					}
				}, 25000);
			
			Uri uri = Uri.parse(url);
			
			// getQueryParameter throws on opaque URIs such as "mailto:x", so only hierarchical
			// URLs are checked for the "aa" action.
			if (uri.isHierarchical())
			{
				refreshUrl = url;
				
				String authAction = uri.getQueryParameter("aa");
				if (authAction != null)
				{
					if ("logout".equals(authAction))
					{
						// Returns before the progress updates below, since the activity is
						// closing.
						finish(); // done with this activity
						return;
					}
					else if ("refresh".equals(authAction))
					{
						new RefreshTask(app).execute();
					}
					else if ("session".equals(authAction))
					{
						// Reads the cookie the server has just set and posts it back to the
						// session endpoint.
						String sessionId = getSessionCookie();
						new UpdateSessionTask(app, sessionId).execute();
					}
				}
			}
			
			setSupportProgress(5000); // progress bar fast-forward to about 50%
			setSupportProgressBarVisibility(true);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Raising the counter here cancels any pending timeout check for the current load.
			counter++;
			swipeRefreshLayout.setRefreshing(false);
		}

		@Override
		public void onFormResubmission (WebView view, final Message dontResend, final Message resend) {

			(new AlertDialog.Builder(WebApp.this)
				.setTitle(getString(R.string.areyousure))
				.setMessage("Reloading this page might cause any action you took to be repeated. Do you want to continue?")
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							resend.sendToTarget();
						}
					})
				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dontResend.sendToTarget();
						}
					})).show();
		}

		@Override
		public boolean shouldOverrideUrlLoading (WebView view,
				String url) {

			Uri uri = Uri.parse(url);

			String urlHost = uri.getHost();
			// Same host test as isAppUrl but without the scheme check; returning false lets the
			// WebView load the URL itself.
			if (urlHost != null && (urlHost.equals(urlDomain) || urlHost.equals("sms-gateway.example")))
			{
				return false;
			}
			else
			{
				// not an app URL here, so this opens it outside, if an application can
				loadAppUrl(url);
				// Since the host does not match, loadAppUrl hands the URL to an outside app.
				return true;
			}
		}

		/**
		 * Posts the setup flag to the server's "/app/session" endpoint, sending the given session
		 * id as the Cookie header.
		 */
		public class UpdateSessionTask extends AuthTask
		{
			private String sessionId;
			
			public UpdateSessionTask(App app, String sessionId) {
				super(app, app.getConfigureServer() + "/app/session", new BasicNameValuePair("setup", setup ? "1" : "0"));
				this.sessionId = sessionId;
			}

			@Override
			protected HttpPost makeHttpPost() throws Exception
			{
				HttpPost post = super.makeHttpPost();
				post.addHeader("Cookie", app.getSessionCookieName() + "=" + sessionId);
				return post;
			}

			@Override
			public void handleJsonResponse(JSONObject response) throws Exception {
				super.handleJsonResponse(response);
				
				// With no "user" object, the method returns before the menu is refreshed. A user
				// without an email skips the login but still refreshes the menu.
				JSONObject userObj = response.optJSONObject("user");
				String sessionId = JsonUtils.optString(response, "session_id");
				
				if (userObj == null)
				{
					return;
				}
				
				String email = JsonUtils.optString(userObj, "email");
				
				if (email != null)
				{
					// Registers the account with the response's session_id and makes it the
					// current account.
					Account account = app.loginComplete(email, null, sessionId);
					app.setCurrentAccount(account);
				}
				
				invalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Methods here are called from page JavaScript on a WebView background thread, not on the UI
	 * thread.
	 */
	public class AppJavaScriptInterface
	{
		@JavascriptInterface
		public void upgrade() {
			Intent installIntent = new Intent(app, DownloadInitiator.class);

			// Opens DownloadInitiator with a "package:" URI naming this app's own package.
			installIntent.setData(Uri.parse("package:" + app.getPackageInfo().applicationInfo.packageName));
			startActivity(installIntent);
		}

		@JavascriptInterface
		public int getVersionCode() {
			return app.getPackageInfo().versionCode;
		}

		@JavascriptInterface
		public void importContacts(String extraData) {
			Intent syncIntent = new Intent(app, SyncContactsService.class);

			// The page's string is passed on unchanged as the "server_extra" extra of
			// SyncContactsService.
			syncIntent.putExtra("server_extra", extraData);		
			app.startService(syncIntent);
		}
	}	
}
