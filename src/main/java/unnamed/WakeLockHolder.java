package unnamed;

import android.content.Context;
import android.os.PowerManager;

import com.kl.kitlocate.shared.KLConstants;

/**
 * One partial wake lock, taken and given back through setHeld.
 */
public class WakeLockHolder {

	private PowerManager.WakeLock wakeLock = null;

	public WakeLockHolder() {
	}

	/**
	 * true takes the lock unless it is already held (nothing without WAKE_LOCK permission or a
	 * PowerManager); false releases it if held.
	 */
	public synchronized void setHeld(Context context, boolean held) {
		if (held) {
			if (wakeLock == null && AppUtils.checkPermissionState(context, "android.permission.WAKE_LOCK", KLConstants.PERMISSION_WAKE_LOCK, "WAKE_LOCK")) {
				PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				if (powerManager != null) {
					wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakeLockHolder");
					wakeLock.acquire();
				}
			}
		} else if (wakeLock != null) {
			// WakeLock.release() throws when the lock is no longer held.
			if (wakeLock.isHeld()) {
				wakeLock.release();
			}
			wakeLock = null;
		}
	}
}
