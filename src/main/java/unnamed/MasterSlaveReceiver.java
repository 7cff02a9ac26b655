package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.kl.kitlocate.services.KLLocationService;

public class MasterSlaveReceiver extends BroadcastReceiver
{
    private static String TAG = "KLMasterSlaveBroadcastReceiver: ";
    
    private static final MasterSlaveReceiver INSTANCE = new MasterSlaveReceiver();
    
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
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                handleIntent(context, intent);
            }
        }).start();
    }
    
    private String extractPackage(String dataString)
    {
        String packg = dataString;
        
        if ((packg != null) && packg.startsWith("package:"))
        {
            String[] splitData = packg.split(":");
            if (splitData.length == 2)
            {
                packg = splitData[1];
            }
        }
        
        return packg;
    }
    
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
            if (AppUtils.refreshRescueState(settings))
            {
                Bundle bundle = intent.getExtras();
                String action = intent.getAction();
                
                // Package change
                if ("android.intent.action.PACKAGE_REMOVED".equalsIgnoreCase(action)
                    || "android.intent.action.PACKAGE_REPLACED".equalsIgnoreCase(action))
                {
                    handled = true;
                    String packg = extractPackage(intent.getDataString());
                    this.controller.onPackageChanged(applicationContext, settings, packg);
                }
                else if ("com.kl.kitlocate.broadcast".equalsIgnoreCase(action))
                {
                    handled = true;
                    
                    int type = -1;
                    if (bundle != null)
                    {
                        type = bundle.getInt("app_action", -1);
                    }
                    if (type != -1)
                    {
                        switch (type)
                        {
                        case 1:
                            ExtraProcess request = (ExtraProcess) bundle.getSerializable("app_object");
                            this.controller.startProcess(settings, request);
                            break;
                        case 5:
                            handled = true;
                            String packg = ((PackageCommand) bundle.getSerializable("app_object")).getPackageName();
                            this.controller.onPackageChanged(applicationContext, settings, packg);
                            break;
                        case 2:
                            ConfigCommand ack = (ConfigCommand) bundle.getSerializable("app_object");
                            this.controller.addAck(ack);
                            break;
                        case 3:
                            ExtraSelection state = (ExtraSelection) bundle.getSerializable("app_object");
                            this.controller.addSelection(state);
                            break;
                        case 4:
                            ExtraParameters evt = (ExtraParameters) bundle.getSerializable("app_object");
                            this.controller.addParam(evt);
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
    
    public boolean isRegistered()
    {
        return registered;
    }
    
    public void setRegistered(boolean registered)
    {
        this.registered = registered;
    }
}
