package unnamed;

import android.content.Context;

import com.kl.kitlocate.class_interface.KLLocationValue;

/**
 * What the features of one iteration see: the payload and the last known location. The context
 * is not kept.
 */
public class FeatureContext {

	private final LocationDatabase db;
	private final ProcessPayload payload;

	public FeatureContext(Context context, LocationDatabase db, ProcessPayload payload) {
		this.db = db;
		this.payload = payload;
	}

	public ProcessPayload getSnapshot() {
		return payload;
	}

	/**
	 * The payload location when it was found, otherwise the latest stored one; may be null.
	 */
	public KLLocationValue getLastLocation() {
		if (KLLocationValue.isLocationFound(payload.getLocation())) {
			return payload.getLocation();
		}
		return db.getLatestLocation(null);
	}

	/**
	 * True when the payload carries a new location rather than a reused one.
	 */
	public boolean isFresh() {
		return payload.isNewLocation();
	}
}
