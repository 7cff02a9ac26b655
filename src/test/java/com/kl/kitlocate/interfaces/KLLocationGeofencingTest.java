/*
 * Tests geofence event delivery with three geofences on one spot: one verified on entry over time,
 * one entering at once and one leaving at once. Location cycles move between 32.2 and the geofence
 * at 32.1. Each event reaches the app as a line made of the event type and the geofence's primary
 * ID in host.received. After unregistering, a further cycle inside must produce nothing new.
 */
package com.kl.kitlocate.interfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.kl.kitlocate.class_interface.KLGeofence;
import com.kl.kitlocate.shared.KLConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import unnamed.LocationDatabase;
import unnamed.TestHost;

@RunWith(RobolectricTestRunner.class)
public class KLLocationGeofencingTest {

	private TestHost host;

	@Before
	public void setUp() throws Exception {
		host = new TestHost();
		// As the server may set it: each cycle asks for a new location, no master/slave round
		host.server.setGlobal(KLConstants.QUICK_LOCATION_ENABLED, "false");
		host.server.setGlobal(KLConstants.RESCUE_ENABLED, "false");
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void enteringAndLeavingReachTheAppAfterVerificationUntilUnregistered() throws Exception {
		assertEquals("SUCCESS 0", host.init(true));
		// All on one spot with the default radius: entering is verified 2 x 12 s less the 15 s
		// jump window after the first reading inside, or at once; leaving at once
		KLGeofence verified = new KLGeofence(32.1f, 34.8f, KLGeofence.Type.IN).setInVerificationCounter(2).setInVerificationTime(12).setOutVerificationCounter(0);
		KLGeofence direct = new KLGeofence(32.1f, 34.8f, KLGeofence.Type.IN).setInVerificationCounter(0).setOutVerificationCounter(0);
		KLGeofence leaving = new KLGeofence(32.1f, 34.8f, KLGeofence.Type.OUT).setInVerificationCounter(0).setOutVerificationCounter(0);
		assertTrue(KLLocation.addGeofence(host.app, new ArrayList<KLGeofence>(Arrays.asList(verified, direct, leaving))));
		KLLocation.registerGeofencing(host.app);
		final LocationDatabase settings = new LocationDatabase(host.app);
		// Registration may be stored after the call returns, so the test waits for the flag before
		// it runs any cycle.
		assertTrue(TestHost.await(() -> settings.getEnumSetting(KLConstants.GEOFENCE_STATE).getValue(), 5000));

		// Start outside, about 11 km north, then move in; the direct geofence fires IN from that
		// first reading inside.
		assertTrue(host.runLocationCycle(32.2, 34.8));
		assertTrue(host.runLocationCycle(32.1, 34.8));
		// By the setup comment, verification ends 2 x 12 - 15 = 9 s after the first reading
		// inside, so the deadline is taken just after that reading.
		final long verifiedAt = System.currentTimeMillis() + 9000;
		assertEquals("IN " + direct.getIDPrimary(), host.awaitReceived("IN"));
		assertTrue(host.runLocationCycle(32.1, 34.8));
		// A second cycle inside, before the 9 s are up, must not yet deliver the verified IN.
		assertFalse(receives("IN " + verified.getIDPrimary()));
		// The result is ignored, because this call only waits out the 9 s.
		TestHost.await(() -> System.currentTimeMillis() >= verifiedAt, 15000);
		assertTrue(host.runLocationCycle(32.1, 34.8));
		assertTrue(receives("IN " + verified.getIDPrimary()));

		// Back outside, the OUT geofence, which has no out verification, fires at once.
		assertTrue(host.runLocationCycle(32.2, 34.8));
		assertEquals("OUT " + leaving.getIDPrimary(), host.awaitReceived("OUT"));

		KLLocation.unregisterGeofencing(host.app);
		assertTrue(TestHost.await(() -> !settings.getEnumSetting(KLConstants.GEOFENCE_STATE).getValue(), 5000));
		// The count is taken before the last cycle so that any new line can be seen; the 2 s await
		// must time out.
		int count = host.received.size();
		assertTrue(host.runLocationCycle(32.1, 34.8));
		assertFalse(TestHost.await(() -> host.received.size() > count, 2000));
	}

	/** Whether the app gets this line within 2 s. */
	private boolean receives(final String line) throws Exception {
		return TestHost.await(() -> host.received.contains(line), 2000);
	}
}
