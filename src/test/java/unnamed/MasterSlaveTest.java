/*
 * Tests of the election in which apps sharing the SDK pick one master to do the locating and keep
 * the rest as slaves. OtherApp plays the second app on the broadcast channel. It answers a round
 * start (action 1, an ExtraProcess) with an acknowledgement (action 2) and its own parameters
 * (action 4). On receiving this app's parameters (action 4), it announces a selection naming
 * itself master (action 3). It also keeps any selection sent to it. The other tests drive
 * ExtraParameters.isBetterThan, ExtraBaseObject.isEveryMatched, stored selections and
 * KLRescueService directly on the default application's database.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.kl.kitlocate.services.KLRescueService;
import com.kl.kitlocate.shared.KLConstants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Several apps with the SDK on one device elect the one that does the locating. The test plays
 * the second app's SDK on the shared "com.kl.kitlocate.broadcast" channel.
 */
@RunWith(RobolectricTestRunner.class)
public class MasterSlaveTest {

	/**
	 * The id and package name the second app puts on every object it sends.
	 */
	private static final String OTHER = "com.example.other";

	private TestHost host;

	@After
	public void tearDown() {
		// Only the first test builds a host.
		if (host != null) {
			host.stop();
		}
	}

	@Test
	public void anAppWithANewerSdkBecomesMasterAndThisAppArmsItsRescue() throws Exception {
		host = new TestHost();
		final OtherApp other = new OtherApp(host.app, "4.100");
		// Registered before init so it hears the first round; the permission limits delivery to
		// senders that hold it.
		host.app.registerReceiver(other, new IntentFilter("com.kl.kitlocate.broadcast"), "com.kl.kitlocate.KITLOCATE", null);
		assertEquals("SUCCESS 0", host.init(true));

		// A location cycle starts a round on the channel instead of iterating alone.
		assertTrue(host.runLocationCycle(32.0, 34.8));
		final ShadowAlarmManager alarms = shadowOf((AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE));
		// Polls until an alarm for KLRescueService is scheduled, and succeeds only if the second
		// app has received an announced selection by then.
		assertTrue(TestHost.await(() -> {
			for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
				if (KLRescueService.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
					return other.announced != null;
				}
			}
			return false;
		}, 30000));
		// "4.100" is newer than this build's "4.76".
		assertEquals(OTHER, other.announced.getMaster().getId());
		// This app's package is the one slave.
		assertEquals(host.app.getPackageName(), other.announced.getSlaves().get(0).getId());
	}

	@Test
	public void electionGoesByNonReusableThenSdkVersionThenScoreThenPackageName() {
		LocationDatabase db = new LocationDatabase(RuntimeEnvironment.getApplication());
		ExtraParameters a = params(db, "com.a", "4.76");
		ExtraParameters b = params(db, "com.b", "4.100");
		// Version "4.100" beats "4.76" in one direction only.
		assertTrue(b.isBetterThan(a));
		assertFalse(a.isBetterThan(b));
		b.setSdkVersion("4.76");
		// With both at "4.76" and no score, b still wins over a.
		assertTrue(b.isBetterThan(a));
		a.setServerScore(1);
		// A score of 1 lifts a above b, and b no longer beats a.
		assertTrue(a.isBetterThan(b));
		assertFalse(b.isBetterThan(a));
		db.putBoolean(KLConstants.IS_REUSABLE, true);
		ExtraParameters reusable = params(db, "com.z", "5.0");
		// Built after IS_REUSABLE is stored as true, "com.z" loses to b despite its newer "5.0".
		assertTrue(b.isBetterThan(reusable));
		assertFalse(reusable.isBetterThan(b));
	}

	@Test
	public void acknowledgementsOfAnotherRoundAreLeftOutOfTheLoyaltyCheck() {
		LocationDatabase db = new LocationDatabase(RuntimeEnvironment.getApplication());
		ExtraProcess round = new ExtraProcess(OTHER, 1, true, null);
		// The second acknowledgement belongs to a process built with 2 instead of 1.
		// isEveryMatched still returns true, so that acknowledgement does not count against the
		// check.
		ArrayList<ConfigCommand> acks = new ArrayList<ConfigCommand>(Arrays.asList(new ConfigCommand(db, round),
				new ConfigCommand(db, new ExtraProcess(OTHER, 2, true, null))));
		ArrayList<ExtraParameters> params = new ArrayList<ExtraParameters>(Arrays.asList(new ExtraParameters(db, round)));
		assertTrue(ExtraBaseObject.isEveryMatched(round, acks, true, params, true));
	}

	@Test
	public void aSlaveThatLeavesIsDroppedFromTheStoredSelection() {
		Application app = RuntimeEnvironment.getApplication();
		LocationDatabase db = new LocationDatabase(app);
		ExtraParameters me = params(db, app.getPackageName(), "4.76");
		me.setMaster(true);
		// Stores a selection with this app as master and the second app as its only slave.
		new ExtraSelection(db, null, me, new ArrayList<ExtraParameters>(Arrays.asList(params(db, OTHER, "4.76")))).saveSelection(db);

		// Reports a change to the second app's package.
		new LocationTaskQueue().onPackageChanged(app, db, OTHER);

		ExtraSelection stored = ExtraSelection.loadSelection(db);
		assertEquals(app.getPackageName(), stored.getMaster().getId());
		// The master stays, and the list of slaves ends up empty.
		assertEquals(0, stored.getSlaves().size());
	}

	@Test
	public void aRescueRestartedWithoutItsIntentRetriesWhileTheMasterRuns() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		LocationDatabase db = new LocationDatabase(app);
		ExtraParameters master = params(db, OTHER, "4.100");
		master.setMaster(true);
		// The stored master is the second app, with no slaves.
		new ExtraSelection(db, null, master, new ArrayList<ExtraParameters>()).saveSelection(db);
		// The activity manager reports the second app's process as running.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.singletonList(new ActivityManager.RunningAppProcessInfo(OTHER, 2, null)));

		// The system restarts the sticky service after its process was killed: no intent
		Robolectric.buildService(KLRescueService.class).create().get().onStartCommand(null, 0, 1);
		final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		assertTrue(TestHost.await(() -> alarms.peekNextScheduledAlarm() != null, 10000));
		// The retry alarm carries a "counter" extra of 1.
		assertEquals(1, shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getIntExtra("counter", 0));
	}

	/**
	 * Builds parameters with no process, using the package name as both the id and the package
	 * name.
	 */
	private static ExtraParameters params(LocationDatabase db, String packageName, String sdkVersion) {
		ExtraParameters params = new ExtraParameters(db, null);
		params.setId(packageName);
		params.setPackageName(packageName);
		params.setSdkVersion(sdkVersion);
		return params;
	}

	/**
	 * The second app's SDK: it acknowledges this app's round and reports its parameters, and once it
	 * has this app's parameters it announces its own election (itself master), as LocationTaskQueue
	 * and ProcessManager do. Keeps the election this app announces.
	 */
	private static class OtherApp extends BroadcastReceiver {
		private final Context context;
		private final String sdkVersion;
		private ExtraProcess process;
		private ExtraParameters mine;
		volatile ExtraSelection announced;

		OtherApp(Context context, String sdkVersion) {
			this.context = context;
			this.sdkVersion = sdkVersion;
		}

		@Override
		public void onReceive(Context ctx, Intent intent) {
			// Each object on the channel arrives as the "app_object" extra.
			ExtraBaseObject content = (ExtraBaseObject) intent.getSerializableExtra("app_object");
			// Handles only objects stamped with this app's package. This also skips everything
			// this receiver sends itself, since those objects carry OTHER.
			if (!content.getId().equals(context.getPackageName())) {
				return;
			}
			LocationDatabase db = new LocationDatabase(context);
			// The action is -1 when the intent has none.
			int action = intent.getIntExtra("app_action", -1);
			if (action == 1) {
				process = (ExtraProcess) content;
				// The acknowledgement is built from the received round and restamped with the
				// second app's id before it goes out.
				ConfigCommand ack = new ConfigCommand(db, process);
				ack.setId(OTHER);
				send(ack, 2);
				// The second app's parameters are tied to the same round and carry the version
				// given to the constructor.
				mine = new ExtraParameters(db, process);
				mine.setId(OTHER);
				mine.setPackageName(OTHER);
				mine.setSdkVersion(sdkVersion);
				send(mine, 4);
			} else if (action == 4 && process != null) {
				ExtraParameters theirs = (ExtraParameters) content;
				// The second app names itself master and this app slave, then announces the
				// selection for the round.
				mine.setMaster(true);
				theirs.setMaster(false);
				ExtraSelection selection = new ExtraSelection(db, process, mine, new ArrayList<ExtraParameters>(Arrays.asList(theirs)));
				selection.setId(OTHER);
				send(selection, 3);
			} else if (action == 3) {
				// Volatile so the test's polling sees the value once a selection arrives.
				announced = (ExtraSelection) content;
			}
		}

		private void send(ExtraBaseObject content, int action) {
			Intent intent = new Intent("com.kl.kitlocate.broadcast");
			// Every send reaches only holders of the channel permission.
			intent.putExtra("app_action", action);
			intent.putExtra("app_object", content);
			context.sendBroadcast(intent, "com.kl.kitlocate.KITLOCATE");
		}
	}
}
