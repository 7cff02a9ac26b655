/*
 * Carries one feature's request for the next location iteration: wait time, providers to open,
 * idle avoidance, criticality and problem state. It also merges many such requests into one
 * FEATURE_MANAGER record. Features build instances with the short constructors and the logging
 * setters. The merging constructor picks the shortest wait, ORs the flags of results close enough
 * to it, escalates on repeated location problems, clamps the wait and stores itself through
 * markExecuted. The static getters read that stored record back from LocationDatabase, giving
 * defaults when none exists, and fromCursor and fromCursorWalking rebuild instances from database
 * rows.
 */
package unnamed;

import android.database.Cursor;

import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.shared.KLConstants;

import java.io.Serializable;
import java.util.ArrayList;

public class FeatureParameters implements Serializable
{

	/**
	 * Each constant has a numeric code that the setters write into statistic entries; no constant
	 * has the value 6.
	 */
	public static enum FeatureType
	{
		FEATURE_MANAGER(0), GEOFENCE(1), DRIVING_DETECTION(2), PERIODIC(3), SOCIAL(4), UNKNOWN(5), PARKING_DETECTION(7), INTERNAL_DRIVING_DETECTION(8);

		private int value;

		private FeatureType(int value)
		{
			this.value = value;
		}

		public int getValue()
		{
			return value;
		}
	}

	/**
	 * Creator of this object
	 */
	private String creator;

	/**
	 * Feature id
	 */
	private FeatureType featureType;

	/**
	 * Determines if longer locations should be performed.
	 */
	private boolean longerLocationWindow;

	/**
	 * Determines if method has been trigger at a critical area
	 */
	private boolean critical;

	/**
	 * True, if wifi should be opend. False, if wifi should not be opend.
	 */
	private boolean openWifi;

	/**
	 * True, if gps should be opend. False, if gps should not be opend.
	 */
	private boolean openGps;

	/**
	 * True, if IDLE deactivation should be avoided. False, if IDLE deactivation should NOT be avoided.
	 */
	private boolean avoidIdle;

	/**
	 * Determines current problem counter of location services.
	 */
	private long problemCounter;

	/**
	 * True, if WIFI and GPS should remain open. Otherwise false.
	 */
	private boolean wifiAndGpsRemain;

	/**
	 * True, if a problem has occurred. Otherwise false.
	 */
	private boolean problem;

	/**
	 * Waiting time until the next location fix should be performed.
	 */
	private long resultWaitingTime;

	/**
	 * Time of the last execution.
	 */
	private long lastExecutionTime;

	/**
	 * Indicates whether intensive walking detection configuration should be applied.
	 */
	private boolean intensiveWalking;

	/**
	 * Indicates whether another iteration should be forced.
	 */
	private boolean forceIteration;

	public FeatureType getFeatureType()
	{
		return featureType;
	}

	/**
	 * The defaults ask for nothing: all flags false, counter zero, and a waiting time of
	 * Long.MAX_VALUE. That value never wins the minimum in the merge and is treated there as
	 * having no wait.
	 */
	private void init(String aCreator, FeatureType featureType)
	{
		this.featureType = featureType;
		creator = aCreator;
		longerLocationWindow = false;
		critical = false;
		openWifi = false;
		openGps = false;
		avoidIdle = false;
		problemCounter = 0;
		wifiAndGpsRemain = false;
		problem = false;
		resultWaitingTime = Long.MAX_VALUE;
		intensiveWalking = false;
		forceIteration = false;
	}

	/**
	 * Leaves creator null, so statistic entries from this instance's setters begin with "null".
	 */
	public FeatureParameters(FeatureType aId)
	{
		init(null, aId);
	}

	public FeatureParameters(String creator, FeatureType aId)
	{
		init(creator, aId);
	}

	/**
	 * Merges feature results. aTotalProblemSequence is the previously stored counter, and
	 * aIterationWaitingTime is the upper bound for the wait. Every result is stored, even one
	 * whose flags are not merged.
	 */
	public FeatureParameters(LocationDatabase mDB, String creator, final long aIterationWaitingTime, final long aTotalProblemSequence, final boolean aLocationFound,
			ArrayList<FeatureParameters> results, KLLocationValue mLocation, final boolean aHandleProblem)
	{
		init(creator, FeatureType.FEATURE_MANAGER);
		problemCounter = aTotalProblemSequence;
		avoidIdle = false;
		critical = false;
		openGps = false;
		openWifi = false;
		problem = false;
		wifiAndGpsRemain = false;
		resultWaitingTime = aIterationWaitingTime;
		intensiveWalking = false;
		forceIteration = false;
		for (FeatureParameters mResult : results)
		{
			// First pass: the merged wait is the smallest of the iteration interval and every
			// result's wait. For example, an interval of 60000 with results of 30000 and MAX_VALUE
			// gives 30000.
			resultWaitingTime = Math.min(resultWaitingTime, mResult.resultWaitingTime);
		}
		for (FeatureParameters mResult : results)
		{
			storeFeature(mDB, mResult);
			boolean cMerge = false;
			// A result whose wait equals the minimum is always merged; after the first pass no
			// result can be smaller.
			if (resultWaitingTime >= mResult.resultWaitingTime)
			{
				cMerge = true;
			}
			else
			{
				// Otherwise the minimal sync setting, converted from seconds, decides. Above zero,
				// a result with no wait (MAX_VALUE) merges, and one with a wait merges only if its
				// gap to the minimum fits the window. With a minimum of 30000 and a window of
				// 15000, a 40000 result merges (gap 10000) and a 60000 result does not (gap
				// 30000).
				long cMinimalSyncWaitingTime = TimeUtil.secondsToMillis(mDB.getStringSetting(KLConstants.MINIMAL_SYNC_WAITING_TIME));
				if (cMinimalSyncWaitingTime > 0)
				{
					if (mResult.resultWaitingTime != Long.MAX_VALUE)
					{
						if (mResult.resultWaitingTime - resultWaitingTime <= cMinimalSyncWaitingTime)
						{
							cMerge = true;
						}
					}
					else
					{
						cMerge = true;
					}
				}
				else if (cMinimalSyncWaitingTime == 0)
				{
					cMerge = true;
				}
			}
			if (cMerge)
			{
				// Flags are ORed, so any merged result can turn a flag on and none can turn it
				// off. longerLocationWindow is not among them; here only handleProblem sets it.
				avoidIdle = avoidIdle || mResult.avoidIdle;
				critical = critical || mResult.critical;
				openGps = openGps || mResult.openGps;
				openWifi = openWifi || mResult.openWifi;
				problem = problem || mResult.problem;
				wifiAndGpsRemain = wifiAndGpsRemain || mResult.wifiAndGpsRemain;
				intensiveWalking = intensiveWalking || mResult.intensiveWalking;
				forceIteration = forceIteration || mResult.forceIteration;
			}
		}
		// Problem handling runs before the clamp, so a shorter problem wait is still raised to the
		// 15 s floor.
		if (aHandleProblem)
		{
			handleProblem(mDB, aLocationFound);
			updateProviderFlags(mLocation);
		}
		// For example, a PROBLEM_WAITING_TIME of 5000 applied by handleProblem ends up as 15000
		// here.
		resultWaitingTime = Math.max(resultWaitingTime, 15000); // Minimal wait time 15s
		// Stamps the run time and stores this merged record, which is what the static getters read
		// back.
		markExecuted(mDB);
	}

	/**
	 * When remain is set, the provider that produced the current fix is opened as well; flags
	 * already true stay true.
	 */
	private void updateProviderFlags(final KLLocationValue aLocation)
	{
		if (wifiAndGpsRemain)
		{
			if ((!openWifi) && (aLocation.isProviderWifi()))
			{
				openWifi = true;
			}
			if ((!openGps) && (aLocation.isProviderGPS()))
			{
				openGps = true;
			}
		}
	}

	/**
	 * Escalates on location failures. If no merged result reported a problem, a missing fix
	 * becomes one, while a found fix resets the counter to zero. Any problem then adds one to the
	 * counter carried over from the previous record.
	 */
	private void handleProblem(LocationDatabase mDB, final boolean aLocationFound)
	{
		if (!problem)
		{
			if (!aLocationFound)
			{
				setProblem(mDB, true, "HandleProblem no location");
			}
			else
			{
				problemCounter = 0;
			}
		}
		if (problem)
		{
			problemCounter += 1;
		}
		// Escalation runs on every count below PROBLEM_AVOID_LIMIT, and past it only on counts
		// whose remainder by PROBLEM_AVOID_INTERVAL is one. With a limit of 3 and an interval of
		// 5, that is counts 1 and 2, then 6, 11, 16. Both settings are read as floats, so the
		// comparison and modulo are done in float.
		if ((problemCounter > 0) && ((problemCounter < mDB.getFloatSetting(KLConstants.PROBLEM_AVOID_LIMIT)) || (problemCounter % mDB.getFloatSetting(KLConstants.PROBLEM_AVOID_INTERVAL) == 1)))
		{
			String cStatisticType = "Avoid";
			avoidIdle = true;
			// A negative setting leaves the wait unchanged; zero or more can only shorten it.
			long cWaitingTime = mDB.getLongSetting(KLConstants.PROBLEM_WAITING_TIME);
			if (0 <= cWaitingTime)
			{
				resultWaitingTime = Math.min(resultWaitingTime, cWaitingTime);
			}

			// The thresholds nest: past OPEN_LIMIT both providers open, past CRITICAL_LIMIT the
			// record turns critical, and past LONGER_LIMIT the longer window is set. The statistic
			// names the highest level reached.
			if (problemCounter > mDB.getFloatSetting(KLConstants.PROBLEM_OPEN_LIMIT))
			{
				cStatisticType = "Open";
				openGps = true;
				openWifi = true;
				if (problemCounter > mDB.getFloatSetting(KLConstants.PROBLEM_CRITICAL_LIMIT))
				{
					cStatisticType = "Criticial";
					critical = true;
					if (problemCounter > mDB.getFloatSetting(KLConstants.PROBLEM_LONGER_LIMIT))
					{
						cStatisticType = "Longer";
						longerLocationWindow = true;
					}
				}
			}
			/** Log this statistic entry because a location problem occured */
			mDB.logStatistic("LOCATION_PROBLEM", cStatisticType + "(" + problemCounter + ")", KLConstants.STATISTIC_LOCATION_PROBLEM);
		}
	}

	/**
	 * Every stored record, merged or per feature, goes through saveTurConfig.
	 */
	private void storeFeature(LocationDatabase mDB, FeatureParameters aFeature)
	{
		mDB.saveTurConfig(aFeature);
	}

	/**
	 * This getter and the similar ones return the field from the stored FEATURE_MANAGER record, or
	 * false (zero for the counter) when none is stored.
	 */
	public static boolean isLongerLocationWindowSet(LocationDatabase mDB)
	{
		boolean cReturn = false;
		FeatureParameters cFeatureParameters = mDB.findFeatureParameters(FeatureType.FEATURE_MANAGER);
		if (cFeatureParameters != null)
		{
			cReturn = cFeatureParameters.longerLocationWindow;
		}
		return cReturn;
	}

	public static long getCurrentProblemCounter(LocationDatabase mDB)
	{
		long cReturn = 0;
		FeatureParameters cFeatureParameters = mDB.findFeatureParameters(FeatureType.FEATURE_MANAGER);
		if (cFeatureParameters != null)
		{
			cReturn = cFeatureParameters.problemCounter;
		}
		return cReturn;
	}

	public static boolean isCriticalSet(LocationDatabase mDB)
	{
		boolean cReturn = false;
		FeatureParameters cFeatureParameters = mDB.findFeatureParameters(FeatureType.FEATURE_MANAGER);
		if (cFeatureParameters != null)
		{
			cReturn = cFeatureParameters.critical;
		}
		return cReturn;
	}

	/**
	 * Reads the setting directly; the merge uses it as the upper bound, and
	 * getIterationResultWaitingTime uses it as a fallback.
	 */
	public static long getIterationInterval(LocationDatabase mDB)
	{
		return mDB.getLongSetting(KLConstants.ITERATION_INTERVAL);
	}

	public static boolean isOpenWifiSet(LocationDatabase mDB)
	{
		boolean cReturn = false;
		FeatureParameters cFeatureParameters = mDB.findFeatureParameters(FeatureType.FEATURE_MANAGER);
		if (cFeatureParameters != null)
		{
			cReturn = cFeatureParameters.openWifi;
		}
		return cReturn;
	}

	/**
	 * Wait in ms after the providers stop. No stored record carries one, so there is no pause.
	 */
	public static long getPauseAfterRequest(LocationDatabase mDB)
	{
		return 0;
	}

	/**
	 * The fused provider is also asked when the merged record wants Wi-Fi opened for a fix.
	 */
	public static boolean usePlayServicesFallback(LocationDatabase mDB)
	{
		return isOpenWifiSet(mDB);
	}

	/**
	 * Without a stored merged record, falls back to the iteration interval rather than a fixed
	 * default.
	 */
	public static long getIterationResultWaitingTime(LocationDatabase mDB)
	{
		FeatureParameters cFeatureParameters = mDB.findFeatureParameters(FeatureType.FEATURE_MANAGER);
		if (cFeatureParameters != null)
		{
			return cFeatureParameters.resultWaitingTime;
		}
		return FeatureParameters.getIterationInterval(mDB);
	}

	public static boolean isAvoidIdleSet(LocationDatabase mDB)
	{
		boolean cReturn = false;
		FeatureParameters cFeatureParameters = mDB.findFeatureParameters(FeatureType.FEATURE_MANAGER);
		if (cFeatureParameters != null)
		{
			cReturn = cFeatureParameters.avoidIdle;
		}
		return cReturn;
	}

	public static boolean isOpenGpsSet(LocationDatabase mDB)
	{
		boolean cReturn = false;
		FeatureParameters cFeatureParameters = mDB.findFeatureParameters(FeatureType.FEATURE_MANAGER);
		if (cFeatureParameters != null)
		{
			cReturn = cFeatureParameters.openGps;
		}
		return cReturn;
	}

	public static boolean isIntensiveWalkingSet(LocationDatabase mDB)
	{
		boolean cReturn = false;
		FeatureParameters cFeatureParameters = mDB.findFeatureParameters(FeatureType.FEATURE_MANAGER);
		if (cFeatureParameters != null)
		{
			cReturn = cFeatureParameters.intensiveWalking;
		}
		return cReturn;
	}

	/**
	 * The run time is set before storing, so the stored copy carries it; both merged and squelch
	 * records pass through here.
	 */
	public void markExecuted(LocationDatabase mDB)
	{
		lastExecutionTime = AppUtils.getCurrentTimeMillis();
		storeFeature(mDB, this);
	}

	@Override
	public String toString()
	{
		return "KLFeatureIterationParameters [creator=" + creator + ", featureId=" + featureType + ", bLongerLocationWindow=" + longerLocationWindow
				+ ", bCriticalArea=" + critical + ", bOpenWifi=" + openWifi + ", bOpenGPS=" + openGps + ", bAvoidIDLE=" + avoidIdle
				+ ", lCurrentProblemCounter=" + problemCounter + ", bWifiAndGPSRemain=" + wifiAndGpsRemain + ", bProblem=" + problem + ", lResultWaitingTime="
				+ resultWaitingTime + ", lastExecutionTime=" + lastExecutionTime + ", bLongerActivityRecognitionWindow=" + intensiveWalking + "]";
	}

	public boolean isLongerLocationWindow()
	{
		return longerLocationWindow;
	}

	/**
	 * Each setter logs a statistic only when turning its flag on, as creator(type code)reason;
	 * clearing a flag is silent. For example, creator "KLFeatureGeofence: ", type GEOFENCE and
	 * reason "In after jump" give "KLFeatureGeofence: (1)In after jump".
	 */
	public void setLongerLocationWindow(final LocationDatabase mDB, boolean bLongerLocationWindow, final String aReason)
	{
		if (bLongerLocationWindow)
		{
			mDB.logStatistic("PARAMS_LONG", creator + "(" + featureType.getValue() + ")" + aReason, KLConstants.STATISTIC_PARAMS_LONG);
		}
		this.longerLocationWindow = bLongerLocationWindow;
	}

	public boolean isCritical()
	{
		return critical;
	}

	public void setCritical(final LocationDatabase mDB, boolean bCriticalArea, final String aReason)
	{
		if (bCriticalArea)
		{
			mDB.logStatistic("PARAMS_CRITICAL", creator + "(" + featureType.getValue() + ")" + aReason, KLConstants.STATISTIC_PARAMS_CRITICAL);
		}
		this.critical = bCriticalArea;
	}

	public boolean isOpenWifi()
	{
		return openWifi;
	}

	public void setOpenWifi(final LocationDatabase mDB, boolean bOpenWifi, final String aReason)
	{
		if (bOpenWifi)
		{
			mDB.logStatistic("PARAMS_WIFI", creator + "(" + featureType.getValue() + ")" + aReason, KLConstants.STATISTIC_PARAMS_WIFI);
		}
		this.openWifi = bOpenWifi;
	}

	public boolean isOpenGps()
	{
		return openGps;
	}

	public void setOpenGps(final LocationDatabase mDB, boolean bOpenGPS, final String aReason)
	{
		if (bOpenGPS)
		{
			mDB.logStatistic("PARAMS_GPS", creator + "(" + featureType.getValue() + ")" + aReason, KLConstants.STATISTIC_PARAMS_GPS);
		}
		this.openGps = bOpenGPS;
	}

	public boolean isIntensiveWalking()
	{
		return intensiveWalking;
	}

	public boolean isForceIteration()
	{
		return forceIteration;
	}

	public void setIntensiveWalking(final LocationDatabase mDB, boolean bIntensiveWalking, final String aReason)
	{
		if (bIntensiveWalking)
		{
			mDB.logStatistic("PARAMS_INTENSIVE_WALKING", creator + "(" + featureType.getValue() + ")" + aReason, KLConstants.STATISTIC_PARAMS_INTENSIVE_WALKING);
		}
		this.intensiveWalking = bIntensiveWalking;
	}

	public void setForceIteration(final LocationDatabase mDB, boolean forceIteration, final String aReason)
	{
		if (forceIteration)
		{
			mDB.logStatistic("PARAMS_FORCE_ITERATION", creator + "(" + featureType.getValue() + ")" + aReason, KLConstants.STATISTIC_PARAMS_FORCE_ITERATION);
		}
		this.forceIteration = forceIteration;
	}

	public boolean isAvoidIdle()
	{
		return avoidIdle;
	}

	public void setAvoidIdle(final LocationDatabase mDB, boolean bAvoidIDLE, final String aReason)
	{
		if (bAvoidIDLE)
		{
			mDB.logStatistic("PARAMS_AVOID", creator + "(" + featureType.getValue() + ")" + aReason, KLConstants.STATISTIC_PARAMS_AVOID);
		}
		this.avoidIdle = bAvoidIDLE;
	}

	public long getProblemCounter()
	{
		return problemCounter;
	}

	/**
	 * Sets wifiAndGpsRemain, which the merge later uses to open whichever provider produced the
	 * fix.
	 */
	public void setRemain(final LocationDatabase mDB, boolean bWifiAndGPSRemain, final String aReason)
	{
		if (bWifiAndGPSRemain)
		{
			mDB.logStatistic("PARAMS_REMAIN", creator + "(" + featureType.getValue() + ")" + aReason, KLConstants.STATISTIC_PARAMS_REMAIN);
		}
		this.wifiAndGpsRemain = bWifiAndGPSRemain;
	}

	public long getResultWaitingTime()
	{
		return resultWaitingTime;
	}

	/**
	 * Neither logs nor clamps; the 15 s floor is applied only by the merging constructor.
	 */
	public void setResultWaitingTime(long lResultWaitingTime)
	{
		this.resultWaitingTime = lResultWaitingTime;
	}

	public boolean hasProblem()
	{
		return problem;
	}

	public void setProblem(final LocationDatabase mDB, boolean bProblem, final String aReason)
	{
		if (bProblem)
		{
			mDB.logStatistic("PARAMS_PROBLEM", creator + "(" + featureType.getValue() + ")" + aReason, KLConstants.STATISTIC_PARAMS_PROBLEM);
		}
		this.problem = bProblem;
	}

	public long getLastExecutionTime()
	{
		return lastExecutionTime;
	}

	/**
	 * A null cursor gives null, and a missing column throws IllegalArgumentException from
	 * getColumnIndexOrThrow. Values come from the cursor's current row, and integer columns become
	 * booleans by a nonzero test.
	 */
	public static FeatureParameters fromCursor(final Cursor aQuery, FeatureType aType) throws IllegalArgumentException
	{
		FeatureParameters cReturn = null;
		if (aQuery != null)
		{
			cReturn = new FeatureParameters(aType);
			cReturn.longerLocationWindow = aQuery.getInt(aQuery.getColumnIndexOrThrow("f_int_LongerLocationWindow")) != 0;
			cReturn.critical = aQuery.getInt(aQuery.getColumnIndexOrThrow("f_int_Critical")) != 0;
			cReturn.openWifi = aQuery.getInt(aQuery.getColumnIndexOrThrow("f_int_OpenWifi")) != 0;
			cReturn.openGps = aQuery.getInt(aQuery.getColumnIndexOrThrow("f_int_OpenGPS")) != 0;
			cReturn.avoidIdle = aQuery.getInt(aQuery.getColumnIndexOrThrow("f_int_AvoidIDLE")) != 0;
			cReturn.problem = aQuery.getInt(aQuery.getColumnIndexOrThrow("f_int_HasProblem")) != 0;
			cReturn.problemCounter = aQuery.getInt(aQuery.getColumnIndexOrThrow("f_int_HasProblem"));
			cReturn.resultWaitingTime = aQuery.getInt(aQuery.getColumnIndexOrThrow("f_int_Wait"));
			cReturn.lastExecutionTime = aQuery.getLong(aQuery.getColumnIndexOrThrow("f_int_LastRunTime"));
			cReturn.intensiveWalking = aQuery.getInt(aQuery.getColumnIndexOrThrow("f_int_IntensiveWalkingDetection")) != 0;
			cReturn.forceIteration = aQuery.getInt(aQuery.getColumnIndexOrThrow("f_int_ForceIteration")) != 0;
		}
		return cReturn;
	}

	/**
	 * Differs from fromCursor in two ways: intensiveWalking comes from the walking-window column,
	 * and problemCounter keeps its zero default.
	 */
	public static FeatureParameters fromCursorWalking(Cursor aQuery, FeatureType aType) throws IllegalArgumentException
	{
		FeatureParameters cReturn = null;
		if (aQuery != null)
		{
			cReturn = new FeatureParameters(aType);
			cReturn.longerLocationWindow = aQuery.getInt(aQuery.getColumnIndexOrThrow("f_int_LongerLocationWindow")) != 0;
			cReturn.critical = aQuery.getInt(aQuery.getColumnIndexOrThrow("f_int_Critical")) != 0;
			cReturn.openWifi = aQuery.getInt(aQuery.getColumnIndexOrThrow("f_int_OpenWifi")) != 0;
			cReturn.openGps = aQuery.getInt(aQuery.getColumnIndexOrThrow("f_int_OpenGPS")) != 0;
			cReturn.avoidIdle = aQuery.getInt(aQuery.getColumnIndexOrThrow("f_int_AvoidIDLE")) != 0;
			cReturn.problem = aQuery.getInt(aQuery.getColumnIndexOrThrow("f_int_HasProblem")) != 0;
			cReturn.resultWaitingTime = aQuery.getInt(aQuery.getColumnIndexOrThrow("f_int_Wait"));
			cReturn.lastExecutionTime = aQuery.getLong(aQuery.getColumnIndexOrThrow("f_int_LastRunTime"));
			cReturn.intensiveWalking = aQuery.getInt(aQuery.getColumnIndexOrThrow("f_int_WalkingDetectionWindow")) != 0;
			cReturn.forceIteration = aQuery.getInt(aQuery.getColumnIndexOrThrow("f_int_ForceIteration")) != 0;
		}
		return cReturn;
	}
}
