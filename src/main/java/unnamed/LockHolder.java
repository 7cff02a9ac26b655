package unnamed;

import java.util.concurrent.Semaphore;

/**
 * Process-wide locks shared by the services and the init code, one permit each.
 */
public class LockHolder {

	public static final Semaphore cycleLock = new Semaphore(1);
	public static final Semaphore serviceLock = new Semaphore(1);
	public static final Semaphore gate = new Semaphore(1);
	public static final Semaphore gpsSemaphore = new Semaphore(1);
	public static final Semaphore iterationLock = new Semaphore(1);
	public static final Semaphore semaphore = new Semaphore(1);
	public static final Semaphore functionLock = new Semaphore(1);
	public static final Semaphore updateSemaphore = new Semaphore(1);
	public static final Semaphore serviceSemaphore = new Semaphore(1);
	public static final Semaphore shutdownSemaphore = new Semaphore(1);

	/**
	 * Wake lock taken for the user (AppUtils); null when none is held.
	 */
	public static WakeLockTimer userWakeLock = null;
}
