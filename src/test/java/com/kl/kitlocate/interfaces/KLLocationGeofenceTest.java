package com.kl.kitlocate.interfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.kl.kitlocate.class_interface.KLGeofence;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import unnamed.ServerCommunicator;
import unnamed.TestHost;

@RunWith(RobolectricTestRunner.class)
public class KLLocationGeofenceTest {

	private TestHost host;
	private Context app;

	@Before
	public void setUp() throws Exception {
		host = new TestHost();
		app = host.app;
	}

	@After
	public void tearDown() {
		host.stop();
	}

	@Test
	public void addedGeofencesComeBackFromTheLookupsAndDeletesRemoveOnlyWhatTheyName() {
		// Adds go through the coordinates-and-type overload, then with a user ID, then with a
		// radius as well, and later with a list; no init is needed for any of them.
		assertTrue(KLLocation.addGeofence(app, 32.1f, 34.8f, KLGeofence.Type.IN));
		assertTrue(KLLocation.addGeofence(app, 32.2f, 34.8f, KLGeofence.Type.OUT, "two"));
		assertTrue(KLLocation.addGeofence(app, 32.3f, 34.8f, 150f, KLGeofence.Type.IN, "three"));
		// Each setter returns the geofence, so the calls chain; save stores it directly, without
		// going through KLLocation.
		KLGeofence four = new KLGeofence(32.4f, 34.8f, 250f, KLGeofence.Type.OUT).setIDUser("four").setGroup("g").setInVerificationCounter(2);
		assertTrue(four.save(app));
		ArrayList<KLGeofence> list = new ArrayList<KLGeofence>(Arrays.asList(
				new KLGeofence(32.5f, 34.8f, KLGeofence.Type.IN).setIDUser("five"),
				new KLGeofence(32.6f, 34.8f, KLGeofence.Type.IN).setIDUser("six")));
		assertTrue(KLLocation.addGeofence(app, list));
		// Six in all: three single adds, one save, and two from the list.
		assertEquals(6, KLLocation.returnAllGeofences(app).size());

		KLGeofence three = KLLocation.returnGeofenceByUserID(app, "three");
		assertEquals(KLGeofence.Type.IN, three.getType());
		assertEquals(32.3f, three.getLatitude(), 0);
		// getPushRadiusInMeters takes the context and here returns the 150 m given on add.
		assertEquals(150f, three.getPushRadiusInMeters(app), 0);
		KLGeofence found = KLLocation.returnGeofenceByID(app, four.getIDPrimary());
		assertEquals("four", found.getIDUser());
		assertEquals("g", found.getGroup());
		assertEquals(2, found.getInVerificationCounter(app));
		assertEquals(250f, found.getPushRadiusInMeters(app), 0);

		// Three delete overloads are used, by user ID, by primary ID and by geofence object; each
		// removes one, which leaves three.
		assertTrue(KLLocation.deleteGeofence(app, "two"));
		assertTrue(KLLocation.deleteGeofence(app, four.getIDPrimary()));
		assertTrue(KLLocation.deleteGeofence(app, list.get(0)));
		assertNull(KLLocation.returnGeofenceByUserID(app, "two"));
		assertNull(KLLocation.returnGeofenceByID(app, four.getIDPrimary()));
		assertEquals(3, KLLocation.returnAllGeofences(app).size());
		assertNotNull(KLLocation.returnGeofenceByUserID(app, "six"));
		// deleteAllGeofences returns how many geofences it removed.
		assertEquals(3, KLLocation.deleteAllGeofences(app));
		assertEquals(0, KLLocation.returnAllGeofences(app).size());
	}

	@Test
	public void serverGeofencesArriveOnRegistrationAndStayApartFromTheAppsOwn() throws Exception {
		// The server geofence is queued before init, so it comes down with registration.
		host.server.addServerGeofence(null, "S-1", 1, 32.1, 34.8, 200f, "Office");
		assertTrue(KLLocation.addGeofence(app, 32.2f, 34.8f, KLGeofence.Type.IN, "mine"));
		assertEquals("SUCCESS 0", host.init(false));

		KLGeofence office = KLLocation.returnGeofenceByServerID(app, "S-1");
		assertTrue(office.isFromServer());
		assertEquals(KLGeofence.Type.IN, office.getType());
		assertEquals(32.1f, office.getLatitude(), 0);
		assertEquals(200f, office.getPushRadiusInMeters(app), 0);
		assertEquals("Office", office.getGroup());

		// Deleting a server geofence fails, and deleteAllGeofences removes only the app's own one,
		// so S-1 survives both.
		assertFalse(KLLocation.deleteGeofence(app, office));
		assertEquals(1, KLLocation.deleteAllGeofences(app));
		assertNotNull(KLLocation.returnGeofenceByServerID(app, "S-1"));
		// Turning the sync off drops them, and the next Update brings none back
		KLLocation.setSyncGeofence(app, false);
		assertTrue(TestHost.await(() -> KLLocation.returnGeofenceByServerID(app, "S-1") == null, 5000));
		String user = host.server.getUserIds().get(0);
		// The Update is detected by the server's sync-request count growing past this snapshot
		// while traffic is idle; only then is S-1 checked to have stayed absent.
		int syncs = host.server.getSyncRequests(user).size();
		KLGeneralUtilities.sendDataToServer(app);
		assertTrue(TestHost.await(() -> host.server.getSyncRequests(user).size() > syncs && ServerCommunicator.waitForIdle(100), 40000));
		assertNull(KLLocation.returnGeofenceByServerID(app, "S-1"));
		// Turning it on fetches them again
		KLLocation.setSyncGeofence(app, true);
		// Turning sync back on triggers a fetch by itself, with no explicit send, within 40 s.
		assertTrue(TestHost.await(() -> KLLocation.returnGeofenceByServerID(app, "S-1") != null, 40000));
	}

	@Test
	public void setDisposalRefusesValuesBelowNeverDisposed() {
		KLGeofence geofence = new KLGeofence(32.1f, 34.8f, KLGeofence.Type.IN).setDisposal(3);
		// -5 is refused and the earlier 3 is kept; getDisposalNone() is -1 and is accepted.
		assertEquals(3, geofence.setDisposal(-5).getDisposal());
		assertEquals(-1, geofence.setDisposal(KLGeofence.getDisposalNone()).getDisposal());
	}
}
