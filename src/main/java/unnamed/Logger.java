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
	public static void logMessage(final String message, boolean logAsWarning) {
		if (logAsWarning) {
			Log.e(TAG, "KLLOG-WARNING: " + message);
		} else {
			Log.i(TAG, "KLLOG: " + message);
		}
	}

	// debug messages are only logged when enabled, depending on the stored debug version
	public static void logDebugForVersion(Context context, final String message) {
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
							String[] currentSections = vCurrVersion.split("\\.");
							String[] storedSections = vDbVersion.split("\\.");
							for (int i = 0; i < storedSections.length; i++) {
								int storedSection = Integer.valueOf(storedSections[i]);
								if (currentSections.length > i) {
									// we know the first {i} values match here
									// we DO NOT know the rest of the values
									int currentSection = Integer.valueOf(currentSections[i]);
									if (currentSection > storedSection) {
										decided = true;
										logDebug = true;
										break;
									}
									if (currentSection < storedSection) {
										decided = true;
										logDebug = false;
										break;
									}
								} else {
									// all the values match, but they have different
									// lengths
									// depending on the values used, the version
									// could match
									if (storedSection > 0) {
										// since the current version
										// doesn't have more digits, and a remaining
										// digit/section is non-zero,
										// the DBVersion is higher
										decided = true;
										logDebug = false;
										break;
									}
									if (storedSection == 0) {
										// if all of the remaining digits/sections
										// are zero, the versions match
										logDebug = true;
										if (i < storedSections.length) {
											for (int j = i; j < storedSections.length; j++) {
												storedSection = Integer.valueOf(storedSections[j]);
												if (storedSection != 0) {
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
							if (!decided && currentSections.length >= storedSections.length) {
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
			Log.i(TAG, "KLLOG-DEBUG: " + message);
		}
	}
}
