/*
 * Robolectric tests of single and ongoing location requests, judged by the callbacks they produce.
 * Each test gets a new TestHost, which grants permissions and records the app receiver's reports
 * in host.received. Listener records listener callbacks as lines such as "FOUND 32.1,34.8 20.0" or
 * "NONE". TestHost.await pumps the main looper between polls, so every wait also lets the requests
 * run.
 */
package com.kl.kitlocate.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;

import com.kl.kitlocate.class_interface.KLLocationValue;
import com.kl.kitlocate.interfaces.KLLocation;
import com.kl.kitlocate.location.interfaces.KLLocationFoundInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import unnamed.TestHost;

@RunWith(RobolectricTestRunner.class)
public class KLRequestedLocationTest {

	private TestHost host;
	/**
	 * JUnit builds a new test instance for every test, so each test starts with an empty list.
	 */
	private final Listener listener = new Listener();

	@Before
	public void setUp() throws Exception {
		host = new TestHost();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void singleLocationDeliversTheFedLocationOnce() throws Exception {
		KLLocation.startSingleLocation(host.app, listener);
		feedUntil(listener.calls, "FOUND 32.1,34.8 20.0", 32.1, 34.8, 20f);
		// A condition that is never true just pumps the looper for a second, giving a second
		// delivery time to show up before the list must hold exactly one line.
		TestHost.await(() -> false, 1000);
		assertEquals(Collections.singletonList("FOUND 32.1,34.8 20.0"), listener.calls);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void singleLocationWithoutListenerReachesTheReceiver() throws Exception {
		// Without a listener the fix reaches the receiver as "SINGLE lat,lng", with no accuracy in
		// the line.
		KLLocation.startSingleLocation(host.app);
		feedUntil(host.received, "SINGLE 31.5,35.2", 31.5, 35.2, 30f);
	}

	@Test
	public void timeoutWithoutLocationGivesNoLocationFound() throws Exception {
		KLLocation.startSingleLocation(host.app, listener);
		feedUntil(listener.calls, "FOUND 32.1,34.8 20.0", 32.1, 34.8, 20f);
		// the first request has stopped listening
		final LocationManager manager = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
		assertTrue(TestHost.await(() -> shadowOf(manager).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty(), 10000));
		// Nothing is fed to this request, so only its 500 ms timeout can end it, adding "NONE" as
		// the second line.
		KLRequestedLocation.getNewSingleLocation(host.app).setObjectCallBack(listener).setTimeOutInMilliseconds(500).start();
		assertTrue(TestHost.await(() -> listener.calls.size() > 1, 10000));
		assertEquals("NONE", listener.calls.get(1));
	}

	@Test
	public void stopEndsARunningRequest() throws Exception {
		// A 60 s timeout cannot run out within the 10 s wait below, so only the stop can bring the
		// callback.
		KLRequestedLocation request = KLRequestedLocation.getNewSingleLocation(host.app).setObjectCallBack(listener).setTimeOutInMilliseconds(60000).start();
		assertTrue(request.isRunning());
		KLLocation.stopSingleLocation(host.app);
		assertTrue(TestHost.await(() -> listener.calls.size() > 0, 10000));
		assertFalse(request.isRunning());
		// A fix fed after the stop must not be delivered, so the list stays exactly "NONE".
		TestHost.feedLocation(LocationManager.NETWORK_PROVIDER, 32.1, 34.8, 20f);
		TestHost.await(() -> false, 500);
		assertEquals(Collections.singletonList("NONE"), listener.calls);
	}

	@Test
	public void stopAllSingleLocationReturnsWhileTheStoppedRequestFinishes() throws Exception {
		KLRequestedLocation.getNewSingleLocation(host.app).setObjectCallBack(listener).setTimeOutInMilliseconds(60000).start();
		// The app stops all single requests until none is left, while the stopped one finishes
		Thread stopper = new Thread(() -> {
			// Spins while the call returns true. The join passes only if the call turns false
			// while the stopped request finishes, and the daemon flag keeps a stuck loop from
			// holding the JVM open.
			while (KLRequestedLocation.stopAllSingleLocation()) {
			}
		});
		stopper.setDaemon(true);
		stopper.start();
		stopper.join(10000);
		assertFalse(stopper.isAlive());
		assertTrue(TestHost.await(() -> listener.calls.size() > 0, 10000));
		assertEquals(Collections.singletonList("NONE"), listener.calls);
	}

	@Test
	public void ongoingDeliversUntilStoppedAndAgainAfterARestart() throws Exception {
		host.init(false);
		// Gives the ongoing request a 500 ms timeout before it starts.
		KLRequestedLocation.getOnGoingLocation(host.app).setTimeOutInMilliseconds(500);
		KLLocation.startForegroundOnGoingLocation(host.app, listener);
		feedUntil(listener.calls, "FOUND 32.1,34.8 20.0", 32.1, 34.8, 20f);
		// A second, different fix shows the request keeps delivering after the first.
		feedUntil(listener.calls, "FOUND 32.2,34.9 20.0", 32.2, 34.9, 20f);

		KLLocation.stopForegroundOnGoingLocation(host.app);
		assertTrue(TestHost.await(() -> listener.calls.contains("NONE"), 10000));
		int calls = listener.calls.size();
		TestHost.feedLocation(LocationManager.NETWORK_PROVIDER, 32.3, 34.7, 20f);
		// Pumps for three timeout lengths with a fix fed; the count must not grow after the stop.
		TestHost.await(() -> false, 1500);
		assertEquals(calls, listener.calls.size());

		KLLocation.startForegroundOnGoingLocation(host.app, listener);
		feedUntil(listener.calls, "FOUND 31.5,35.2 30.0", 31.5, 35.2, 30f);
		// Ends the restarted request so it does not outlive the test.
		KLRequestedLocation.getOnGoingLocation(host.app).stop();
	}

	@Test
	public void ongoingWithoutListenerReportsToTheReceiverAsForeground() throws Exception {
		host.init(false);
		KLRequestedLocation.getOnGoingLocation(host.app).setTimeOutInMilliseconds(500);
		// With a null listener the fixes go to the receiver as "FOREGROUND lat,lng" lines.
		KLLocation.startForegroundOnGoingLocation(host.app, null);
		feedUntil(host.received, "FOREGROUND 32.1,34.8", 32.1, 34.8, 20f);
		KLLocation.stopForegroundOnGoingLocation(host.app);
		// The stop's report reaches the receiver as this fixed coordinate pair.
		assertTrue(TestHost.await(() -> host.received.contains("FOREGROUND -6488.0,-6488.0"), 10000));
		assertFalse(host.received.toString().contains("SINGLE"));
	}

	/** Feeds the location, a second of system time apart (the requests' time barrier), until the line is in the list. */
	private void feedUntil(final List<String> calls, final String line, final double lat, final double lng, final float accuracy) throws Exception {
		// Each poll moves the shadow clock on by one second, feeds one fix and checks the list.
		// Fixes keep coming until the line appears or 20 s pass.
		assertTrue(TestHost.await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
				TestHost.feedLocation(LocationManager.NETWORK_PROVIDER, lat, lng, accuracy);
				return calls.contains(line);
			}
		}, 20000));
	}

	/** Records each callback of a request. */
	private class Listener implements KLLocationFoundInterface {
		final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

		@Override
		public void foundLocation(KLLocationValue value) {
			// Accuracy is printed as a float, so 20f gives "20.0".
			calls.add("FOUND " + value.getLatitude() + "," + value.getLongitude() + " " + value.getAccuracyInMeters(host.app, false));
		}

		@Override
		public void noLocationFound() {
			calls.add("NONE");
		}
	}
}
