package unnamed;

import android.content.Context;

/**
 * Run when the first activity of a session starts: makes sure the SDK is initialized and, with
 * refresh, runs a plain refresh (which does the server exchange and service check only on the
 * process's first refresh).
 */
public class SessionStarter {

	public SessionStarter(Context context, boolean refresh) {
		if (refresh) {
			ConfigLoader.refresh(context, false, false, false, false);
		} else {
			ConfigLoader.initialize(context);
		}
	}
}
