package com.kl.kitlocate.example;

import android.app.Activity;
import android.os.Bundle;

import com.kl.kitlocate.class_interface.KLGeofence;
import com.kl.kitlocate.interfaces.KLApplication;
import com.kl.kitlocate.interfaces.KLLocation;
import com.kl.kitlocate.interfaces.KitLocate;

/**
 * The example app's one Activity: starts the SDK with the developer key it is given, adds a
 * geofence and asks for periodic locations and geofence events, which reach ExampleReceiver.
 */
public class ExampleActivity extends Activity {

	/** Intent extra with the developer key (a real app would have its key as a constant). */
	public static final String EXTRA_KEY = "key";
	/** Centre and radius (m) of the example's geofence. */
	public static final float HOME_LATITUDE = 32.0800f;
	public static final float HOME_LONGITUDE = 34.7800f;
	public static final float HOME_RADIUS = 200f;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		KLLocation.addGeofence(this, HOME_LATITUDE, HOME_LONGITUDE, HOME_RADIUS, KLGeofence.Type.IN, "home");
		KLLocation.setPeriodicMinimumTimeInterval(this, 1);
		KLLocation.registerPeriodicLocation(this);
		KLLocation.registerGeofencing(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		KLApplication.onActivityStart(this);
		KitLocate.initKitLocate(this, getIntent().getStringExtra(EXTRA_KEY));
	}

	@Override
	protected void onStop() {
		KLApplication.onActivityStop(this);
		super.onStop();
	}
}
