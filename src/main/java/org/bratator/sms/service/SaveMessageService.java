/*
 * Records a sent message through the app's shared MessagingUtils, using the recipient and body
 * from the "to" and "body" extras; the work runs on the IntentService worker thread.
 */
package org.bratator.sms.service;

import android.app.IntentService;
import android.content.Intent;

import org.bratator.sms.App;
import org.bratator.sms.MessagingUtils;

public class SaveMessageService extends IntentService {
	 private App app;
	 private MessagingUtils messagingUtils;

	 public SaveMessageService(String name) {
		  super(name);
	 }

	 public SaveMessageService() {
		  this("SaveMessageService");
	 }

	@Override
	public void onCreate() {
		super.onCreate();
		
		app = (App)getApplicationContext();
		
		messagingUtils = app.getMessagingUtils();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		String to = intent.getStringExtra("to");
		String body = intent.getStringExtra("body");
		// If either extra is missing the intent is ignored, so saveSentSms gets no null arguments
		// from here.
		if (to != null && body != null)
		{
			messagingUtils.saveSentSms(to, body);			
		}
	}
}
