/*
 * Lazily created singleton that owns at most one telephony signal-strength listener at a time.
 * register replaces the listener according to the SIGNAL_STRENGTH_ENABLED setting, and
 * getSignalStrength reads from whichever listener is held, or -1 if none.
 */
package unnamed;

import android.content.Context;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.kl.kitlocate.shared.KLConstants;

public class SignalStrengthMonitor {
    private static SignalStrengthMonitor instance = null;

    public synchronized static SignalStrengthMonitor getInstance() {
        if (instance == null) {
            instance = new SignalStrengthMonitor();
        }

        return instance;
    }
	
	private SignalStrengthListener signalListener = null;

    private SignalStrengthMonitor() {

    }

    /**
     * The previous listener is told LISTEN_NONE before a new one is made, so two listeners never
     * receive updates at once. If the setting is off, no new listener is created.
     */
    public synchronized void register(Context context) {
        LocationDatabase userDB = new LocationDatabase(context);
        boolean signalStrengthEnabled = userDB.getBooleanSetting(KLConstants.SIGNAL_STRENGTH_ENABLED);
        if (signalListener != null) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_NONE);
        }

        if (signalStrengthEnabled) {
            // Prepares a Looper for threads that have none, because a PhoneStateListener created
            // on a thread delivers its callbacks through that thread's Looper.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }
            signalListener = new SignalStrengthListener();
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            telephonyManager.listen(signalListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        }
    }

    /**
     * -1 means no listener has been created yet.
     */
    public synchronized int getSignalStrength() {
        if (signalListener != null) {
            return signalListener.getSignalStrength();
        } else {
            return -1;
        }
    }
}
