/*
 * Keeps a foreground notification up while the app is enabled, and hands every start command on to
 * EnabledChangedService, which applies the enabled state and then broadcasts a status change. That
 * broadcast reaches statusReceiver, which rebuilds the notification so that its icon, colour and
 * text follow the paused, internet and send status. The receiver is registered in onCreate and
 * removed in onDestroy.
 */
package org.bratator.sms.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.nortator.sms.R;

import org.bratator.sms.App;
import org.bratator.sms.ui.Main;

public class ForegroundService extends Service {
	/**
	 * startForeground and notify use the same ID, so each update replaces the foreground
	 * notification instead of adding a second one.
	 */
	public final int NOTIFICATION_ID = 1;
	private static String CHANNEL_ID = "foreground";
	private NotificationManager mNM;

	private App app;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateNotification();
		}
	};
	
	@Override
	public void onCreate() {
		mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		
		app = (App)getApplication();

		ContextCompat.registerReceiver(
			this, statusReceiver,
			new IntentFilter("com.nortator.sms.STATUS_CHANGED"),
			ContextCompat.RECEIVER_EXPORTED);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(statusReceiver);
		stopForeground(true);
	}

	/**
	 * onStart is the older entry point; both start paths go to handleCommand.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		handleCommand(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent);
		// START_STICKY asks the system to recreate the service after it is killed, and the restart
		// may deliver a null intent; handleCommand never reads the intent, so that does not
		// matter.
		return START_STICKY;
	}

	/**
	 * On every start, an enabled app gets the channel and foreground notification, while a
	 * disabled one has the notification removed by stopForeground(true). EnabledChangedService is
	 * started in both cases, and an IllegalStateException from either start call is logged instead
	 * of propagating.
	 */
	void handleCommand(Intent intent) {
		try {
			if (app.isEnabled()) {
				createNotificationChannel();
				startForeground(NOTIFICATION_ID, makeNotification());
			} else {
				stopForeground(true);
			}

			startService(new Intent(this, EnabledChangedService.class));
		} catch (IllegalStateException ex) {
			app.logError("Error starting service to change gateway status", ex);
		}
	}

	private void createNotificationChannel() {
		// Notification channels exist only from API 26. Registering a channel ID that already
		// exists does not duplicate it, so calling this on every start is fine.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Create the NotificationChannel
			CharSequence name = "Gateway Status";
			String description = "Shows a persistent notification when the Telerivet Gateway app is running";
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
			mChannel.setDescription(description);
			// Register the channel with the system.
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(mChannel);
		}
	}

	public Notification makeNotification() {
		int notifyIcon;

		boolean paused = app.isOutboxPaused();
		boolean internetProblem = app.getInternetStatus() != App.InternetStatus.OK;
		boolean sendProblem = app.getSendStatus() != App.SendStatus.OK;

		// send problems are not shown as a warning while the outbox is paused
		boolean showWarning = internetProblem || (sendProblem && !paused);

		int lightblue = Color.rgb(0x16, 0x94, 0xd2);
		int notifyColor = lightblue;

		if (showWarning) {
			notifyIcon = R.drawable.logo_transparent_warning;
			notifyColor = Color.rgb(0xe7, 0x84, 0x12);
		} else if (paused) {
			notifyIcon = R.drawable.logo_transparent;
			notifyColor = Color.rgb(0x7e, 0x7e, 0x7e);
		} else {
			notifyIcon = R.drawable.logo_transparent2;
		}

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, Main.class), PendingIntent.FLAG_IMMUTABLE);

		String notifyInfo = app.getNotificationInfo();
		String notifyTitle = app.getNotificationHeading();

		long when = System.currentTimeMillis();

		Notification n;

		// From API 26 the builder must be given the channel ID or the notification is not shown;
		// older devices use the compat builder, which takes no channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { 
			Notification.Builder builder = new Notification.Builder(getApplicationContext(), CHANNEL_ID);

			builder.setSmallIcon(notifyIcon)
				.setContentTitle(notifyTitle)
				.setContentText(notifyInfo)
				.setContentIntent(contentIntent)
				.setWhen(when)
				.setColor(notifyColor);

			n = builder.build();
		}
		else {
			@SuppressWarnings("deprecation") 
			NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());

			builder.setSmallIcon(notifyIcon)
					.setContentTitle(notifyTitle)
					.setContentText(notifyInfo)
					.setContentIntent(contentIntent)
					.setWhen(when)
					.setColor(notifyColor);

			n = builder.build();
		}
		return n;
	}

	/**
	 * Posts only while the app is enabled, so a status broadcast that arrives after disabling does
	 * not bring back the notification that stopForeground removed.
	 */
	private void updateNotification() { 
		if (app.isEnabled()) {
			mNM.notify(NOTIFICATION_ID, makeNotification());
		}
	}
}
