/*
 * Runs the shared AMQP consumer's blocking start or stop on the IntentService worker thread, as
 * chosen by the boolean "start" extra; intents are handled one at a time, so a queued stop waits
 * for an earlier start to return.
 */
package org.bratator.sms.service;

import android.app.IntentService;
import android.content.Intent;

import org.bratator.sms.AmqpConsumer;
import org.bratator.sms.App;

public class AmqpConsumerService extends IntentService {
	 private App app;

	 public AmqpConsumerService(String name) {
		  super(name);
	 }

	 public AmqpConsumerService() {
		  this("AmqpConsumerService");
	 }

	 @Override
	 public void onCreate() {
		  super.onCreate();

		  app = (App)getApplicationContext();
	 }

	 @Override
	 protected void onHandleIntent(Intent intent) {
		  // A missing "start" extra reads as false, so such an intent stops the consumer.
		  boolean start = intent.getBooleanExtra("start", false);
		  AmqpConsumer amqpConsumer = app.getAmqpConsumer();
		  if (start) {
				amqpConsumer.startBlocking();
		  } else {
				amqpConsumer.stopBlocking();
		  }
	 }
}
