/*
 * Home screen of the app. On creation it sends the user to ChangeProject and finishes if the app
 * is not yet configured; otherwise it lays out the menu icons, fills the status heading, title and
 * upgrade button, and registers two broadcast receivers. The settings receiver and the
 * BaseBehavior statusChanged hook re-run the same update methods whenever state changes. The
 * refresh menu item sets isRefreshing and starts a RefreshProgressTask, and each menu invalidation
 * lets onPrepareOptionsMenu swap a spinning icon in or out. The isConfigured flag ties onDestroy's
 * unregistering to the receivers that onCreate actually registered.
 */
package org.bratator.sms.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.UnusedAppRestrictionsConstants;

import com.nortator.sms.R;

import java.util.List;

import org.bratator.sms.App;
import org.bratator.sms.task.RefreshTask;

public class Main extends BaseActivity {

    private TextView heading;
    private TextView info;

    public static final int UPGRADE_DIALOG = 1;
    public static final int CONFIGURE_SUCCESS_DIALOG = 2;
    public static final int LOG_DIALOG = 11;

    /**
     * Set when refresh is chosen and cleared by RefreshProgressTask.onPostExecute;
     * updateRefreshAnimation reads it to decide whether the spinner is shown.
     */
    private boolean isRefreshing = false;
    /**
     * True only once onCreate has passed both early-finish branches and registered the receivers;
     * onDestroy checks it because unregistering a receiver that was never registered throws
     * IllegalArgumentException.
     */
    private boolean isConfigured = false;

    private LinearLayout actionsContainer;
    private View headingContainer;

    private AlertDialog logDialog;

    private ImageView loadingIcon;
    private Animation loadingAnimation;

    /**
     * Built once in onCreate; makeIconView stores each item's view back on the item.
     */
    private List<AppMenuItem> iconMenuItems;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        checkPermissions(App.getRequiredPermissions());

        // Finishing here keeps this screen off the back stack, and returning skips layout and
        // receiver registration, so isConfigured stays false.
        if (!app.isConfigured()) {
            Intent intent = new Intent(this, ChangeProject.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            return;
        }

        // When the launch only brought an existing task to the front, this new instance finishes
        // at once, again before any receiver is registered.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
            return;
        }

        setContentView(R.layout.main);

        headingContainer = findViewById(R.id.headingContainer);

        heading = findViewById(R.id.heading);
        info = findViewById(R.id.info);

        actionsContainer = findViewById(R.id.actionsContainer);

        iconMenuItems = base.makeAppMenuItems(false);

        addActions();

        // Initial fill of the views; settingsReceiver repeats these same three updates later.
        updateStatus();
        updatePhoneName();
        updateUpgradeButton();

        ContextCompat.registerReceiver(this, settingsReceiver, new IntentFilter(
                "com.nortator.sms.SETTINGS_CHANGED"),
                ContextCompat.RECEIVER_EXPORTED);

        ContextCompat.registerReceiver(this, expansionPacksReceiver, new IntentFilter(
                "com.nortator.sms.EXPANSION_PACKS_CHANGED"), 
                ContextCompat.RECEIVER_EXPORTED);
        
        // A saved state means the activity is being recreated, so the one-time dialogs are not
        // shown again. The configured extra wins over the upgrade prompt, and the flag kept on app
        // limits the upgrade dialog to one showing per app instance, even across new Main
        // instances.
        if (savedInstanceState == null) {
            if (getIntent().getBooleanExtra("configured", false)) {
                showDialog(CONFIGURE_SUCCESS_DIALOG);
            } else if (app.isUpgradeAvailable() && !app.showedUpgradeDialog) {
                showDialog(UPGRADE_DIALOG);
                app.showedUpgradeDialog = true;
            }
        }
        isConfigured = true;
    }

    @Override
    public BaseBehavior initBaseBehavior() {
        // Refreshes the heading before the base behavior does its own status handling.
        return new BaseBehavior(app, this, getDelegate()) {
            @Override
            public void statusChanged() {
                Main.this.updateStatus();
                super.statusChanged();
            }
        };
    }

    public void addActions() 
    {
        // lay out icons of fixed width in rows, starting a new row when the next icon would not fit the screen

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        // 140 density-independent pixels converted to pixels, with +0.5 rounding to the nearest
        // pixel; at density 2.0 this gives (int) 280.5 = 280.
        int iconWidth = (int) (metrics.density * 140 + 0.5f);
        int windowWidth = metrics.widthPixels;
        
        ViewGroup.LayoutParams rowParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        
        // populate rows of LinearLayouts containing menu item views
        
        LinearLayout itemContainer = null;
        int usedSpace = 0;
        
        for (AppMenuItem item : iconMenuItems) 
        {
            // Rows are created only when an icon needs one, so a row that fills exactly leaves no
            // empty row behind it.
            if (itemContainer == null) 
            {
                itemContainer = new LinearLayout(this);
                itemContainer.setLayoutParams(rowParams);
                itemContainer.setGravity(Gravity.CENTER_HORIZONTAL);
                itemContainer.setOrientation(LinearLayout.HORIZONTAL);
                actionsContainer.addView(itemContainer);
            }

            View itemView = makeIconView(item);
            itemContainer.addView(itemView);

            usedSpace += iconWidth;

            // The row is closed when one more icon would overflow it. For example, with width 720
            // and iconWidth 280, the second icon brings usedSpace to 560, and 560+280 > 720, so
            // rows hold two icons. A row always gets at least one icon, even if it is wider than
            // the screen.
            if (usedSpace + iconWidth > windowWidth) 
            {
                itemContainer = null;
                usedSpace = 0;
            }
        }
    }

    public View makeIconView(AppMenuItem item) 
    {
        // Inflated without a parent; addActions attaches it to a row.
        final View view = getLayoutInflater().inflate(R.layout.menu_icon_item, null);
        view.setClickable(true);
        
        final TextView titleText = view.findViewById(R.id.title);
        final ImageView imageView = view.findViewById(R.id.image);

        titleText.setText(item.getLabel());
        imageView.setImageResource(item.getIconResource());

        view.setOnClickListener(new View.OnClickListener() 
        {
            public void onClick(View v) 
            {
                // Every icon routes through the shared menu navigation of BaseBehavior, with the
                // item captured from the enclosing call.
                base.doMenuNavigation(item, true);
            }
        });

        // Links the menu item to its on-screen view.
        item.view = view;

        return view;
    }

    protected AlertDialog getLogDialog() 
    {
        if (logDialog == null) 
        {
            logDialog = new AlertDialog.Builder(this)
                    .setMessage("...")
                    .setCancelable(true)
                    .create();
            
            logDialog.setCanceledOnTouchOutside(true);
        }
        return logDialog;
    }

    public void onResume() 
    {
        super.onResume();
    }

    public void onDestroy() 
    {
        if (isConfigured) 
        {
            unregisterReceiver(settingsReceiver);
            unregisterReceiver(expansionPacksReceiver);
        }        
        super.onDestroy();
    }

    /**
     * Re-runs the same updates as onCreate, so a settings change refreshes the upgrade button,
     * heading and title together.
     */
    private BroadcastReceiver settingsReceiver = new BroadcastReceiver() 
    {
        public void onReceive(Context context, Intent intent) 
        {
            updateUpgradeButton();
            updateStatus();
            updatePhoneName();
        }
    };
    
    private BroadcastReceiver expansionPacksReceiver = new BroadcastReceiver() 
    {
        public void onReceive(Context context, Intent intent) 
        {
        }
    };

    public void updateUpgradeButton() 
    {
        Button upgradeButton = findViewById(R.id.upgrade_button);

        if (app.isUpgradeAvailable()) 
        {
            // Shows the version in the form "<new version text> (<version>).\n<install text>".
            upgradeButton.setText(getString(R.string.new_version_available) + " (" + app.getMarketVersionName() + ").\n" + getString(R.string.click_install));
            upgradeButton.setVisibility(Button.VISIBLE);
        } 
        else 
        {
            upgradeButton.setVisibility(Button.GONE);
        }
    }

    public void updatePhoneName() 
    {
        String phoneName = app.getPhoneName();
        // A fixed title is used when no phone name is set.
        setTitle(phoneName == null ? "Telerivet" : phoneName);
    }

    public void updateStatus() 
    {
        boolean enabled = app.isEnabled();

        String info = app.getNotificationInfo();

        // When disabled, the heading is always grey and none of the error checks run.
        if (enabled) 
        {
            boolean sendPaused = app.isOutboxPaused();
            boolean hasConnectionError = app.getInternetStatus() != App.InternetStatus.OK;
            // Send errors are ignored while the outbox is paused, so a paused outbox alone never
            // turns the heading amber.
            boolean hasSendError = !sendPaused && app.getSendStatus() != App.SendStatus.OK;
            boolean hasError = hasConnectionError || hasSendError;

            // Error beats paused, which beats normal: a paused outbox with a connection error
            // still gets amber "#bd7400".
            String colorResult = hasError ? "#bd7400" : (sendPaused ? "#6d8a99" : "#006699");

            headingContainer.setBackgroundColor(Color.parseColor(colorResult));

            // The log hint is added only for send errors or the ConnectionError status; any other
            // non-OK internet status, such as PaymentRequiredError, turns the heading amber
            // without it.
            if (hasSendError || app.getInternetStatus() == App.InternetStatus.ConnectionError) 
            {
                info += "\n" + getString(R.string.see_status_log);
            }

        } 
        else 
        {
            headingContainer.setBackgroundColor(Color.parseColor("#666666"));
        }

        heading.setText(app.getNotificationHeading());
        // The local String info shadows the TextView field, hence the explicit this.
        this.info.setText(info);

    }

    public void infoClicked(View v) 
    {
        // Payment errors open the project's billing page, a fully healthy state opens preferences,
        // and any other error opens the status log.
        if (app.getInternetStatus() == App.InternetStatus.PaymentRequiredError) 
        {
            Intent intent = new Intent(this, WebApp.class);
            intent.setData(Uri.parse(app.getProjectUrl() + "/billing"));
            startActivity(intent);
        } 
        else if (app.getInternetStatus() == App.InternetStatus.OK && app.getSendStatus() == App.SendStatus.OK) 
        {
            Intent intent = new Intent(this, Prefs.class);
            startActivity(intent);
        } 
        else 
        {
            Intent intent = new Intent(this, LogView.class);
            startActivity(intent);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) 
    {
        // Forwards to the two-argument version so both framework entry points share one dispatch.
        return onCreateDialog(id, null);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) 
    {
        if (id == UPGRADE_DIALOG) 
        {
            return createUpgradeDialog();
        }  
        else if (id == CONFIGURE_SUCCESS_DIALOG) 
        {
            return createConfigureSuccessDialog();
        } 
        else
        {
            return super.onCreateDialog(id, args);
        }
    }

    class RefreshProgressTask extends RefreshTask 
    {
        public RefreshProgressTask(App app)
        {
            super(app);
        }

        @Override
        protected void onPostExecute(Boolean success) 
        {
            // Clearing the flag before invalidating makes the next onPrepareOptionsMenu remove the
            // spinner.
            isRefreshing = false;
            supportInvalidateOptionsMenu();
            super.onPostExecute(success);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        int itemId = item.getItemId();
        if (itemId == R.id.refresh) 
        {
            // The flag must be set before invalidating, or onPrepareOptionsMenu would still see
            // false and show no spinner.
            isRefreshing = true;
            supportInvalidateOptionsMenu();
            new RefreshProgressTask(app).execute();
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    protected void updateRefreshAnimation(Menu menu) 
    {
        MenuItem refreshItem = menu.findItem(R.id.refresh);

        if (isRefreshing) 
        {
            // The icon and animation are created once and reused; INFINITE repeat means only
            // clearAnimation stops the spin.
            if (loadingIcon == null) 
            {
                loadingIcon = (ImageView)getLayoutInflater().inflate(R.layout.loading_action, null);                
                loadingAnimation = AnimationUtils.loadAnimation(this, R.anim.clockwise_refresh);
                loadingAnimation.setRepeatCount(Animation.INFINITE);
            }

            loadingIcon.startAnimation(loadingAnimation);
            refreshItem.setActionView(loadingIcon);
        } 
        else if (loadingIcon != null) 
        {
            loadingIcon.clearAnimation();
            refreshItem.setActionView(null);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) 
    {
        // Runs after every supportInvalidateOptionsMenu call, so this is where the isRefreshing
        // state reaches the menu.
        updateRefreshAnimation(menu);
        return true;
    }

    private AlertDialog createConfigureSuccessDialog() 
    {
        String message = getString(R.string.try_send_sms) + "\n\n" + getString(R.string.try_messages_browser);
        
        // Battery optimization is mentioned from Android 6 (API 23) on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) 
        {
            message += "\n\nTo improve reliability of the Telerivet Gateway app, click Phone Settings and disable Battery Optimization";
            // Auto-Reset is always mentioned on Android 11 and later. On Android 6 to 10 it is
            // mentioned unless getUnusedAppRestrictions() returns FEATURE_NOT_AVAILABLE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || app.getUnusedAppRestrictions() != UnusedAppRestrictionsConstants.FEATURE_NOT_AVAILABLE) 
            {
                message += " and Permission Auto-Reset";
            }
            message += ".";
        }

        return new AlertDialog.Builder(this)
                .setTitle(getString(R.string.configured_ok))
                .setMessage(message)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
                {
                    public void onClick(DialogInterface dialog, int which) 
                    {
                        // Dismissed by id because it was created through the managed showDialog
                        // mechanism.
                        dismissDialog(CONFIGURE_SUCCESS_DIALOG);
                    }
                })
                .setCancelable(true)
                .create();
    }

    private AlertDialog createUpgradeDialog() 
    {
        return new AlertDialog.Builder(this)
            .setTitle(getString(R.string.upgrade_available))
            .setMessage(getString(R.string.new_version_upgrade_prompt).replace("{version}", app.getMarketVersionName()))
            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int which) 
                {
                    // Uses the same path as the upgrade button; the View argument is unused there,
                    // so null is passed.
                    upgradeClicked(null);
                }
            })
            .setNegativeButton(getString(R.string.not_now), new DialogInterface.OnClickListener() 
            {
                public void onClick(DialogInterface dialog, int which) 
                {
                }
            })
            .setCancelable(true)
            .create();
    }

    public void upgradeClicked(View v) 
    {
        Intent upgradeIntent = new Intent(app, DownloadInitiator.class);
        // The data URI has the form "package:<name>", with the name taken from the app's own
        // package info.
        upgradeIntent.setData(Uri.parse("package:" + app.getPackageInfo().applicationInfo.packageName));
        startActivity(upgradeIntent);
    }

    protected boolean isHome() 
    {
        return true;
    }
}
