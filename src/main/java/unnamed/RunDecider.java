/*
 * Decides, per location event, whether this package runs a feature iteration itself or broadcasts
 * an ExtraProcess request to the master/slave controller. decide returns false after broadcasting
 * and true after running locally. Broadcasting is considered only when refreshRescueState passes.
 * Within that, a new install or the run-count and interval rules can force the broadcast. When the
 * broadcast would be unforced and no suitable master with slaves is found, the iteration runs
 * locally.
 */
package unnamed;

import android.content.Context;

import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.shared.KLConstants;

import java.util.HashMap;

public class RunDecider {

	public static void resetState(LocationDatabase settings) {
		// Clear the run counter.
		settings.removeLcl(KLConstants.RESCUE_RUN_COUNT);

		settings.removeLcl(KLConstants.LAST_RESCUE_ALERT);
	}

	private static boolean isSuppressed(LocationDatabase settings) {
		return !settings.getBooleanSetting(KLConstants.IS_MABSUT);
	}

	public static enum RunReason {
		/**
		 * Negative codes sent as the run reason in ExtraProcess.
		 */
		ITERATION(-1), NOT_MABSUT_OR_RESCUE(-2), NEW_INSTALL(-3), PACKAGE_REMOVE_OR_CHANGED_OR_SHUTDOWN_OR_NO_PERMISSIONS(-4);

		private int code = 0;

		RunReason(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}

	public synchronized static boolean decide(Context context, LocationDatabase settings, boolean manual,
			boolean activeUpdate, KLLocationValue location) {
		boolean restore = settings.getBooleanSetting(KLConstants.SERVER_UPDATE_PENDING);

		// A pending server update makes this wait up to 60000 ms for the server communicator to go
		// idle before the flag is cleared.
		if (restore) {
			ServerCommunicator.waitForIdle(60000L);
			settings.putBoolean(KLConstants.SERVER_UPDATE_PENDING, false);
		}

		// The motion-state map is passed empty on both paths.
		HashMap<String, String> motionStates = new HashMap<String, String>();

		if (AppUtils.refreshRescueState(settings)) {

			boolean forceRun = false;
			boolean dispatchRun = true;
			RunReason runReason = RunReason.ITERATION;
			if (settings.getBooleanSetting(KLConstants.NEW_INSTALL)) {

				// Clear the flag so the new-install run happens once
				settings.putBoolean(KLConstants.NEW_INSTALL, false);

				runReason = RunReason.NEW_INSTALL;
				forceRun = true;
			} else if (isSuppressed(settings)) {
				int maxRuns = settings.getIntSetting(KLConstants.MAX_RESCUE_RUNS);
				// A negative MAX_RESCUE_RUNS means unlimited. Zero skips the counted logic,
				// leaving an unforced broadcast with reason ITERATION.
				if (maxRuns < 0) {
					maxRuns = Integer.MAX_VALUE;
				}
				if (maxRuns > 0) {
					long currentTime = AppUtils.getCurrentTimeMillis();

					long minInterval = 0;
					minInterval = settings.getLongSetting(KLConstants.MIN_RESCUE_INTERVAL);

					int runs = settings.getIntSetting(KLConstants.RESCUE_RUN_COUNT);
					// LAST_RESCUE_ALERT defaults to now, so with no stored alert the elapsed time
					// is zero.
					long lastAlert = settings.getLongSetting(KLConstants.LAST_RESCUE_ALERT.withDefault(currentTime));

					long rescueInterval = 0;
					rescueInterval = settings.getLongSetting(KLConstants.RESCUE_INTERVAL);
					// Unless RESCUE_INTERVAL is non-negative and due, the counted path applies;
					// when it is due, the counters reset and the run is forced. For example, runs
					// 2, maxRuns 3 and minInterval 0 forces this run and stores a count of 3.
					if (rescueInterval < 0
							|| !AppUtils.isIntervalDue(currentTime, lastAlert, rescueInterval, true)) {
						// The first run is always allowed. Later runs need runs <= maxRuns and
						// either no minimum interval or isIntervalDue passing.
						if (runs == 0
								|| (runs <= maxRuns && (minInterval == 0 || (minInterval > 0 && AppUtils
										.isIntervalDue(currentTime, lastAlert, minInterval, true))))) {
							runReason = RunReason.NOT_MABSUT_OR_RESCUE;
							forceRun = true;

							settings.putLong(KLConstants.LAST_RESCUE_ALERT, currentTime);
							settings.putInt(KLConstants.RESCUE_RUN_COUNT, runs + 1);
						} else {
							// Check master slave
							ExtraSelection selection = ExtraSelection.loadSelection(settings);
							if (selection != null && selection.getMaster() != null
									&& selection.getMaster().matchesPackage(settings) && selection.getSlaves() != null
									&& selection.getSlaves().size() > 0) {
								// Master has slaves, the installer can launch
							} else {
								settings.logStatistic("MASTER_SLAVE", "Not Running, " + "Not mabsut, "
										+ "No slaves, " + runs + "/" + maxRuns +
										", " + (currentTime - lastAlert) + "/" + minInterval, KLConstants.STAT_MASTER_SLAVE);
								dispatchRun = false;
							}
						}
					} else {
						resetState(settings);
						runReason = RunReason.NOT_MABSUT_OR_RESCUE;
						forceRun = true;
					}
				}
			} else {
				// Just reset
				resetState(settings);
				// A master without slaves does not run
				ExtraSelection selection = ExtraSelection.loadSelection(settings);
				// When this package is a master with no slaves, the iteration runs locally instead
				// of being broadcast.
				if (selection != null && selection.getMaster() != null
						&& selection.getMaster().matchesPackage(settings)
						&& selection.getSlaves().size() == 0) {
					settings.logStatistic("MASTER_SLAVE", "Not Running, Mabsut, "
							+ "Master, No Slaves", KLConstants.STAT_MASTER_SLAVE);

					dispatchRun = false;
				}
			}

			if (dispatchRun) {
				// After broadcasting, decide returns false and runs no local iteration.
				ExtraProcess request = new ExtraProcess(ExtraBaseObject.getPackageName(context), runReason.getCode(),
						forceRun, new ProcessPayload(manual, activeUpdate, location, motionStates));
				MasterSlaveReceiver.getInstance().getController().broadcastEvent(context, request, 1);
				return false;
			}
		}
		// Reached when the rescue-state refresh fails or the broadcast was turned off.
		FeatureManager.runIteration(context, new ProcessPayload(manual, activeUpdate, location, motionStates));

		return true;
	}
}
