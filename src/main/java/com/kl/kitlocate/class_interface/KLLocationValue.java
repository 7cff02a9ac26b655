package com.kl.kitlocate.class_interface;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.telephony.TelephonyManager;

import com.kl.kitlocate.KitLocateInterface;
import com.kl.kitlocate.shared.KLConstants;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppUtils;
import unnamed.TimeUtil;
import unnamed.LocationCoordinator;
import unnamed.FeatureDefaults;
import unnamed.LocationDatabase;
import unnamed.MacAddressProvider;
import unnamed.ConnectivityChecker;
import unnamed.SignalStrengthMonitor;

/**
 * The KLLocationValue object represents a location value in the KitLocate system.
 * It contains this data: 
 * 
 * <pre>"Latitude"<br/>"Longitude"<br/>"Accuracy"<br/>"Provider"<br/>"Time"<br/>"ReceiveTime"<br> 
 *"NetworkSignalStrength"	<br>"NetworkType"<br/>"NetworkOperator"<br/>"Speed" <br/>"Internet"<br/>"Wifi"</pre>
 */
@KitLocateInterface
public class KLLocationValue implements Serializable
	{
	    /**
	     * -1 means the value has not been stored yet; setRowId or loadFromCursor replace it.
	     */
	    private long rowId = -1;//required to load / restore, _id is a primary key.
	    private Date time = null; //the time from a location update, which could be null
		private Date receivedTime = null; //the time when the latest value was received and saved
		/**
		 * -6488.0F marks a float field as unset. hasAccuracy compares against it, and hasSpeed
		 * treats any negative speed as unknown.
		 */
		private float latitude = -6488.0F;
		private float longitude = -6488.0F;
		private float accuracy = -6488.0F;
		/**
		 * This is the literal text "null", not a null reference, so string fields can be compared
		 * without a null check after reset.
		 */
		private String provider = "null";
		private float speed = -6488.0F;
		private boolean internet = false;
		private boolean wifi = false;
		private String networkOperator = "null";
		private String networkType = "null";
		private int networkSignalStrength = -6488;
	
		
		
		/**
		 * Validates if a KLLocationValue is not null and has a location found in it
		 */
		@KitLocateInterface
		public static boolean isLocationFound(KLLocationValue location)
			{
				if (location != null)
					{
						return location.isLocationFound();
					}
				else
					{
						return false;
					}
			}
			

		/**
		 * Get the Last Known Location that was stored on the device. 
		 * NOTE: If no location was found in it, it will return null.
		 */
		@KitLocateInterface
		public static KLLocationValue getLastKnownLocation(Context ctx, boolean bRegardlessofAge)
			{
				// Callers get null instead of an empty value when the stored location has no
				// capture time.
				KLLocationValue location = FeatureDefaults.fetchLocation(new LocationDatabase(ctx), bRegardlessofAge);
				if (KLLocationValue.isLocationFound(location)==true)
					{
					  return location;	
					} else
						{
						 return null;
						}
			}
		

	 	/**
	 	 * Reset a location value
	 	 */
	    public void reset()
	    	{
	    		rowId = -1;
	    		time = null;
	    	    latitude = -6488.0F;
	    		longitude = -6488.0F;
	    		// reset stamps receivedTime with the current time, so a freshly reset value is
	    		// "not empty" but has no location found, and its age starts at zero.
	    		receivedTime = new Date();
	    		accuracy = -6488.0F;
	    		provider = "null";
	    		speed = -6488.0F;
	    		internet = false;
	    		wifi = false;
	    		networkOperator = "null";
	    		networkType = "null";
	    		networkSignalStrength = -6488;
	    	}
	    
	    public KLLocationValue()
	    	{
	    		reset();
	    	}
	    /**
	     * Create a value holding the latest location, resolved with <code>setLatestLocation</code>.
	     */
	    @KitLocateInterface
	    public KLLocationValue(Context ctx)
	    	{
	    	    reset();
	    		setLatestLocation(ctx,false);
	    	}
	    
	    /**
	     * Create a value holding the latest location, resolved with <code>setLatestLocation</code>.
	     * @param bRegardlessofAge  If true, this will return a location, regardless of its age. If false, the location will be compared against the age cutoff.
	     */
	    @KitLocateInterface
	    public KLLocationValue(Context ctx, boolean bRegardlessofAge)
	    	{
	    	    reset();
	    		setLatestLocation(ctx,bRegardlessofAge);
	    	}
	    
	    
	    public KLLocationValue(Context ctx, Location loc)
	    	{
		    	reset();
		    	fillFromLocation(ctx, loc);
	    	}
	    
	    public JSONObject toJson( ) throws JSONException
	    	{
		    	JSONObject json = new JSONObject();
	    		json.put("Latitude", latitude);
	    		json.put("Longitude", longitude);
	    		json.put("Accuracy", accuracy);
	    		// The "Time" key carries the received time, not the capture time, and the JSON
	    		// omits provider, speed and network fields.
	    		json.put("Time", TimeUtil.formatDateCompact(receivedTime));
	    		return json;
	    	}
	    
	    /**
	     * Every field is overwritten here, so the previous contents of this value do not survive.
	     */
	    private void fillFromLocation(Context ctx, Location currentLocation)
	    	{
	    	    setTime(new Date(currentLocation.getTime()));
	    	    setReceivedTime(new Date());
				setLatitude((float)currentLocation.getLatitude());
				setLongitude((float)currentLocation.getLongitude());
			    if (currentLocation.hasAccuracy()==true)
			    	{
					    setAccuracy(currentLocation.getAccuracy());
			    	}
			    else
			    	{
			    	    // The sentinel is written explicitly when the Location has no accuracy, so
			    	    // hasAccuracy reports false.
			    	    setAccuracy(-6488.0F);
			    	}
				setProvider(currentLocation.getProvider());
				if (currentLocation.hasSpeed()==true)
					{
					 setSpeed(currentLocation.getSpeed());
					} else
						{
					    setSpeed(-6488.0F);
						}
				setInternet(ConnectivityChecker.hasActiveNetwork(ctx));
				setWifi(MacAddressProvider.getInstance().isWifiConnected(ctx));
				
				//try to get the network signal strength
				setNetworkSignalStrength(-6488);
				// These defaults stay if no TelephonyManager is available.
				setNetworkOperatorName("null");
				setNetworkType("null");
            	TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
				if (tm != null)
					{
					   // The setter turns a null operator name into "" rather than "null".
					   setNetworkOperatorName(tm.getNetworkOperatorName());
					   setNetworkType(getNetworkTypeName(tm.getNetworkType()));
					   setNetworkSignalStrength(SignalStrengthMonitor.getInstance().getSignalStrength());
					}
	    	}
	    /**
	     * Returns the latest known location for the device regardless of provider.
	     * @param bRegardlessofAge \ If true, this will return a location, regardless of its age. If false, the location will be compared against the age cutoff.
	     * @return resolved latest location
	     */
	    @KitLocateInterface
	    public static KLLocationValue getLatestLocation(Context ctx, boolean bRegardlessofAge )
	    	{
	    
             // Passing null as the target asks the coordinator for a value without filling an
             // existing object.
             return LocationCoordinator.getInstance().resolveLocation(ctx, null, bRegardlessofAge);
	    	 	
	    	}
	    
	    /**
	     * Set this location value to the latest value. This will grab the most recent value that is available.
	     * @param bRegardlessofAge \ If true, this will return a location, regardless of its age. If false, the location will be compared against the age cutoff.
	     * @return This location value
	     */
	    @KitLocateInterface
	    public KLLocationValue setLatestLocation(Context ctx, boolean bRegardlessofAge)
	    	{
	           return LocationCoordinator.getInstance().resolveLocation(ctx, this,bRegardlessofAge);
	    	 	
	    	}
		/**
		 * Load a location from a cursor.
		 * The cursor should be moved to the correct record before calling this method.
		 * @throws IllegalArgumentException
		 */
	    public void loadFromCursor(Cursor cur) throws IllegalArgumentException
	    	{
	    		 // A null cursor leaves every field as it was. A missing column throws
	    		 // IllegalArgumentException from getColumnIndexOrThrow.
	    		 if (cur != null)
	 		    	{
	    			 rowId = cur.getLong(cur.getColumnIndexOrThrow("_id"));
				     time = TimeUtil.parseMillisDate(cur.getString(cur.getColumnIndexOrThrow("f_txt_Time")));
				     receivedTime = TimeUtil.parseMillisDate(cur.getString(cur.getColumnIndexOrThrow("f_txt_ReceiveTime")));
				     // Any nonzero integer reads back as true, which matches the booleans written
				     // by toContentValues.
				     internet = cur.getInt(cur.getColumnIndexOrThrow("f_int_Internet")) == 0 ? false : true ;
				     wifi = cur.getInt(cur.getColumnIndexOrThrow("f_int_Wifi")) == 0 ? false : true ;
				     latitude = cur.getFloat(cur.getColumnIndexOrThrow("f_flt_Latitude"));
				     longitude = cur.getFloat(cur.getColumnIndexOrThrow("f_flt_Longitude"));
				     accuracy = cur.getFloat(cur.getColumnIndexOrThrow("f_flt_Accuracy"));
				     speed = cur.getFloat(cur.getColumnIndexOrThrow("f_flt_Speed"));
				     provider = cur.getString(cur.getColumnIndexOrThrow("f_txt_Provider"));
				     networkOperator = cur.getString(cur.getColumnIndexOrThrow("f_txt_NetworkOperator"));
				     networkType = cur.getString(cur.getColumnIndexOrThrow("f_txt_NetworkType"));
				     networkSignalStrength = cur.getInt(cur.getColumnIndexOrThrow("f_int_SignalStrength"));
	 		    	}
	    	}

	    public KLLocationValue(Cursor cur) throws IllegalArgumentException
	    	{
	    		reset();
	    		loadFromCursor(cur);
	    	}
	    
		/**
		 * Create a set of content values using the specified row id. 
		 * The content values will be correct for the current location value settings.
		 */
	    public ContentValues toContentValues(long rowId)
	    	{
	    		ContentValues values = new ContentValues();
	    		// The _id stored is the rowId argument, not this object's rowId field.
	    		values.put("_id", rowId);
	    	    values.put("f_txt_Time", TimeUtil.dateToMillisString(time));
	    		values.put("f_txt_ReceiveTime", TimeUtil.dateToMillisString(receivedTime));
	    		values.put("f_int_Internet", internet);
	    		values.put("f_int_Wifi", wifi);
	    		values.put("f_flt_Latitude", latitude);
	    		values.put("f_flt_Longitude", longitude);
	    		values.put("f_flt_Accuracy", accuracy);
	    		values.put("f_flt_Speed", speed);
	    		values.put("f_txt_Provider",provider );
	    		values.put("f_txt_NetworkOperator",networkOperator);
	    		values.put("f_txt_NetworkType",networkType);
	    		values.put("f_int_SignalStrength",networkSignalStrength);
	    		return values;
	    	}
	    
	    /**
	     * Sets the rowId for a saved KLLocationValue
	     */
	    public void setRowId(long rowId)
	    	{
	    		this.rowId = rowId;
	    	}
	    
	    public boolean isExpired(LocationDatabase db)
	    	{
	    		// A negative maximum age disables expiry. For example, with a maximum of 60000 ms,
	    		// a value received 90000 ms ago is expired.
	    		long lMaxlocationMs = db.getGlbLong(KLConstants.MAX_LOCATION_AGE_MS);
	    		
	    		//location is expired if: its age is more than max time ( age cutoff per preferences )
	    		if   ((lMaxlocationMs >= 0) && (getLocationAgeInMilliseconds()>lMaxlocationMs))
	    			{
	    			  return true;	
	    			}
	    		else
	    			{
	    			  return false;
	    			}
	    	   }

	    /**
	     * Gets number of miliseconds since the location was Received.
	     */
	    @KitLocateInterface
	    public long getLocationAgeInMilliseconds()
	    	{
	    		
	    		// Age is measured from the received time, not the capture time. A null received
	    		// time gives the -6488 sentinel, which makes the age larger than the current time
	    		// in milliseconds.
	    		long lMilliSeconds = AppUtils.getCurrentTimeMillis() - getReceivedTimeInMilliseconds();
	    		if (lMilliSeconds<0)
	    			{
	    			  // A received time in the future is reported as the largest possible age, so
	    			  // such a value counts as expired whenever a cutoff applies.
	    			  lMilliSeconds = Long.MAX_VALUE;	
	    			}
	    		return lMilliSeconds;
	    	}
	    
	    /**
	     * Gets number of seconds since the location was Recieved.
	     * REturns a decimal value so that you can see miliseconds if it matters.
	     */
	    @KitLocateInterface
	    public float getLocationAgeInSeconds()
	    {
	    	return 	TimeUtil.millisToSecondsFloat(getLocationAgeInMilliseconds());
	    	
	    }
	    
	    
    @Override
	@KitLocateInterface
    public String toString()
    	{
    		String strOutput = "(KLLocationValue ";
    		// There are three outputs: "empty" when there is no received time, "No Location found"
    		// when there is no capture time, or the full field list.
    		if (isNotEmpty()==true)
    			{
    				if (this.isLocationFound()==true)
    					{
                          strOutput += "Provider=" + provider + " Time=" + time  + " Received= " + receivedTime + " Latitude=" + String.valueOf(latitude) + " Longitude=" + String.valueOf(longitude) + " Accuracy=" + String.valueOf(accuracy) + " Speed=" + String.valueOf(speed) + " Internet=" + String.valueOf(internet);
    					} else
    						{
    						     strOutput +=  "No Location found "  + " Received= " + receivedTime; 
    						}
    			} else
    				{
    				   strOutput += "empty";
    				}
    		 strOutput += ")";
    		return strOutput;
    	}
	/**
	 * For canidate locations, get a quick string description of location
	 */
	public String describe()
		{
			return String.valueOf(latitude) + "," + longitude + "@" +  accuracy + " " + provider + " " + receivedTime.toString();
		}
	/**
	 * Returns true if the provider is detected to be Wifi for this Location
	 */
	@KitLocateInterface
    public boolean isProviderWifi()
    	{
    	     // A "network" fix counts as wifi when wifi was on and accuracy is at most 200 m.
    	     // Other non-GPS providers also need accuracy of at least 20 m. For example, a fused
    	     // fix at 15 m is not wifi, and isProviderGPS reports it as GPS.
    	     if (isLocationFound()==true)
    	    	 {
    		    	if (getProvider().equalsIgnoreCase("network"))
    			    	{
    		    	       if ((isWifi()==true) && (getAccuracy() <= 200))
    		    	    	   {
    		    	    		  return true; 
    		    	    	   }
    		    	       else
    		    	    	   {
    		    	    		   return false;
    		    	    	   } 
    			    	} else
    			    		{
    			    	    if (getProvider().equalsIgnoreCase("gps"))
  							    	{
    			    	        	return false;
  							    	}
    			    	    else
    	    			    		{
	    	    			    	  if ((isWifi()==true) && ((getAccuracy() <= 200 ) && (getAccuracy() >= 20)))
	    	    			    		 {
	    	    			    	       return true;	 
	    	    			    		 }
	    	    			    	  else
	    	    			    		  {
	    	    			    	           return false;
	    	    			    		  }
    	    			    		}
    			    		}
    	      	 } 
    	     else
    	    	 {
    	    		return false; 
    	    	 }

    	}
	/**
	 * Returns true if the provider is detected to be Cell for this Location
	 */
	@KitLocateInterface
    public boolean isProviderCell()
    	{
    	       // Cell is the fallback: whatever is classified as neither wifi nor GPS.
    	       if (this.isProviderWifi()==true)
    	    	   {
    	    	    return false;  
    	    	   }else
    	    	   {
    	    		if (this.isProviderGPS()==true)
    	    			{
    	    			   return false;	
    	    			}
    	    		else
    	    			{
    	    			  return true;	
    	    			}
    	    	   }
    	}
    /**
	 * Returns true if the provider is detected to be GPS for this Location
	 */
	@KitLocateInterface
    public boolean isProviderGPS()
    	{
    	     if (isLocationFound()==true)
    	    	 {
    		    	if (getProvider().equalsIgnoreCase("gps"))
    			    	{
    		    	       return true;
    			    	} else
    			    	 {
    			    		 if (getProvider().equalsIgnoreCase("network"))
    			    		 	{
    			    	          return false;
    			    		 	}
    			    		 else
    			    		 {
    			    	        // For providers other than "gps" and "network", an accuracy of 20
    			    	        // m or better is classed as GPS.
    			    	        if ( getAccuracy() <= 20 )
    			    	    	   {
    			    	    		   return true; 
    			    	    	   }
    			    	        else
    			    	        	{
    			    	        	  return false;
    			    	        	}
    			    		 }
    			    	 }
    	      	 } 
    	     else
    	    	 {
    	    		return false; 
    	    	 }

    	}
    /**
     * Return true if this value is not empty
     */
    @KitLocateInterface
    public boolean isNotEmpty()
    	{
    	  // Only a null received time yields the sentinel, and reset always sets one, so values
    	  // built through reset count as not empty.
    	  return (getReceivedTimeInMilliseconds()!= -6488L);
    	}
    /**
     * Try to validate whether the location actually exists for the object
     */
    @KitLocateInterface
    public boolean   isLocationFound()
    	{
    	  // A null capture time yields the -6488 sentinel, which means no location found.
    	  return (this.getTimeInMilliseconds()!=-6488L);	
    	}
    /**
     * Return true if this value has an accuracy set.
     */
    @KitLocateInterface
    public boolean hasAccuracy()
    	{
    		return (getAccuracy()!= -6488.0F);
    	}
    
    
    
	private long getTimeInMilliseconds()
		{
	    if (time != null)
		    {
	    	   return time.getTime();
		    } else
			    {
				    return -6488L;
			    }
		}
	
	public void setTime(Date date)
		{
		    time = date;
		}
	
	/** 
	 * The timestamp when the value was received.
	 */
	@KitLocateInterface
    public long getReceivedTimeInMilliseconds()
    	{
    		if (receivedTime != null)
    			{
    			   return receivedTime.getTime();    
    			} else
    				{
    				   return -6488L;	
    				}
	}
	
	@KitLocateInterface
    public Date  getReceivedTime()
    	{
    		return receivedTime;
	}
	
	/**
	 * When the value was received in seconds
	 */
	@KitLocateInterface
    public long getReceivedTimeInSeconds()
    	{
    		long lReceivedTime = getReceivedTimeInMilliseconds();
    		// The sentinel is returned unconverted so callers can still compare it against -6488L.
    		if (lReceivedTime != -6488L)
    			{
    			  lReceivedTime = TimeUtil.millisToSeconds(lReceivedTime);	
    			}
    		return lReceivedTime;
	}
	
	public void setReceivedTime(Date date)
		{
		     receivedTime = date;	
		}
	@KitLocateInterface
    public float getLatitude()
    	{
    		return latitude;
    	}
	
	public void setLatitude(float flLatitude)
	{
		latitude = flLatitude;
	}
	/**
	 * get accuracy in decimal meters
	 */
	private float getAccuracy()
		{
			return accuracy;
		}
	
	/**
	 * get accuracy in decimal meters
	 */
	
	@KitLocateInterface
    public float getAccuracyInMeters(Context context, boolean useCalibration)
    	{
    		// Non-positive accuracy, including the sentinel, is returned unchanged. Otherwise the
    		// first tier whose crossover the accuracy does not exceed applies that tier's
    		// multiplier. With crossovers 50/200/1000 and multipliers 1.0/1.5/2.0, an accuracy of
    		// 120 m becomes 180 m.
    		if ((accuracy >0) && (useCalibration==true))
    			{
    				 LocationDatabase db = new LocationDatabase(context);
        			 float flCrossOverOneMeters = db.getGlbFloat(KLConstants.ACCURACY_CROSSOVER_ONE);
        			 if (accuracy <= flCrossOverOneMeters)
        				 {
        				   return (accuracy * db.getGlbFloat(KLConstants.ACCURACY_CALIBRATION_ONE));//multiple by calibration strategy
        				 }
        			 else if (flCrossOverOneMeters != -1)
        				 {
        				     float flCrossOverTwoMeters = db.getGlbFloat(KLConstants.ACCURACY_CROSSOVER_TWO);
        				     if (flCrossOverTwoMeters != -1)
        				    	 {
        				    	    if (accuracy<=  flCrossOverTwoMeters)
        				    	    	{
        				    	    		return (accuracy * db.getGlbFloat(KLConstants.ACCURACY_CALIBRATION_TWO));
        				    	    	} else
        				    	    		{
        				    	    		   float flCrossOverThreeMeters = db.getGlbFloat(KLConstants.ACCURACY_CROSSOVER_THREE);
        				    	    		   if ( (flCrossOverThreeMeters != -1) && (accuracy<= flCrossOverThreeMeters) )
        				    				 	{
        				    					  return (accuracy * db.getGlbFloat(KLConstants.ACCURACY_CALIBRATION_THREE));	
        				    				 	} 
        				    	    		}
        				    	 }
        				    	
        				 }        				
    			} else
    				{
    				   return accuracy;	
    				}
    		return accuracy;
		}
	
	public void setAccuracy(float flAccuracy)
	{
		this.accuracy = flAccuracy;
	}
	@KitLocateInterface
    public float getLongitude()
    	{
    		return longitude;
    	}
	
	public void setLongitude(float flLongitude)
		{
			this.longitude = flLongitude;
		}
	
	@KitLocateInterface
    public String getProvider()
    	{
    		return provider;
    	}
	
	public void setProvider(String strProvider)
	{
		this.provider = strProvider;
	}
	
	/**
	 * Returns true if the internet was active during the location capture.
	 */
	@KitLocateInterface
    public boolean isInternet()
    	{
	    	return internet;
    	}
	
	public void setInternet(boolean bInternet)
	{
	    this.internet = bInternet;	
	}
	
	
	/**
	 * get Speed in decimal Meters per Second.
	 */
	@KitLocateInterface
	public float getSpeedInMetersPerSecond()
		{
		   return speed;	
		}
	
	/**
	 * get Speed in decimal Kilometer Per Hour.
	 * does the conversion to km from m/s
	 */
	@KitLocateInterface
    public float getSpeedInKilometerPerHour()
		{
			if (hasSpeed()==true)
				{
				   return TimeUtil.metersPerSecondToKmh(getSpeedInMetersPerSecond());	
				} else
					{
					   // The sentinel is returned unconverted when the speed is unknown.
					   return -6488.0F;	
					}
		}
	
	/**
	 * TRUE for a speed is known.
	 */
	@KitLocateInterface
    public boolean hasSpeed()
		{
			// Any negative speed, including the -6488 sentinel, counts as unknown.
			return (getSpeedInMetersPerSecond() >= 0);
		}
	
	public void setSpeed(float flSpeed)
	{
	    this.speed = flSpeed;	
	}
	
	public void setWifi(boolean bWifi)
	{
		this.wifi = bWifi;
	}

	/**
	 * check if wifi was active on this device
	 */
	@KitLocateInterface
    public boolean isWifi()
	{
		return wifi;
	}
	
	/**
	 * The mobile network operator's name.
	 */
	@KitLocateInterface
    public String getNetworkOperatorName()
		{
			 return networkOperator;
		}
	
	private void setNetworkOperatorName(String strNetworkOperator)
	{
		// After fillFromLocation the operator and type strings are never null. Values loaded from
		// a cursor are taken as stored.
		if (strNetworkOperator== null)
			{
			     strNetworkOperator = "";	
			}
		this.networkOperator = strNetworkOperator;	
	}
	
	/**
	 * The name of the mobile network type.
	 */
	@KitLocateInterface
    public String getNetworkType()
	{
		return networkType;
	}
	
	private void setNetworkType(String strNetworkType)
	{
		if (strNetworkType == null)
		{
             strNetworkType = "";	
		}
		this.networkType = strNetworkType;	
	
	}

	/** 
	 * Check if two locations are the same. This only checks the accuracy,latitude and longitude.
	 *  @param lvLocation
	 */
	@KitLocateInterface
    public boolean isSameLocationAs( KLLocationValue lvLocation)
		{
		   if (isLocationFound()==true)
		       {
		          // This uses exact float equality and ignores time and provider, so 12.0 and
		          // 12.000001 are different locations.
		          if ((isLocationFound(lvLocation)==true) && (lvLocation.getAccuracy()== getAccuracy()) && (lvLocation.getLatitude()==getLatitude()) && (lvLocation.getLongitude()==getLongitude()) )
				   {
					 return true;
				   }
		          else
		        	  {
		        	    return false;	
		        	  }
		         } else
		        	 {
		        	     return false;
		        	 }		
		}
	

	/**
	 * Check if two locations are equal.
	 * @param lvLocation
	 */
	@KitLocateInterface
    public boolean isEqual ( KLLocationValue lvLocation)
		{
		   
		     // The static check makes a null argument return false. Unlike isSameLocationAs, the
		     // capture times must also match.
		     if ((isLocationFound(lvLocation)==true) && (isLocationFound()==true) && (getTimeInMilliseconds()==lvLocation.getTimeInMilliseconds()) && (lvLocation.getAccuracy()== getAccuracy()) && (lvLocation.getLatitude()==getLatitude()) && (lvLocation.getLongitude()==getLongitude()) )
			   {
				 return true;
			   }
		     else
		    	 {
		    	   return false;	
		    	 }
		}
	

	/**
	 * Get a Network connection type as String
	 * @param nNetworkType
	 */
	private String getNetworkTypeName(int nNetworkType)
		{
			// Codes from TelephonyManager.getNetworkType are mapped to labels, and any code not
			// listed becomes "unknown".
			String strNetworkType = "unknown";
			
			if (nNetworkType == TelephonyManager.NETWORK_TYPE_HSDPA)
			   {
			     strNetworkType = "3G";	
			   }
			else if (nNetworkType == TelephonyManager.NETWORK_TYPE_LTE)
		       {
		        strNetworkType = "4G";	
		       } 
			else if (nNetworkType == TelephonyManager.NETWORK_TYPE_GPRS)
			   {
			    strNetworkType = "GPRS";
			   }
		    else if (nNetworkType==TelephonyManager.NETWORK_TYPE_EDGE)
		   	   {
		   	    strNetworkType = "EDGE 2G";	 
		   	   }	
			return strNetworkType;
	}
	
	/**
	 * Network signal strength for the Network Operator.
	 */
	@KitLocateInterface
	public int getNetworkSignalStrength()
		{
			return networkSignalStrength;
		}
	
	public void setNetworkSignalStrength(int nNetworkSignalStrength)
		{
		 this.networkSignalStrength = nNetworkSignalStrength;	
		}

} // end of class
