package com.kl.kitlocate.notification;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.kl.kitlocate.KitLocateInterface;

import unnamed.AppUtils;

/**
 * Builder whose setters only store values; nothing is shown until send() passes every field to
 * AppUtils.showNotification. Each setter returns this so calls can be chained.
 */
@KitLocateInterface
public class KLLocalNotification {
	
	// context
	private Context context;
	
	// optional settings
	private String tickerText = null;
	private String contentTitle = null;
	private String contentText = null;
	private String subText = null;
	private Intent contentIntent = null;
	private Bitmap largeIcon = null;
	private boolean defaultSound = true;
	private boolean vibrate = false;
	private Uri sound = null;
	/**
	 * Default id 100 is what cancel(Context) removes, so a notification sent without
	 * setNotificationID can be cancelled without knowing its id.
	 */
	private int notificationId = 100;
	private boolean lightScreen = false;
	/**
	 * Used only while lightScreen is true. setLightScreen(boolean) keeps the current duration,
	 * which starts at 5000 ms.
	 */
	private long lightScreenTime = 5000;
	private long delayTime = 0;
	private boolean monitorOpen = false;
	private int smallIconId;
	
	/**
	 * Sets the small icon id
	 * 
	 * @param smallIconID
	 * @return the KLLocalNotification instance (builder pattern)
	 */
	@KitLocateInterface
	public KLLocalNotification setSmallIconID(int smallIconID) {
		this.smallIconId = smallIconID;
		return this;
	}

	/**
	 * Sets the sub text
	 * 
	 * @param subText
	 * @return the KLLocalNotification instance (builder pattern)
	 */
	@KitLocateInterface
	public KLLocalNotification setSubText(String subText) {
		this.subText = subText;
		return this;
	}
	
	/**
	 * Sets the ticker text
	 * 
	 * @param tickerText
	 * @return the KLLocalNotification instance (builder pattern)
	 */
	@KitLocateInterface
	public KLLocalNotification setTickerText(String tickerText) {
		this.tickerText = tickerText;
		return this;
	}
	
	/**
	 * Sets the content title
	 * 
	 * @param contentTitle
	 * @return the KLLocalNotification instance (builder pattern)
	 */
	@KitLocateInterface
	public KLLocalNotification setContentTitle(String contentTitle) {
		this.contentTitle = contentTitle;
		return this;
	}
	
	/**
	 * Sets the content text
	 * 
	 * @param contentText
	 * @return the KLLocalNotification instance (builder pattern)
	 */
	@KitLocateInterface
	public KLLocalNotification setContentText(String contentText) {
		this.contentText = contentText;
		return this;
	}

	/**
	 * Sets the content intent of the notification
	 * 
	 * @param contentIntent
	 * @return the KLLocalNotification instance (builder pattern)
	 */
	@KitLocateInterface
	public KLLocalNotification setContentIntent(Intent contentIntent) {
		this.contentIntent = contentIntent;
		return this;
	}
	
	/**
	 * Sets the large icon
	 * 
	 * @param largeIcon
	 * @return the KLLocalNotification instance (builder pattern)
	 */
	@KitLocateInterface
	public KLLocalNotification setLargeIcon(Bitmap largeIcon) {
		this.largeIcon = largeIcon;
		return this;
	}
	
	/**
	 * Sets the large icon
	 * 
	 * @param Resource
	 * @return the KLLocalNotification instance (builder pattern)
	 */
	@KitLocateInterface
	public KLLocalNotification setLargeIcon(int Resource) {
		// Reads resources through the context given to the constructor, so that context must not
		// be null here. If the resource cannot be decoded, decodeResource yields null and the
		// large icon is cleared.
		this.largeIcon = BitmapFactory.decodeResource(this.context.getResources(), Resource);
		return this;
	}
	
	/**
	 * Sets whether or not to use the default sound
	 * 
	 * @param defaultSound
	 * @return the KLLocalNotification instance (builder pattern)
	 */
	@KitLocateInterface
	public KLLocalNotification setDefaultSound(boolean defaultSound) {
		this.defaultSound = defaultSound;
		return this;
	}
	
	/**
	 * Sets whether or not to vibrate
	 * 
	 * @param vibrate
	 * @return the KLLocalNotification instance (builder pattern)
	 */
	@KitLocateInterface
	public KLLocalNotification setVibrate(boolean vibrate) {
		this.vibrate = vibrate;
		return this;
	}

	/**
	 * Sets the sound
	 * 
	 * @param sound
	 * @return the KLLocalNotification instance (builder pattern)
	 */
	@KitLocateInterface
	public KLLocalNotification setSound(Uri sound) {
		this.sound = sound;
		return this;
	}
	
	/**
	 * Sets the sound
	 * 
	 * @param soundName
	 * @return the KLLocalNotification instance (builder pattern)
	 */
	@KitLocateInterface
	public KLLocalNotification setSound(String soundName) {
		if (this.context != null && soundName != null)
			this.sound = Uri.parse("android.resource://" + this.context.getPackageName() + "/" + soundName);
		return this;	
	}

	/**
	 * Sets the notification id
	 * 
	 * @param notificationID
	 * @return the KLLocalNotification instance (builder pattern)
	 */
	@KitLocateInterface
	public KLLocalNotification setNotificationID(int notificationID) {
		this.notificationId = notificationID;
		return this;
	}

	/**
	 * Sets whether or not to light the screen when showing the notification
	 * 
	 * @param lightScreen
	 * @return the KLLocalNotification instance (builder pattern)
	 */
	@KitLocateInterface
	public KLLocalNotification setLightScreen(boolean lightScreen) {
		this.lightScreen = lightScreen;
		return this;
	}
	
	/**
	 * Sets whether or not to light the screen when showing the notification
	 * 
	 * @param lightScreenTimeInMilliseconds
	 * @return the KLLocalNotification instance (builder pattern)
	 */
	@KitLocateInterface
	public KLLocalNotification setLightScreen(long lightScreenTimeInMilliseconds) {
		// A positive value turns lighting on for that long, e.g. 3000 lights the screen for 3000
		// ms. Zero or a negative value turns it off and keeps the previous duration.
		if (lightScreenTimeInMilliseconds > 0) {
			this.lightScreen = true;
			this.lightScreenTime = lightScreenTimeInMilliseconds;
		}
		else
			this.lightScreen = false;
		return this;
	}
	
	/**
	 * Sets the delay time before showing the notification
	 * 
	 * @param delayTimeInMilliseconds
	 * @return the KLLocalNotification instance (builder pattern)
	 */
	@KitLocateInterface
	public KLLocalNotification setDelayTime(long delayTimeInMilliseconds) {
		// The value is stored unchecked; the default 0 means no delay.
		this.delayTime = delayTimeInMilliseconds;
		return this;
	}
	
	/**
	 * Sets the monitor open flag
	 * 
	 * @param monitorOpen
	 * @return the KLLocalNotification instance (builder pattern)
	 */
	@KitLocateInterface
	public KLLocalNotification setMonitorOpen(boolean monitorOpen) {
		this.monitorOpen = monitorOpen;
		return this;
	}
	
	@KitLocateInterface
	public KLLocalNotification(Context context, String Message, int SmallIconID) {
		this.context = context;
		// The message becomes the content text, and a later setContentText replaces it.
		this.contentText = Message;
		this.smallIconId = SmallIconID;
	}
	
	/**
	 * Creates and sends the notification
	 * 
	 * @return whether the notification was sent
	 */
	@KitLocateInterface
	public boolean send() {
		// The return value comes straight from AppUtils.showNotification.
		return AppUtils.showNotification(context, tickerText, contentTitle, contentText, contentIntent, 
										 smallIconId,largeIcon, vibrate, defaultSound, sound, 
										 notificationId, lightScreen, lightScreenTime, delayTime, 
										 monitorOpen, subText);
	}
	
	/**
	 * Cancels a notification
	 * 
	 * @param nNotificationID
	 */
	@KitLocateInterface
	public static void cancel(Context context, int nNotificationID) {
		((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(nNotificationID);
	}
	
	/**
	 * Cancels the notification with the default notification id of 100
	 */
	@KitLocateInterface
	public static void cancel(Context context) {
		// Must stay equal to the default notificationId field value.
		cancel(context, 100);
	}
}
