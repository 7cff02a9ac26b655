/*
 * Stores the most recent signal strength for other threads to read; the value is -1 until the
 * first callback.
 */
package unnamed;

import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;

// Keeps the latest reported signal strength.
public class SignalStrengthListener extends PhoneStateListener {
	private int signalStrength = -1;

	public synchronized int getSignalStrength() {
		return signalStrength;
	}
	
	@Override
	public synchronized void onSignalStrengthsChanged(SignalStrength signalStrength) {
		super.onSignalStrengthsChanged(signalStrength);
		// GSM networks store the ASU value and others store CDMA dBm, so the unit of the stored
		// number depends on the network.
		if (signalStrength.isGsm()) {
			this.signalStrength = signalStrength.getGsmSignalStrength();
		} else {
			this.signalStrength = signalStrength.getCdmaDbm();
		}
	}
}
