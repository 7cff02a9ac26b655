package com.kl.kitlocate.interfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.kl.kitlocate.shared.KLConstants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import unnamed.ServerCommunicator;
import unnamed.TestHost;
import unnamed.TimeUtil;

@RunWith(RobolectricTestRunner.class)
public class KLStatisticsTest {

	private TestHost host;
	private String user;

	@Before
	public void setUp() throws Exception {
		host = new TestHost();
		assertEquals("SUCCESS 0", host.init(false));
		user = host.server.getUserIds().get(0);
		// Until the init's server run is over: a request made during it is taken by that run
		assertTrue(TestHost.await(() -> ServerCommunicator.waitForIdle(100), 30000));
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/** The Content of the first statistic of that type whose content starts with the text, or null. */
	private JSONArray statistic(String type, String start) {
		for (JSONObject event : host.server.getStatistics(user)) {
			JSONArray content = event.optJSONArray("Content");
			if (type.equals(event.optString("Type")) && content != null && content.toString().startsWith(start)) {
				return content;
			}
		}
		return null;
	}

	/** The EventParams of the first important update of that type a sync request carried, or null. */
	private String importantUpdate(String type) {
		for (JSONObject request : host.server.getSyncRequests(user)) {
			JSONArray updates = request.optJSONArray("ImportantUpdates");
			for (int i = 0; updates != null && i < updates.length(); i++) {
				if (type.equals(updates.optJSONObject(i).optString("EventType"))) {
					return updates.optJSONObject(i).optJSONArray("EventParams").toString();
				}
			}
		}
		return null;
	}

	@Test
	public void eventsAndTheAppLaunchReachTheServer() throws Exception {
		// A range of 0: the next server run comes after exactly the minimal delay
		host.server.setGlobal(KLConstants.SUCCESS_DELAY_RANGE, "0");
		KLApplication.onActivityStart(host.app);
		assertTrue(KLApplication.isApplicationActive());
		KLStatistics.logUserEvent(host.app, "Mood", "3.25");
		KLStatistics.logUserEvent(host.app, "Alarm", new String[] {"on", "7,30"}, true);
		KLStatistics.logUserEvent(host.app, "Long", new String(new char[1200]).replace('\0', 'x'));
		KLApplication.onActivityStop(host.app);
		assertFalse(KLApplication.isApplicationActive());
		KLGeneralUtilities.sendDataToServer(host.app);
		assertTrue(TestHost.await(() -> importantUpdate("2001") != null && statistic("400", "[\"Mood\"") != null && statistic("500", "[") != null
				&& statistic("400", "[\"Long\"") != null, 40000));
		// The forced event goes in the Update, tag and texts whole (commas included); every event
		// also goes with the statistics
		assertEquals("[\"Alarm\",\"on±-±-±-7,30\"]", importantUpdate("2001"));
		assertEquals("[\"Mood\",\"3.25\"]", statistic("400", "[\"Mood\"").toString());
		// The app launch: the session's start, then where the device was
		assertNotNull(TimeUtil.parseDateCompact(statistic("500", "[").getString(0)));
		// A text too long is cut so that it and its tag, as stored, keep to the 1000 characters
		// the upload takes
		assertTrue(statistic("400", "[\"Long\"").toString().length() <= 1000);
		// The run is over
		assertTrue(TestHost.await(() -> ServerCommunicator.waitForIdle(100), 30000));
	}
}
