/*
 * Holds queues of acks, parameters and selections, and an ordered list of running processes that
 * is shared with a ProcessManager built around this object. startProcess broadcasts a config
 * command, then appends the process and hands it to the worker unless a listed process is the same
 * thread. finishProcess later removes the head, and peekProcess reads it. onPackageChanged and
 * takeOverMaster react to master and slave changes by clearing IS_MABSUT and broadcasting stop
 * processes. One ReentrantLock guards the process list and these steps; the add methods and the
 * queues do not take it.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;

import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.shared.KLConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class LocationTaskQueue {

    /**
     * These three queues are emptied by reset or when the last running process finishes.
     */
    private final ExtraList<ConfigCommand> acks = new ExtraList<ConfigCommand>();

    public ExtraList<ConfigCommand> getAckQueue() {
        return acks;
    }

    private final ExtraList<ExtraParameters> params = new ExtraList<ExtraParameters>();

    public ExtraList<ExtraParameters> getParamQueue() {
        return params;
    }

    private final ExtraList<ExtraSelection> selections = new ExtraList<ExtraSelection>();
    public ExtraList<ExtraSelection> getSelectionQueue() {
        return selections;
    }

    /**
     * The head is the process that peekProcess returns and finishProcess removes; it is read and
     * changed only under the lock.
     */
    private final ArrayList<ExtraProcess> processes = new ArrayList<ExtraProcess>();
    private final ProcessManager worker = new ProcessManager(this);

    private final Lock lock = new ReentrantLock();

    public LocationTaskQueue() {
    }

    private void clearQueues() {
        params.clear();
        acks.clear();
        selections.clear();
    }

    public void reset() {
        clearQueues();
    }

    /**
     * If the package is the master, IS_MABSUT is cleared and a stop process is broadcast with
     * action 1.
     * If it is a slave, its first entry is removed and the selection saved. Any other package
     * changes nothing.
     */
    public void onPackageChanged(Context ctx, LocationDatabase db,
                                 String packageName) {
        lock.lock();
        try {

            ExtraSelection selection = ExtraSelection.loadSelection(db);
            if (selection != null) {

                // Matching is by id, and a null master never matches.
                boolean isMaster = selection.getMaster() != null
                        && selection.getMaster().getId().equals(packageName);

                if (isMaster) {
                    db.putBoolean(KLConstants.IS_MABSUT, false);

                    KLLocationValue location = new KLLocationValue(ctx);

                    ProcessPayload payload = new ProcessPayload(false, false, location,
                            new HashMap<Integer, Long>());

                    ExtraProcess process = new ExtraProcess(packageName,
                            RunDecider.RunReason.PACKAGE_REMOVE_OR_CHANGED_OR_SHUTDOWN_OR_NO_PERMISSIONS
                                    .getCode(), true, payload);

                    // Action 1 carries the stop process; startProcess uses action 2 for config
                    // commands.
                    broadcastEvent(ctx, process, 1);
                } else {
                    if (selection.getSlaves() != null) {
                        // Only the first slave with a matching id is removed before the selection
                        // is saved again.
                        int index = -1;
                        boolean isSlave = false;
                        for (int i = 0; i < selection.getSlaves().size(); i++) {
                            ExtraParameters slave = selection.getSlaves().get(i);
                            if (slave.getId().equals(packageName)) {
                                isSlave = true;
                                index = i;
                                break;
                            }
                        }
                        if (isSlave) {

                            selection.getSlaves().remove(index);
                            new ExtraSelection(db, null, selection.getMaster(), selection.getSlaves()).saveSelection(db);
                        }
                    }
                }
            }

        } finally {
            lock.unlock();
        }
    }

    private void trace(ExtraBaseObject content, String typeName) {
    }

    /**
     * These appends run without the lock.
     */
    public void addAck(ConfigCommand ack) {
        trace(ack, "ACK");
        acks.add(ack);
    }

    public void addParam(ExtraParameters params) {
        trace(params, "PARAM");
        this.params.add(params);
    }

    public void addSelection(ExtraSelection selection) {
        trace(selection, "SELECTION");
        selections.add(selection);
    }

    /**
     * Does not wait: returns false while the lock is held, and then nothing is broadcast and
     * IS_MABSUT is left as is.
     */
    public boolean takeOverMaster(Context ctx, LocationDatabase db, ExtraParameters param) {
        if (lock.tryLock()) {
            try {
                db.putBoolean(KLConstants.IS_MABSUT, false);
                KLLocationValue location = new KLLocationValue();
                ProcessPayload payload = new ProcessPayload(false, false, location,
                        new HashMap<Integer, Long>());
                ExtraProcess response = new ExtraProcess(param.getPackageName(),
                        RunDecider.RunReason.NOT_MABSUT_OR_RESCUE.getCode(), true, payload);
                broadcastEvent(ctx, response, 1);
                return true;
            } finally {
                lock.unlock();
            }
        }
        return false;
    }

    /**
     * ArrayList.get(0) throws IndexOutOfBoundsException when no process is listed, so call this
     * only while one runs.
     */
    public ExtraProcess peekProcess() {
        lock.lock();
        try {
            return processes.get(0);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Removes the head without checking which process it is, and throws on an empty list. Example:
     * an entry time of 1,000 with now 4,500 logs a duration of 3500 together with the remaining
     * count.
     */
    public void finishProcess(LocationDatabase db, long entryTime, String disposeMessage) {

        lock.lock();
        try {
            processes.remove(0);
            long duration = AppUtils.getCurrentTimeMillis() - entryTime;
            db.logStatistic("PER_MASTER_SLAVE", "Stop(" + disposeMessage + ")("
                            + processes.size() + ")(" + duration + ")",
                    KLConstants.STAT_MASTER_SLAVE_STOP);

            // The queues are cleared only when the last process is gone.
            if (processes.isEmpty()) clearQueues();

        } finally {
            lock.unlock();
        }
    }

    public void startProcess(LocationDatabase db, ExtraProcess process) {

        trace(process, "PROCESS");

        lock.lock();
        try {
            ConfigCommand update = new ConfigCommand(db, process);
            // The config command is broadcast before the duplicate check, so it goes out even when
            // the process is rejected.
            broadcastEvent(db.getContext(), update, 2);
            boolean allowed = true;
            for (ExtraProcess runningProcess : processes) {
                if (process.isSameThread(runningProcess)) {
                    allowed = false;
                    break;
                }
            }
            if (!allowed) {
                AppUtils.ignoreStop(db.getContext(), "Not run due already running");
            } else {
                // The process joins the end of the list, and the worker is started with the
                // current time even if other processes are already listed.
                processes.add(process);

                long start = AppUtils.getCurrentTimeMillis();
                worker.startProcess(db.getContext(), db, start);

            }

        } finally {
            lock.unlock();
        }

    }

    /**
     * Sends the object under "app_object" and the action under "app_action"; only receivers
     * holding the named permission get it.
     */
    public void broadcastEvent(Context ctx, ExtraBaseObject content, int appAction) {
        Intent intent = new Intent("com.kl.kitlocate.broadcast");
        intent.putExtra("app_action", appAction);
        intent.putExtra("app_object", content);
        ctx.sendBroadcast(intent, "com.kl.kitlocate.KITLOCATE");
    }
}
