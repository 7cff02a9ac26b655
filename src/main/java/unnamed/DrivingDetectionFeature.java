/*
 * A singleton detection feature that, when enabled, reads the driving motion state from the
 * current snapshot. Once that state is final, it dispatches a driving-state callback only if the
 * state differs from the last stored one, then persists it so later iterations do not notify
 * again. It adds the DrivingDetection counter as a child and has no events to cancel.
 */
package unnamed;

import android.content.Context;

import com.kl.kitlocate.interfaces.KLMotionDetection;
import com.kl.kitlocate.shared.KLConstants;

import java.util.List;

/**
 * Driving detection feature.
 */
public class DrivingDetectionFeature extends DetectionFeature {

	private static DrivingDetectionFeature instance = null;

	public synchronized static DrivingDetectionFeature getInstance() {
		if (instance == null) {
			instance = new DrivingDetectionFeature();
		}
		return instance;
	}

	@Override
	public LclSetting<FlagState> getStateKey() {
		return KLConstants.DRIVING_FEATURE;
	}

	@Override
	protected void onActivateContext(Context context, boolean activate) {
		enableWithFlag(context, activate, "FUN_DRIVING");
	}

	@Override
	protected void onActivateStore(LocationDatabase settings, boolean activate) {
		enableInStore(settings, activate, "FUN_DRIVING");
	}

	@Override
	public void cancelEvents(LocationDatabase settings) {
	}

	@Override
	public FeatureParameters detect(Context context, LocationDatabase settings,
			FeatureContext featureContext) {
		FeatureParameters result = new FeatureParameters(
				"KLFeatureMotionDetection: ", FeatureParameters.FeatureType.DRIVING_DETECTION);

		if (isEnabled(settings)) {
			// A missing or non-final state leaves LAST_DRIVING_STATE untouched, so only settled
			// states are compared and stored.
			KLMotionDetection.MotionState state = featureContext
					.getSnapshot().getMotionStates()
					.get(KLMotionDetection.MotionFeature.DRIVING);

			if (state != null && state.isFinalState()) {
				// The stored name is parsed with valueOf, so LAST_DRIVING_STATE must hold a valid
				// MotionState name.
				KLMotionDetection.MotionState oldState = KLMotionDetection.MotionState
						.valueOf(settings.getStringSetting(KLConstants.LAST_DRIVING_STATE));
				if (state != oldState) {
					CallbackDispatcher.notifyDrivingState(context,
							KLMotionDetection.MotionFeature.DRIVING, state);
				}
				settings.putString(KLConstants.LAST_DRIVING_STATE, state.name());
			}
		}
		return result;
	}

	@Override
	public List<CounterFeature> filterChildren(List<CounterFeature> list) {
		list.add(DrivingDetection.getInstance());
		return list;
	}

}
