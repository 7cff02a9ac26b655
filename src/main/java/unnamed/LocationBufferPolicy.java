package unnamed;

/**
 * Stand-in: the rule these calls apply to the location buffer is not visible in the code, so
 * both do nothing and the buffer keeps the behaviour LocationHistory describes.
 */
public class LocationBufferPolicy {

	static void applyPolicy(LocationDatabase db, boolean disableBuffer, BoundedLocationBuffer buffer) {
	}

	static void apply(LocationDatabase db) {
	}
}
