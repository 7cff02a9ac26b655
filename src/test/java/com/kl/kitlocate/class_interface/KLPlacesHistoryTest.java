package com.kl.kitlocate.class_interface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.kl.kitlocate.interfaces.KLGeneralUtilities;
import com.kl.kitlocate.interfaces.KLLocation;
import com.kl.kitlocate.shared.KLConstants;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URI;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.ServerStandIn;
import unnamed.LocationDatabase;
import unnamed.TestHost;

@RunWith(RobolectricTestRunner.class)
public class KLPlacesHistoryTest {

	private TestHost host;

	/** The app's callback object. */
	public static class Callback {
		public final List<KLPlacesHistory> results = new CopyOnWriteArrayList<KLPlacesHistory>();

		public void gotPlacesHistory(Context context, KLPlacesHistory history) {
			results.add(history);
		}
	}

	@Before
	public void setUp() throws Exception {
		host = new TestHost();
		// As the server may set it: the cycle asks for a new location, no master/slave round
		host.server.setGlobal(KLConstants.QUICK_LOCATION_ENABLED, "false");
		host.server.setGlobal(KLConstants.RESCUE_ENABLED, "false");
		assertEquals("SUCCESS 0", host.init(true));
		KLLocation.registerPeriodicLocation(host.app);
		final LocationDatabase settings = new LocationDatabase(host.app);
		assertTrue(TestHost.await(() -> settings.getEnumSetting(KLConstants.PERIODIC_FEATURE).getValue(), 5000));
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/**
	 * Counts the user's statistics events whose Type field is the string 50; events with no Type
	 * are not counted.
	 */
	private int locationsAtServer(String user) {
		int count = 0;
		for (JSONObject event : host.server.getStatistics(user)) {
			count += "50".equals(event.optString("Type")) ? 1 : 0;
		}
		return count;
	}

	@Test
	public void placesComeFromTheLocationsTheServerReceived() throws Exception {
		final String user = host.server.getUserIds().get(0);
		// The window opens a minute before the cycle and closes a minute after the upload is seen,
		// so the uploaded location falls inside it.
		Date start = new Date(System.currentTimeMillis() - 60000);
		assertTrue(host.runLocationCycle(32.1, 34.8));
		KLGeneralUtilities.sendDataToServer(host.app);
		assertTrue(TestHost.await(() -> locationsAtServer(user) > 0, 40000));
		Date end = new Date(System.currentTimeMillis() + 60000);

		// With one check, zero seconds, a 50 m radius and factor 1, the single uploaded fix at
		// 32.1,34.8 must yield exactly one place at those coordinates.
		KLPlacesHistory history = new KLPlacesHistory(start, end).setMinChecks(1).setMinSeconds(0).setPlaceRadius(50).setAccuracyFactor(1);
		// getPlaces(Context) hands back the same object, now filled in, not a new one.
		assertSame(history, history.getPlaces(host.app));
		assertEquals(KLPlacesHistory.PlacesStatus.SUCCESS, history.getStatus());
		assertEquals(1, history.getPlaces().size());
		assertEquals(32.1f, history.getPlaces().get(0).getLatitude(), 0.0001f);
		assertEquals(34.8f, history.getPlaces().get(0).getLongitude(), 0.0001f);
		// The server applies the request's own parameters
		history = new KLPlacesHistory(start, end).setMinChecks(10).setMinSeconds(0).getPlaces(host.app);
		assertEquals(KLPlacesHistory.PlacesStatus.SUCCESS, history.getStatus());
		// Ten checks cannot be met by one cycle's upload, so the query still succeeds but finds no
		// places.
		assertEquals(0, history.getPlaces().size());

		// A server that does not know the user (restarted at the same address): FAILED, to the callback
		host.server.stop();
		// The port is taken from the old base URL, so the SDK, still pointed at that address,
		// reaches the new empty server.
		ServerStandIn restarted = ServerStandIn.start(URI.create(host.server.getBaseUrl()).getPort());
		try {
			final Callback callback = new Callback();
			new KLPlacesHistory(start, end).getPlaces(host.app, callback);
			// The callback form delivers later, so the test polls for up to 10 s.
			assertTrue(TestHost.await(() -> !callback.results.isEmpty(), 10000));
			assertEquals(KLPlacesHistory.PlacesStatus.FAILED, callback.results.get(0).getStatus());
		} finally {
			// Stopped in finally so the port is freed even when an assertion fails.
			restarted.stop();
		}
	}
}
