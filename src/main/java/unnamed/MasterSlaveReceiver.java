/*
 * Receives broadcasts and hands each intent to a new background thread, which applies it to a
 * shared LocationTaskQueue. That thread first reads the settings. If the setting check fails, it
 * stops and resets the queue. If the service is running and the rescue state refreshes,
 * package-removal, package-replacement and app broadcasts are turned into queue calls. Otherwise
 * it stops. A single shared instance holds the queue, so all intents that instance receives feed
 * one queue.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.kl.kitlocate.services.KLLocationService;

public class MasterSlaveReceiver extends BroadcastReceiver
{
    private static String TAG = "KLMasterSlaveBroadcastReceiver: ";
    
    /**
     * The constructor is public, so instances other than this one can exist, and each of them
     * builds its own queue.
     */
    private static final MasterSlaveReceiver INSTANCE = new MasterSlaveReceiver();
    
    /**
     * Receives every dispatched command. It is reset whenever the enabled-setting check fails.
     */
    private final LocationTaskQueue controller = new LocationTaskQueue();
    
    public MasterSlaveReceiver()
    {
    }
    
    public static MasterSlaveReceiver getInstance()
    {
        return INSTANCE;
    }
    
    private boolean registered = false;
    
    public LocationTaskQueue getController()
    {
        return controller;
    }

    @Override
    public void onReceive(final Context context, final Intent intent)
    {
        // Each broadcast gets its own thread, so the work runs off the receiving thread. Because
        // handleIntent is synchronized, threads that overlap still process intents one at a time
        // per instance.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                handleIntent(context, intent);
            }
        }).start();
    }
    
    /**
     * Strips a leading "package:" scheme. For example, "package:a.b.c" gives "a.b.c". A value that
     * does not split into exactly two parts, such as "package:a:b", comes back unchanged, and null
     * returns null.
     */
    private String extractPackage(String dataString)
    {
        String packageName = dataString;
        
        if ((packageName != null) && packageName.startsWith("package:"))
        {
            String[] splitData = packageName.split(":");
            if (splitData.length == 2)
            {
                packageName = splitData[1];
            }
        }
        
        return packageName;
    }
    
    /**
     * The result is true only when the action was recognised, even if nothing was dispatched.
     * onReceive ignores the result.
     */
    private synchronized boolean handleIntent(Context applicationContext,
                                              Intent intent)
    {
        LocationDatabase settings = new LocationDatabase(applicationContext);
        
        boolean handled = false;
        if (AppUtils.isEnabledSetting(settings) == false)
        {
            AppUtils.ignoreStop(applicationContext,
                                                      "Not run due no permissions");
            controller.reset();
        }
        else if (KLLocationService.isServiceRunning(settings, false))
        {
            // When the rescue-state refresh returns false, the intent is dropped without any stop
            // call and the method returns false.
            if (AppUtils.refreshRescueState(settings))
            {
                Bundle bundle = intent.getExtras();
                String action = intent.getAction();
                
                // Package change
                if ("android.intent.action.PACKAGE_REMOVED".equalsIgnoreCase(action)
                    || "android.intent.action.PACKAGE_REPLACED".equalsIgnoreCase(action))
                {
                    handled = true;
                    String packageName = extractPackage(intent.getDataString());
                    this.controller.onPackageChanged(applicationContext, settings, packageName);
                }
                else if ("com.kl.kitlocate.broadcast".equalsIgnoreCase(action))
                {
                    handled = true;
                    
                    // -1 covers both a missing bundle and a missing "app_action" key. In either
                    // case no case of the switch runs, yet handled stays true.
                    int type = -1;
                    if (bundle != null)
                    {
                        type = bundle.getInt("app_action", -1);
                    }
                    if (type != -1)
                    {
                        // Maps the action code to a queue call: 1 starts a process, 5 reports a
                        // package change, 2 adds an acknowledgement, 3 adds a selection and 4 adds
                        // parameters. Other codes are ignored. Each case casts "app_object" to the
                        // type its code expects.
                        switch (type)
                        {
                        case 1:
                            ExtraProcess request = (ExtraProcess) bundle.getSerializable("app_object");
                            this.controller.startProcess(settings, request);
                            break;
                        case 5:
                            handled = true;
                            String packageName = ((PackageCommand) bundle.getSerializable("app_object")).getPackageName();
                            this.controller.onPackageChanged(applicationContext, settings, packageName);
                            break;
                        case 2:
                            ConfigCommand ack = (ConfigCommand) bundle.getSerializable("app_object");
                            this.controller.addAck(ack);
                            break;
                        case 3:
                            ExtraSelection selection = (ExtraSelection) bundle.getSerializable("app_object");
                            this.controller.addSelection(selection);
                            break;
                        case 4:
                            ExtraParameters params = (ExtraParameters) bundle.getSerializable("app_object");
                            this.controller.addParam(params);
                            break;
                        default:
                            break;
                        }
                    }
                }
            }
        }
        else
        {
            AppUtils.ignoreStop(applicationContext,
                                                      "Not run due no need to run");
        }
        
        return handled;
    }
    
    /**
     * Only stores the flag. Nothing in this class reads it.
     */
    public boolean isRegistered()
    {
        return registered;
    }
    
    public void setRegistered(boolean registered)
    {
        this.registered = registered;
    }
}
