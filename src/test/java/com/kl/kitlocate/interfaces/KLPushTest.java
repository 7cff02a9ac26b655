/*
 * Tests push features through KitLocate and KLGeneralUtilities against a ServerStandIn. A push
 * request for geofences is either approved, with the answer kept as the last response, or denied,
 * which clears that response. The tests also cover a debug request's reply, the push token
 * reaching the server, and a GCM message becoming the app's push-received broadcast.
 * sendPushRequest appends each answer to one shared list and waits for a new entry, so tests read
 * answers by index in call order.
 */
package com.kl.kitlocate.interfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.kl.kitlocate.class_interface.KLGeofence;
import com.kl.kitlocate.utilities.interfaces.KLPushRequestResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.ServerStandIn;
import unnamed.GcmRegistrar;
import unnamed.TestHost;

@RunWith(RobolectricTestRunner.class)
public class KLPushTest {

	private TestHost host;
	/**
	 * A concurrent list, because the response callbacks append while the test thread reads it.
	 */
	private final List<String> answers = new CopyOnWriteArrayList<String>();

	@Before
	public void setUp() throws Exception {
		host = new TestHost();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	private void sendPushRequest(ArrayList<KLGeofence> geofences) throws Exception {
		// The count is taken before sending, so the wait ends only when this request's answer has
		// arrived.
		final int before = answers.size();
		KLGeneralUtilities.sendPushRequest(host.app, geofences, new KLPushRequestResponse() {
			@Override
			public void approved(ArrayList<ArrayList<String>> response) {
				answers.add("approved " + response);
			}

			@Override
			public void denied() {
				answers.add("denied");
			}
		});
		assertTrue(TestHost.await(() -> answers.size() > before, 10000));
	}

	@Test
	public void tokenGoesInTheNextUpdateAndTheServerAnswersPushAndDebugRequests() throws Exception {
		// The token is set before init, so the registrar has one to hand over when
		// registerForRemotePush runs.
		GcmRegistrar.setToken("token-E");
		host.server.addServerGeofence(null, "home-1", 1, 32.08, 34.78, 100, "Home");
		assertEquals("SUCCESS 0", host.init(false));
		String user = host.server.getUserIds().get(0);
		KitLocate.registerForRemotePush(host.app, "sender-E");

		// A push request for the user's server geofence: approved, and kept as the last answer
		sendPushRequest(KLLocation.returnAllGeofences(host.app));
		String ack = "[[ACKACK, " + ServerStandIn.PUSH_DELAY_SECONDS + "]]";
		assertEquals("approved " + ack, answers.get(0));
		assertEquals(ack, String.valueOf(KLGeneralUtilities.getPushRequestLastResponse(host.app)));

		// The reply gives each string sent back as its own one-element list, as asserted.
		assertEquals(Arrays.asList(Arrays.asList("a"), Arrays.asList("b")),
				KLGeneralUtilities.sendDebugRequestAndGetResponse(host.app, new String[] {"a", "b"}));

		// The token travels in a later update, so this waits up to 40 s for the server to record
		// it for the user.
		assertTrue(TestHost.await(() -> "token-E".equals(host.server.getLastValue(user, "PushToken")), 40000));

		// A server that does not know the user (restarted at the same address) denies it
		host.server.stop();
		ServerStandIn restarted = ServerStandIn.start(URI.create(host.server.getBaseUrl()).getPort());
		try {
			sendPushRequest(KLLocation.returnAllGeofences(host.app));
			assertEquals("denied", answers.get(1));
			// A denial leaves no last response.
			assertNull(KLGeneralUtilities.getPushRequestLastResponse(host.app));
		} finally {
			// Runs even when an assertion fails, so the port is freed.
			restarted.stop();
		}
	}

	@Test
	public void gcmMessageReachesTheAppAsPushReceivedWithItsExtras() throws Exception {
		final List<Intent> pushes = new CopyOnWriteArrayList<Intent>();
		host.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				pushes.add(intent);
			}
		}, new IntentFilter(KLGeneralUtilities.getBroadcastActionPushReceived(host.app)), KLGeneralUtilities.getBroadcastPermissions(host.app), null);

		// GCM's broadcast reaches the manifest receiver, which starts the intent service
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(host.app.getPackageName())
				.putExtra("message", "Sale today").putExtra("from", "sender-E");
		// Ordered, as GCM delivers it; idling the main looper next is what hands it to the
		// receiver.
		host.app.sendOrderedBroadcast(message, null);
		ShadowLooper.idleMainLooper();
		// Exactly one started service, the intent service, must be waiting to run.
		assertEquals(1, TestHost.runStartedServices());
		assertTrue(TestHost.await(() -> !pushes.isEmpty(), 10000));
		assertEquals("Sale today", pushes.get(0).getStringExtra("message"));
		assertEquals("sender-E", pushes.get(0).getStringExtra("from"));
	}
}
