/*
 * Tracks whether GPS is enabled from GPS broadcasts, and lets a caller wait briefly for that
 * state. The instance monitor guards the state and carries the wake-up from the receiver to a
 * waiting caller.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SatelliteReceiver extends BroadcastReceiver
{
	public static String TAG = "KLSatelliteProviderReceiver: ";
	
	private static SatelliteReceiver instance = null;
	
	public SatelliteReceiver()
	{
	}
	
	public static synchronized SatelliteReceiver getInstance()
	{
		if (instance == null)
		{
			instance = new SatelliteReceiver();
		}
		
		return instance;
	}
	
	private boolean gpsEnabled = true;
	private boolean registered = false;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		handleIntent(context, intent, null);
	}
	
	private synchronized void handleIntent(Context context, Intent intent,
	                                       WakeLockTimer wakeLockTimer)
	{
		if ((intent != null) && (intent.getAction() != null))
		{
			// Only these two actions carrying an "enabled" extra change the state. Other intents
			// leave it as it was.
			if ((intent.getAction().equals("android.location.GPS_ENABLED_CHANGE") ||
			     intent.getAction().equals("android.location.GPS_FIX_CHANGE")) &&
			    intent.getExtras().containsKey("enabled"))
			{
				gpsEnabled = intent.getExtras().getBoolean("enabled");
				if (gpsEnabled)
				{
					// Wakes waitForGps callers only when GPS turns on. A change to off wakes
					// nobody.
					this.notifyAll();
				}
			}
			
			// onReceive passes null, so on that path no wake lock is released.
			if (wakeLockTimer != null)
			{
				wakeLockTimer.releaseAfterDelay(context, 1000L);
			}
		}
	}
	
	public synchronized void waitForGps(Context context)
	{
		try
		{
			if (!this.isGpsEnabled())
			{
				// Waits once, for up to 2000 ms, and returns on a notify or a timeout.
				this.wait(2000);
			}
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag that the exception cleared.
			Thread.currentThread().interrupt();
		}
		
		// If GPS is enabled after the wait, a GPS_ENABLED_CHANGE broadcast with enabled=false is
		// sent. A receiver handling that action, such as handleIntent here, then sets gpsEnabled
		// to false.
		if (SatelliteReceiver.getInstance().isGpsEnabled())
		{
			Intent intent = new Intent(
			                           "android.location.GPS_ENABLED_CHANGE");
			intent.putExtra("enabled", false);
			context.sendBroadcast(intent);
		}
	}

	public synchronized boolean isRegistered()
	{
		return registered;
	}

	public synchronized void setRegistered(boolean registered)
	{
		this.registered = registered;
	}

	public synchronized boolean isGpsEnabled()
	{
		return gpsEnabled;
	}

	public synchronized void setGpsEnabled(boolean gpsEnabled)
	{
		this.gpsEnabled = gpsEnabled;
	}
}
