package unnamed;

import android.Manifest;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.kl.kitlocate.interfaces.KLLocation;
import com.kl.kitlocate.shared.KLConstants;

/**
 * Shared Wi-Fi helper: starts the scans that help network locations, turning Wi-Fi on when
 * allowed, and reports the Wi-Fi state and MAC address. It turns off only Wi-Fi that it turned on.
 */
public class MacAddressProvider {

	private static MacAddressProvider instance = null;

	// true while Wi-Fi is on because startScan turned it on
	private boolean openedWifi = false;
	// counts startScan calls, so a delayed stopScan leaves Wi-Fi on for a scan started after it
	private long scanCount = 0;

	public static synchronized MacAddressProvider getInstance() {
		if (instance == null) {
			instance = new MacAddressProvider();
		}
		return instance;
	}

	private static WifiManager getWifiManager(Context ctx) {
		return (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	private static boolean canReadWifi(Context ctx) {
		return AppUtils.checkPermissionState(ctx, Manifest.permission.ACCESS_WIFI_STATE, KLConstants.PERMISSION_ACCESS_WIFI_STATE, "ACCESS_WIFI_STATE");
	}

	private static boolean canChangeWifi(Context ctx) {
		return AppUtils.checkPermissionState(ctx, Manifest.permission.CHANGE_WIFI_STATE, KLConstants.PERMISSION_CHANGE_WIFI_STATE, "CHANGE_WIFI_STATE");
	}

	/**
	 * Starts a Wi-Fi scan and returns true when it started. When Wi-Fi is off it is turned on only
	 * if allowed: by the stored WifiOpen mode when openIsDefault, otherwise by openWifi. Wi-Fi
	 * turned on here is waited for up to timeoutMs before scanning. False without ACCESS_WIFI_STATE
	 * and CHANGE_WIFI_STATE permissions, or on error.
	 */
	@SuppressWarnings("deprecation")
	public boolean startScan(Context ctx, long timeoutMs, boolean openWifi, boolean openIsDefault, String tag) {
		synchronized (this) {
			scanCount++;
		}
		boolean started = false;
		try {
			if (!canReadWifi(ctx) || !canChangeWifi(ctx)) {
				return false;
			}
			WifiManager wifiManager = getWifiManager(ctx);
			if (wifiManager == null) {
				return false;
			}
			if (!wifiManager.isWifiEnabled()) {
				boolean open = openWifi;
				if (openIsDefault) {
					open = KLLocation.WifiOpen.getCurrent(new LocationDatabase(ctx)).isOpen(ctx);
				}
				if (!open || !wifiManager.setWifiEnabled(true)) {
					return false;
				}
				synchronized (this) {
					openedWifi = true;
				}
				Logger.logDebugForVersion(ctx, tag + ": Wi-Fi turned on for a scan");
				// Turning Wi-Fi on takes a moment, and a scan asked for before then fails.
				long end = AppUtils.getCurrentTimeMillis() + timeoutMs;
				while (!wifiManager.isWifiEnabled() && AppUtils.getCurrentTimeMillis() < end) {
					Thread.sleep(100);
				}
			}
			started = wifiManager.startScan();
		} catch (Throwable t) {
			AppUtils.logError(ctx, "530", t);
		}
		return started;
	}

	/**
	 * After delayMs, on another thread, turns Wi-Fi off again if startScan turned it on and no
	 * scan started since this call.
	 */
	public void stopScan(Context ctx, final long delayMs) {
		final Context appContext = ctx.getApplicationContext();
		final long count;
		synchronized (this) {
			count = scanCount;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (delayMs > 0) {
						Thread.sleep(delayMs);
					}
				} catch (InterruptedException e) {
				}
				synchronized (MacAddressProvider.this) {
					if (count == scanCount) {
						closeOpenedWifi(appContext);
					}
				}
			}
		}).start();
	}

	/**
	 * On screen on: turns off Wi-Fi that startScan turned on.
	 */
	public void refresh(Context ctx) {
		closeOpenedWifi(ctx);
	}

	@SuppressWarnings("deprecation")
	private synchronized void closeOpenedWifi(Context ctx) {
		if (!openedWifi) {
			return;
		}
		openedWifi = false;
		try {
			if (canChangeWifi(ctx)) {
				WifiManager wifiManager = getWifiManager(ctx);
				if (wifiManager != null) {
					wifiManager.setWifiEnabled(false);
				}
			}
		} catch (Throwable t) {
			AppUtils.logError(ctx, "531", t);
		}
	}

	/**
	 * False without ACCESS_WIFI_STATE permission or on error.
	 */
	public boolean isWifiEnabled(Context ctx) {
		try {
			if (canReadWifi(ctx)) {
				WifiManager wifiManager = getWifiManager(ctx);
				return wifiManager != null && wifiManager.isWifiEnabled();
			}
		} catch (Throwable t) {
			AppUtils.logError(ctx, "532", t);
		}
		return false;
	}

	/**
	 * True when Wi-Fi is on and joined to a network. False without ACCESS_WIFI_STATE permission
	 * or on error.
	 */
	@SuppressWarnings("deprecation")
	public boolean isWifiConnected(Context ctx) {
		try {
			if (canReadWifi(ctx)) {
				WifiManager wifiManager = getWifiManager(ctx);
				if (wifiManager != null && wifiManager.isWifiEnabled()) {
					WifiInfo info = wifiManager.getConnectionInfo();
					return info != null && info.getNetworkId() != -1;
				}
			}
		} catch (Throwable t) {
			AppUtils.logError(ctx, "533", t);
		}
		return false;
	}

	/**
	 * The Wi-Fi MAC address, or defaultValue without ACCESS_WIFI_STATE permission, when none is known or on
	 * error.
	 */
	@SuppressWarnings("deprecation")
	public String getMacAddress(Context ctx, String defaultValue) {
		String mac = null;
		try {
			if (canReadWifi(ctx)) {
				WifiManager wifiManager = getWifiManager(ctx);
				WifiInfo info = wifiManager != null ? wifiManager.getConnectionInfo() : null;
				if (info != null) {
					mac = info.getMacAddress();
				}
			}
		} catch (Throwable t) {
			AppUtils.logError(ctx, "534", t);
		}
		return mac != null ? mac : defaultValue;
	}
}
