/*
 * Delivers library events to the host app in two ways: a broadcast Intent and a reflective call to
 * a method whose class and name are read from the settings store. Each notify method picks its
 * event-specific class setting, with the general callback class passed as that setting's default,
 * plus a method-name setting, and hands them to invokeCallback. The public invokeCallback
 * overloads wrap the argument types and values in a CallbackInvoker. The private invokeCallback
 * resolves the class, finds the method and runs it on a new thread under a wake lock, logging an
 * outcome statistic. Callback failures go to reportFailure, which can forward them to a failure
 * method on the same class.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.kl.kitlocate.class_interface.KLGeofence;
import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.class_interface.KLPlacesHistory;
import com.kl.kitlocate.interfaces.KLMotionDetection;
import com.kl.kitlocate.location.interfaces.KLLocationFoundInterface;
import com.kl.kitlocate.shared.KLConstants;
import com.kl.kitlocate.utilities.KLBroadcastReceiverUtilities;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class CallbackDispatcher {

	/**
	 * On a new thread, checks that the class can be found again by its name with Class.forName,
	 * the same lookup the private invokeCallback uses later. Only then is the name stored as the
	 * general callback class. A null class, or one that cannot be found, removes any stored
	 * callback class instead and logs a debug message.
	 */
	public static void registerCallbackClass(final Context context, final Class<?> callbackClass) {
		Thread thread = new Thread(new Runnable() {			
			@Override
			public void run() {
				LocationDatabase locDb = new LocationDatabase(context);
				if (callbackClass != null) {
					String callbackClassName = callbackClass.getName();
					Class<?> checkClass = null;
					try {
						checkClass = Class.forName(callbackClassName);
					} catch (ClassNotFoundException ex) {
						// do nothing
					}
					if (checkClass != null) {
						locDb.putString(KLConstants.CALLBACK_CLASS, callbackClassName);
						return;
					}
				}
				// only reached if the callbackClass cannot be found
				locDb.removeLcl( KLConstants.CALLBACK_CLASS );
				Logger.logDebugForVersion(context, "Invalid callback class.");
			}
		});
		thread.start();
	}
	
	/**
	 * The status code goes out as a primitive: Integer.TYPE makes getMethod match an int
	 * parameter, not Integer.
	 */
	public static void notifyInitGranted(final Context context, int statusCode) {
		LocationDatabase locDb = new LocationDatabase(context);
		KLBroadcastReceiverUtilities.sendKitLocateBroadcast(context, KLConstants.MessageType.SUCCESS, String.valueOf(statusCode));
		// The method looked up takes (Context, int). The broadcast goes out before the callback
		// thread starts. The init outcome is logged as soon as dispatch is scheduled, not after
		// the callback has run.
		invokeCallback(context, locDb.getStringSetting( KLConstants.INIT_SUCCESS_CLASS.withDefault( locDb.getStringSetting(KLConstants.CALLBACK_CLASS) ) ) , locDb.getStringSetting(KLConstants.INIT_SUCCESS_METHOD) , statusCode ,
				Integer.TYPE , null , "CB_INIT" , new String[] { String.valueOf(statusCode) }, KLConstants.LOG_CB_INIT);
		AppUtils.logFunctionInit(locDb, "granted", String.valueOf(statusCode));
	}
	
	/**
	 * Same path as notifyInitGranted, with the FAILED broadcast type and the init-failed class and
	 * method settings.
	 */
	public static void notifyInitFailed(final Context context, int statusCode) {
		LocationDatabase locDb = new LocationDatabase(context);
		KLBroadcastReceiverUtilities.sendKitLocateBroadcast(context, KLConstants.MessageType.FAILED, String.valueOf(statusCode));
		invokeCallback(context, locDb.getStringSetting( KLConstants.INIT_FAILED_CLASS.withDefault( locDb.getStringSetting(KLConstants.CALLBACK_CLASS) ) ) , locDb.getStringSetting(KLConstants.INIT_FAILED_METHOD) , statusCode ,
				Integer.TYPE , null , "CB_INIT" , new String[] { String.valueOf(statusCode) }, KLConstants.LOG_CB_INIT);
		AppUtils.logFunctionInit(locDb, "failed", String.valueOf(statusCode));
	}
	
	/**
	 * Finds a public method named callbackMethodName that takes (Context, argType) and calls it
	 * with (context, arg). Returns before the callback runs.
	 */
	public static void invokeCallback(final Context context, String callbackClassName,
			final String callbackMethodName, final Object arg, final Class<?> argType,
			Object classInstance, String logStatistic, String[] logArgs, GlbSetting<Boolean> logEnabled) {
		CallbackDispatcher.invokeCallback(context, callbackClassName, callbackMethodName, classInstance, logStatistic, logArgs, logEnabled,
		new CallbackInvoker() {
			@Override
			public Object invokeMethod(Method method, Context context, Object instance)
					throws IllegalArgumentException, IllegalAccessException,
					InvocationTargetException {
				// A null instance only works for static methods, because invoking an instance method
				// on null throws NullPointerException. A class resolved by name therefore needs a
				// static method.
				return method.invoke(instance, context, arg);
			}

			@Override
			public Method findMethod(Class<?> callbackClass)
					throws NoSuchMethodException {
				// getMethod matches declared parameter types exactly and finds only public
				// methods, inherited ones included. A callback that takes Object, or one that is
				// not public, is therefore not found, and the statistic records "0".
				return callbackClass.getMethod(callbackMethodName, Context.class, argType);
			}
		});
	}
	
	/**
	 * Two-argument form of the overload above: the method must take (Context, arg1Type, arg2Type)
	 * and is called with (context, arg1, arg2). The driving-state notifier uses it.
	 */
	public static void invokeCallback(final Context context, String callbackClassName,
			final String callbackMethodName, final Object arg1, final Class<?> arg1Type,
			final Object arg2, final Class<?> arg2Type,
			Object classInstance, String logStatistic, String[] logArgs, GlbSetting<Boolean> logEnabled) {
		CallbackDispatcher.invokeCallback(context, callbackClassName, callbackMethodName, classInstance, logStatistic, logArgs, logEnabled,
		new CallbackInvoker() {
			@Override
			public Object invokeMethod(Method method, Context context, Object instance)
					throws IllegalArgumentException, IllegalAccessException,
					InvocationTargetException {
				return method.invoke(instance, context, arg1, arg2);
			}

			@Override
			public Method findMethod(Class<?> callbackClass)
					throws NoSuchMethodException {
				return callbackClass.getMethod(callbackMethodName, Context.class, arg1Type, arg2Type);
			}
		});
	}
	
	/**
	 * Keeps the arity-specific parts, finding the method by its parameter types and passing the
	 * captured arguments, apart from the shared resolution, threading and error handling in the
	 * private invokeCallback.
	 */
	public static interface CallbackInvoker {
		public Object invokeMethod(Method method, Context context, Object instance) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException;
		public Method findMethod(Class<?> callbackClass) throws NoSuchMethodException;
	}
	
	/**
	 * Returns as soon as the callback thread has started. When logStatistic is set, the outcome is
	 * "1" when the method ran without throwing, "0" when it threw, was not found or setup failed,
	 * and "2" when no class could be resolved. Example: a stored class name that Class.forName
	 * cannot find leaves callbackClassTemp null, so "2" is logged.
	 */
	private static void invokeCallback(final Context context, final String callbackClassName,
			final String callbackMethodName, final Object instance, final String logStatistic,
			final String[] logArgs, final GlbSetting<Boolean> logEnabled, final CallbackInvoker invoker) {
		// asynchronously invoke the callback method, found on the instance's class or the named class
		boolean logChecked = false;
		Class<?> callbackClassTemp = null;
		// An instance takes precedence over the class name: its runtime class is searched and the
		// method is invoked on it. Without an instance, only static methods can be called.
		if (instance != null) {
			callbackClassTemp = instance.getClass();
		}
		else if (callbackClassName != null) {
			try {
				callbackClassTemp = Class.forName(callbackClassName);
			} catch (ClassNotFoundException ex) {
				// do nothing
			}
		}
		final Class<?> callbackClass = callbackClassTemp;
		if (callbackClass != null) {
			try {
				final String className = callbackClass.getName();
				Method method = null;
				try {
					// A missing method leaves method null, so no thread starts and logChecked
					// stays false. The fallback below then records "0".
					method = invoker.findMethod(callbackClass);
				} catch (NoSuchMethodException ex) {
					// do nothing
				}
				if (method != null) {
					final Method callbackMethod = method;
					Thread thread = new Thread(new Runnable() {
						 
						@Override
						public void run() {
							boolean logCallbackStatistic = false;
							
							LocationDatabase locDb = new LocationDatabase(context);
							// The wake lock is tagged with the method name and gated by the
							// callback wake-lock setting. It has no timeout, so it stays held
							// until releaseAfterDelay at the end of this run.
							WakeLockTimer wakeLock = new WakeLockTimer(context, callbackMethodName, true, KLConstants.WAKE_LOCK_CALLBACK);
							
							// Exceptions thrown by the callback arrive wrapped in
							// InvocationTargetException. Both branches report that and invoke's
							// own errors, a null instance for an instance method included. Only
							// this branch also catches anything else.
							if (locDb.getGlbBoolean(KLConstants.CATCH_CALLBACK_ERRORS)) {
								// catch every error thrown by the callback
								try {
									invoker.invokeMethod(callbackMethod, context, instance);
									logCallbackStatistic = true;
								}
								catch (Throwable ex) {
									AppUtils.logErrorToStore(locDb, "158", ex);
									reportFailure(context, callbackMethodName, instance, callbackClass, className, locDb, ex);
								}
							}
							else {
								// only catch the reflection errors
								try {
									invoker.invokeMethod(callbackMethod, context, instance);
									logCallbackStatistic = true;
								} catch (IllegalArgumentException ex) {
									reportFailure(context, callbackMethodName, instance, callbackClass, className, locDb, ex);
								} catch (IllegalAccessException ex) {
									reportFailure(context, callbackMethodName, instance, callbackClass, className, locDb, ex);
								} catch (InvocationTargetException ex) {
									reportFailure(context, callbackMethodName, instance, callbackClass, className, locDb, ex);
								} catch (NullPointerException ex) {
									// an instance method called without an instance
									reportFailure(context, callbackMethodName, instance, callbackClass, className, locDb, ex);
								}
							}
															
							// Both branches reach this point. logCallbackStatistic is true only
							// when invokeMethod returned normally.
							if (logStatistic != null) {
								String success = "1";
								if (!logCallbackStatistic) {
									success = "0";
								}
								locDb.logFormattedEvent(logStatistic, success, logArgs, logEnabled);
							}
							
							// A delay of 0 releases the lock on a separate thread right away.
							// Because the lock was taken without a timeout, nothing else would
							// release it.
							wakeLock.releaseAfterDelay(context, 0);
						} 
					});
					thread.start();
					// Marks the event as dispatched so the fallback logging below is skipped; the
					// thread logs "1" or "0" itself.
					logChecked = true;
				}
			}
			catch (Throwable ex) {
				// Unexpected errors while preparing dispatch are logged and leave logChecked
				// false.
				AppUtils.logError(context, "160", ex);
			}
		}
		if (!logChecked) {	
			if (logStatistic != null) {
				String success = "0";
				// callbackClassTemp is null only when there was no instance and the class name was
				// null or could not be found.
				if (callbackClassTemp == null) {
					success = "2";
				}
				LocationDatabase locDb = new LocationDatabase(context);
				locDb.logFormattedEvent(logStatistic, success, logArgs, logEnabled);
			}
		}
	}
	
	/**
	 * Broadcasts every periodic location, then calls the callback with the location typed as
	 * KLLocationValue. The statistic records whether a location was found.
	 */
	public static void notifyPeriodicLocation(final Context context, KLLocationValue foundLocation) {
		KLBroadcastReceiverUtilities.sendLocationBroadcast( context, KLBroadcastReceiverUtilities.getBroadcastActionPeriodicLocation(context), foundLocation, false );
		
		// send the method invocation to the specified callback class
		LocationDatabase locDb = new LocationDatabase(context);
		invokeCallback(context, locDb.getStringSetting( KLConstants.PERIODIC_CLASS.withDefault( locDb.getStringSetting(KLConstants.CALLBACK_CLASS) ) ) , locDb.getStringSetting(KLConstants.PERIODIC_METHOD) , foundLocation , KLLocationValue.class ,
				null , "CB_PERIODIC" , new String[] { locationFoundFlag(foundLocation) } , KLConstants.LOG_CB_PERIODIC);
		
	}
	
	/**
	 * Broadcasts the new user id and passes it to a (Context, String) callback. The id is also the
	 * statistic's only argument.
	 */
	public static void notifyUserChange(final Context context, String userID) {
		LocationDatabase locDb = new LocationDatabase(context);
		KLBroadcastReceiverUtilities.sendKitLocateBroadcast(context, KLConstants.MessageType.NEW_USER, userID);
		invokeCallback(context, locDb.getStringSetting( KLConstants.USER_CHANGE_CLASS.withDefault( locDb.getStringSetting(KLConstants.CALLBACK_CLASS) ) ) , locDb.getStringSetting(KLConstants.USER_CHANGE_METHOD) , userID ,
				String.class , null , "CB_USER_CHANGE" , new String[] { userID } , KLConstants.LOG_CB_USER_CHANGE);
	}
	
	/**
	 * Unlike the other notifiers, the target comes from the newState object, not from a stored
	 * class setting. The method named by the places-history setting is looked up on newState's
	 * class and invoked on newState itself, so it may be an instance method. A null newState
	 * leaves no class, so nothing is called and the statistic records "2".
	 */
	public static void notifyPlacesHistory(final Context context, Object newState, KLPlacesHistory currentData) {
		LocationDatabase locDb = new LocationDatabase(context);
		
		String callbackMethodName = null;
		String callbackClassName = null;
		Object callbackInstance = null;
		
		if (newState != null) {
			Class<?> newStateClass = newState.getClass();
			if (newStateClass != null) {
				callbackClassName = newStateClass.getName();
				callbackInstance = newState;
			}
			else {
				callbackClassName = null;
			}
		}
		
		if (callbackClassName == null) {
			// the instance is only used when its class name is known
			callbackInstance = null;
		}			
		
		callbackMethodName = locDb.getStringSetting(KLConstants.PLACES_HISTORY_METHOD);
						
		// This event passes no statistic arguments.
		invokeCallback(context, callbackClassName, callbackMethodName, currentData, KLPlacesHistory.class, callbackInstance, "CB_PLACES_HISTORY", null, KLConstants.LOG_CB_PLACES_HISTORY);
	}

	/**
	 * Reads the foreground class and method settings and delegates. When a listener is given,
	 * deliverLocation does not use these settings.
	 */
	public static void notifyForegroundLocation( final Context context, final KLLocationFoundInterface intListener, KLLocationValue location) {
		LocationDatabase locDb = new LocationDatabase(context);
		String className = locDb.getStringSetting( KLConstants.FOREGROUND_CLASS.withDefault( locDb.getStringSetting(KLConstants.CALLBACK_CLASS) ) );
		String methodName = locDb.getStringSetting(KLConstants.FOREGROUND_METHOD);
		deliverLocation(context, intListener, location, className, methodName, KLBroadcastReceiverUtilities.getBroadcastActionForegroundLocation(context), "foreground", "CB_FOREGROUND", KLConstants.LOG_CB_FOREGROUND);
	}
	
	/**
	 * Same as notifyForegroundLocation, with the single-location settings and broadcast action.
	 */
	public static void notifySingleLocation( final Context context, final KLLocationFoundInterface intListener, KLLocationValue location) {
		LocationDatabase locDb = new LocationDatabase(context);
		String className = locDb.getStringSetting( KLConstants.SINGLE_CLASS.withDefault( locDb.getStringSetting(KLConstants.CALLBACK_CLASS) ) );
		String methodName = locDb.getStringSetting(KLConstants.SINGLE_METHOD);
		deliverLocation(context, intListener, location, className, methodName, KLBroadcastReceiverUtilities.getBroadcastActionSingleLocation(context), "single", "CB_SINGLE", KLConstants.LOG_CB_SINGLE);
	}
	
	/**
	 * With a listener, only the listener is told, on a new thread, and no statistic is logged.
	 * Without one, the location goes out as a broadcast and through the reflective callback, with
	 * a found-flag statistic.
	 */
	private static void deliverLocation( final Context context, final KLLocationFoundInterface intListener, final KLLocationValue location, String className, String methodName,
			String broadcastAction, String logEventName, String callbackName, GlbSetting<Boolean> logEnabled) {					
		if (intListener != null) {
			// use the listener AND NOT a broadcast/methods
			// asynchronous
			Thread thread = new Thread(new Runnable() {
				 
				@Override
				public void run() {
					try {
						// Exceptions thrown by the listener are swallowed here, so they are
						// neither logged nor passed to reportFailure.
						if (KLLocationValue.isLocationFound(location)) {
							intListener.foundLocation(location);
						}
						else {
							intListener.noLocationFound();
						}
					}
					catch (Throwable ex) {
						// do nothing
					}
				} 
			});
			thread.start();
		}
		else {
			// else, we want to use a broadcast / method call
			// send regardless if a location was found
			KLBroadcastReceiverUtilities.sendLocationBroadcast( context, broadcastAction, location, true );
	
			invokeCallback(context, className, methodName, location, KLLocationValue.class,
					null, callbackName, new String[] {
						locationFoundFlag(location)
					} , logEnabled);
		}
	}
	
	// *************
	// Motion Detection State Changed
	// *************
	public static void notifyDrivingState( Context context , KLMotionDetection.MotionFeature feature , KLMotionDetection.MotionState state){
		// The broadcast is sent only if the broadcast permission check passes. The reflective
		// callback below runs either way.
		if (AppUtils.checkPermissionState(context, KLBroadcastReceiverUtilities.getBroadcastPermissions(context), KLConstants.PERMISSION_BROADCAST, ".kitlocate.BROADCAST")) {
			// Holds a wake lock for up to 10000 ms so receivers can run. The timer object is not
			// kept, so only its timeout releases the lock.
			new WakeLockTimer(context, 10000L, KLBroadcastReceiverUtilities.getBroadcastActionMotionDetection( context ), false, KLConstants.WAKE_LOCK_BROADCAST);
			Intent intent = new Intent(KLBroadcastReceiverUtilities.getBroadcastActionMotionDetection(context));
			intent.putExtra(KLBroadcastReceiverUtilities.getBroadcastExtraNameForMotionFeature(), feature);
			intent.putExtra(KLBroadcastReceiverUtilities.getBroadcastExtraNameForMotionState(), state);
			// Passing the permission to sendBroadcast limits delivery to receivers that hold it.
			context.sendBroadcast(intent, KLBroadcastReceiverUtilities.getBroadcastPermissions(context));
		}
		
		LocationDatabase locDb = new LocationDatabase(context);
		// Calls a (Context, MotionFeature, MotionState) method, with no statistic arguments.
		invokeCallback(context, locDb.getStringSetting(KLConstants.DRIVING_STATE_CLASS.withDefault(locDb.getStringSetting(KLConstants.CALLBACK_CLASS))), new LocationDatabase(context).getStringSetting(KLConstants.DRIVING_STATE_METHOD), feature,
				KLMotionDetection.MotionFeature.class, state,
				KLMotionDetection.MotionState.class, null,
				"CB_DRIVING_STATE", null, KLConstants.LOG_CB_DETECTION);
	}

	// *************
	// Parking Detected
	// *************
	public static void notifyParkingDetected( Context context , KLLocationValue parkingLocationValue){
		// Same permission gate and 10000 ms wake lock as notifyDrivingState, with the parking
		// location as the only extra.
		if (AppUtils.checkPermissionState(context, KLBroadcastReceiverUtilities.getBroadcastPermissions(context), KLConstants.PERMISSION_BROADCAST, ".kitlocate.BROADCAST")) {
			new WakeLockTimer(context, 10000L, KLBroadcastReceiverUtilities.getBroadcastActionParkingDetected( context ), false, KLConstants.WAKE_LOCK_BROADCAST);
			Intent intent = new Intent(KLBroadcastReceiverUtilities.getBroadcastActionParkingDetected(context));
			intent.putExtra(KLBroadcastReceiverUtilities.getBroadcastExtraNameForLocationValue(), parkingLocationValue);
			context.sendBroadcast(intent, KLBroadcastReceiverUtilities.getBroadcastPermissions(context));
		}
		
		LocationDatabase locDb = new LocationDatabase(context);
		invokeCallback(context, locDb.getStringSetting(KLConstants.PARKING_CLASS.withDefault(locDb.getStringSetting(KLConstants.CALLBACK_CLASS))), new LocationDatabase(context).getStringSetting(KLConstants.PARKING_METHOD), parkingLocationValue,
				KLLocationValue.class, null,
				"CB_PARKING_DETECTED", null, KLConstants.LOG_CB_DETECTION);
	}
	
	// *************
	// Geofencing
	// *************
	public static void notifyGeofenceIn(final Context context, final ArrayList<KLGeofence> geofences) {
		// Because the lookup uses ArrayList.class, the callback must declare its parameter as
		// ArrayList, not List. The statistic arguments are the ids built by geofenceIds.
		KLBroadcastReceiverUtilities.sendGeofenceBroadcast( context, KLBroadcastReceiverUtilities.getBroadcastActionGeofenceIn(context), geofences );
		LocationDatabase locDb = new LocationDatabase(context);
		invokeCallback(context, locDb.getStringSetting( KLConstants.GEO_IN_CLASS.withDefault( locDb.getStringSetting(KLConstants.CALLBACK_CLASS) ) ) , new LocationDatabase(context).getStringSetting(KLConstants.GEO_IN_METHOD) , geofences , ArrayList.class ,
				null , "CB_GEO_IN" , geofenceIds(geofences) , KLConstants.LOG_CB_GEO);
	}
	
	/**
	 * Same as notifyGeofenceIn, with the geofence-out broadcast action and settings.
	 */
	public static void notifyGeofenceOut(final Context context, final ArrayList<KLGeofence> geofences) {
		KLBroadcastReceiverUtilities.sendGeofenceBroadcast( context, KLBroadcastReceiverUtilities.getBroadcastActionGeofenceOut(context), geofences );
		LocationDatabase locDb = new LocationDatabase(context);
		invokeCallback(context, locDb.getStringSetting( KLConstants.GEO_OUT_CLASS.withDefault( locDb.getStringSetting(KLConstants.CALLBACK_CLASS) ) ) , new LocationDatabase(context).getStringSetting(KLConstants.GEO_OUT_METHOD) , geofences , ArrayList.class ,
				null , "CB_GEO_OUT" , geofenceIds(geofences) , KLConstants.LOG_CB_GEO);
	}

	/**
	 * Same as notifyGeofenceIn, with the in-arm action and settings, logged under the arm logging
	 * setting.
	 */
	public static void notifyGeofenceInArm( Context context , ArrayList<KLGeofence> geofences ) {

		KLBroadcastReceiverUtilities.sendGeofenceBroadcast( context, KLBroadcastReceiverUtilities.getBroadcastActionGeofenceInArm(context), geofences );
		LocationDatabase locDb = new LocationDatabase(context);
		invokeCallback(context, locDb.getStringSetting( KLConstants.GEO_IN_ARM_CLASS.withDefault( locDb.getStringSetting(KLConstants.CALLBACK_CLASS) ) ) , new LocationDatabase(context).getStringSetting(KLConstants.GEO_IN_ARM_METHOD) , geofences , ArrayList.class ,
				null , "CB_GEO_IN_ARM" , geofenceIds(geofences) , KLConstants.LOG_CB_GEO_ARM);

	}

	/**
	 * Same as notifyGeofenceInArm, with the out-arm action and settings.
	 */
	public static void notifyGeofenceOutArm( Context context , ArrayList<KLGeofence> geofences ) {

		KLBroadcastReceiverUtilities.sendGeofenceBroadcast( context, KLBroadcastReceiverUtilities.getBroadcastActionGeofenceOutArm(context), geofences );
		LocationDatabase locDb = new LocationDatabase(context);
		invokeCallback(context, locDb.getStringSetting( KLConstants.GEO_OUT_ARM_CLASS.withDefault( locDb.getStringSetting(KLConstants.CALLBACK_CLASS) ) ) , new LocationDatabase(context).getStringSetting(KLConstants.GEO_OUT_ARM_METHOD) , geofences , ArrayList.class ,
				null , "CB_GEO_OUT_ARM" , geofenceIds(geofences) , KLConstants.LOG_CB_GEO_ARM);

	}
	
	private static String locationFoundFlag(KLLocationValue locationValue) {
		// "0" when a location was found, "1" otherwise
		String locationFoundFlag = "1";
		if (KLLocationValue.isLocationFound(locationValue)) {
			locationFoundFlag = "0";
		}
		return locationFoundFlag;
	}
	
	/**
	 * Only USER and SERVER geofences get an entry: a USER one as its primary id, a SERVER one as
	 * "S" plus its server id. The array is sized to the whole list, so geofences matching neither
	 * source leave trailing nulls. Example: for [USER with primary id 5, one matching neither,
	 * SERVER with server id 9] the result is ["5", "S9", null]. A null list throws at size().
	 */
	private static String[] geofenceIds(ArrayList<KLGeofence> geofences) {
		String[] result = new String[geofences.size()];
		int i = 0;
		for (KLGeofence geofence : geofences) {
			if (geofence.getReceived().matchesSource(KLGeofence.ReceivedSource.USER)) {
				result[i++] = String.valueOf(geofence.getIDPrimary());
			}
			else if (geofence.getReceived().matchesSource(KLGeofence.ReceivedSource.SERVER)) {
				result[i++] = "S" + geofence.getIDServer();
			}
		}
		return result;
	}
	
	/**
	 * Logs the failure as a debug line and as a CB_FAILURES statistic. Then, if the class has a
	 * public method named by the failure-method setting that takes (Context, String, Throwable),
	 * calls it on classInstance with the callback name and the error. The statistic step and the
	 * failure-method step each have their own catch.
	 */
	private static void reportFailure(Context context, String methodName, Object classInstance, Class<?> callbackClass, String className, LocationDatabase locDb, Throwable ex) {
		Logger.logDebugForVersion(context, "Exception occurred in: " + methodName + ". Exception: " + (ex != null ? ex.getMessage() : "null"));	
		try {
			locDb.logStatisticArgs("CB_FAILURES", new String[] { className, methodName != null ? methodName : "null" , ex != null ? ex.getMessage() : "null" }, KLConstants.LOG_CB_FAILURES);
		}
		catch (Throwable ex3) {
			AppUtils.logErrorToStore(locDb, "470", ex3);
		}
		try {
			if (callbackClass != null) {
				// let the callback class handle the failure if it defines the failure method
				Method failureMethod = callbackClass.getMethod(locDb.getStringSetting(KLConstants.FAILURE_METHOD), Context.class, String.class, Throwable.class);
				if (failureMethod != null && ex != null) {
					try {
						// The cause is passed when present. A callback that threw an
						// IllegalStateException therefore delivers that exception, not the
						// InvocationTargetException wrapping it. Errors without a cause are passed
						// as they are. A null classInstance requires a static failure method.
						failureMethod.invoke(classInstance, context, methodName, ex.getCause() != null ? ex.getCause() : ex);
					} catch (Throwable ex3) {
						// A failing failure method is stored, then logged as a second CB_FAILURES
						// entry under its own name.
						AppUtils.logErrorToStore(locDb, "n64", ex3);
						try {
							locDb.logStatisticArgs("CB_FAILURES", new String[] { className, failureMethod.getName(), ex3.getMessage() } , KLConstants.LOG_CB_FAILURES  );
						}
						catch (Throwable ex4) {
							AppUtils.logErrorToStore(locDb, "n65", ex4);
						}
					}
				}
			}
		} catch (Throwable ex3) {
			AppUtils.logErrorToStore(locDb, "474", ex3);
		}
	}
	
}
