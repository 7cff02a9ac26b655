package unnamed;

import android.content.Context;
import android.os.PowerManager;

import com.kl.kitlocate.shared.KLConstants;

import java.util.concurrent.Semaphore;

/**
 * The single permit serializes acquiring and releasing. The semaphore object also serves as the
 * monitor for timed waits, so a release's notifyAll ends a pending timeout early.
 */
public class WakeLockTimer {
	
	private final Semaphore lock = new Semaphore(1);
	private PowerManager.WakeLock wakeLock = null;
	private String wakeLockTag = "";
	private boolean released = true;
	private boolean async = false;
	private long startTime;
	
	/**
	 * Without extended, only a partial wake lock is used. With extended, a full wake lock is used
	 * only when USE_FULL_WAKE_LOCK is stored true and NO_FULL_WAKE_LOCK is false.
	 * ACQUIRE_CAUSES_WAKEUP is added either way.
	 */
	@SuppressWarnings("deprecation")
	public static int wakeLockFlags(Context context, boolean extended) {
		int flags = PowerManager.PARTIAL_WAKE_LOCK;
		if (extended) {
			// a full wake lock is only used when the setting allows it
			LocationDatabase locDb = new LocationDatabase(context);
			boolean useFullWakeLock = locDb.getGlbBoolean(KLConstants.USE_FULL_WAKE_LOCK);
			if (useFullWakeLock && !KLConstants.NO_FULL_WAKE_LOCK) {
				flags = PowerManager.FULL_WAKE_LOCK;
			}
			flags |= PowerManager.ACQUIRE_CAUSES_WAKEUP;
		}
		return flags;
	}
	
	/**
	 * The tag becomes the wake lock tag. A timeout of 0 keeps the lock until releaseAfterDelay. A
	 * null allowWakeLockSetting always allows the lock.
	 */
	public WakeLockTimer( final Context context, final String tag, boolean startAsync, final GlbSetting<Boolean> allowWakeLockSetting) {
		this.acquireWakeLock(context, wakeLockFlags(context, false), 0, tag, startAsync, allowWakeLockSetting);
	}	
	public WakeLockTimer( final Context context, long timeout, final String tag, boolean startAsync, final GlbSetting<Boolean> allowWakeLockSetting) {
		this.acquireWakeLock(context, wakeLockFlags(context, false), timeout, tag, startAsync, allowWakeLockSetting);
	}
	public WakeLockTimer( final Context context, int wakeLockFlags, long timeout, final String tag, boolean startAsync, final GlbSetting<Boolean> allowWakeLockSetting) {
		this.acquireWakeLock(context, wakeLockFlags, timeout, tag, startAsync, allowWakeLockSetting);
	}
	
	/**
	 * Does nothing once released, including when allowWakeLockSetting disallowed the lock. With startAsync
	 * false, the delay blocks the calling thread.
	 */
	public void releaseAfterDelay(final Context context, final long delayMillis, boolean startAsync) {
		if (!released) {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					if (delayMillis > 0) {
						try {
							synchronized (WakeLockTimer.this.lock) {
								// wait gives up the monitor and returns after delayMillis, or as
								// soon as another release calls notifyAll.
								WakeLockTimer.this.lock.wait(delayMillis);
							}
							// Released outside the monitor, which a timeout thread holding the
							// permit needs to return from its wait.
							WakeLockTimer.this.releaseWakeLock(context, true);
						} catch (InterruptedException ex) {
							// do nothing
						}
					}
					else {
						WakeLockTimer.this.releaseWakeLock(context, true);
					}
				}
			});
			if (startAsync) {
				thread.start();
			}
			else {
				// run() rather than start() executes on the current thread.
				thread.run();
			}
		}
	}
	public void releaseAfterDelay(final Context context, final long delayMillis) {
		releaseAfterDelay(context, delayMillis, true);
	}
	
	// acquires the wake lock and, when a timeout is given, releases it again after the timeout
	@SuppressWarnings("deprecation")
	private void acquireWakeLock(final Context context, final int wakeLockFlags, final long timeout, final String tag, final boolean startAsync, final GlbSetting<Boolean> allowWakeLockSetting) {
		// When allowWakeLockSetting is false, no wake lock is taken and the timer counts as
		// released from the start.
		boolean allowWakeLock = true;
		if (allowWakeLockSetting != null) {
			LocationDatabase locDb = new LocationDatabase(context);			
			allowWakeLock = locDb.getGlbBoolean(allowWakeLockSetting); 
		}

		final Context appContext = context.getApplicationContext();
		wakeLockTag = tag;
		
		// acquire the wake lock if we are allowed
		if (!allowWakeLock) { 
			released = true;
			if (timeout <= 0) {
				async = true;
				startTime = AppUtils.getCurrentTimeMillis();
			}
		}
		else {
			released = false;
			async = false;
			
			// first grab a lock to do work
			final boolean acquired = lock.tryAcquire();
			// If the permit was busy, this worker waits for it instead of the caller.
			Thread thread = new Thread( new Runnable() {
			@Override
			public void run() {
				// wait for the lock if it could not be taken right away
				if (!acquired) {
					try {
						lock.acquire();
					} catch (InterruptedException ex) {
						// do nothing
					}
				}
								
				// set when the timeout thread takes over releasing the lock
				boolean permitHandedOver = false;
				// With a positive timeout the permit passes to the timeout thread. That thread
				// returns it only after waiting and releasing, so no other acquire or release runs
				// in between.
				if (tryAcquireWakeLock(appContext, wakeLockFlags) == true && !released && timeout > 0) {
					permitHandedOver = true;
					Thread thread = new Thread(new Runnable() {
						 
						@Override
						public void run() {
							try {
								synchronized (lock) {
									lock.wait(timeout);
									releaseWakeLock(appContext, false);
								}										
							} catch (InterruptedException ex) {
								// do nothing
							}
							lock.release();
						}
					});
					if (!startAsync) {
						thread.start();
					}
					else {
						thread.run();
					}
				}
				// In every other case the permit is returned right away.
				if (!permitHandedOver) {
					lock.release();
				}
			}
			});
			if (startAsync) {
				thread.start();
			}
			else {
				thread.run();
			}
		}
	}
		
	/**
	 * Returns false without WAKE_LOCK permission, when this instance already holds a lock, or
	 * without a PowerManager.
	 */
	@SuppressWarnings("deprecation")
	private boolean tryAcquireWakeLock(Context context, int wakeLockFlags) {
		boolean success = false;
		// ignore the request if a wake lock is already held
		if (AppUtils.checkPermissionState(context, "android.permission.WAKE_LOCK", KLConstants.PERMISSION_WAKE_LOCK, "WAKE_LOCK") && wakeLock == null) {
			PowerManager powerManager =  (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			if (powerManager != null) {
				wakeLock = powerManager.newWakeLock(wakeLockFlags, wakeLockTag);
				wakeLock.acquire();
				success = true;
			}
		}
		return success;
	}
	
	/**
	 * The released flag makes the release happen once. With isSameLockThread true the caller takes
	 * the permit here. With false the caller is the timeout thread, which already holds it.
	 */
	private void releaseWakeLock(Context context, boolean isSameLockThread) {
		// A release that comes before the worker has taken its lock still waits for the permit
		// below, so the lock the worker then takes is released too.
		if (wakeLock != null || !released) {
			if (!released) {
				released = true;
				
				// wake up any thread waiting for the timeout
				synchronized (lock) {
					lock.notifyAll();
				}
				if (isSameLockThread) {
					try {
						lock.acquire();
					} catch (InterruptedException ex) {
						// do nothing
					}
				}
				
				if (wakeLock != null) {
					// WakeLock.release() throws when the lock is no longer held, so it is checked
					// first.
					if (wakeLock.isHeld()) {
						wakeLock.release();
					}
					wakeLock = null;
				}
			}
			if (isSameLockThread) {
				lock.release();
			}
		}
	}
}
