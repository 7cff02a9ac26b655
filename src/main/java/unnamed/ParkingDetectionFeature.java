/*
 * Runs a three-state parking detector whose state is kept in PARKING_STATE across iterations.
 * While driving near any geofence within the search distance plus the POI margin, it waits for
 * walking and asks for intensive walking detection. Confirmed walking reports the snapshot
 * location, or first waits for one. A parking callback fires only when that location lies inside a
 * geofence. Reporting returns the state to NONE, and leaving the POI area drops the wait.
 */
package unnamed;

import android.content.Context;

import com.kl.kitlocate.class_interface.KLGeofence;
import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.interfaces.KLMotionDetection;
import com.kl.kitlocate.shared.KLConstants;

import java.util.ArrayList;
import java.util.List;

public class ParkingDetectionFeature extends DetectionFeature {

	public enum ParkingState {
		NONE, WAITING_FOR_WALKING, WAITING_FOR_LOCATION
	}

	private static ParkingDetectionFeature instance = null;

	private static final String logTag = ParkingDetectionFeature.class
			.getSimpleName() + " :";

	public synchronized static ParkingDetectionFeature getInstance() {
		if (instance == null) {
			instance = new ParkingDetectionFeature();
		}
		return instance;

	}

	@Override
	protected void onActivateContext(Context context, boolean activate) {
		enableWithFlag(context, activate, "PARKING");
	}

	@Override
	protected void onActivateStore(LocationDatabase settings, boolean activate) {
		enableInStore(settings, activate, "PARKING");
	}

	@Override
	public void cancelEvents(LocationDatabase settings) {
	}

	public FeatureParameters.FeatureType getDetectionType() {
		return FeatureParameters.FeatureType.PARKING_DETECTION;
	}

	@Override
	public LclSetting<FlagState> getStateKey() {
		return KLConstants.PARKING_FEATURE;
	}

	@Override
	public List<CounterFeature> filterChildren(List<CounterFeature> list) {
		list.add(DrivingDetection.getInstance());
		return list;
	}

	/**
	 * Parking state machine: while driving near a POI wait for walking; once
	 * walking starts, report the parking location if it lies inside a
	 * geofence, waiting for a location first if there is none yet.
	 */
	@Override
	public FeatureParameters detect(Context context, LocationDatabase settings,
			FeatureContext driveContext) {
		FeatureParameters result = new FeatureParameters(logTag, getDetectionType());
		try {
			if (isEnabled(settings)) {
				// PARKING_STATE must hold a ParkingState name. A failing valueOf is caught and
				// logged below, and the stored state is left unchanged.
				ParkingState parkingState = ParkingState.valueOf(settings
						.getStringSetting(KLConstants.PARKING_STATE));

				switch (parkingState) {
				case WAITING_FOR_WALKING:

					KLMotionDetection.MotionState walking = driveContext
							.getSnapshot().getMotionStates()
							.get(KLMotionDetection.MotionFeature.WALKING);
					// Only ACTIVE walking ends the wait; a missing or other final walking state
					// keeps WAITING_FOR_WALKING.
					if (walking == KLMotionDetection.MotionState.ACTIVE) {
						if (!KLLocationValue.isLocationFound(driveContext
								.getSnapshot().getLocation())) {
							// No location yet, wait for it
							parkingState = ParkingState.WAITING_FOR_LOCATION;
						} else {
							onParked(context, driveContext.getSnapshot()
									.getLocation());
							parkingState = ParkingState.NONE;
						}
					} else if (walking != null && !walking.isFinalState()) {
						// We may be walking, ask for more locations
						String motive = "Parking SUSPECT WALKING";
						// An unsettled walking state asks for more locations: a critical
						// iteration, no idle, GPS on and a forced iteration, plus a longer window
						// when the global flag is set.
						result.setCritical(settings, true, motive);
						result.setAvoidIdle(settings, true, motive);
						result.setOpenGps(settings, true, motive);
						if (settings.getGlbBoolean(KLConstants.PARKING_LONGER_LOCATION_WINDOW))
							result.setLongerLocationWindow(settings, true, motive);
						result.setForceIteration(settings, true, motive);
					}
					break;
				case NONE:
					// The POI check uses the context's last location, not the snapshot location
					// that is used when parking is reported.
					if (driveContext.getSnapshot().getMotionStates()
							.get(KLMotionDetection.MotionFeature.DRIVING) == KLMotionDetection.MotionState.ACTIVE) {
						if (hasNearbyPois(settings,
								driveContext.getLastLocation())) {
							// Driving near a POI.
							parkingState = ParkingState.WAITING_FOR_WALKING;
						}
					}
					break;
				case WAITING_FOR_LOCATION:
					// Stays in this state until the snapshot has a location; no timeout or walking
					// check applies here.
					if (KLLocationValue.isLocationFound(driveContext
							.getSnapshot().getLocation())) {
						onParked(context, driveContext.getSnapshot()
								.getLocation());
						parkingState = ParkingState.NONE;
					}
					break;
				}
				// Runs after the switch, so a state just entered from NONE is checked again and
				// turns intensive walking on at once. Once no POI is near, the wait is abandoned.
				if (parkingState == ParkingState.WAITING_FOR_WALKING) {
					if (hasNearbyPois(settings, driveContext.getLastLocation())) {
						result.setIntensiveWalking(settings, true,
								"Parking detection near POI");
					} else {
						parkingState = ParkingState.NONE;
					}
				}
				settings.putString(KLConstants.PARKING_STATE, parkingState.name());
			}
		} catch (Throwable ex) {
			AppUtils.logError(context, "n111", ex);
		}
		return result;
	}

	/**
	 * Check whether the location lies inside any geofence near it.
	 */
	private boolean hasGeofenceIn(Context context, LocationDatabase settings,
			KLLocationValue location) {
		// Searches geofences within GEOFENCE_SEARCH_DISTANCE and returns on the first one whose
		// proximity is IN; an empty search gives false.
		ArrayList<KLGeofence> regions = settings.getGeofencesNear(location,
				settings.getFloatSetting(KLConstants.GEOFENCE_SEARCH_DISTANCE));

		settings.getStringSetting(KLConstants.GEOFENCE_INCLUDED_SET);

		for (KLGeofence region : regions) {
			if (region.getProximity(context, settings, location) == KLGeofence.Proximity.IN) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Check if we are around any POI.
	 */
	private boolean hasNearbyPois(LocationDatabase settings,
			KLLocationValue location) {
		// The search radius is widened by POI_DISTANCE_MARGIN; for example, 200 plus 50 searches
		// 250. Any geofence returned counts as nearby.
		float poiMargin = settings.getFloatSetting(KLConstants.POI_DISTANCE_MARGIN);
		ArrayList<KLGeofence> regions = settings.getGeofencesNear(location,
				settings.getFloatSetting(KLConstants.GEOFENCE_SEARCH_DISTANCE) + poiMargin);

		return regions.size() > 0;

	}

	private void onParked(Context context, KLLocationValue location) {
		// A new LocationDatabase is opened here because onParked receives only the context.
		if (hasGeofenceIn(context, new LocationDatabase(context), location)) {
			CallbackDispatcher.notifyParkingDetected(context, location);
		}
	}

}
