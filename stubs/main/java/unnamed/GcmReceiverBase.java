// Stand-in for the support library's WakefulBroadcastReceiver as the GCM receiver uses it
// (a wakeful hand-off to a service, completed by the service); not served by any registry.
// The wake lock is a WakeLockTimer (src/main/java/unnamed/WakeLockTimer.java).
package unnamed;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public abstract class GcmReceiverBase extends BroadcastReceiver {

	private static final String EXTRA_WAKE_LOCK_ID = "unnamed.gcm.wakelockid";
	private static final Map<Integer, WakeLockTimer> timers = new HashMap<Integer, WakeLockTimer>();
	private static int nextId = 1;

	/**
	 * Takes a wake lock of at most 60 s, puts its id into the intent and starts the service the
	 * intent names. When no service was started the lock is released and null returned.
	 */
	protected ComponentName handleIntent(Context context, Intent intent) {
		WakeLockTimer timer = new WakeLockTimer(context, 60000L, "KLGcm", false, null);
		int id;
		synchronized (timers) {
			id = nextId++;
			if (nextId <= 0) {
				nextId = 1;
			}
			timers.put(id, timer);
		}
		intent.putExtra(EXTRA_WAKE_LOCK_ID, id);
		ComponentName comp = context.startService(intent);
		if (comp == null) {
			synchronized (timers) {
				timers.remove(id);
			}
			timer.releaseAfterDelay(context, 0);
			return null;
		}
		return comp;
	}

	/**
	 * Releases the wake lock handleIntent took for this intent; false when there is none.
	 */
	public static boolean completeWakefulIntent(Context context, Intent intent) {
		int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
		WakeLockTimer timer;
		synchronized (timers) {
			timer = timers.remove(id);
		}
		if (timer == null) {
			return false;
		}
		timer.releaseAfterDelay(context, 0);
		return true;
	}
}
