package com.kl.kitlocate.class_interface;

import com.kl.kitlocate.KitLocateInterface;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.TimeUtil;

/**
 * This implements a place object from KitLocate<br>
 * A place holds a lat / long on the map together with the time period in which it was visited.
 */
@KitLocateInterface
public class KLPlace
	{
		private float latitude;
		private float longitude;
		private Date dateStart;
		private Date dateEnd;
		private boolean valid;
		
		/**
		 * Returns true if details of place were loaded without errors
		 */
		@KitLocateInterface
		public boolean isValid()
			{
			  return valid;	
			}
		
		/**
		 * Latitude of the place
		 */
		@KitLocateInterface
		public float getLatitude()
			{
			    return latitude;
			}
		
		/**
		 * Longitude of the place
		 */
		@KitLocateInterface
		public float getLongitude()
			{
			    return longitude;
			}
		
		/**
		 * When the Place was first visited in the time window used for the search 
		 */
		@KitLocateInterface
		public Date getDateStart()
			{
			   return dateStart;	
			}
		
		/**
		 * When the Place was last visited in the time window used for the search 
		 */
		@KitLocateInterface
		public Date getDateEnd( )
			{
			    return dateEnd;
			}
		
		/**
		 * All four keys must be present and non-null. Otherwise nothing is read and valid stays
		 * false, with zero coordinates and null dates.
		 */
		public KLPlace(JSONObject jPlaceJSONObject)
			{
				try
				{
					if ((jPlaceJSONObject.isNull("Latitude")==false) && (jPlaceJSONObject.isNull("Longitude")==false) && (jPlaceJSONObject.isNull("TimeVisitedStart")==false) && (jPlaceJSONObject.isNull("TimeVisitedEnd")==false) )
						{
							latitude = (float) jPlaceJSONObject.getDouble("Latitude");
						    longitude = (float) jPlaceJSONObject.getDouble("Longitude");
						    dateStart = TimeUtil.parseDateCompact(jPlaceJSONObject.getString("TimeVisitedStart"));
						    dateEnd = TimeUtil.parseDateCompact(jPlaceJSONObject.getString("TimeVisitedEnd"));
						    // valid is set only after all four fields have been read.
						    this.valid = true;
						}
					
				} catch (JSONException e) 
					{
					  // Fields assigned before the JSONException keep their values, so callers
					  // must check isValid before using them.
					  this.valid = false;
					}
			}

	} //end of class
