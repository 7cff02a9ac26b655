/*
 * Runs one round of the master/slave election for a process request, on its own thread and one
 * round at a time. The round reads the previous selection and the queued ExtraProcess, and takes
 * part only if the request is forced or was sent by the previous master. It then broadcasts this
 * app's parameters, waits for the others' parameters, elects a master with isBetterThan,
 * broadcasts the selection and waits for the others' selections. Finally it builds, saves and logs
 * the final selection and stores IS_MABSUT. The LocationTaskQueue queues are the state it reads
 * between waits.
 */
package unnamed;

import android.content.Context;

import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.interfaces.KLMotionDetection;
import com.kl.kitlocate.services.KLLocationService;
import com.kl.kitlocate.services.KLRescueService;
import com.kl.kitlocate.shared.KLConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ProcessManager {

	// //////////////////////////// LOCKING //////////////////////////////
	private final Lock lock = new ReentrantLock();
	private final Condition condition = lock.newCondition();
	private final LocationTaskQueue environment;
	/**
	 * Each wait phase re-checks the queues after each of up to 4 waits of up to 10 s, so one phase
	 * lasts at most about 40 s.
	 */
	private final long timeoutMs;
	private final long retryCount;

	public ProcessManager(LocationTaskQueue environment) {
		this.environment = environment;
		this.timeoutMs = 10000L;// 10 Seconds
		this.retryCount = 4;// Number of waits
	}

	/**
	 * Returns at once, because the round runs on a new thread.
	 */
	public void startProcess(final Context context, final LocationDatabase settings, final long processStartTime) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				runProcess(context, settings, processStartTime);
			}
		}).start();
	}

	/**
	 * The monitor and the ReentrantLock both keep rounds from overlapping. condition.await
	 * releases only the lock, so the monitor still keeps a second round out during the waits.
	 */
	private synchronized void runProcess(Context context, LocationDatabase settings, long processStartTime) {
		lock.lock();
		try {
			WakeLockTimer wakeLockTimer = new WakeLockTimer(context, "PROCESS", true, KLConstants.PROCESS_WAKE_LOCK);
			String finishMessage = "no need";
			ExtraSelection oldSelection = ExtraSelection.loadSelection(settings);
			ExtraProcess extraProcess = environment.peekProcess();
			boolean force = extraProcess.isForce();
			boolean takePart = false;
			// A forced round always takes part and resets the location service. Otherwise the
			// round takes part only when the request's id equals the previous master's id, and a
			// null previous master gives false.
			if (force) {
				takePart = true;
				KLLocationService.resetLocationService(context, "Process");
			} else {
				boolean isMaster = extraProcess.isSameId(oldSelection.getMaster());
				if (isMaster) {
					takePart = true;
				}
			}
			if (takePart) {
				KLRescueService.cancelRescue(context);
				// Reporting runs on another thread, so this one can start waiting while it
				// broadcasts this app's parameters.
				reportResult(context, settings, extraProcess);
				boolean testOk = true;
				String errorMessage = "Unknown";
				boolean isLoyal = false;

				// Forced: every acknowledgement in this thread needs parameters with the same id
				// in this thread. Otherwise every previous candidate needs such parameters, with
				// no thread filter applied to the candidates.
				for (int i = 0; i < retryCount; i++) {
					try {
						condition.await(timeoutMs, TimeUnit.MILLISECONDS);
					} catch (InterruptedException ex) {

					}
					// Check whether the others have acknowledged
					if (extraProcess.isForce()) {
						isLoyal = isAllLoyal(extraProcess, environment.getAckQueue(), true,
								environment.getParamQueue(), true);
					} else {
						isLoyal = isAllLoyalList(extraProcess, oldSelection.getAllCandidates(), false,
								environment.getParamQueue(), true);
					}
					if (isLoyal)
						break;
				}

				ArrayList<ExtraParameters> allParams = environment.getParamQueue().getItems();
				// Without full loyalty, a forced round fails, and a previous master from this
				// package fails only if it had slaves. Any other app fails unless this thread's
				// parameters include both the previous master (or there was none) and this
				// package.
				if (!isLoyal) {
					// Compare ACK with PARAMS
					if (force) {
						testOk = false;
						errorMessage = "ACK vs Params 2";
					} else if (oldSelection.getMaster() != null
							&& oldSelection.getMaster().matchesPackage(settings)) {
						if (oldSelection.getSlaves().size() > 0) {
							testOk = false;
							errorMessage = "ACK vs Params 1";
						}
					} else {
						boolean masterFound = oldSelection.getMaster() == null;
						boolean meFound = false;
						for (ExtraParameters extraParam : allParams) {
							if (masterFound && meFound)
								break;
							if (extraProcess.isSameThread(extraParam)) {
								if (!masterFound) {
									if (extraParam.isSameId(oldSelection.getMaster()))
										masterFound = true;
								}
								if (!meFound) {
									if (extraParam.matchesPackage(settings))
										meFound = true;
								}
							}
						}
						if (!masterFound || !meFound) {
							testOk = false;
							errorMessage = "ACK vs Params ME," + meFound + ",MASTER," + masterFound;
						}
					}

				}

				ArrayList<ExtraParameters> slaves = new ArrayList<ExtraParameters>();
				ExtraParameters master = null;
				// Running-best election over this thread's parameters: forced rounds accept every
				// entry, others only previous candidates matched by id. Example: with A, B, C in
				// that order, where B beats A and C does not beat B, the master is B and the
				// slaves are A then C. On a tie the earlier entry stays master.
				for (ExtraParameters param : allParams) {
					boolean isSame = extraProcess.isSameThread(param);
					if (isSame) {
						boolean accept = false;
						if (extraProcess.isForce()) {// forced: accept every member of this thread
							accept = true;
						} else if (ExtraBaseObject.containsMatch(param, oldSelection.getAllCandidates())) {
							accept = true;
						}
						if (accept) {
							if (master == null) {
								master = param;
								master.setMaster(true);
							} else if (param.isBetterThan(master)) {
								master.setMaster(false);
								slaves.add(master);

								master = param;
								master.setMaster(true);
							} else {
								slaves.add(param);
								param.setMaster(false);
							}
						}
					}
				}
				boolean iAmMaster = true;
				// With no accepted member, this app makes itself master with fresh parameters and
				// the round is marked failed.
				if (master == null) {// no match
					testOk = false;
					iAmMaster = true;
					errorMessage = "Not found Master";
					master = new ExtraParameters(settings, extraProcess);// Master=ME
				} else {
					iAmMaster = master.matchesPackage(settings);
				}
				// A slave schedules a rescue, which was cancelled earlier in this round; the
				// master leaves it cancelled.
				if (!iAmMaster) {// Not master: schedule a rescue
					KLRescueService.scheduleRescue(context, settings);
				}
				ExtraSelection extraSelection = new ExtraSelection(settings, extraProcess, master, slaves);
				MasterSlaveReceiver.getInstance().getController().broadcastEvent(context, extraSelection, 3);

				// Wait until the others have received this selection
				boolean selectionLoyal = false;
				// For each candidate in this thread, waits until a selection with the same id has
				// arrived in this thread.
				for (int i = 0; i < retryCount; i++) {
					try {
						condition.await(timeoutMs, TimeUnit.MILLISECONDS);
					} catch (InterruptedException ex) {

					}
					ArrayList<ExtraSelection> allSelections = environment.getSelectionQueue().getItems();
					selectionLoyal = ExtraBaseObject.isEveryMatched(extraProcess, extraSelection.getAllCandidates(), true,
							allSelections, true);
					if (selectionLoyal) {
						break;
					}
				}
				boolean masterDownload = false, rescheduleLocation = false;
				ExtraSelection finalSelection = null;
				ArrayList<ExtraSelection> allSelections = environment.getSelectionQueue().getItems();
				ArrayList<ExtraParameters> masterSlavesParams = new ArrayList<ExtraParameters>();
				// masterSlavesParams keeps the slaves whose own selection in this thread named the
				// same master, that is, the slaves that agree.
				for (ExtraSelection selection : allSelections) {
					if (selection.isSameThread(extraProcess)) {
						if (selection.getMaster().isSameId(master)) {
							for (ExtraParameters param : slaves) {
								if (selection.isSameId(param)) {
									masterSlavesParams.add(param);
								}
							}
						}
					}
				}

				// A slave checks that the first selection sent by the master lists it as a slave
				if (!iAmMaster) {
					// Only the first selection in this thread from the elected master is checked,
					// because the break ends the loop whether or not this package is among its
					// slaves.
					boolean masterObeys = false;
					for (ExtraSelection masterSelection : allSelections) {
						if (!extraProcess.isSameThread(masterSelection) || !masterSelection.isSameId(master)) {
							continue;
						}
						if (masterSelection.getMaster().isSameId(master)) {
							for (ExtraParameters slave : masterSelection.getSlaves()) {
								if (slave.matchesPackage(settings)) {
									masterObeys = true;
									break;
								}
							}
						}
						break;
					}
					if (!masterObeys) {
						errorMessage = "Master not obey";
						rescheduleLocation = true;
						testOk = false;
						// A slave that the master did not list falls back to a selection with
						// itself alone as master.
						finalSelection = new ExtraSelection(settings, extraProcess, new ExtraParameters(settings,
								extraProcess), new ArrayList<ExtraParameters>());
					} else {
						finalSelection = new ExtraSelection(settings, extraProcess, master, masterSlavesParams);
					}
				} else {
					rescheduleLocation = true;
					masterDownload = true;
					// The master requires every one of its slaves to have agreed.
					selectionLoyal = ExtraBaseObject.isEveryMatched(extraProcess, slaves, true, masterSlavesParams, true);
					if (!selectionLoyal) {
						errorMessage = "Not all slaves loyal";
						testOk = false;
					}
					finalSelection = new ExtraSelection(settings, extraProcess, master, masterSlavesParams);
				}

				// Collect the feature parameters of the selected members
				if (masterDownload) {
					ArrayList<FeatureParameters> paramsList = new ArrayList<FeatureParameters>();
					for (ExtraParameters extraParam : allParams) {
						if (extraProcess.isSameThread(extraParam)) {
							if ((ExtraBaseObject.containsMatch(extraParam, finalSelection.getAllCandidates()))) {
								if (extraParam.getParams() != null)
									paramsList.add(extraParam.getParams());
							}
						}
					}
					if (paramsList.size() > 0) {
						final long oldProblemDelay = FeatureParameters.getCurrentProblemCounter(settings);
						final long delay = FeatureParameters.getIterationInterval(settings);
						new FeatureParameters(settings, "ProcessManager: ", delay, oldProblemDelay,
								KLLocationValue.isLocationFound(extraProcess.getProcessInfo().getLocation()),
								paramsList, extraProcess.getProcessInfo().getLocation(), false);
					}
				}

				// Saved before IS_MABSUT is stored, and the next round's loadSelection reads it.
				finalSelection.saveSelection(settings);

				// The old flag is read before it is overwritten, so logMabsut can tell whether the
				// result changed.
				boolean oldTestOk = settings.getBooleanSetting(KLConstants.IS_MABSUT);
				settings.putBoolean(KLConstants.IS_MABSUT, testOk);
				if (testOk) {
					// Only a successful round clears the rescue run count and last alert.
					RunDecider.resetState(settings);
				}
				if (rescheduleLocation) {
					KLLocationService.startLocationSync(context, FeatureDefaults.getDefaultInterval(settings), false,
							false, true, true);
				}
				logMabsut(settings, testOk, oldTestOk, finalSelection,
						oldSelection, errorMessage);
				finishMessage = "finish";
				AppUtils.ignoreStateChange(context, testOk, finalSelection);
			}
			// Runs whether or not the round took part. An exception before this line skips it,
			// while the finally block still releases the lock.
			finishProcess(settings, processStartTime, wakeLockTimer, finishMessage);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * On its own thread, a null location is logged and replaced by an empty value, and a location
	 * from another package goes to LocationCoordinator.isStorable. It releases
	 * LockHolder.semaphore before running the iteration, then broadcasts fresh parameters in the
	 * request's thread.
	 */
	private void reportResult(final Context context, final LocationDatabase settings,
			final ExtraProcess extraProcess) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				KLLocationValue value = extraProcess.getProcessInfo().getLocation();
				if (value != null) {
					if (!extraProcess.matchesPackage(settings)) {
						LocationCoordinator.getInstance().isStorable(settings, value);
					}
				} else {
					AppUtils.logError(context, "459", null);
					value = new KLLocationValue();
				}

				LockHolder.semaphore.release();

				boolean reuse = extraProcess.getProcessInfo().isReuseOldLocation();
				boolean iterationCall = extraProcess.getProcessInfo().isLocationRequested();
				HashMap<KLMotionDetection.MotionFeature, KLMotionDetection.MotionState> motionStatesMap = extraProcess
						.getProcessInfo().getMotionStates();

				FeatureManager.runIteration(context, new ProcessPayload(reuse, iterationCall, value, motionStatesMap));

				ExtraParameters extraParameters = new ExtraParameters(settings, extraProcess);
				MasterSlaveReceiver.getInstance().getController().broadcastEvent(context, extraParameters, 4);
			}
		}).start();
	}

	/**
	 * Reads the source list's items and hands them to isEveryMatched through isAllLoyalList.
	 */
	private <T extends ExtraBaseObject, O extends ExtraBaseObject> boolean isAllLoyal(ExtraBaseObject me,
			ExtraList<T> source, boolean filterProcess, ExtraList<O> params, boolean filterProcessParams) {
		ArrayList<T> elements = source.getItems();
		return isAllLoyalList(me, elements, filterProcess, params, filterProcessParams);
	}

	private <T extends ExtraBaseObject, O extends ExtraBaseObject> boolean isAllLoyalList(ExtraBaseObject me,
			ArrayList<T> elements, boolean filterProcess, ExtraList<O> params, boolean filterProcessParams) {
		return ExtraBaseObject.isEveryMatched(me, elements, filterProcess, params.getItems(), filterProcessParams);
	}

	private void finishProcess(final LocationDatabase settings, final long processStartTime,
			WakeLockTimer wakeLockTimer, String disposeMessage) {
		environment.finishProcess(settings, processStartTime, disposeMessage);
		// The wake lock is released with no delay.
		if (wakeLockTimer != null)
			wakeLockTimer.releaseAfterDelay(settings.getContext(), 0L);
	}

	private void logMabsut(LocationDatabase settings, boolean testOk, boolean oldTestOk, ExtraSelection finalSelection,
			ExtraSelection oldSelection, String errorMessage) {

		if (settings.getGlbBoolean(KLConstants.STAT_MASTER_SLAVE)) {
			// Logs only when statistics are on and either the result or the selection changed.
			boolean unchanged = testOk == oldTestOk && ExtraSelection.isSameSelection(oldSelection, finalSelection);
			boolean log = !unchanged;
			if (log) {
				ExtraParameters newMaster = finalSelection.getMaster();
				List<ExtraParameters> newSlaves = finalSelection.getSlaves();
				StringBuilder sb = new StringBuilder();
				sb.append("Mabsut:").append(testOk ? "True" : "False(" + errorMessage + ")");
				sb.append(",Master:").append(newMaster != null ? newMaster.getId() : "Null");
				sb.append(",Slaves(").append(newSlaves.size()).append("):");
				StringBuilder slaveIds = new StringBuilder();
				for (ExtraParameters slave : newSlaves) {
					slaveIds.append(slave.getId()).append(",");
				}
				String slaveList = slaveIds.toString();
				int glbStringLengthLimit = settings.getGlbInt(KLConstants.STATISTIC_STRING_LIMIT);
				// Once the slave id list reaches the limit, it is cut to limit - 1 characters.
				// With limit 10, "aaaa,bbbb,cccc," (15 characters) becomes "aaaa,bbbb".
				if (slaveIds.length() >= glbStringLengthLimit) {
					slaveList = slaveIds.substring(0, glbStringLengthLimit - 1);
				}

				sb.append(slaveList);
				settings.logStatistic("MASTER_SLAVE", sb.toString(), KLConstants.STAT_MASTER_SLAVE);
			}
		}
	}
}
