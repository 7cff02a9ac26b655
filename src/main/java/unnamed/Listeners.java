/*
 * Callback interfaces for receiving a Bundle and a completion signal, or a connection failure.
 */
package unnamed;

import android.os.Bundle;

/**
 * Listener interfaces.
 */
public interface Listeners
{
	interface BundleCallback
	{
		void onConnected(Bundle data);
		void onDone();

	}

	interface ResultCallback
	{
		void onConnectionFailed(PlayServicesClient sender);
	}
}
