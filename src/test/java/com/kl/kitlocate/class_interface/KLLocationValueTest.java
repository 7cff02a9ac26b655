package com.kl.kitlocate.class_interface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.location.LocationManager;

import com.kl.kitlocate.interfaces.KLLocation;
import com.kl.kitlocate.location.interfaces.KLLocationFoundInterface;
import com.kl.kitlocate.shared.KLConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

import unnamed.LocationDatabase;
import unnamed.TestHost;

@RunWith(RobolectricTestRunner.class)
public class KLLocationValueTest {

	private TestHost host;

	@Before
	public void setUp() throws Exception {
		host = new TestHost();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void latestAndLastKnownAreTheLastLocationOfTheService() throws Exception {
		host.server.setGlobal(KLConstants.QUICK_LOCATION_ENABLED, "false");
		host.server.setGlobal(KLConstants.RESCUE_ENABLED, "false");
		// init must report SUCCESS 0, and since no cycle has run yet there is no last-known
		// location, hence the null.
		assertEquals("SUCCESS 0", host.init(true));
		assertNull(KLLocationValue.getLastKnownLocation(host.app, false));
		KLLocation.registerPeriodicLocation(host.app);
		final LocationDatabase settings = new LocationDatabase(host.app);
		// Registration may be stored after the call returns, so the test polls the periodic
		// feature flag for up to 5 s before running a cycle.
		assertTrue(TestHost.await(() -> settings.getEnumSetting(KLConstants.PERIODIC_FEATURE).getValue(), 5000));
		assertTrue(host.runLocationCycle(31.9, 35.0));

		KLLocationValue latest = KLLocationValue.getLatestLocation(host.app, false);
		assertEquals(31.9f, latest.getLatitude(), 0f);
		assertEquals(35.0f, latest.getLongitude(), 0f);
		assertEquals(LocationManager.NETWORK_PROVIDER, latest.getProvider());
		float accuracy = latest.getAccuracyInMeters(host.app, false);
		// The accuracy is only bounded to the range from 20 m up to but not including 30 m, not
		// matched exactly.
		assertTrue(accuracy >= 20f && accuracy < 30f);
		assertTrue(latest.getLocationAgeInMilliseconds() < 60000);
		// After the cycle, getLastKnownLocation and the one-argument constructor must both give
		// the same value as getLatestLocation.
		assertTrue(latest.isEqual(KLLocationValue.getLastKnownLocation(host.app, false)));
		assertTrue(latest.isEqual(new KLLocationValue(host.app)));
	}

	@Test
	public void stubLocationIsDeliveredUntilCleared() throws Exception {
		Location stub = new Location(LocationManager.GPS_PROVIDER);
		stub.setLatitude(40.7);
		stub.setLongitude(-74.0);
		stub.setAccuracy(15f);
		// Only while the server allows stubs
		assertNull(KLLocation.setStubLocation(host.app, new KLLocationValue(host.app, stub)));
		host.server.setGlobal(KLConstants.STUB_LOCATION_ENABLED, "true");
		assertEquals("SUCCESS 0", host.init(false));
		// Once stubs are allowed, setStubLocation returns a Future; get() blocks until the stub is
		// stored, so the next single request sees it.
		Future<Void> stored = KLLocation.setStubLocation(host.app, new KLLocationValue(host.app, stub));
		assertNotNull(stored);
		stored.get();

		// The request delivers the stub's coordinates rather than the 32.1,34.8 that the helper
		// feeds; after clearing, the fed network fix is what comes back.
		assertEquals("FOUND 40.7,-74.0", singleLocation());
		KLLocation.clearStubLocation(host.app).get();
		assertEquals("FOUND 32.1,34.8", singleLocation());
	}

	/** Runs a single location request, feeding a provider's location, and returns what it delivered. */
	private String singleLocation() throws Exception {
		// The list is synchronized because the callback and the polling lambda can run on
		// different threads.
		final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
		KLLocation.startSingleLocation(host.app, new KLLocationFoundInterface() {
			@Override
			public void foundLocation(KLLocationValue value) {
				calls.add("FOUND " + value.getLatitude() + "," + value.getLongitude());
			}

			@Override
			public void noLocationFound() {
				calls.add("NONE");
			}
		});
		// Each poll advances the clock and feeds one network fix, for up to 20 s, until a callback
		// arrives; only the first result, FOUND or NONE, is returned.
		assertTrue(TestHost.await(() -> {
			// a second of system time between fixes: the request's time barrier
			ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
			TestHost.feedLocation(LocationManager.NETWORK_PROVIDER, 32.1, 34.8, 20f);
			return !calls.isEmpty();
		}, 20000));
		return calls.get(0);
	}
}
