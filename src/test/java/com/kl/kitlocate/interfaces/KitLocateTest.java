package com.kl.kitlocate.interfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.TestHost;

@RunWith(RobolectricTestRunner.class)
public class KitLocateTest {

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
	public void initWithRegisteredKeyReachesTheAppWithTheServersUserId() throws Exception {
		assertEquals("SUCCESS 0", host.init(false));
		String userId = host.server.getUserIds().get(0);
		assertEquals("NEW_USER " + userId, host.awaitReceived("NEW_USER"));
		assertEquals(userId, KitLocate.getUniqueKitLocateID(host.app));
	}
}
