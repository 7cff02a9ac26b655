/*
 * Describes one app as a candidate in the master/slave election and ranks two candidates. The
 * constructor takes a new broadcast id and thread through the superclass, then snapshots from
 * LocationDatabase the feature-manager parameters, the stored package name, the reusable flag, the
 * rescue state and the result of each AppUtils permission or service check. ProcessManager
 * collects these objects from other apps, keeps a running best as master by calling isBetterThan,
 * and sets the master flag with setMaster. ExtraSelection saves that flag and uses it on load to
 * split the master from the slaves.
 */
package unnamed;

import com.kl.kitlocate.services.KLAccelerometerService;
import com.kl.kitlocate.services.KLLocationService;
import com.kl.kitlocate.shared.KLConstants;
import com.kl.kitlocate.utilities.KLBroadcastReceiverUtilities;

import java.util.regex.Pattern;

public class ExtraParameters extends ExtraBaseObject {

	private FeatureParameters featureParameters;// Settings values
	private String sdkVersion;
	/**
	 * Both scores stay 0 until their setters run, because the constructor never sets them.
	 */
	private int clientScore, serverScore;
	private String packageName;

	/**
	 * Written by the election in ProcessManager and read back by ExtraSelection.loadSelection to
	 * tell the master from the slaves.
	 */
	private boolean master = false;
	private boolean isReusable = false;
	private boolean coarseLocationGranted = false;
	private boolean fineLocationGranted = false;
	private boolean hasRescue = false;// Rescue state
	private boolean changeWifiGranted = false;
	private boolean wifiStateGranted = false;
	private boolean networkStateGranted = false;
	private boolean wakeLockGranted = false;
	private boolean locationServiceRunning = false;
	private boolean accelerometerServiceGranted = false;
	private boolean broadcastGranted = false;
	private boolean bootCompletedGranted = false;

	public ExtraParameters(LocationDatabase settings, ExtraBaseObject parent) {
		super(settings, parent);
		featureParameters = settings.findFeatureParameters(FeatureParameters.FeatureType.FEATURE_MANAGER);
		packageName = settings.getStringSetting(KLConstants.PACKAGE_NAME.withDefault(null));
		// Compared in isBetterThan through padVersion, segment by segment, so only the padded
		// segment order matters.
		sdkVersion = "4.76";
		isReusable = settings.getBooleanSetting(KLConstants.IS_REUSABLE) == true;
		// Each AppUtils check gets the context, the item checked, a KLConstants key and a label.
		// The boolean results are only stored here and take no part in isBetterThan.
		accelerometerServiceGranted = AppUtils.checkServiceRegistered(settings.getContext(),
				KLAccelerometerService.class, KLConstants.PERMISSION_ACCELEROMETER_SERVICE, "PER_ACCELEROMETER_SERVICE");
		coarseLocationGranted = AppUtils.checkPermissionState(settings.getContext(),
				"android.permission.ACCESS_COARSE_LOCATION", KLConstants.PERMISSION_ACCESS_COARSE_LOCATION,
				"ACCESS_COARSE_LOCATION");
		fineLocationGranted = AppUtils.checkPermissionState(settings.getContext(),
				"android.permission.ACCESS_FINE_LOCATION", KLConstants.PERMISSION_ACCESS_FINE_LOCATION, "ACCESS_FINE_LOCATION");
		changeWifiGranted = AppUtils.checkPermissionState(settings.getContext(),
				"android.permission.CHANGE_WIFI_STATE", KLConstants.PERMISSION_CHANGE_WIFI_STATE, "CHANGE_WIFI_STATE");
		wifiStateGranted = AppUtils.checkPermissionState(settings.getContext(),
				"android.permission.ACCESS_WIFI_STATE", KLConstants.PERMISSION_ACCESS_WIFI_STATE, "ACCESS_WIFI_STATE");
		networkStateGranted = AppUtils.checkPermissionState(settings.getContext(),
				"android.permission.ACCESS_NETWORK_STATE", KLConstants.PERMISSION_ACCESS_NETWORK_STATE, "ACCESS_NETWORK_STATE");
		wakeLockGranted = AppUtils.checkPermissionState(settings.getContext(), "android.permission.WAKE_LOCK",
				KLConstants.PERMISSION_WAKE_LOCK, "WAKE_LOCK");

		locationServiceRunning = AppUtils.checkServiceRegistered(settings.getContext(), KLLocationService.class,
				KLConstants.PERMISSION_LOCATION_SERVICE, "PER_LOCATION_SERVICE");

		broadcastGranted = AppUtils.checkPermissionState(settings.getContext(),
				KLBroadcastReceiverUtilities.getBroadcastPermissions(settings.getContext()),
				KLConstants.PERMISSION_BROADCAST, ".kitlocate.BROADCAST");
		bootCompletedGranted = AppUtils.checkPermissionState(settings.getContext(),
				"android.permission.RECEIVE_BOOT_COMPLETED", KLConstants.PERMISSION_RECEIVE_BOOT_COMPLETED,
				"RECEIVE_BOOT_COMPLETED");
		hasRescue = settings.getEnumSetting(KLConstants.RESCUE_STATE).getValue();
	}

	/**
	 * @return the params
	 */
	public FeatureParameters getParams() {
		return featureParameters;
	}

	/**
	 * @return the sdkVersion
	 */
	public String getSdkVersion() {
		return sdkVersion;
	}

	/**
	 * @return the clientScore
	 */
	public int getClientScore() {
		return clientScore;
	}

	/**
	 * @return the serverScore
	 */
	public int getServerScore() {
		return serverScore;
	}

	public String getPackageName() {
		return packageName;
	}

    public void setParams(FeatureParameters featureParameters) {
        this.featureParameters = featureParameters;
    }

    public void setSdkVersion(String sdkVersion) {
		this.sdkVersion = sdkVersion;
	}

	public void setClientScore(int clientScore) {
		this.clientScore = clientScore;
	}

	public void setServerScore(int serverScore) {
		this.serverScore = serverScore;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public boolean isMaster() {
		return master;
	}

	public void setMaster(boolean master) {
		this.master = master;
	}

	public boolean isReusableFlag() {
		return isReusable;
	}

	/**
	 * Election order: a non-reusable app beats a reusable one, then the higher padded SDK version
	 * wins. After that, a higher score wins; on equal scores a lexicographically larger package
	 * name wins. Returns false when everything ties, so the current master stays.
	 */
	public boolean isBetterThan(ExtraParameters params) {
		// When sdkDirection is negative, isBetter stays false, so with the same reusable flag a
		// lower padded SDK version loses whatever the scores.
		boolean isBetter = false;
		// A non-reusable element is preferred over a reusable one
		if (isReusableFlag() && !params.isReusableFlag()) {
			isBetter = false;
		} else if (!isReusableFlag() && params.isReusableFlag()) {
			isBetter = true;
		} else {// Both have the same reusable flag
			int sdkDirection = ExtraParameters.compareVersions(sdkVersion, params.sdkVersion);
			if (sdkDirection > 0) {
				isBetter = true;
			} else if (sdkDirection == 0) {// Equals, compare other params
				if (hasHigherScore(params)) {
					isBetter = true;
				} else if (!params.hasHigherScore(this) && packageName.compareTo(params.packageName) > 0) {
					isBetter = true;
				}
			}
		}
		return isBetter;
	}

	/**
	 * The server score decides first and the client score counts only when the server scores are
	 * equal. Example: (server 2, client 0) beats (1, 9), and (1, 5) beats (1, 3), while (1, 3)
	 * against (1, 3) gives false both ways.
	 */
	private boolean hasHigherScore(ExtraParameters params) {
		boolean isBetter = false;
		if (serverScore > params.serverScore) {
			isBetter = true;
		} else if (serverScore == params.serverScore) {
			isBetter = clientScore > params.clientScore;
		}
		return isBetter;
	}

	private static int compareVersions(String v1, String v2) {
		return padVersion(v1).compareTo(padVersion(v2));
	}

	/**
	 * Example: "4.76" becomes "   4  76" and "4.8" becomes "   4   8". In the string comparison
	 * '7' sorts after a space, so 4.76 ranks above 4.8.
	 */
	public static String padVersion(String version) {
		return ExtraParameters.padSegments(version, ".", 4);
	}

	/**
	 * Pattern.LITERAL makes the separator match as plain text, so "." is not a regex wildcard. %Ns
	 * left-pads each segment with spaces to N characters, and longer segments keep their full
	 * length. A version with fewer segments gives a shorter string, which sorts first when it is a
	 * prefix ("4.7" before "4.7.1").
	 */
	public static String padSegments(String version, String separator, int padding) {
		String[] segments = Pattern.compile(separator, Pattern.LITERAL).split(version);
		StringBuilder padded = new StringBuilder();
		for (String segment : segments) {
			padded.append(String.format("%" + padding + 's', segment));
		}
		return padded.toString();
	}

	@Override
	public String toString() {
		return "ExtraParameters [params=" + featureParameters + ", sdkVersion=" + sdkVersion + ", clientScore="
				+ clientScore + ", serverScore=" + serverScore + ", packageName=" + packageName + ", getId()="
				+ getId() + ", getThreadBroadcastId()=" + getThreadBroadcastId() + ", getThreadId()="
				+ getThreadId() + ", getBroadcastId()=" + getBroadcastId() + "]";
	}

}
