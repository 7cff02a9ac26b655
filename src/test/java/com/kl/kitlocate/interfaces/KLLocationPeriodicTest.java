/*
 * Tests periodic location delivery. setUp turns off quick location and rescue, inits, registers
 * periodic location and waits for the stored flag. Each test then runs location cycles and reads
 * the PERIODIC lines from host.received. The tests check that a minimum interval spaces deliveries
 * and that the both-required flag holds back a far move until the interval ends. They also check
 * that distance alone delivers once the move is far enough, and that nothing comes after
 * unregistering.
 */
package com.kl.kitlocate.interfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.kl.kitlocate.shared.KLConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import unnamed.LocationDatabase;
import unnamed.TestHost;

@RunWith(RobolectricTestRunner.class)
public class KLLocationPeriodicTest {

	private TestHost host;
	private LocationDatabase settings;

	@Before
	public void setUp() throws Exception {
		host = new TestHost();
		// As the server may set it: each cycle asks for a new location, no master/slave round
		host.server.setGlobal(KLConstants.QUICK_LOCATION_ENABLED, "false");
		host.server.setGlobal(KLConstants.RESCUE_ENABLED, "false");
		assertEquals("SUCCESS 0", host.init(true));
		settings = new LocationDatabase(host.app);
		KLLocation.registerPeriodicLocation(host.app);
		awaitStored(() -> settings.getEnumSetting(KLConstants.PERIODIC_FEATURE).getValue());
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void registeringAloneGivesEachCyclesLocation() throws Exception {
		assertTrue(host.runLocationCycle(32.1, 34.8));
		assertTrue(host.runLocationCycle(32.2, 34.8));
		// With no interval or distance set, each cycle's fix is delivered, in order.
		assertEquals("[PERIODIC 32.1,34.8, PERIODIC 32.2,34.8]", periodic(2).toString());
	}

	@Test
	public void periodicLocationsComeSpacedByTheInterval() throws Exception {
		// The interval is given in seconds and stored in milliseconds, so 5 becomes 5000.
		KLLocation.setPeriodicMinimumTimeInterval(host.app, 5);
		awaitStored(() -> settings.getLongSetting(KLConstants.PERIODIC_MINIMUM_TIME) == 5000);

		assertTrue(host.runLocationCycle(32.1, 34.8));
		// The deadline is taken just after the first delivery; the second cycle falls inside the 5
		// s and adds nothing, while the third, after it, does.
		final long due = System.currentTimeMillis() + 5000;
		assertEquals("[PERIODIC 32.1,34.8]", periodic(1).toString());
		assertTrue(host.runLocationCycle(32.1, 34.8));
		assertEquals(1, periodic(2).size());
		TestHost.await(() -> System.currentTimeMillis() >= due, 10000);
		assertTrue(host.runLocationCycle(32.1, 34.8));
		assertEquals(2, periodic(2).size());

		// Both required: 1.1 km away, but the interval is not over
		KLLocation.setPeriodicMinimumDistance(host.app, 500);
		KLLocation.setPeriodicBothDistanceAndTimeRequired(host.app, true);
		awaitStored(() -> settings.getEnumSetting(KLConstants.PERIODIC_BOTH_REQUIRED).getValue()
				&& settings.getFloatSetting(KLConstants.PERIODIC_MINIMUM_DISTANCE) == 500f);
		// 0.01 degree north is about 1.1 km, above the 500 m minimum, yet with both required and
		// the interval not over, nothing is delivered.
		assertTrue(host.runLocationCycle(32.11, 34.8));
		assertEquals(2, periodic(3).size());
	}

	@Test
	public void distanceAloneGivesALocationAndNoneComeAfterUnregister() throws Exception {
		// A 600 s interval means that within this test only distance can trigger a delivery.
		KLLocation.setPeriodicMinimumTimeInterval(host.app, 600);
		KLLocation.setPeriodicMinimumDistance(host.app, 500);
		awaitStored(() -> settings.getFloatSetting(KLConstants.PERIODIC_MINIMUM_DISTANCE) == 500f
				&& settings.getLongSetting(KLConstants.PERIODIC_MINIMUM_TIME) == 600000);

		assertTrue(host.runLocationCycle(32.1, 34.8));
		assertEquals(1, periodic(1).size());
		// About 11 m, then 1.1 km away
		assertTrue(host.runLocationCycle(32.1001, 34.8));
		// About 11 m is under 500 m, so there is still only one delivery.
		assertEquals(1, periodic(2).size());
		assertTrue(host.runLocationCycle(32.11, 34.8));
		// 1.1 km passes the distance minimum, so a second delivery comes even though the interval
		// is far from over.
		assertEquals("[PERIODIC 32.1,34.8, PERIODIC 32.11,34.8]", periodic(2).toString());

		KLLocation.unregisterPeriodicLocation(host.app);
		awaitStored(() -> !settings.getEnumSetting(KLConstants.PERIODIC_FEATURE).getValue());
		// After unregistering, a cycle a further 1.1 km away gives nothing; periodic(3) waits the
		// full 2 s and still finds two.
		assertTrue(host.runLocationCycle(32.12, 34.8));
		assertEquals(2, periodic(3).size());
	}

	private void awaitStored(Callable<Boolean> stored) throws Exception {
		// Fails the test unless the stored value reads as expected within 5 s.
		assertTrue(TestHost.await(stored, 5000));
	}

	/** The periodic locations received, waiting up to 2 s for there to be count of them. */
	private List<String> periodic(final int count) throws Exception {
		final List<String> lines = new ArrayList<String>();
		// The list is rebuilt on each poll while holding host.received's lock, since other threads
		// can add to it; the wait's result is ignored, so callers assert on the count themselves.
		TestHost.await(() -> {
			lines.clear();
			synchronized (host.received) {
				for (String line : host.received) {
					if (line.startsWith("PERIODIC")) {
						lines.add(line);
					}
				}
			}
			return lines.size() >= count;
		}, 2000);
		return lines;
	}
}
