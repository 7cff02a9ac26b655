/*
 * Keeps at most one MotionThread running per instance. It starts that thread only when the
 * accelerometer service is allowed, and gives it the configured interval. The started flag and the
 * thread reference change only inside the synchronized start and stop, so repeated calls do
 * nothing.
 */
package unnamed;

import android.content.Context;

import com.kl.kitlocate.services.KLAccelerometerService;
import com.kl.kitlocate.shared.KLConstants;

public class MotionManager
{
    private static final String TAG = MotionManager.class.getSimpleName()
                                     + ": ";
    private static MotionManager instance;
    
    public static synchronized MotionManager getInstance()
    {
        if (instance == null)
        {
            instance = new MotionManager();
        }
        return instance;
    }
    
    private boolean started = false;
    
    private MotionThread motionThread;
    
    public MotionManager()
    {
    }

    public synchronized void start(Context context)
    {
        if (started)
        {
        	return;        	
        }

        LocationDatabase settings = new LocationDatabase(context);
        if (!KLAccelerometerService.isAllowed(context, settings))
        {
        	stop();
        	return;
        }
        
        // The interval sets how long each sampling cycle of the thread waits before it stops the
        // sensor and classifies the result.
        motionThread = new MotionThread(settings, new MotionClassifier(), new MotionSensor(), settings.getLongSetting(KLConstants.MOTION_INTERVAL_MS));
        motionThread.start();
        started = true;
    }
    
    public synchronized void stop()
    {
    	if (!started)
    	{
    		return;
    	}

        started = false;
        // MotionThread overrides interrupt so that it also signals its condition, which wakes a
        // waiting cycle at once.
        motionThread.interrupt();
        motionThread = null;
    }
}
