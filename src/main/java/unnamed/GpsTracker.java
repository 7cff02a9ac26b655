package unnamed;

import android.content.Context;

/**
 * Started by KLLocationService once per GPS request and never stopped; start does nothing.
 */
public class GpsTracker {

	public GpsTracker() {
	}

	public void start(Context context, boolean flag) {
	}
}
