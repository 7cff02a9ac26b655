package com.kl.kitlocate.class_interface;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.kl.kitlocate.KitLocateInterface;
import com.kl.kitlocate.shared.KLConstants;
import com.kl.kitlocate.utilities.KLBroadcastReceiverUtilities;

import java.util.ArrayList;

import unnamed.WakeLockTimer;

/**
 * Define a custom Broadcast Receiver to receive KitLocate Broadcasts and act based on the message sent.
 * Similar to the implementation [BroadcastReceiver],just use this instead.
 *
 * Subclasses receive the KitLocate broadcast actions provided by KLBroadcastReceiverUtilities
 * and get them dispatched to the matching callback methods below.
 */
@KitLocateInterface
public abstract class KLKitLocateReceiver extends BroadcastReceiver
    {
	/**
	 * dispatchIntent is spawned in background and use push style callbacks. Note if the calls will require long running tasks, then you will need to span an additional threads
	 */
	private void dispatchIntent(final Context context, final Intent intent)
		{
			//declare a connection session here that can be passed in to the thread.
			final WakeLockTimer session = new WakeLockTimer(context,"KitLocateReceiver", true, KLConstants.RECEIVER_SESSION_SETTING);
			if (intent != null && intent.getAction()!=null)
				{
				// The dispatch runs on a new thread, so onReceive returns at once and every
				// callback runs off the main thread. The session is released once the matching
				// callback has returned or thrown.
				Thread t = new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
							// Actions are compared case-insensitively and checked in this order,
							// and the first match wins. An action matching none of them is passed
							// to onKitLocateAlert with an "Unknown Action" text.
							if (intent.getAction().equalsIgnoreCase(KLBroadcastReceiverUtilities.getBroadcastActionPeriodicLocation(context)))
							{
							    // Periodic, single and foreground location broadcasts all read the
							    // value from the same extra name.
							    KLLocationValue location = (KLLocationValue) intent.getSerializableExtra(KLBroadcastReceiverUtilities.getBroadcastExtraNameForLocationValue());
							    gotPeriodicLocation(context, location);
							}	
						 else
						 	{
	 					if (intent.getAction().equalsIgnoreCase(KLBroadcastReceiverUtilities.getBroadcastActionGeofenceIn(context)))
	 						{
								    // The geofence extra is read as a serialized ArrayList of
								    // KLGeofence, and the cast is unchecked.
								    ArrayList<KLGeofence> geofences  = (ArrayList<KLGeofence>) intent.getSerializableExtra(KLBroadcastReceiverUtilities.getBroadcastExtraNameForArrayListGeofences());
				
								    //we need to preserve the geofences that came in
								    ArrayList<KLGeofence> alItems = new ArrayList<KLGeofence>();
								    
								    // The items are copied into a new list so the callback gets
								    // its own list rather than the one read from the intent.
								    for (KLGeofence item: geofences)
								    	{
									    	alItems.add(item);
								    	}
	
								    // geofenceIn, geofenceOut, geofenceInArm and geofenceOutArm
								    // are each fed from the same geofence extra, told apart only
								    // by the action.
								    geofenceIn(context, alItems);
	 						}	
	 				else
	 						if (intent.getAction().equalsIgnoreCase(KLBroadcastReceiverUtilities.getBroadcastActionGeofenceOut(context)))
	 							{
								    ArrayList<KLGeofence> geofences  = (ArrayList<KLGeofence>) intent.getSerializableExtra(KLBroadcastReceiverUtilities.getBroadcastExtraNameForArrayListGeofences());
								    //we need to preserve the geofences that came in
								    ArrayList<KLGeofence> alItems = new ArrayList<KLGeofence>();
								    
								    for (KLGeofence item: geofences)
								    	{
									    	alItems.add(item);
								    	}
								    geofenceOut(context, alItems);
	 							}
	 				else
								  if (intent.getAction().equalsIgnoreCase(KLBroadcastReceiverUtilities.getBroadcastActionSingleLocation(context)))
									  {
									     KLLocationValue location = (KLLocationValue) intent.getSerializableExtra(KLBroadcastReceiverUtilities.getBroadcastExtraNameForLocationValue());
									     gotSingleLocation(context, location);
									  }
								else
									{
										if (intent.getAction().equalsIgnoreCase(KLBroadcastReceiverUtilities.getBroadcastActionForegroundLocation(context)))
												  {
												     KLLocationValue location = (KLLocationValue) intent.getSerializableExtra(KLBroadcastReceiverUtilities.getBroadcastExtraNameForLocationValue());
												     gotForegroundLocation(context, location);
												  }
										else
									if (intent.getAction().equalsIgnoreCase(KLBroadcastReceiverUtilities.getBroadcastActionGeofenceInArm(context)))
		 										{
											    ArrayList<KLGeofence> geofences  = (ArrayList<KLGeofence>) intent.getSerializableExtra(KLBroadcastReceiverUtilities.getBroadcastExtraNameForArrayListGeofences());
											    //we need to preserve the geofences that came in
											    ArrayList<KLGeofence> alItems = new ArrayList<KLGeofence>();
											    
											    for (KLGeofence item: geofences)
											    	{
												    	alItems.add(item);
											    	}
				
											    geofenceInArm(context, alItems);
		 										}
											else
												if (intent.getAction().equalsIgnoreCase(KLBroadcastReceiverUtilities.getBroadcastActionGeofenceOutArm(context)))
		 											{
														    ArrayList<KLGeofence> geofences  = (ArrayList<KLGeofence>) intent.getSerializableExtra(KLBroadcastReceiverUtilities.getBroadcastExtraNameForArrayListGeofences());
														    //we need to preserve the geofences that came in
														    ArrayList<KLGeofence> alItems = new ArrayList<KLGeofence>();
														    
														    for (KLGeofence item: geofences)
														    	{
															    	alItems.add(item);
														    	}
														    geofenceOutArm(context, alItems);
		 											}
											else
												if (intent.getAction().equalsIgnoreCase(KLBroadcastReceiverUtilities.getBroadcastActionKitLocate(context)))
														  {
														    
														     // The message type arrives as a String holding an
														     // enum constant name. valueOf throws
														     // IllegalArgumentException if the name matches no
														     // MessageType.
														     KLConstants.MessageType mtType = KLConstants.MessageType.valueOf((String) intent.getSerializableExtra(KLBroadcastReceiverUtilities.getBroadcastExtraKitLocateMessageType()));
														     String mtMessage = (String) intent.getSerializableExtra(KLBroadcastReceiverUtilities.getBroadcastExtraKitLocateMessageValue());
														
														     // Any MessageType not listed here is ignored without
														     // a callback.
														     switch (mtType)
														    	 {
														    	 	case ALERT: 	
														    	 		onKitLocateAlert(context, mtMessage); 	
														    	 		break;
														    	 	case FAILED: 	
														    	 		// For FAILED and SUCCESS the message text must be a
														    	 		// decimal integer status code. Otherwise
														    	 		// Integer.valueOf throws NumberFormatException.
														    	 		onFailInitKitLocate(context, Integer.valueOf(mtMessage)); 	
														    	 		break;
														    	 	case SUCCESS:   onSuccessInitKitLocate(context, Integer.valueOf(mtMessage)); 	
														    	 		break;
														    	 	case NEW_USER: 	
														    	 		// For NEW_USER the message text is the new user ID.
														    	 		onChangeKitLocateUserID(context, mtMessage);
														    	 		break;
														    	 }
														    																												
														  }
												else 
												       onKitLocateAlert(context, "KLKitLocateReceiver - Unknown Action");
	                                
						 	}
							}
							}
							finally
							{
							//done
							session.releaseAfterDelay(context, 0);
							}
						}
					});
					//start it and go background
					t.start();
				}
		}

	
	/**
	 * Called when the KitLocate user ID changes.
	 * 
	 * This is useful in maintaining your mapping for customers from external sources to your ID.
	 */
	@KitLocateInterface
    public void  onChangeKitLocateUserID(Context ctx, String strNewID)
    	{
    		
    	}
    
	
	/**
	 * Receives the status code parsed from the message text of a SUCCESS KitLocate broadcast. This
	 * runs on the background dispatch thread.
	 */
	@KitLocateInterface
	public void onSuccessInitKitLocate(Context ctx, int statuscode)
		{
		  //default is to do nothing
		}
	
	/**
	 * Receives the status code parsed from the message text of a FAILED KitLocate broadcast. This
	 * runs on the background dispatch thread.
	 */
	@KitLocateInterface
	public void onFailInitKitLocate(Context ctx, int statuscode)
		{
			//default is to do nothing
		}
	
	/**
	 * Receives ALERT messages and also the "Unknown Action" text for unrecognised broadcast
	 * actions.
	 */
	@KitLocateInterface
	public void onKitLocateAlert(Context ctx, String alert)
		{
		  //default is to do nothing	
		}
    
    
	/**
	 * Returns the location for the PERIODIC_LOCATION callback.
	 */
	@KitLocateInterface
	public void gotPeriodicLocation(Context ctx, KLLocationValue location)
		{
			//default is to do nothing
		}

	/**
	 * Called with the list of geofences that were entered.
	 */
	@KitLocateInterface
	public void geofenceIn(Context ctx, ArrayList<KLGeofence> alGeofenceList)
		{
			//default is to do nothing
		}

	/**
	 * Called with the list of geofences that were exited.
	 */
	@KitLocateInterface
	public void geofenceOut(Context ctx, ArrayList<KLGeofence> alGeofenceList)
	{
		//default is to do nothing
	}
    
	/**
	 * Called with the list of armed geofences that were entered.
	 */
	@KitLocateInterface
	public void geofenceInArm(Context ctx, ArrayList<KLGeofence> alGeofenceList)
		{
			//default is to do nothing for Arm geofence
		}


	/**
	 * Called with the list of armed geofences that were exited.
	 */
	@KitLocateInterface
	public void geofenceOutArm(Context ctx, ArrayList<KLGeofence> alGeofenceList)
		{
			//default is to do nothing for Arm geofence
		}

	/**
	 * A single location update was called  for this object. Implement this method to preserve the location.
	 */
	@KitLocateInterface
	public void gotSingleLocation(Context ctx, KLLocationValue location)
		{
		 //default is to do nothing 		
		}

	/**
	 * A foreground location update was called  for this object. Implement this method to preserve the location.
	 */
	@KitLocateInterface
	public void gotForegroundLocation(Context ctx, KLLocationValue location)
		{
			//default is to do nothing
		}
	
	/**
	 * Subclasses overriding this must call super, or no callback below is ever dispatched.
	 */
	@KitLocateInterface
	@Override
	public void onReceive(Context context, Intent intent)
		{
		dispatchIntent(context,intent);   
		}
}
