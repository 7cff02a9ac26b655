/*
 * Reports periodic locations once a time interval and/or a minimum distance since the last report
 * are satisfied. When enabled and a location is requested, detect flags missing or inaccurate
 * fixes and resolves interval and distance from per-app settings or defaults. It then works out
 * whether the time is due and the distance met. On a run it stamps LAST_PERIODIC_TIME, saves the
 * fix under id 3000 as the next distance reference and dispatches the callback. It also returns
 * how long to wait before the next check.
 */
package unnamed;

import android.content.Context;

import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.shared.KLConstants;

public class PeriodicFeature extends DetectionFeature {

	private static PeriodicFeature instance = null;

	public synchronized static PeriodicFeature getInstance() {
		if (instance == null) {
			instance = new PeriodicFeature();
		}
		return instance;
	}

	public FeatureParameters.FeatureType getDetectionType() {
		return FeatureParameters.FeatureType.PERIODIC;
	}

	@Override
	public LclSetting<FlagState> getStateKey() {
		return KLConstants.PERIODIC_FEATURE;
	}

	@Override
	public void cancelEvents(LocationDatabase settings) {
		settings.removeLcl(KLConstants.LAST_PERIODIC_TIME);
	}

	@Override
	protected void onActivateContext(Context context, boolean activate) {
		enableWithFlag(context, activate, "FUN_PERIODIC");
	}

	@Override
	protected void onActivateStore(LocationDatabase settings, boolean activate) {
		enableInStore(settings, activate, "FUN_PERIODIC");

		// The saved reference fix and the per-app periodic limits are cleared on both activation
		// and deactivation.
		settings.deleteCatLocation(3000L);
		settings.removeLcl(KLConstants.LAST_PERIODIC_TIME);
		settings.removeLcl(KLConstants.PERIODIC_MINIMUM_DISTANCE);
		settings.removeLcl(KLConstants.PERIODIC_MINIMUM_TIME);
		settings.removeLcl(KLConstants.PERIODIC_BOTH_REQUIRED);
	}

	@Override
	public FeatureParameters detect(Context context, LocationDatabase settings,
			FeatureContext periodicContext) {

		FeatureParameters result = new FeatureParameters("KLPeriodicFeature: ",
				getDetectionType());
		// Problems are flagged but do not stop the decision below. The found check uses the
		// snapshot location, while the accuracy check uses the last location.
		if (isEnabled(settings) && periodicContext.getSnapshot().isLocationRequested()) {
			if (!KLLocationValue.isLocationFound(periodicContext.getSnapshot()
					.getLocation())) {
				result.setProblem(settings, true, "No location");
			} else {
				float maxAccuracy = settings.getFloatSetting(KLConstants.PERIODIC_MAX_ACCURACY);
				if (periodicContext.getLastLocation().getAccuracyInMeters(
						context, false) > maxAccuracy) {
					result.setProblem(settings, true, "Bad accuracy");
				}
			}

			// A negative stored value means unset. The interval then comes from
			// DEFAULT_PERIODIC_INTERVAL, which is given in seconds and converted to milliseconds.
			long interval = settings.getLongSetting(KLConstants.PERIODIC_MINIMUM_TIME);
			if (interval < 0)
				interval = TimeUtil.secondsToMillis(settings
						.getStringSetting(KLConstants.DEFAULT_PERIODIC_INTERVAL));

			float distance = settings.getFloatSetting(KLConstants.PERIODIC_MINIMUM_DISTANCE);
			if (distance < 0)
				distance = settings.getGlbFloat(KLConstants.DEFAULT_PERIODIC_DISTANCE);

			FlagState verboseSetting = settings.getEnumSetting(KLConstants.PERIODIC_VERBOSE);
			// A default-state PERIODIC_VERBOSE defers to the global DEFAULT_VERBOSE; verbose adds
			// critical flags that carry the computed wait times.
			boolean verbose = verboseSetting.isDefaultState() ?
					settings.getGlbBoolean(KLConstants.DEFAULT_VERBOSE) : verboseSetting.getValue();

			if (distance < 0) {
				distance = settings.getGlbFloat(KLConstants.DEFAULT_PERIODIC_DISTANCE);
			}
			if (interval >= 0 || distance >= 0) {

				// The distance condition applies only when distance is above zero; zero means
				// none. With no current location, neither distanceMet nor noDistance is set, so a
				// due interval goes to the both-required check.
				boolean noDistance = false, timeDue = false, distanceMet = false;

				// If distance condition is set, we should check it.
				if (distance > 0) {
					// Without a current location there is nothing to compare.
					if (periodicContext.getLastLocation() != null) {
						// Location saved at the last periodic call
						KLLocationValue lastGenuineLocation = settings.getLocationById(3000L, null);
						if (lastGenuineLocation != null) {
							if (TimeUtil.locationSeparation(context,
									periodicContext.getLastLocation(),
									lastGenuineLocation, true,
									true) >= distance) {
								// Distance is large enough.
								distanceMet = true;
							} else if (periodicContext.isFresh()) {
								// Refresh the saved location on a fresh fix
								// that passes the radius check.
								if (FeatureDefaults
										.isBetterLocation(
												context,
												lastGenuineLocation,
												periodicContext
														.getLastLocation(),
												0.0F,
												0.85F)) {
									// A fresh fix that moved less than distance replaces the
									// reference only if isBetterLocation accepts it with the 0.0
									// and 0.85 arguments.
									settings.saveLocationAt(
											3000L,
											periodicContext.getLastLocation());
								}
							}
						} else {
							// No saved location yet
							distanceMet = true;
						}
					}
				} else {
					// No distance condition set
					noDistance = true;
				}

				// Decide time condition.
				boolean noInterval = false;
				long lastReference = -1l;
				if (interval > 0) {
					// Compute age since last periodic call.
					lastReference = settings.getLongSetting(KLConstants.LAST_PERIODIC_TIME);

					// A stored time of -1 means no run yet, so the time is due. A negative
					// difference, from a clock set backwards, also counts as due.
					if (lastReference != -1l) {
						long timeDifference = AppUtils
								.getCurrentTimeMillis() - lastReference;
						// For example, an interval of 60000 with the last run 45000 ms ago gives a
						// wait of 15000 ms, and timeDue stays false.
						if (timeDifference >= 0 && timeDifference < interval) {
							long waitTime = interval - timeDifference;
							if (waitTime > 0) {
								result.setResultWaitingTime(waitTime);
								if (verbose) {
									result.setCritical(
											settings,
											true,
											"Periodic to next call "
													+ waitTime);
								}
							}
						} else {
							timeDue = true;
						}
					} else {
						timeDue = true;
					}
				} else {
					// No interval set
					noInterval = true;
				}

				// Let's decide the return value
				boolean shouldRun = false;
				boolean checkBothRequired = false;

				// distanceMet means the distance was met or no location is saved yet;
				// noDistance means no distance condition. Runs when a met condition pairs with
				// a due or absent other condition; mixed cases go to the suppression check.
				if (distanceMet) {
					if (timeDue) {
						shouldRun = true;
					} else if (noInterval) {
						shouldRun = true;
					} else {
						checkBothRequired = true;
					}
				} else if (timeDue) {
					if (noDistance) {
						shouldRun = true;
					} else {
						checkBothRequired = true;
					}
				} else if (noInterval && noDistance) {
					// With neither condition configured, every requested location is reported.
					shouldRun = true;
				}

				if (checkBothRequired) {
					boolean defaultBothRequired = settings
							.getGlbBoolean(KLConstants.DEFAULT_PERIODIC_BOTH_REQUIRED);
					// In the mixed cases it runs unless PERIODIC_BOTH_REQUIRED (by default
					// DEFAULT_PERIODIC_BOTH_REQUIRED) is true.
					shouldRun = !settings.getEnumSetting(
							KLConstants.PERIODIC_BOTH_REQUIRED.withDefault(FlagState
									.of(defaultBothRequired, true))).getValue();
				}

				if (shouldRun) {
					// Mark the time of the last periodic call.
					settings.putLong(KLConstants.LAST_PERIODIC_TIME,
							AppUtils.getCurrentTimeMillis());
					// The reported fix becomes the new distance reference, and the full interval
					// is returned as the wait.
					if (periodicContext.getLastLocation() != null)
						settings.saveLocationAt(3000L, periodicContext.getLastLocation());

					CallbackDispatcher.notifyPeriodicLocation(context, periodicContext
							.getSnapshot().getLocation());
					if (interval > 0) {
						result.setResultWaitingTime(interval);
						if (verbose) {
							result.setCritical(settings, true,
									"Periodic time requested "
											+ interval);
						}
					}
				} else {
					// timeDue being false with a positive interval means a recent stored time was
					// read, so nextCall matches the earlier waitTime apart from time passing
					// between the two clock reads.
					if (interval > 0 && !timeDue) {
						long nextCall = interval
								- (AppUtils.getCurrentTimeMillis() - lastReference);
						result.setResultWaitingTime(nextCall);
						if (verbose) {
							result.setCritical(settings, true,
									"Periodic time calculated " + nextCall);
						}
					}
				}
			}
		}
		return result;
	}

}
