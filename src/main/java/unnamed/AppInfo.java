package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Application and device facts sent at registration. The two package lookups return null when the
 * package is not found.
 */
public class AppInfo {

	/**
	 * The application label.
	 */
	public static String getAppName(Context context, PackageManager packageManager) {
		try {
			ApplicationInfo info = packageManager.getApplicationInfo(context.getPackageName(), 0);
			return packageManager.getApplicationLabel(info).toString();
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * The versionName of the application package.
	 */
	public static String getAppVersion(Context context, PackageManager packageManager) {
		try {
			return packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * Manufacturer and model, separated by a space.
	 */
	public static String getSpecificPlatform() {
		return Build.MANUFACTURER + " " + Build.MODEL;
	}
}
