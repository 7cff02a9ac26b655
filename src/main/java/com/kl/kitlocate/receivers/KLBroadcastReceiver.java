/*
 * Routes each received broadcast on a worker thread. A boot-completed action is logged as a
 * statistic, and every intent triggers a configuration refresh with a flag saying whether it was a
 * boot broadcast. Any intent that is not boot-completed is then handed to the location
 * coordinator. handleIntent can also run the same work on the caller's own thread instead of
 * spawning a new one.
 */
package com.kl.kitlocate.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.kl.kitlocate.KitLocateInterface;
import com.kl.kitlocate.shared.KLConstants;

import unnamed.AppUtils;
import unnamed.ConfigLoader;
import unnamed.LocationCoordinator;
import unnamed.LocationDatabase;

@KitLocateInterface
public class KLBroadcastReceiver extends BroadcastReceiver {

	public KLBroadcastReceiver() {
		super();
	}
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		handleIntent(context, intent, true);
	}
	
	/**
	 * With canAsync false, t.run() executes the Runnable inline, so the work finishes before
	 * handleIntent returns and its exceptions reach the catch below; with true, only thread
	 * creation and start are covered by it.
	 */
	public void handleIntent(final Context context, final Intent intent, boolean canAsync) {
		try {
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					if (!handleBootCompleted(context, intent))
						LocationCoordinator.getInstance().handleLocationIntent(context, intent);
				}
			});
			
			if (canAsync)
				t.start();
			else
				t.run();
			
		} catch (Throwable e) {
			AppUtils.logError(context, "248", e);
		}
	}
	
	private boolean handleBootCompleted(final Context context, final Intent intent) {
		
		boolean handled = false;
		boolean bootCompleted = false;
		
		// A null action is treated as not boot-related, and the action comparison ignores case.
		if (intent.getAction() != null && intent.getAction().equalsIgnoreCase(Intent.ACTION_BOOT_COMPLETED)) {
			handled = true;
			bootCompleted = true;
			new LocationDatabase(context).logStatistic("ALERT_BOOT_COMPLETED", "", KLConstants.STAT_BOOT_COMPLETED);
		}
		
		// Runs for every intent, not only boot; the third argument carries whether this was a boot
		// broadcast.
		ConfigLoader.refresh(context, false, bootCompleted, false, false);
		
		return handled;
	}
}
