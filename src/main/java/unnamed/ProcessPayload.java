package unnamed;

import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.interfaces.KLMotionDetection;

import java.io.Serializable;
import java.util.HashMap;

/**
 * What one feature iteration works on: the location, whether it was requested by a service cycle,
 * whether the old location is reused, and the motion states. Serializable, as it travels inside an
 * ExtraProcess.
 */
public class ProcessPayload implements Serializable {

	private final boolean reuseOldLocation;
	private final boolean iterationCall;
	private final KLLocationValue location;
	private final HashMap<KLMotionDetection.MotionFeature, KLMotionDetection.MotionState> motionStates;

	/**
	 * Callers hand over maps of several generic types; the map is kept as given (not copied), so
	 * features can put states into it.
	 */
	@SuppressWarnings("unchecked")
	public ProcessPayload(boolean reuseOldLocation, boolean iterationCall, KLLocationValue location,
			HashMap<?, ?> motionStates) {
		this.reuseOldLocation = reuseOldLocation;
		this.iterationCall = iterationCall;
		this.location = location;
		this.motionStates = (HashMap<KLMotionDetection.MotionFeature, KLMotionDetection.MotionState>) motionStates;
	}

	public boolean isReuseOldLocation() {
		return reuseOldLocation;
	}

	/**
	 * True when a service cycle asked for this location (the iterationCall flag).
	 */
	public boolean isLocationRequested() {
		return iterationCall;
	}

	public KLLocationValue getLocation() {
		return location;
	}

	/**
	 * The stored map itself, not a copy.
	 */
	public HashMap<KLMotionDetection.MotionFeature, KLMotionDetection.MotionState> getMotionStates() {
		return motionStates;
	}

	public boolean isNewLocation() {
		return !reuseOldLocation;
	}

	public boolean hasLocation() {
		return location != null;
	}
}
