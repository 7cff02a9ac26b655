/*
 * Checks stored geofences against the current fix on each iteration and turns the outcome into a
 * FeatureParameters request. For each geofence, detect combines its proximity with its type and
 * trigger to fire an enter or exit, arm it, or schedule verification. Along the way it shortens
 * the requested wait and raises remain, provider, idle or critical flags. Updated geofences are
 * saved before callbacks go out, and a single lazily created instance serves the feature lists.
 */
package unnamed;

import android.content.Context;

import com.kl.kitlocate.class_interface.KLGeofence;
import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.shared.KLConstants;

import java.util.ArrayList;

public class GeofenceFeature extends DetectionFeature
{

	private static GeofenceFeature instance = null;

	/**
	 * Synchronized so that concurrent first calls cannot build two instances.
	 */
	public static synchronized GeofenceFeature getInstance()
	{
		if (GeofenceFeature.instance == null)
		{
			GeofenceFeature.instance = new GeofenceFeature();
		}
		return GeofenceFeature.instance;
	}

	@Override
	public LclSetting<FlagState> getStateKey()
	{
		return KLConstants.GEOFENCE_STATE;
	}

	/**
	 * Both activation hooks pass the same "FUN_GEOFENCING" flag name, one through the Context and
	 * one through the store.
	 */
	@Override
	protected void onActivateContext(Context mContext, boolean mState)
	{
		enableWithFlag(mContext, mState, "FUN_GEOFENCING");
	}

	@Override
	protected void onActivateStore(LocationDatabase mDB, boolean mState)
	{
		enableInStore(mDB, mState, "FUN_GEOFENCING");
	}

	@Override
	public void cancelEvents(LocationDatabase mDB)
	{
		mDB.resetCounters(AppUtils.getCurrentTimeMillis());
	}

	@Override
	public FeatureParameters detect(Context aContext, LocationDatabase aDB, FeatureContext aFeatureContext)
	{

		// This object is returned even when the feature is disabled or detection fails. With
		// nothing set, it asks for no wait (MAX_VALUE).
		FeatureParameters cReturn = new FeatureParameters("KLFeatureGeofence: ", getFeatureType());

		try
		{
			if (isEnabled(aDB))
			{
				/** Handle active geofences */
				if (!KLLocationValue.isLocationFound(aFeatureContext.getSnapshot().getLocation()))
				{
					// A missing fix counts as a problem only when a location was actually
					// requested this iteration.
					if (aFeatureContext.getSnapshot().isLocationRequested())
						cReturn.setProblem(aDB, true, "Location not found");
				}
				else
				{
					ArrayList<KLGeofence> cResults = aDB.getGeofencesToHandle(aFeatureContext.getSnapshot().getLocation());
					float cAccuracy = aDB.getFloatSetting(KLConstants.GEOFENCE_ACCURACY_THRESHOLD);
					// When the fix is less accurate than the threshold, the geofence query is
					// repeated at the same coordinates with a fixed 60 m accuracy. A different
					// count flags a problem, which feeds the merged record's escalation.
					if (aFeatureContext.getSnapshot().getLocation().getAccuracyInMeters(aContext, false) > cAccuracy)
					{
						/**
						 * ####### IF AN ACTIVE GEOFENCE CANNOT BE RECOGNIZED BECAUSE OF BAD QUALITY OF THE CURRENT LOCATION THE ITERATION WILL NOT BE
						 * OPTIMIZED
						 */
						KLLocationValue cLocation = new KLLocationValue();
						cLocation.setLatitude(aFeatureContext.getSnapshot().getLocation().getLatitude());
						cLocation.setLongitude(aFeatureContext.getSnapshot().getLocation().getLongitude());
						cLocation.setAccuracy(60f);
						ArrayList<KLGeofence> cCheckReference = aDB.getGeofencesToHandle(cLocation);
						if (cCheckReference.size() != cResults.size())
							cReturn.setProblem(aDB, true, "Geofences not match");
					}
					if (cResults.size() > 0)
					{
						ArrayList<KLGeofence> cIn = new ArrayList<KLGeofence>();
						ArrayList<KLGeofence> cOut = new ArrayList<KLGeofence>();
						ArrayList<KLGeofence> cInArm = new ArrayList<KLGeofence>();
						ArrayList<KLGeofence> cOutArm = new ArrayList<KLGeofence>();
						// Passed to checkIn and checkOut as their jump window.
						final long cInOutJumpInMilliSeconds = 15000L;
						final long cNow = AppUtils.getCurrentTimeMillis();
						// Converted from seconds. Below, a problem geofence becomes critical when
						// its verification wait is shorter than this.
						long cMinimalSyncWaitingTime = TimeUtil.secondsToMillis(aDB.getStringSetting(KLConstants.MINIMAL_SYNC_WAITING_TIME));
						String cReason = "Unknown";
						for (KLGeofence cGeofence : cResults)
						{
							boolean cChanged = false;
							boolean cProblemLocal = false;
							long cWaitingTime = -1;
							// IN and OUT go through checkIn or checkOut: true leads to firing or
							// arming, false to the verification branches. INTERMEDIATE_IN and
							// INTERMEDIATE_OUT act only when advanceIntermediate returns true.
							// They then avoid idle and open both providers.
							switch (cGeofence.getProximity(aContext, aDB, aFeatureContext.getSnapshot().getLocation()))
							{
							case IN:
								if (cGeofence.checkIn(aContext, cNow, cInOutJumpInMilliSeconds))
								{
									// For an IN-type geofence, a consumed trigger fires an enter;
									// an OUT-type one is armed and reported through the arm list
									// instead.
									if (cGeofence.getType().matchesType(KLGeofence.Type.IN))
									{
										if (cGeofence.consumeTrigger())
										{
											cIn.add(cGeofence);
											// A trigger still nonzero after consumeTrigger sets
											// remain and, if CRITICAL_ON_VERIFICATION is on, marks
											// this geofence as a problem.
											if (cGeofence.getTrigger() != 0)
											{
												/** In after jump */
												cProblemLocal = aDB.getBooleanSetting(KLConstants.CRITICAL_ON_VERIFICATION);
												cReason = "In after jump";
												cReturn.setRemain(aDB, true, cReason);
											}
										}
									}
									else if (cGeofence.getType().matchesType(KLGeofence.Type.OUT))
									{
										if (cGeofence.applyDefaultTrigger())
										{
											cOutArm.add(cGeofence);
										}
									}
								}
								else
								{
									if (cGeofence.getType().matchesType(KLGeofence.Type.IN))
									{
										if (cGeofence.getTrigger() != 0)
										{
											cChanged = true;
											cProblemLocal = aDB.getBooleanSetting(KLConstants.CRITICAL_ON_VERIFICATION);
											cReason = "In-In verification";
											cReturn.setRemain(aDB, true, cReason);
											final long cElapsedTime = Math.max(cNow - cGeofence.getInDate().getTime(), 0);
											final long cWaitingTimeShort = TimeUtil.secondsToMillis(cGeofence.getInVerificationTimeInSeconds(aContext));
											// Waits out the rest of the verification span, capped
											// at one interval. With a 30 s interval, a counter of
											// 3 and 70000 ms elapsed: min(30000, 90000 − 70000) =
											// 20000. Past the span the value turns negative and is
											// not used as a wait.
											cWaitingTime = Math.min(cWaitingTimeShort, cWaitingTimeShort * cGeofence.getInVerificationCounter(aContext) - cElapsedTime);
										}
									}
									else if (cGeofence.getType().matchesType(KLGeofence.Type.OUT))
									{
										// For an OUT-type geofence, the opposite trigger state
										// (zero) starts verification and uses the
										// opposite-verification critical setting.
										if (cGeofence.getTrigger() == 0)
										{
											cChanged = true;
											cReason = "In-Out verification";
											cProblemLocal = aDB.getBooleanSetting(KLConstants.CRITICAL_ON_OPPOSITE_VERIFICATION);
											final long cElapsedTime = Math.max(cNow - cGeofence.getInDate().getTime(), 0);
											final long cWaitingTimeShort = TimeUtil.secondsToMillis(cGeofence.getInVerificationTimeInSeconds(aContext));
											cWaitingTime = Math.min(cWaitingTimeShort, cWaitingTimeShort * cGeofence.getInVerificationCounter(aContext) - cElapsedTime);
											cReturn.setRemain(aDB, true, cReason);
										}
									}
								}

								break;
							case OUT:
								// Mirrors the IN case, using checkOut and the out date,
								// verification time and counter.
								if (cGeofence.checkOut(aContext, cNow, cInOutJumpInMilliSeconds))
								{
									if (cGeofence.getType().matchesType(KLGeofence.Type.IN))
									{
										if (cGeofence.applyDefaultTrigger())
										{
											cInArm.add(cGeofence);
										}
									}
									else if (cGeofence.getType().matchesType(KLGeofence.Type.OUT))
									{
										if (cGeofence.consumeTrigger())
										{
											cOut.add(cGeofence);
											if (cGeofence.getTrigger() != 0)
											{
												/** Out after jump */
												cProblemLocal = aDB.getBooleanSetting(KLConstants.CRITICAL_ON_VERIFICATION);
												cReason = "Out after jump";
												cReturn.setRemain(aDB, true, cReason);
											}
										}
									}
								}
								else
								{
									if (cGeofence.getType().matchesType(KLGeofence.Type.IN))
									{
										if (cGeofence.getTrigger() == 0)
										{
											cChanged = true;
											cReason = "Out-In verification";
											cProblemLocal = aDB.getBooleanSetting(KLConstants.CRITICAL_ON_OPPOSITE_VERIFICATION);
											final long cElapsedTime = Math.max(cNow - cGeofence.getOutDate().getTime(), 0);
											final long cWaitingTimeShort = TimeUtil.secondsToMillis(cGeofence.getOutVerificationTimeInSeconds(aContext));
											cWaitingTime = Math.min(cWaitingTimeShort, cWaitingTimeShort * cGeofence.getOutVerificationCounter(aContext) - cElapsedTime);
											cReturn.setRemain(aDB, true, cReason);
										}
									}
									else if (cGeofence.getType().matchesType(KLGeofence.Type.OUT))
									{
										if (cGeofence.getTrigger() != 0)
										{
											cReason = "Out-Out verification";
											cChanged = true;
											cProblemLocal = aDB.getBooleanSetting(KLConstants.CRITICAL_ON_VERIFICATION);
											final long cElapsedTime = Math.max(cNow - cGeofence.getOutDate().getTime(), 0);
											final long cWaitingTimeShort = TimeUtil.secondsToMillis(cGeofence.getOutVerificationTimeInSeconds(aContext));
											cWaitingTime = Math.min(cWaitingTimeShort, cWaitingTimeShort * cGeofence.getOutVerificationCounter(aContext) - cElapsedTime);
											cReturn.setRemain(aDB, true, cReason);
										}
									}
								}
								break;
							case INTERMEDIATE_IN:
								if (cGeofence.getType().matchesType(KLGeofence.Type.IN))
								{
									if (cGeofence.getTrigger() != 0)
									{
										// Only when advanceIntermediate returns true does this
										// reading count; the wait is then one full verification
										// interval.
										if (cGeofence.advanceIntermediate(aContext))
										{
											cChanged = true;
											cReason = "In-In Intermediate";
											cProblemLocal = aDB.getBooleanSetting(KLConstants.CRITICAL_ON_INTERMEDIATE);
											cWaitingTime = TimeUtil.secondsToMillis(cGeofence.getInVerificationTimeInSeconds(aContext));
											cReturn.setAvoidIdle(aDB, true, cReason);
											cReturn.setOpenWifi(aDB, true, cReason);
											cReturn.setOpenGps(aDB, true, cReason);
										}
									}
								}
								else if (cGeofence.getType().matchesType(KLGeofence.Type.OUT))
								{
									if (cGeofence.getTrigger() == 0)
									{
										if (cGeofence.advanceIntermediate(aContext))
										{
											cChanged = true;
											cReason = "In-Out Intermediate";
											cProblemLocal = aDB.getBooleanSetting(KLConstants.CRITICAL_ON_OPPOSITE_INTERMEDIATE);
											cWaitingTime = TimeUtil.secondsToMillis(cGeofence.getInVerificationTimeInSeconds(aContext));
											cReturn.setAvoidIdle(aDB, true, cReason);
											cReturn.setOpenWifi(aDB, true, cReason);
											cReturn.setOpenGps(aDB, true, cReason);
										}
									}
								}

								break;
							case INTERMEDIATE_OUT:
								if (cGeofence.getType().matchesType(KLGeofence.Type.IN))
								{
									if (cGeofence.getTrigger() == 0)
									{
										if (cGeofence.advanceIntermediate(aContext))
										{
											cChanged = true;
											cReason = "Out-In Intermediate";
											cProblemLocal = aDB.getBooleanSetting(KLConstants.CRITICAL_ON_OPPOSITE_INTERMEDIATE);
											cWaitingTime = TimeUtil.secondsToMillis(cGeofence.getOutVerificationTimeInSeconds(aContext));
											cReturn.setAvoidIdle(aDB, true, cReason);
											cReturn.setOpenWifi(aDB, true, cReason);
											cReturn.setOpenGps(aDB, true, cReason);
										}
									}
								}
								else if (cGeofence.getType().matchesType(KLGeofence.Type.OUT))
								{
									if (cGeofence.getTrigger() != 0)
									{
										if (cGeofence.advanceIntermediate(aContext))
										{
											cChanged = true;
											cReason = "Out-Out Intermediate";
											cProblemLocal = aDB.getBooleanSetting(KLConstants.CRITICAL_ON_INTERMEDIATE);
											cWaitingTime = TimeUtil.secondsToMillis(cGeofence.getOutVerificationTimeInSeconds(aContext));
											cReturn.setAvoidIdle(aDB, true, cReason);
											cReturn.setOpenWifi(aDB, true, cReason);
											cReturn.setOpenGps(aDB, true, cReason);
										}
									}
								}
								break;
							default:
								break;

							}
							// Only a positive wait from a changed geofence can shorten the
							// request; -1 means no wait was computed.
							if (cChanged && (cWaitingTime > 0))
							{
								cReturn.setResultWaitingTime(Math.min(cWaitingTime, cReturn.getResultWaitingTime()));
							}
							if (cProblemLocal)
							{
								// With no wait computed (-1), the check passes whenever the window
								// is zero or more, so a jump with a nonzero trigger can mark
								// critical on its own. With a window of 30000, a wait of 20000
								// marks critical and a wait of 45000 does not.
								if (cWaitingTime < cMinimalSyncWaitingTime)
									cReturn.setCritical(aDB, true, cReason);
							}
						}
						// Saved once for all handled geofences, before any callback is sent.
						aDB.saveGeofences(cResults);
						if (cIn.size() > 0)
						{
							CallbackDispatcher.notifyGeofenceIn(aContext, cIn);
						}
						if (cOut.size() > 0)
						{
							CallbackDispatcher.notifyGeofenceOut(aContext, cOut);
						}
						// Arm notifications also require NOTIFY_GEOFENCE_ARM; enter and exit
						// notifications do not.
						if ((cInArm.size() > 0) && aDB.getBooleanSetting(KLConstants.NOTIFY_GEOFENCE_ARM))
						{
							CallbackDispatcher.notifyGeofenceInArm(aContext, cInArm);
						}
						if ((cOutArm.size() > 0) && aDB.getBooleanSetting(KLConstants.NOTIFY_GEOFENCE_ARM))
						{
							CallbackDispatcher.notifyGeofenceOutArm(aContext, cOutArm);
						}
					}
				}
			}
		}
		catch (final Exception exception)
		{
			// The error is logged and the partly filled result is still returned, so geofences
			// after the failing one go unprocessed in this call.
			AppUtils.logError(aContext, "471", exception);
		}
		catch (final Throwable throwable)
		{
			AppUtils.logError(aContext, "316", throwable);
		}
		return cReturn;
	}

	/**
	 * Tags the result and the statistic entries written by its setters, which carry code 1.
	 */
	public FeatureParameters.FeatureType getFeatureType()
	{
		return FeatureParameters.FeatureType.GEOFENCE;
	}
}
