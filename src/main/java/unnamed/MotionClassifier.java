/*
 * Turns accelerometer counters into a walking state smoothed over the last three readings.
 * classifyActivity labels each reading STILL, WALKING or UNKNOWN by comparing wrist counts (plus
 * trunk counts when enabled) with thresholds from LocationDatabase, then writes the label into a
 * ring buffer. computeState then maps the share of WALKING entries to ACTIVE, SUSPECT_ACTIVE or
 * NOT_ACTIVE. The method is synchronized because the buffer and cursor are shared between calls.
 */
package unnamed;

import android.content.Context;

import com.kl.kitlocate.interfaces.KLMotionDetection;
import com.kl.kitlocate.shared.KLConstants;

import java.util.HashMap;

public class MotionClassifier {

	private static final String TAG = MotionClassifier.class.getSimpleName() + ": ";

	enum ActivityLevel {
		STILL, WALKING, UNKNOWN
	};

	private int cursor;
	/**
	 * Slots start null and count as not walking until filled, so a first reading on its own yields
	 * at most one walking entry in three.
	 */
	private ActivityLevel[] history;
	private static int maxSamples = 200;
	private int windowSize = 3;

	public MotionClassifier() {
		this.cursor = 0;
		this.history = new ActivityLevel[this.windowSize];
	}

	public synchronized HashMap<KLMotionDetection.MotionFeature, KLMotionDetection.MotionState> classifyActivity(
			final Context context, final LocationDatabase settings,
			final MotionSensor.MotionResult activityCounters) {

		int wristThreshold = settings.getGlbInt(KLConstants.WRIST_THRESHOLD);
		float wristLoudness = settings.getGlbFloat(KLConstants.WRIST_LOUDNESS);
		boolean isTrunkToWrist = settings.getGlbBoolean(KLConstants.TRUNK_TO_WRIST);

		int wristCount = activityCounters.getWristCount();
		int trunkCount = activityCounters.getTrunkCount();
		int stepCount = activityCounters.getStepCount();
		int totalCount = wristCount + trunkCount + stepCount;

		float wristRatio = TimeUtil.percentOf(wristCount, totalCount);
		float trunkRatio = TimeUtil.percentOf(trunkCount, totalCount);
		ActivityLevel currentLevel = ActivityLevel.STILL;

		int count = wristCount;
		if (isTrunkToWrist) {
			count += trunkCount;
			wristRatio += trunkRatio;
		}
		// A reading is STILL unless the counted movements exceed the threshold. It is WALKING only
		// if their share of all counts is also above the loudness setting; otherwise it is
		// UNKNOWN.
		if (count > wristThreshold) {// Arm movement
			if (wristRatio > wristLoudness) {// Arm movement is loud
				currentLevel = ActivityLevel.WALKING;
			} else {
				currentLevel = ActivityLevel.UNKNOWN;
			}
		}

		history[cursor] = currentLevel;
		// The cursor wraps, so with windowSize 3 it goes 0, 1, 2, 0 and overwrites the oldest
		// entry.
		cursor = (cursor + 1) % windowSize;

		return computeState(settings);
	}

	private HashMap<KLMotionDetection.MotionFeature, KLMotionDetection.MotionState> computeState(
			final LocationDatabase settings) {
		HashMap<KLMotionDetection.MotionFeature, KLMotionDetection.MotionState> motionStatesMap = null;
		int walkingPercent = 0;
		int walkingCount = 0;

		for (ActivityLevel activityLevel : history) {
			if (activityLevel == ActivityLevel.WALKING) {
				walkingCount++;
			}
		}

		motionStatesMap = new HashMap<KLMotionDetection.MotionFeature, KLMotionDetection.MotionState>();
		walkingPercent = TimeUtil.percentOf(walkingCount, history.length);
		KLMotionDetection.MotionState walkingState = KLMotionDetection.MotionState.NOT_ACTIVE;
		// The active threshold is tested first, so a percent above both settings gives ACTIVE.
		// With no walking entries both setting lookups are skipped.
		if (walkingPercent > 0) {
			if (walkingPercent > settings.getGlbInt(KLConstants.WALKING_ACTIVE_PERCENT)) {
				walkingState = KLMotionDetection.MotionState.ACTIVE;
			} else if (walkingPercent > settings.getGlbInt(KLConstants.WALKING_SUSPECT_PERCENT)) {
				walkingState = KLMotionDetection.MotionState.SUSPECT_ACTIVE;
			}
		}

		motionStatesMap.put(KLMotionDetection.MotionFeature.WALKING, walkingState);

		return motionStatesMap;
	}

}
