/*
 * Handles a headless send request. It takes the recipient from the scheme-specific part of an
 * "smsto" data URI and the body from EXTRA_TEXT, wraps them in an OutgoingSms and hands it to the
 * app outbox.
 */
package org.bratator.sms.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;

import org.bratator.sms.App;
import org.bratator.sms.OutgoingSms;

public class HeadlessSmsSendService extends IntentService {
	 private App app;

	 public HeadlessSmsSendService(String name) {
		  super(name);
	 }

	 public HeadlessSmsSendService() {
		  this("HeadlessSmsSendService");
	 }

	 @Override
	 public void onCreate() {
		  super.onCreate();
		  app = (App)getApplicationContext();
	 }

	 @Override
	 protected void onHandleIntent(Intent intent) {
		  Uri uri = intent.getData();
		  // Missing data or any other scheme is logged and dropped. For example, "smsto:5551234"
		  // has scheme "smsto" and the scheme-specific part "5551234", which becomes the
		  // recipient.
		  if ((uri == null) || !"smsto".equals(uri.getScheme())) {
				app.log("Unsupported headless SMS scheme: data = " + intent.getData());
				return;
		  }

		  String messageBody = intent.getStringExtra(Intent.EXTRA_TEXT);

		  OutgoingSms outgoingSms = new OutgoingSms(app);
		  outgoingSms.setTo(uri.getSchemeSpecificPart());
		  outgoingSms.setMessageBody(messageBody);

		  app.log("Sending headless SMS to " + outgoingSms.getTo() + ": " + outgoingSms.getMessageBody());
		  app.outbox.sendMessage(outgoingSms);		  
	 }
}
