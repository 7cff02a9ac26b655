// Stand-in for the Play Services GCM client (GoogleCloudMessaging: getInstance, register,
// getMessageType); not served by any registry. GCM cannot be reached here, so register() fails
// like the real one without the service, unless a test has handed it a token with setToken.
package unnamed;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public class GcmRegistrar {

	private static GcmRegistrar instance = null;
	private static String token = null;

	public static synchronized GcmRegistrar getInstance(Context context) {
		if (instance == null) {
			instance = new GcmRegistrar();
		}
		return instance;
	}

	/**
	 * The token register() returns from now on; null brings back the failure.
	 */
	public static synchronized void setToken(String value) {
		token = value;
	}

	/**
	 * Throws IOException for a null or empty sender, and when no token was set.
	 */
	public String register(String senderId) throws IOException {
		if (senderId == null || senderId.length() == 0) {
			throw new IOException("INVALID_SENDER");
		}
		synchronized (GcmRegistrar.class) {
			if (token == null) {
				throw new IOException("SERVICE_NOT_AVAILABLE");
			}
			return token;
		}
	}

	/**
	 * The "message_type" extra, or "gcm" when it is absent.
	 */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : "gcm";
	}
}
