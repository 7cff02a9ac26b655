/*
 * Turns each SDK callback into one text line. Every override builds a fixed prefix plus details
 * and passes it to print, which appends the line to the shared got list and echoes it to standard
 * output. ExampleLauncher polls got by line prefix while holding the list's lock, so the leading
 * words of each line are what a run is checked against.
 */
package com.kl.kitlocate.example;

import android.content.Context;

import com.kl.kitlocate.class_interface.KLGeofence;
import com.kl.kitlocate.class_interface.KLKitLocateReceiver;
import com.kl.kitlocate.class_interface.KLLocationValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The example app's receiver: prints each callback the SDK sends and keeps the lines in got. */
public class ExampleReceiver extends KLKitLocateReceiver {

	/** The printed lines, in the order they came. */
	public static final List<String> got = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Adds the line before printing it, so a line shown on the console is already in got; the
	 * synchronized list keeps these adds from overlapping the launcher's locked scan.
	 */
	private static void print(String line) {
		got.add(line);
		System.out.println("receiver: " + line);
	}

	/**
	 * A null value prints as "null"; otherwise the latitude and longitude are joined by a comma.
	 */
	private static String describe(KLLocationValue lv) {
		return lv == null ? "null" : lv.getLatitude() + "," + lv.getLongitude();
	}

	/**
	 * Each geofence adds a leading space, its user id, '@' and its coordinates, such as "
	 * home@lat,lon". An empty list gives an empty string, so geofenceIn then prints just "geofence
	 * IN".
	 */
	private static String describe(ArrayList<KLGeofence> list) {
		StringBuilder text = new StringBuilder();
		for (KLGeofence geofence : list) {
			text.append(' ').append(geofence.getIDUser()).append('@').append(geofence.getLatitude()).append(',').append(geofence.getLongitude());
		}
		return text.toString();
	}

	@Override
	public void onSuccessInitKitLocate(Context ctx, int statuscode) {
		print("init SUCCESS " + statuscode);
	}

	@Override
	public void onFailInitKitLocate(Context ctx, int statuscode) {
		print("init FAILED " + statuscode);
	}

	@Override
	public void onChangeKitLocateUserID(Context ctx, String strNewID) {
		print("user id " + strNewID);
	}

	@Override
	public void onKitLocateAlert(Context ctx, String alert) {
		print("alert " + alert);
	}

	@Override
	public void gotPeriodicLocation(Context ctx, KLLocationValue lv) {
		print("periodic location " + describe(lv));
	}

	@Override
	public void gotSingleLocation(Context ctx, KLLocationValue lv) {
		print("single location " + describe(lv));
	}

	@Override
	public void gotForegroundLocation(Context ctx, KLLocationValue lv) {
		print("foreground location " + describe(lv));
	}

	@Override
	public void geofenceIn(Context ctx, ArrayList<KLGeofence> alGeofenceList) {
		print("geofence IN" + describe(alGeofenceList));
	}

	@Override
	public void geofenceOut(Context ctx, ArrayList<KLGeofence> alGeofenceList) {
		print("geofence OUT" + describe(alGeofenceList));
	}

	@Override
	public void geofenceInArm(Context ctx, ArrayList<KLGeofence> alGeofenceList) {
		print("geofence IN arm" + describe(alGeofenceList));
	}

	@Override
	public void geofenceOutArm(Context ctx, ArrayList<KLGeofence> alGeofenceList) {
		print("geofence OUT arm" + describe(alGeofenceList));
	}
}
