/*
 * Records screen-off and screen-on events in both the settings store and a process-wide flag. On
 * screen-on it also refreshes location updates and the MAC address provider. checkScreenOff
 * answers from the flag, or from the store when asked to refresh.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.kl.kitlocate.shared.KLConstants;

public class ScreenReceiver extends BroadcastReceiver
{
	public static String TAG = ScreenReceiver.class.getSimpleName();
		
	private boolean active = false;
	
	/**
	 * Static, so it is shared by every instance but lost when the process restarts, unlike the
	 * stored setting.
	 */
	private static boolean screenOffFlag = false;
	
	private static final ScreenReceiver INSTANCE = new ScreenReceiver();
	
	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}
	
	public static ScreenReceiver getInstance()
	{
		return INSTANCE;
	}

	private ScreenReceiver()
	{
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		handleIntent(context, intent, null);
	}
	
	private void handleIntent(Context context, Intent intent, WakeLockTimer wakeLockTimer)
	{
		LocationDatabase settings = new LocationDatabase(context);
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF))
		{
			storeScreenFlag(settings, true);
		}
		else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
		{
			storeScreenFlag(settings, false);
			AppUtils.refreshLocationUpdates(context);
			MacAddressProvider.getInstance().refresh(context);
		}
				
		// onReceive passes null, so on that path no wake lock is released.
		if (wakeLockTimer != null)
		{
			wakeLockTimer.releaseAfterDelay(context, 1000L);
		}
	}
	
	/**
	 * A true flag returns at once. A false flag returns the stored value only when refresh is set;
	 * for example, after a restart with stored true, refresh gives true and no refresh gives
	 * false. The stored value is not copied back into the flag.
	 */
	public static boolean checkScreenOff(Context context, boolean refresh)
	{
		if (screenOffFlag)
		{
			return true;
		}
		else if (refresh)
		{
			return new LocationDatabase(context).getBooleanSetting(KLConstants.SCREEN_OFF_KEY);
		}
		else
		{
			return false;
		}
	}
	
	private static void storeScreenFlag(LocationDatabase settings, boolean value)
	{
		// The store is written before the flag.
		settings.putBoolean(KLConstants.SCREEN_OFF_KEY, value);
		screenOffFlag = value;
	}
}
