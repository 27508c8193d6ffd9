/*
 * Brings the app's background work in line with the enabled flag while it holds its own partial
 * wake lock. It first cancels any scheduled nudge alarm, then either registers the messaging
 * observer, call listener, AMQP consumer and app locks and restores pending items, or tears those
 * down. It then reschedules the outgoing message alarm and broadcasts the status-changed action
 * that ForegroundService listens for so it can refresh its notification.
 */
package org.bratator.sms.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import org.bratator.sms.App;
import org.bratator.sms.receiver.NudgeReceiver;

public class EnabledChangedService extends IntentService {
	 private App app;

	 public EnabledChangedService(String name) {
		  super(name);
	 }

	 public EnabledChangedService() {
		  this("EnabledChangedService");
	 }

	 @Override
	 public void onCreate() {
		  super.onCreate();

		  app = (App) getApplicationContext();
	 }

	 @Override
	 protected void onHandleIntent(Intent intent) {
		  final PowerManager powerMan = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
		  // This lock keeps the CPU awake only while this handler runs and is released in finally
		  // even if a step throws; it is separate from the app-wide lock taken by acquireWakeLock.
		  PowerManager.WakeLock wakelock = powerMan.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "telerivet");
		  wakelock.acquire();

		  try {
				// start/stop messaging service
				final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

				AlarmManager alarmManager = (AlarmManager)app.getSystemService(Context.ALARM_SERVICE);

				// cancel any existing nudge
				Intent intentNudge = new Intent(app, NudgeReceiver.class);

				// cancel removes only an alarm whose PendingIntent matches this one by request
				// code 0 and the same NudgeReceiver intent, so these must stay equal to the values
				// used when the nudge is scheduled.
				PendingIntent pendingIntentNudge = PendingIntent.getBroadcast(app,
						 0, intentNudge, PendingIntent.FLAG_IMMUTABLE);

				alarmManager.cancel(pendingIntentNudge);

				if (app.isEnabled()) {
					 app.checkRequiredPermissions();

					 app.getMessagingObserver().register();
					 tm.listen(app.getCallListener(), PhoneStateListener.LISTEN_CALL_STATE);

					 app.getDatabaseHelper().restorePendingItems();

					 app.getAmqpConsumer().startAsync();

					 app.acquireWakeLock();

					 // Passing a null receiver for the sticky battery broadcast just returns the
					 // last battery intent. EXTRA_PLUGGED is 0 on battery and positive on any
					 // power source, and -1 is used here when there is no reading, so the
					 // high-performance Wi-Fi lock is taken only while the device is plugged in.
					 Intent batteryStatus = ContextCompat.registerReceiver(
							  app, null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED), ContextCompat.RECEIVER_EXPORTED);

					 int plugged = (batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) : -1);
					 boolean isOnPower = (plugged > 0);

					 if (isOnPower) {
						  app.acquireHighPerfWifiLock();
					 }
				}
				else {
					// The disabled branch undoes the observer, call listener, consumer and both
					// locks; the permission check and the restore of pending items have no
					// counterpart here.
					app.getMessagingObserver().unregister();
					tm.listen(app.getCallListener(), PhoneStateListener.LISTEN_NONE);
					app.getAmqpConsumer().stopAsync();
					app.releaseWakeLock();
					app.releaseHighPerfWifiLock();
				}

				try {
					 // short pause before scheduling the outgoing message alarm
					 Thread.sleep(800);
				} catch (InterruptedException ex) {
				}

				app.setOutgoingMessageAlarm();

				sendBroadcast(new Intent("com.nortator.sms.STATUS_CHANGED"));
		  } finally {
				wakelock.release();
		  }
	 }
}
