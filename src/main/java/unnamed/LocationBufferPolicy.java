package unnamed;

/**
 * Called by LocationHistory and ConfigLoader on the location buffer; both calls do nothing, so
 * the buffer keeps the behaviour LocationHistory describes.
 */
public class LocationBufferPolicy {

	static void applyPolicy(LocationDatabase db, boolean disableBuffer, BoundedLocationBuffer buffer) {
	}

	static void apply(LocationDatabase db) {
	}
}
