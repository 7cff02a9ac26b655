/*
 * Receives push and package-replaced broadcasts. A package-replaced broadcast records an
 * app-update statistic and asks the push token manager to fetch a token. Any other intent is
 * retargeted to KLGcmIntentService, passed to the base class's handleIntent and answered with
 * RESULT_OK.
 */
package com.kl.kitlocate.receivers;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.kl.kitlocate.KitLocateInterface;
import com.kl.kitlocate.services.KLGcmIntentService;
import com.kl.kitlocate.shared.KLConstants;

import unnamed.GcmReceiverBase;
import unnamed.LocationDatabase;
import unnamed.PushTokenManager;

@KitLocateInterface
public class KLGcmBroadcastReceiver extends GcmReceiverBase {
	
	public KLGcmBroadcastReceiver() {
		super();
	}
	
	@KitLocateInterface
	@Override
    public void onReceive(Context context, Intent intent) {
			
		if (Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
			LocationDatabase db = new LocationDatabase(context);
			db.logStatistic("APPUPDATE", "", KLConstants.STAT_APP_UPDATE);
			PushTokenManager.fetchPushTokenIfNeeded(context, true);
		}
		else {
			ComponentName comp = new ComponentName(context.getPackageName(), KLGcmIntentService.class.getName());
	        // setComponent returns the same intent it changed, so the received intent itself is
	        // retargeted before it is handed on.
	        handleIntent(context, (intent.setComponent(comp)));
	        setResultCode(Activity.RESULT_OK);
		}
    }
}
