package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Registers at run time, on the application context, the receivers that no manifest entry
 * covers: the master/slave broadcasts and package changes, screen on/off, GPS changes, and the
 * signal strength listener. Each is registered once per process.
 */
public class ServiceManager {

	private static ServiceManager instance = null;

	private boolean signalRegistered = false;

	private ServiceManager() {
	}

	public static synchronized ServiceManager getInstance() {
		if (instance == null) {
			instance = new ServiceManager();
		}
		return instance;
	}

	/**
	 * Called when the SDK initializes: registers what initialize registers.
	 */
	public synchronized void start(Context context) {
		initialize(context);
	}

	/**
	 * Called on every service cycle; registers only what is not registered yet.
	 */
	public synchronized void initialize(Context context) {
		Context appContext = context.getApplicationContext();

		MasterSlaveReceiver masterSlave = MasterSlaveReceiver.getInstance();
		if (!masterSlave.isRegistered()) {
			// Only apps holding the permission may send the group broadcast; package changes
			// come from the system and carry a "package:" data URI.
			IntentFilter broadcastFilter = new IntentFilter("com.kl.kitlocate.broadcast");
			appContext.registerReceiver(masterSlave, broadcastFilter, "com.kl.kitlocate.KITLOCATE", null);
			IntentFilter packageFilter = new IntentFilter();
			packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
			packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
			packageFilter.addDataScheme("package");
			appContext.registerReceiver(masterSlave, packageFilter);
			masterSlave.setRegistered(true);
		}

		ScreenReceiver screen = ScreenReceiver.getInstance();
		if (!screen.isActive()) {
			IntentFilter screenFilter = new IntentFilter();
			screenFilter.addAction(Intent.ACTION_SCREEN_ON);
			screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
			appContext.registerReceiver(screen, screenFilter);
			screen.setActive(true);
		}

		// The satellite receiver's flag marks it as registered.
		SatelliteReceiver satellite = SatelliteReceiver.getInstance();
		if (!satellite.isRegistered()) {
			IntentFilter gpsFilter = new IntentFilter();
			gpsFilter.addAction("android.location.GPS_ENABLED_CHANGE");
			gpsFilter.addAction("android.location.GPS_FIX_CHANGE");
			appContext.registerReceiver(satellite, gpsFilter);
			satellite.setRegistered(true);
		}

		if (!signalRegistered) {
			SignalStrengthMonitor.getInstance().register(appContext);
			signalRegistered = true;
		}
	}
}
