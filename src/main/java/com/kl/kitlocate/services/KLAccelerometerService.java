/*
 * Watches the accelerometer so that a stationary device can skip location work, and hands control
 * back to location tracking when motion appears or enough idle time passes. A start, from an alarm
 * or a direct call, takes the semaphore shared with KLLocationService, registers a sensor listener
 * and starts a watcher thread. Sensor events feed detectMotion; motion, idleness or the watcher
 * end in stopTracking, which unregisters the sensor, re-arms or cancels the alarm, may request a
 * location sync and stops the service. Static fields (instance, running, alarmActive), database
 * flags and stateLock are shared between the service callbacks, the static entry points and worker
 * threads.
 */
package com.kl.kitlocate.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.kl.kitlocate.KitLocateInterface;
import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.shared.KLConstants;

import java.util.concurrent.Semaphore;

import unnamed.AppUtils;
import unnamed.FeatureDefaults;
import unnamed.FeatureParameters;
import unnamed.LocationCoordinator;
import unnamed.LocationDatabase;
import unnamed.LocationFilter;
import unnamed.LocationResult;
import unnamed.RequestType;
import unnamed.RunDecider;
import unnamed.ScreenReceiver;
import unnamed.TimeUtil;
import unnamed.WakeLockTimer;

@KitLocateInterface
public class KLAccelerometerService extends Service implements SensorEventListener {
	
	// the instance
	private static KLAccelerometerService instance = null;
	
	// internal data
	private float lastX, lastY, lastZ;
	/**
	 * False until detectMotion stores a first reading; the first event of each round only seeds
	 * lastX/Y/Z and never reports motion.
	 */
	private boolean hasLastSample = false;
	/**
	 * Counts quiet sensor events since startTracking; a fix is only attempted once it exceeds
	 * sampleCountThreshold while idle.
	 */
	private int sampleCount = 0;
	/**
	 * Set only in startTracking, so idleness is measured from the start of the round, not from the
	 * last event.
	 */
	private long lastSampleTime = 0;
	private boolean idle = false;
	
	// settings
	private long idleTimeoutMs = 10000;
	/**
	 * These defaults are overwritten from settings in startTracking.
	 */
	private float noiseThreshold = 0.5F;
	private float motionThreshold = 1.0F;
	private int sampleCountThreshold = 30;
	/**
	 * Sum of the raw absolute axis changes of the latest event, before noise filtering; read by
	 * the watcher thread.
	 */
	private float motionDelta = 0.0F;
	/**
	 * Events processed since startTracking; the watcher compares it with MIN_SENSOR_EVENT_COUNT.
	 */
	private int sensorEventCount = 0;
	
	// other
	private SensorManager sensorManager = null;
	private WakeLockTimer wakeLockTimer = null;
	/**
	 * Monitor the watcher thread waits on; detectMotion, stopTracking, startTracking and onDestroy
	 * notify it to end that wait early.
	 */
	private final Object stateLock = new Object();
	
	// running
	private static String logTag = KLAccelerometerService.class.getSimpleName() + ": ";
	/**
	 * Static. Set in startTracking and cleared on reported motion, in stopTracking and in
	 * onDestroy; while false, sensor events do nothing.
	 */
	private static boolean running = true;
	/**
	 * Holds the return of the last scheduleAlarm call made by stopTracking and is reset in
	 * startTracking; when true, onDestroy skips clearing the enabled flags and restarting the
	 * location service.
	 */
	private static boolean alarmActive = false;
	
	@KitLocateInterface
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		
		// The work runs on a new thread so that database and semaphore calls stay off the calling
		// thread; START_STICKY is returned at once.
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				
				boolean acquireSemaphore = false;
				LocationDatabase db = new LocationDatabase(KLAccelerometerService.this);

				if (intent != null) {
					Bundle extras = intent.getExtras();
					if (extras != null) {
						// scheduleAlarm sets ACQUIRE only for intervals of 2000 ms or less; it
						// makes this thread block for the semaphore instead of giving up.
						if (extras.containsKey("ACQUIRE")) {
							acquireSemaphore = extras.getBoolean("ACQUIRE");
						}
					}
				}
				
				if (AppUtils.isEnabledSetting(db)) {
					if (isEnabled(db)) {
						// Without ACQUIRE, a busy semaphore means tracking is not started and
						// refreshLocation runs instead.
						boolean gotSemaphore = KLLocationService.serviceSemaphore.tryAcquire();
						if (acquireSemaphore && !gotSemaphore) {
							try {
								KLLocationService.serviceSemaphore.acquire();
								gotSemaphore = true;
							} catch (InterruptedException e) {}
						}
										
						// Settings are read again because they may have changed while this thread
						// waited on the semaphore; if only the enabled flag went off, nothing is
						// done.
						if (AppUtils.isEnabledSetting(db)) { // double check
							if (isEnabled(db)) { // double check
								if (!gotSemaphore) {
									refreshLocation(true, false);
								}
								else {
									// acquireSemaphore is passed as timeout, so an immediate
									// restart skips the recent-location check in startTracking.
									startTracking(db, acquireSemaphore);
								}
							}
						}
						else {
							refreshLocation(true, false);
						}
												
						// The semaphore is held only while startTracking sets up; the listener and
						// the watcher thread keep running after it is released.
						if (gotSemaphore) {
							KLLocationService.serviceSemaphore.release();
						}
					}
				}
				else {
					refreshLocation(true, false);
				}
			}
		});

		thread.start();
		
		return Service.START_STICKY;
	}
	
	@KitLocateInterface
	@Override
	public void onDestroy() {
		LocationDatabase db = new LocationDatabase(this);
		// Cleared first so that events still delivered before unregistering are ignored.
		running = false;
		
		// unregister
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
		sensorManager = null;
		
		// we are off
		if (!alarmActive) {
			db.putBoolean(KLConstants.ACCELEROMETER_ENABLED, false);
			db.putInt(KLConstants.ACCELEROMETER_STATE, 0);
			synchronized (KLAccelerometerService.this.stateLock) {
				KLAccelerometerService.this.stateLock.notifyAll();
			}
			db.logStatistic("WARN_IDLE_SERVICE_DOWN", "", KLConstants.STAT_IDLE_SERVICE_DOWN);
			
			if (KLLocationService.isServiceRunning(db, false)) {
				KLLocationService.startLocationService(KLAccelerometerService.this, FeatureDefaults.getDefaultInterval(db), true, true, null, false);
			}
		}
		
		if (this.wakeLockTimer != null) {
			this.wakeLockTimer.releaseAfterDelay(this, 5000);
			this.wakeLockTimer = null;
		}
				
		// set the instance
		KLAccelerometerService.setInstance(null);
		super.onDestroy();
	}
	
	@KitLocateInterface
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	@KitLocateInterface
	@Override
	public void onSensorChanged(SensorEvent event) {
		// sensorPermits holds at most one permit, so events arriving during handling are dropped,
		// not queued. When work is handed to a new thread, release stays false and the permit is
		// not returned here, so later events are dropped until startTracking resets it.
		if (this.sensorPermits.tryAcquire()) {
			boolean release = true;
			
			// check that we should still be running
			final LocationDatabase db = new LocationDatabase(this);
			
			if (KLLocationService.isServiceRunning(db, false)) {
				if (KLAccelerometerService.running) {
					
					this.sensorEventCount++;
					
					// get the data
					float x = this.lastX, y = this.lastY, z = this.lastZ;
					if (event.values.length > 0)
						x = event.values[0];
					if (event.values.length > 1)
						y = event.values[1];
					if (event.values.length > 2)
						z = event.values[2];
					
					// check
					if (this.detectMotion(db, x,y,z)) {
						// motion detected
						Thread t = new Thread(new Runnable() {
							
							@Override
							public void run() {
								KLAccelerometerService.this.resetLocation();
							}
						});
						
						if (db.getBooleanSetting(KLConstants.ASYNC_SENSOR_HANDLING)) {
							release = false;
							t.start();
						}
						else
							t.run();
					}
					else {
						// no motion, see if we're still delaying or need to take a
						// location fix
						if (!this.idle) {
							// we can go idle at any time if we don't have motion
							// for the delay time
							long tdiff = AppUtils.getCurrentTimeMillis() - this.lastSampleTime;
							if (tdiff < 0) {
								this.idle = true; // time wrap
							}
							else if (tdiff > this.idleTimeoutMs) {
								this.idle = true; // enough time has elapsed
							}
						}						
						// Once past the threshold while idle, each further quiet event starts
						// another attempt; motionPermit in tryLocationFix lets only one of them
						// proceed.
						this.sampleCount++;
						if (this.sampleCount > this.sampleCountThreshold && this.idle) {
							// OK, try the location
							db.putLong(KLConstants.ACCELEROMETER_FIX_TIME, AppUtils.getCurrentTimeMillis());
							
							Thread t = new Thread(new Runnable() {
								
								@Override
								public void run() {
									KLAccelerometerService.this.tryLocationFix(db, true);
								}
							});
							
							if (db.getBooleanSetting(KLConstants.ASYNC_SENSOR_HANDLING)) {
								release = false;
								t.start();
							}
							else
								t.run();
						}
					}
				}
			}
			else {
				// The location service is not running, so tracking stops without a location sync
				// and without re-arming the alarm.
				Thread t = new Thread(new Runnable() {
					
					@Override
					public void run() {
						KLAccelerometerService.this.refreshLocation(false, false);
					}
				});
				
				if (db.getBooleanSetting(KLConstants.ASYNC_SENSOR_HANDLING)) {
					release = false;
					t.start();
				}
				else
					t.run();
			}
			
			if (release)
				this.sensorPermits.release();
		}
	}
	
    public static boolean isAllowed(Context context, LocationDatabase db) {
    	boolean isAllowed = true;
    	// When screen checking is off, only the app's idle mode switch (setKitLocateUseAccelerometer)
    	// decides. The per-screen-state flags can be cleared by the monitor thread in startTracking.
    	if (db.getBooleanSetting(KLConstants.SCREEN_STATE_CHECK)) {
			if (ScreenReceiver.checkScreenOff(context, true))
				isAllowed = db.getBooleanSetting(KLConstants.ACCELEROMETER_ALLOWED_SCREEN_OFF);
			else
				isAllowed = db.getBooleanSetting(KLConstants.ACCELEROMETER_ALLOWED_SCREEN_ON);
		}
		// Both parts must hold, so a cleared screen-state flag turns idle mode off for that screen
		// state even when USE_ACCELEROMETER is on.
		return isAllowed && db.getEnumSetting(KLConstants.USE_ACCELEROMETER).getValue();
	}
	
	/**
	 * Acts only when the service is registered with its permission; it marks the service enabled
	 * and arms the alarm.
	 */
	public static boolean scheduleService(Context context, long checkInterval) {
		boolean scheduled = false;
		if (AppUtils.checkServiceRegistered(context, KLAccelerometerService.class, KLConstants.PERMISSION_ACCELEROMETER_SERVICE,
				"PER_ACCELEROMETER_SERVICE")) {
			LocationDatabase db = new LocationDatabase(context);
			db.putBoolean(KLConstants.ACCELEROMETER_ENABLED, true);
			// clampInterval gives 0 unless foreground tracking is on, and 0 makes scheduleAlarm
			// start the service at once with ACQUIRE instead of setting an alarm.
			scheduleAlarm(context, true, clampInterval(db, checkInterval));
			scheduled = true;
		}
		return scheduled;
    }
    
    /**
     * Same intent, request code 1 and FLAG_UPDATE_CURRENT, with cancel called first, so at most
     * one accelerometer alarm is pending; with accelerometerState false the call only cancels it.
     */
    public static boolean scheduleAlarm(Context context, boolean accelerometerState, long msFromNow) {
		Intent intent = new Intent(context, KLAccelerometerService.class);
		PendingIntent pendingIntent = PendingIntent.getService(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
		LocationDatabase db = new LocationDatabase(context);
		long elapsedTime = AppUtils.getElapsedRealtime();
		
		boolean alarmScheduled = true;
		
		if (accelerometerState) {
			db.putLong(KLConstants.ACCELEROMETER_SERVICE_INTERVAL, msFromNow);
			db.putLong(KLConstants.ACCELEROMETER_ALARM_TIME, elapsedTime + msFromNow);
			
			// Example: 1500 ms starts the service now and returns false; 60000 ms sets an alarm at
			// elapsedRealtime + 60000.
			if (msFromNow > 2000) {
				int delayType = db.getIntSetting(KLConstants.ALARM_WAKEUP_TYPE);
				// ALARM_WAKEUP_TYPE 1 always wakes the device and 2 wakes it only when critical
				// parameters are set; any other value uses ELAPSED_REALTIME, which does not wake a
				// sleeping device.
				if (delayType == 1 || 
						(delayType == 2 && FeatureParameters.isCriticalSet(db))) {
					db.logStatistic("ALARM_RTC_WAKELOCK", "ACCELEROMETER", KLConstants.STAT_ALARM_WAKELOCK);
					alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsedTime + msFromNow, pendingIntent);
				}
				else
					alarmManager.set(AlarmManager.ELAPSED_REALTIME, elapsedTime + msFromNow, pendingIntent);
			}
			else {
				alarmScheduled = false;
				Intent startIntent = new Intent(context, KLAccelerometerService.class);
				startIntent.putExtra("ACQUIRE", true);
				context.startService(startIntent);
			}
		}
		// True for both alarm and cancel-only calls; false only for the immediate-start path.
		return alarmScheduled;
	}
    
    public static boolean isEnabled(LocationDatabase db) {
		return db.getBooleanSetting(KLConstants.ACCELEROMETER_ENABLED);
	}
    
    /**
     * Runs stopTracking on a new thread; its static synchronized lock serializes it with the other
     * stop calls.
     */
    public static void shutdown(final Context context, final boolean scheduleAlarm) {
		Thread t = new Thread(new Runnable() {
			
			@Override
			public void run() {
				stopTracking(context, false, scheduleAlarm, FeatureDefaults.getDefaultInterval(new LocationDatabase(context)));
			}
		});
		t.start();
	}
    
    private static void setInstance(KLAccelerometerService service) {
		KLAccelerometerService.instance = service;
	}
    
    public static KLAccelerometerService getInstance() {
		return KLAccelerometerService.instance;
	}
    
	@KitLocateInterface
	@Override
	public IBinder onBind(Intent intent) {
		return this.binder;
	}
	
	private final IBinder binder = new Binder() {
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			return super.onTransact(code, data, reply, flags);
		}
	};
	
	/**
	 * Leaves foreground state, then stops tracking with the default interval; startServices
	 * requests a location sync, and schedule re-arms the alarm instead of disabling the service.
	 */
	private void refreshLocation(boolean startServices, boolean schedule) {
		AppUtils.stopForegroundService(this);
		stopTracking(this, startServices, schedule, FeatureDefaults.getDefaultInterval(new LocationDatabase(this)));
	}
	
	/**
	 * Goes through the static instance, so it does nothing when no round has set one or onDestroy
	 * has cleared it.
	 */
	private static void unregisterSensor() {
		if (KLAccelerometerService.getInstance() != null) {
			if (KLAccelerometerService.getInstance().sensorManager != null) {
				KLAccelerometerService.getInstance().sensorManager.unregisterListener(KLAccelerometerService.getInstance());
			}
		}
	}
	
	/**
	 * Example: with foreground tracking on, 5000 becomes 15000 and 60000 stays 60000; with it off,
	 * the result is 0 whatever the input.
	 */
	private static long clampInterval(LocationDatabase db, long interval) {
		long newInterval = 0;
		if (db.getBooleanSetting(KLConstants.FOREGROUND_TRACKING))
			newInterval = Math.max(interval, 15000L);
		return newInterval;
	}
	
	/**
	 * Static synchronized, so stop requests from sensor, watcher and shutdown threads run one at a
	 * time. Setting motionDetected and notifying stateLock makes the watcher re-evaluate at once
	 * instead of waiting out its minute. The remaining steps run only while the service is marked
	 * enabled.
	 */
	private static synchronized void stopTracking(Context context, boolean startService, boolean schedule, long interval) {
		try {
		   LocationDatabase db = new LocationDatabase(context);
		   if (KLAccelerometerService.getInstance() != null) {
			   KLAccelerometerService.getInstance().motionDetected = true;
			   synchronized (KLAccelerometerService.getInstance().stateLock) {
				   KLAccelerometerService.getInstance().stateLock.notifyAll();
			   }
		   }
		   if (isEnabled(db)) {
				KLAccelerometerService.running = false;
				
				// unregister the sensor
				unregisterSensor();
								
				// should we schedule an alarm?
				if (schedule) {
					KLAccelerometerService.alarmActive = scheduleAlarm(context, true, clampInterval(db, interval));
				}
				else {					
	        		KLAccelerometerService.alarmActive = scheduleAlarm(context, false, 0);
					db.putBoolean(KLConstants.ACCELEROMETER_ENABLED, false);
					db.putInt(KLConstants.ACCELEROMETER_STATE, 0);
				}

				if (startService) {
					KLLocationService.startLocationSync(context, 0, true, false, false, false);
				}
				
				if (KLAccelerometerService.getInstance() != null) {
				}
				
				// Stopping the service leads to onDestroy, which reads the alarmActive value set
				// above.
				context.stopService(new Intent(context, KLAccelerometerService.class));
			}
		} catch (Throwable t) {
			AppUtils.logError(context, "480", t);
		}
	}
	
	/**
	 * Draining and then releasing leaves sensorPermits at exactly one permit, which reopens
	 * onSensorChanged even when an earlier async handoff kept the permit.
	 */
	private void startTracking(final LocationDatabase db, boolean timeout) {
		
		// no other threads in
		this.sensorPermits.drainPermits();
		this.sensorPermits.release();
	
		// foreground tracking uses its own idle timeout
		if (db.getBooleanSetting(KLConstants.FOREGROUND_TRACKING)) {
			AppUtils.startForegroundNotification(this, true);			
			// Foreground mode goes idle after FOREGROUND_IDLE_TIMEOUT, other modes after the
			// default interval.
			this.idleTimeoutMs = db.getLongSetting(KLConstants.FOREGROUND_IDLE_TIMEOUT);
		}
		else {
			AppUtils.startForegroundNotification(this, false);
			this.idleTimeoutMs = FeatureDefaults.getDefaultInterval(db);
		}
		
		// get other settings
		this.noiseThreshold = db.getFloatSetting(KLConstants.NOISE_THRESHOLD);
		this.motionThreshold = db.getFloatSetting(KLConstants.MOTION_THRESHOLD);
		this.sampleCountThreshold = db.getIntSetting(KLConstants.SAMPLE_COUNT_THRESHOLD);
		
		// reset data
		this.lastSampleTime = AppUtils.getCurrentTimeMillis();
		this.sampleCount = 0;
		this.idle = false;
		KLAccelerometerService.alarmActive = false;
		this.lastX = this.lastY = this.lastZ = 0.0F;
		this.motionDelta = 0.0F;
		this.sensorEventCount = 0;
		
		// write the fact we're on
		db.putLong(KLConstants.ACCELEROMETER_SERVICE_LAST_START, AppUtils.getElapsedRealtime());
		
		// set the instance
		KLAccelerometerService.setInstance(this);
		
		// lock
        this.wakeLockTimer = AppUtils.acquireWakeLockIfNeeded(this, db, wakeLockTimer, "AccService", false);
        
        // check for a recent location
        boolean start = true;
        // Skipped when timeout is true. Otherwise it asks for a location no older than
        // LOCATION_MAX_AGE; the filter returns a result for a found fix only when no location is
        // stored under id 3001 or the fix is separated from it, logging which case, and null
        // otherwise. If a location is found, tracking is not started and refreshLocation runs.
        if (!timeout && KLLocationValue.isLocationFound(LocationCoordinator.getInstance().getLocation(this, false, 
        		this.lastSampleTime - db.getLongSetting(KLConstants.LOCATION_MAX_AGE), false, new LocationFilter() {
			
			@Override
			public LocationResult filter(Context context, KLLocationValue location) {
				if (KLLocationValue.isLocationFound(location)) {
					// compare against the stored location
					KLLocationValue autoLocation = db.getLocationById(3001L, null);
					if (!KLLocationValue.isLocationFound(autoLocation)) {
						db.logStatistic("ACCELEROMETER_LOCATION", "0", KLConstants.STAT_ACCELEROMETER_LOCATION);
						return new LocationResult(false, location);
					}
					else if (TimeUtil.locationSeparation(context, location, autoLocation, true, true) > 0.0) {
						db.logStatistic("ACCELEROMETER_LOCATION", "1", KLConstants.STAT_ACCELEROMETER_LOCATION);
						return new LocationResult(false, location);
					}
				}
				return null;
			}
		}, RequestType.ACCELEROMETER))) {
            refreshLocation(true, false);	
            start = false;
		}
        
        if (start) {
			KLAccelerometerService.running = true;
			this.hasLastSample = false;
			
			// unregister existing listeners
			if (this.sensorManager != null) {
				this.sensorManager.unregisterListener(this);
			}
			// The old listener is dropped before a new one is registered. The motion permit is
			// reset to exactly one, which allows one motion report through.
			this.sensorManager = null;
			
			// set the semaphores
			this.motionPermit.drainPermits();
			this.motionPermit.release();
				
			// get the manager
			this.sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
			Sensor accelerometer = this.sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
							
			// we should be good, so register the sensor
			int samplingRate = db.getIntSetting(KLConstants.SENSOR_SAMPLING_RATE);
			// A negative SENSOR_SAMPLING_RATE falls back to SENSOR_DELAY_NORMAL; any other value
			// is passed to registerListener unchanged.
			if (samplingRate < 0) {
				samplingRate = SensorManager.SENSOR_DELAY_NORMAL;
			}
			this.sensorManager.registerListener(this, accelerometer, samplingRate);
			
			// start the monitoring
			this.motionDetected = false;
			synchronized(this.stateLock) {
				this.stateLock.notifyAll();
			}
			// The watcher waits up to twice for 60000 ms each. A wait ending with motionDetected
			// set or running cleared stops the watch without a reset when screen checking is off,
			// the screen state changed, or events were too few or motionDelta too high. With
			// enough still events and an unchanged screen, the flag allowing idle mode for that
			// screen state is cleared and the watch continues. If neither wait stops the watch,
			// resetLocation runs.
			Thread t = new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						boolean oneMinuteAway = false;
						for (int i = 0; i < 2; i++) {
							boolean previousValue = ScreenReceiver.checkScreenOff(KLAccelerometerService.this, true);
							synchronized(KLAccelerometerService.this.stateLock) {
								KLAccelerometerService.this.stateLock.wait(60000L);
							}
							if (KLAccelerometerService.this.motionDetected || !KLAccelerometerService.running) {
								if (!db.getBooleanSetting(KLConstants.SCREEN_STATE_CHECK)) { // we have motion so we are done
									oneMinuteAway = true;
									break;
								}
								else {
									if (KLAccelerometerService.this.sensorEventCount > db.getIntSetting(KLConstants.MIN_SENSOR_EVENT_COUNT) && 
											KLAccelerometerService.this.motionDelta <= db.getFloatSetting(KLConstants.MOTION_DELTA_THRESHOLD)) {
										
										boolean newValue = ScreenReceiver.checkScreenOff(KLAccelerometerService.this, true);
										if (previousValue == newValue) {
											if (newValue) {
												db.putBoolean(KLConstants.ACCELEROMETER_ALLOWED_SCREEN_OFF, false);
											}
											else {
												db.putBoolean(KLConstants.ACCELEROMETER_ALLOWED_SCREEN_ON, false);
											}
										}
										else {
											oneMinuteAway = true; // screen differences reset the equation
											break;
										}
									}
									else {
										oneMinuteAway = true; // lack of event count and/or motion delta reset the equation
										break;
									}
								}
							}		
						}
						
						// if one minute away, it's time for a location request
						if (!oneMinuteAway) {
							KLAccelerometerService.this.resetLocation();
						}
						
					} catch (InterruptedException e) {}
				}
			});
			t.start();
		}
	}
	
	/**
	 * Each event is tested twice: a raw motionDelta over MOTION_DELTA_THRESHOLD only sets
	 * motionDetected for the watcher, while reported motion needs the noise-filtered total above
	 * motionThreshold and the motionPermit. Example: deltas 0.4, 0.8 and 0.3 with noiseThreshold
	 * 0.5 give a total of 0.8, below the default 1.0, so no motion is reported.
	 */
	private boolean detectMotion(LocationDatabase db, float x, float y, float z) {
		boolean hasMotion = false;
		
		if (KLAccelerometerService.running) {
			if (!this.hasLastSample) {
				// we get one sample to initialize
				this.lastX = x;
				this.lastY = y;
				this.lastZ = z;
				this.hasLastSample = true;
			}
			else {
				float deltaX = Math.abs(this.lastX - x);
				float deltaY = Math.abs(this.lastY - y);
				float deltaZ = Math.abs(this.lastZ - z);
								
				this.motionDelta = deltaX + deltaY + deltaZ;
				
				if (this.motionDelta > db.getFloatSetting(KLConstants.MOTION_DELTA_THRESHOLD)) {
					this.motionDetected = true;
					synchronized(this.stateLock) {
						this.stateLock.notifyAll();
					}
				}
				
				if (deltaX < this.noiseThreshold)
					deltaX = 0;
				if (deltaY < this.noiseThreshold)
					deltaY = 0;
				if (deltaZ < this.noiseThreshold)
					deltaZ = 0;
								
				this.lastX = x;
				this.lastY = y;
				this.lastZ = z;
				
				float total = deltaX + deltaY + deltaZ;
				
				if (total > this.motionThreshold && this.motionPermit.tryAcquire()) {
					// Clearing running makes later events ignored until startTracking runs again,
					// so motion is reported at most once per round.
					KLAccelerometerService.running = false;
					hasMotion = true;
				}
			}
		}
		
		return hasMotion;
	}
	
	/**
	 * Single permit that keeps onSensorChanged from handling two events at once.
	 */
	private Semaphore sensorPermits = new Semaphore(1);
	/**
	 * Reset to one permit in startTracking and taken by the first motion report or the first fix
	 * attempt, so only one of them acts per round.
	 */
	private Semaphore motionPermit = new Semaphore(1);
	/**
	 * Written by the sensor and stop threads and read by the watcher thread after its wait.
	 */
	private boolean motionDetected = false;
	
	/**
	 * Proceeds only if it wins motionPermit. When RunDecider allows a run and the motion-state
	 * check passes, foreground tracking stops and re-arms the alarm, while other tracking starts a
	 * new round in place. A failed motion check stops tracking and requests a location sync; a
	 * RunDecider refusal stops tracking without either.
	 */
	private void tryLocationFix(LocationDatabase db, boolean backgroundServices) {
		if (this.motionPermit.tryAcquire()) {
			if (RunDecider.decide(this, db, backgroundServices, true, new KLLocationValue(this))) {
				boolean check = false;
				if (AppUtils.checkMotionState(db.getContext(), db, false)) {
					if (db.getBooleanSetting(KLConstants.FOREGROUND_TRACKING)) {
						refreshLocation(false, true);
					}
					else {
						startTracking(db, false);
					}
					check = true;
				}
				if (!check) {
					refreshLocation(true, false);
				}
			}
			else {
				refreshLocation(false, false);
			}
		}
	}
	
	/**
	 * Stops tracking and requests a location sync without re-arming; used after motion and when
	 * the watcher runs out.
	 */
	private void resetLocation() {
		refreshLocation(true, false);
	}
}
