package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.kl.kitlocate.shared.KLConstants;

/**
 * Debug output depends on stored settings. Warnings and info messages are always written.
 */
public class Logger {
    private static final String TAG = "KLLOG";

	/**
	 * Warnings are written at error level and other messages at info level, both under the KLLOG
	 * tag.
	 */
	public static void logMessage(final String errorMsg, boolean logAsWarning) {
		if (logAsWarning) {
			Log.e(TAG, "KLLOG-WARNING: " + errorMsg);
		} else {
			Log.i(TAG, "KLLOG: " + errorMsg);
		}
	}

	// debug messages are only logged when enabled, depending on the stored debug version
	public static void logDebugForVersion(Context context, final String errorMsg) {
		// Logs only while DEBUG_VERSION_ENABLED is set. A null or empty stored version logs
		// everything. Otherwise versionName is compared with the stored version section by section
		// as integers. Example: stored "1.2" with current "1.10" logs, since 10 > 2. Stored
		// "1.2.1" with current "1.2" does not log. Stored "1.2.0" with current "1.2" logs, because
		// the extra stored section is zero, and so does stored "1.2" with current "1.2.1". Reaching
		// a section that is not a number, such as "2-beta", does not log.
		boolean logDebug = false;
		LocationDatabase locDb = new LocationDatabase(context);

		if (locDb.getGlbBoolean(KLConstants.DEBUG_VERSION_ENABLED)) {
			// get the debug version from the database
			String vDbVersion = locDb.getGlbString(KLConstants.DEBUG_VERSION);
			if (vDbVersion != null && !vDbVersion.equalsIgnoreCase("")) {
				// get the package name and current version
				PackageManager manager = context.getApplicationContext()
						.getPackageManager();
				PackageInfo info = null;
				try {
					info = manager.getPackageInfo(context.getPackageName(), 0);
				} catch (PackageManager.NameNotFoundException e) {
				}
				// A failed package lookup leaves info null, and then no debug message is written.
				String vCurrVersion = info != null ? info.versionName : null;
				if (vCurrVersion != null) {
					if (!vDbVersion.equalsIgnoreCase(vCurrVersion)) {
						boolean decided = false;
						try {
							String[] v1 = vCurrVersion.split("\\.");
							String[] v2 = vDbVersion.split("\\.");
							for (int i = 0; i < v2.length; i++) {
								int iv2 = Integer.valueOf(v2[i]);
								if (v1.length > i) {
									// we know the first {i} values match here
									// we DO NOT know the rest of the values
									int iv1 = Integer.valueOf(v1[i]);
									if (iv1 > iv2) {
										decided = true;
										logDebug = true;
										break;
									}
									if (iv1 < iv2) {
										decided = true;
										logDebug = false;
										break;
									}
								} else {
									// all the values match, but they have different
									// lengths
									// depending on the values used, the version
									// could match
									if (iv2 > 0) {
										// since the current version
										// doesn't have more digits, and a remaining
										// digit/section is non-zero,
										// the DBVersion is higher
										decided = true;
										logDebug = false;
										break;
									}
									if (iv2 == 0) {
										// if all of the remaining digits/sections
										// are zero, the versions match
										logDebug = true;
										if (i < v2.length) {
											for (int j = i; j < v2.length; j++) {
												iv2 = Integer.valueOf(v2[j]);
												if (iv2 != 0) {
													logDebug = false;
													break;
												}
											}
										}
										decided = true;
										break;
									}
								}
							}
							if (!decided && v1.length >= v2.length) {
								// all the stored numbers match and the current version has no
								// fewer sections
								logDebug = true;
							}
						} catch (NumberFormatException e) {
							// a section that is not a number (e.g. a suffix) cannot be compared
							logDebug = false;
						}
					} else {
						logDebug = true;
					}
				}
			} else {
				// log all debug messages
				logDebug = true;
			}
		}
		if (logDebug) {
			Log.i(TAG, "KLLOG-DEBUG: " + errorMsg);
		}
	}
}
