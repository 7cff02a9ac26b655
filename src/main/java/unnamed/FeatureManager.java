/*
 * Runs one location-services iteration. When the service setting is on, it records any new fix. It
 * then either puts the loop to sleep (squelch) or asks every detection feature for a
 * FeatureParameters result. The FeatureParameters constructor merges these results into one
 * FEATURE_MANAGER record and stores it. That record decides whether motion tracking runs and
 * whether a further iteration is forced. The two static lists hold the singleton features, and the
 * secondary list also drives the bulk helpers that cancel events, apply stored state and test for
 * any enabled feature.
 */
package unnamed;

import android.content.Context;

import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.class_interface.KLSpeedsPackage;
import com.kl.kitlocate.shared.KLConstants;

import java.util.ArrayList;

public class FeatureManager
{
	/**
	 * Features asked before the secondary list in each iteration; the list is filled through an
	 * instance initializer of an anonymous ArrayList subclass.
	 */
	public static ArrayList<DetectionFeature> primaryFeatures = new ArrayList<DetectionFeature>()
	{
		{
			add(DrivingDetection.getInstance());
		}
	};

	/**
	 * Secondary features, asked in this order after the primary ones. updateAll, anyFeatureReady
	 * and applyToAll walk only this list.
	 */
	public static ArrayList<DetectionFeature> features = new ArrayList<DetectionFeature>()
	{
		{
			add(PeriodicFeature.getInstance());
			
			add(GeofenceFeature.getInstance());
			add(DrivingDetectionFeature.getInstance());
			add(ParkingDetectionFeature.getInstance());
		}
	};

	/**
	 * Resets the events of all features.
	 */
	public static void updateAll(final Context context)
	{
		final LocationDatabase mDB = new LocationDatabase(context);

		for (final DetectionFeature feature : features)
		{
			feature.cancelEvents(mDB);
		}
	}

	/**
	 * Checks if any of the features is enabled.
	 */
	public static boolean anyFeatureReady(final LocationDatabase mDB)
	{
		// Stops at the first enabled feature; an empty list gives false. primaryFeatures is not
		// consulted.
		boolean result = false;
		for (final DetectionFeature feature : features)
		{
			if (feature.isEnabled(mDB))
			{
				result = true;
				break;
			}
		}

		return result;
	}

	private static void collectFeatureResults(
			final Context aContext,
			final LocationDatabase mDB,
			final ArrayList<DetectionFeature> availableFeatures,
			final ArrayList<FeatureParameters> results,
			final FeatureContext aFeatureContext)
	{
		for (final DetectionFeature feature : availableFeatures)
		{
			final FeatureParameters featureResult = feature.detect(aContext, mDB, aFeatureContext);

			// Null results are dropped, so a feature with nothing to report adds no entry and
			// cannot lower the merged waiting time.
			if (featureResult != null)
			{
				results.add(featureResult);
			}
		}
	}

	/**
	 * Applies the given state to all features.
	 */
	public static void applyToAll(final LocationDatabase mDB, final boolean value)
	{
		for (DetectionFeature feature : features)
		{
			feature.applyFromStore(mDB, value);
		}
	}

	private static void squelch(Context aContext, LocationDatabase mDB, final long aSquelchTime, final boolean aSquelchActive)
	{
		Logger.logDebugForVersion(aContext, "Background location services sleeping for " + String.valueOf(aSquelchTime) + " milliseconds");
		// The record is typed FEATURE_MANAGER, so while squelched the static getters of
		// FeatureParameters read these settings: avoid idle, the longer window, and a waiting time
		// equal to the squelch time.
		final FeatureParameters cFeatureParameters = new FeatureParameters("KLFeatureManager:  Sequelch", FeatureParameters.FeatureType.FEATURE_MANAGER);
		cFeatureParameters.setAvoidIdle(mDB, true, "Squelch");
		cFeatureParameters.setLongerLocationWindow(mDB, true, "Squelch");
		cFeatureParameters.setResultWaitingTime(aSquelchTime);
		cFeatureParameters.markExecuted(mDB);

		// The statistic is logged only on entering squelch; later squelched iterations find
		// SQUELCH_ACTIVE already true and skip it.
		if (!aSquelchActive)
		{
			mDB.logStatistic("ALERT_SQUELCH", String.valueOf(aSquelchTime), KLConstants.STATISTIC_ALERT_SQUELCH);
		}

		mDB.putBoolean(KLConstants.SQUELCH_ACTIVE, true);
	}

	public synchronized static void runIteration(Context aContext, ProcessPayload aPayload)
	{
		final LocationDatabase mDB = new LocationDatabase(aContext);

		// The lock is released at the start of the iteration, before any database or feature work.
		LockHolder.iterationLock.release();

		if (AppUtils.isEnabledSetting(mDB))
		{
			if (aPayload.isNewLocation() &&
					(aPayload.getLocation() != null))
			{
				if (mDB.getBooleanSetting(KLConstants.LOG_LOCATIONS))
				{
					mDB.logLocation(aPayload.getLocation(), true);
				}
				// Each new fix updates the stored speeds that DrivingDetection reads.
				KLSpeedsPackage.updateFromLocation(aContext, mDB, aPayload.getLocation());
			}

			final long cSquelchTime = AppUtils.getSquelchTime(mDB);
			final boolean cSquelchActive = mDB.getBooleanSetting(KLConstants.SQUELCH_ACTIVE);
			// A squelch time above zero skips feature detection entirely for this iteration.
			if (cSquelchTime > 0)
			{
				squelch(aContext, mDB, cSquelchTime, cSquelchActive);
			}
			else
			{
				// Mirrors the squelch entry: "AWAKE" is logged once, on the first iteration after
				// squelch ends.
				if (cSquelchActive)
				{
					mDB.logStatistic("ALERT_SQUELCH", "AWAKE", KLConstants.STATISTIC_ALERT_SQUELCH);
				}
				mDB.putBoolean(KLConstants.SQUELCH_ACTIVE, false);

				Logger.logDebugForVersion(aContext, "Background location services iteration");

				final ArrayList<FeatureParameters> cResults = new ArrayList<FeatureParameters>();

				final FeatureContext cFeatureContext = new FeatureContext(aContext, mDB, aPayload);

				// Primary features run first, so their results lead the list. The merge takes the
				// minimum wait and ORs the flags, so this order does not change the merged values.
				collectFeatureResults(aContext, mDB, primaryFeatures, cResults, cFeatureContext);
				collectFeatureResults(aContext, mDB, features, cResults, cFeatureContext);

				// The counter held by the previous stored record is carried into the new one, so
				// consecutive location failures keep counting across iterations.
				final long lCurrentProblemCounter = FeatureParameters.getCurrentProblemCounter(mDB);
				final long lFeatureManagerWaitingTime = FeatureParameters.getIterationInterval(mDB);

				// The final true makes the constructor run problem handling and provider flags;
				// the constructor also stores the merged record itself.
				FeatureParameters cResult = new FeatureParameters(
						mDB,
						"KLFeatureManager: ",
						lFeatureManagerWaitingTime,
						lCurrentProblemCounter,
						KLLocationValue.isLocationFound(aPayload.getLocation()),
						cResults,
						aPayload.getLocation(),
						true);

				// Motion tracking follows the merged flag each iteration, so it stops as soon as
				// no merged result asks for intensive walking.
				if (cResult.isIntensiveWalking())
				{
					MotionManager.getInstance().start(aContext);
				}
				else
				{
					MotionManager.getInstance().stop();
				}

				if (cResult.isForceIteration())
				{
					ConfigLoader.forceCall(aContext, 0.0F);
				}
			}
		}
	}
}
