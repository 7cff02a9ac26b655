/*
 * Watches the master stored in ExtraSelection and takes over from it when no running process has a
 * name equal to the master's id. scheduleRescue arms an alarm with counter 0. Each run either
 * takes over, or reschedules 30 s later with the counter increased until RESCUE_MAX_RETRIES is
 * reached, then takes over. Scheduling and cancelRescue use the same PendingIntent request code,
 * so a new alarm replaces the last one and a cancel removes it.
 */
package com.kl.kitlocate.services;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.kl.kitlocate.KitLocateInterface;
import com.kl.kitlocate.shared.KLConstants;

import java.util.Random;

import unnamed.LocationDatabase;
import unnamed.FeatureParameters;
import unnamed.ExtraParameters;
import unnamed.ExtraSelection;
import unnamed.MasterSlaveReceiver;
import unnamed.WakeLockTimer;
import unnamed.AppUtils;

@KitLocateInterface
public class KLRescueService extends Service {

    class RescueBinder extends Binder {
        private RescueBinder() {
        }
    }

    @KitLocateInterface
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        final LocationDatabase db = new LocationDatabase(this);
        // The wake lock is created on the main thread before the worker starts and is released
        // with no delay at the end of each run.
        final WakeLockTimer timer = new WakeLockTimer(this, "RESCUE_SERVICE", true, KLConstants.RESCUE_WAKE_LOCK);
        new Thread() {
            @Override
            public void run() {
                boolean hasMaster = false;
                ExtraSelection selection = ExtraSelection.loadSelection(db);
                // With no stored selection or master, the run only releases the wake lock and
                // stops.
                if (selection != null && selection.getMaster() != null) hasMaster = true;

                if (hasMaster) {
                    ExtraParameters master = selection.getMaster();
                    boolean isRunning = isAppRunning(master);
                    if (!isRunning) {
                        MasterSlaveReceiver.getInstance().getController().takeOverMaster(KLRescueService.this, db, master);
                    } else {
                        // scheduleRescue starts counting at 0, as does a restart of the sticky
                        // service, which comes with no intent. With maxRetries 3, two runs
                        // reschedule at 30 s intervals and the third one takes over. A negative
                        // maxRetries retries forever.
                        int counter = (intent != null ? intent.getIntExtra("counter", 0) : 0) + 1;
                        int maxRetries = db.getGlbInt(KLConstants.RESCUE_MAX_RETRIES);
                        if (maxRetries < 0 || counter < maxRetries)
                            scheduleWithCounter(KLRescueService.this, 30000L, counter);
                        else MasterSlaveReceiver.getInstance().getController().takeOverMaster(KLRescueService.this, db, master);
                    }
                }

                timer.releaseAfterDelay(KLRescueService.this, 0);

                // The service stops after every run; later runs come only from the alarm.
                stopSelf();
            }
        }.start();
        return Service.START_STICKY;
    }

    @KitLocateInterface
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @KitLocateInterface
    @Override
    public void onDestroy() {
    }

    private boolean isAppRunning(ExtraParameters masterParams) {
        boolean isRunning = false;
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // A process counts as the master only on an exact match of processName with the master's
        // id.
        for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
            if (info.processName.equals(masterParams.getId())) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    public static void scheduleRescue(Context context, LocationDatabase db) {
        // The delay is the retry delay, plus RESCUE_MIN_DELAY, plus a random remainder below RESCUE_DELAY_RANGE. For
        // example, 30000 + 60000 + 0..9999 gives about 90 to 100 s.
        long sleepTime = getRetryDelay(db.findFeatureParameters(FeatureParameters.FeatureType.FEATURE_MANAGER)) + db.getLongSetting(KLConstants.RESCUE_MIN_DELAY) + Math.abs(new Random().nextLong()) % db.getLongSetting(KLConstants.RESCUE_DELAY_RANGE);
        scheduleWithCounter(context, sleepTime, 0);
    }

    private static void scheduleWithCounter(Context context, long sleepTime, int counter) {
        Intent intent = new Intent(context, KLRescueService.class);
        intent.putExtra("counter", counter);
        setRescueAlarm(context, sleepTime, intent);
    }

    public static void cancelRescue(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, KLRescueService.class);
        // FLAG_CANCEL_CURRENT makes a new PendingIntent matching the scheduled one, which the
        // alarm manager then cancels.
        PendingIntent pendingIntent = PendingIntent.getService(context, 51882733, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent);
        }
    }

    private static void setRescueAlarm(Context context, long sleepTime, Intent intent) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            PendingIntent pendingIntent = PendingIntent.getService(context, 51882733, intent, PendingIntent.FLAG_CANCEL_CURRENT);
            if (pendingIntent != null) {
                LocationDatabase db = new LocationDatabase(context);

                long last = AppUtils.getElapsedRealtime();

                int workMode = db.getGlbInt(KLConstants.SERVICE_ALARM_WAKEUP_TYPE);

                // Same rule as the location service: a wakeup alarm when SERVICE_ALARM_WAKEUP_TYPE
                // is 1, or 2 with the critical setting on.
                if (workMode == 1 || (workMode == 2 && FeatureParameters.isCriticalSet(db))) {
                    new LocationDatabase(context).logStatistic("ALARM_RTC_WAKELOCK", "RESCUE", KLConstants.STAT_ALARM_WAKELOCK);
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, sleepTime + last, pendingIntent);
                } else {
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME, sleepTime + last, pendingIntent);
                }
            }
        }
    }

    /**
     * Uses 30000 ms when there are no FEATURE_MANAGER parameters, otherwise their result waiting
     * time.
     */
    private static long getRetryDelay(FeatureParameters managerParams) {
        if (managerParams == null)
            return 30000;
        else
            return managerParams.getResultWaitingTime();
    }

    private final IBinder binder = new RescueBinder();
}
