/*
 * Handles intents forwarded by the push receiver on the IntentService worker thread. Only
 * non-empty extras of message type "gcm" are rebroadcast as a push-received broadcast; send-error
 * and deleted-messages types are left unhandled.
 */
package com.kl.kitlocate.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import com.kl.kitlocate.KitLocateInterface;
import com.kl.kitlocate.receivers.KLGcmBroadcastReceiver;
import com.kl.kitlocate.utilities.KLBroadcastReceiverUtilities;

import unnamed.GcmRegistrar;

@KitLocateInterface
public class KLGcmIntentService extends IntentService {
	public KLGcmIntentService() {
		super(KLGcmIntentService.class.getSimpleName());
	}

	@Override
	public void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		
		String messageType = GcmRegistrar.getInstance(this).getMessageType(intent);

		if (!extras.isEmpty()) {
			if ("send_error".equals(messageType)) {
				// send error
			} else if ("deleted_messages".equals(messageType)) {
				// deleted on the server
			} else if ("gcm".equals(messageType)) {
				KLBroadcastReceiverUtilities.sendPushReceivedBroadcast(getApplicationContext(), extras);
			}
		}
		
		// Runs after the branches and outside the extras check, so it is reached for every intent,
		// even when nothing was broadcast.
		KLGcmBroadcastReceiver.completeWakefulIntent(getApplicationContext(), intent);
	}
}
