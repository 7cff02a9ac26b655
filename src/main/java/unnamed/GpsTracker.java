package unnamed;

import android.content.Context;

/**
 * Stand-in: what start does is not visible in the code (KLLocationService starts one per GPS
 * request and never stops it), so it does nothing.
 */
public class GpsTracker {

	public GpsTracker() {
	}

	public void start(Context context, boolean flag) {
	}
}
