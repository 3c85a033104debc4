/*
 * Checks the work done away from the dialer screen: callback records, the network, phone-state and
 * call-status receivers, the keep-alive alarm, push wake-ups, the rescheduling timer task and the
 * slider drawing. Every test starts the main activity over one stored, registered account and one
 * contact in the fake provider, so records and calls resolve against that core and that contact.
 * Receivers are called directly with built intents, and results are read back from
 * LinphoneManager's core and from Robolectric's shadows.
 */
package org.velridex.newrock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCore.RegistrationState;
import org.linphone.core.LinphoneProxyConfig;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.velridex.newrock.gcm.GCMReceiver;
import org.velridex.newrock.gcm.GCMService;
import org.velridex.newrock.setup.CallbackFragment;
import org.velridex.newrock.ui.LinphoneSlider;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
	private LinphoneActivity activity;

	@Before
	public void setUp() {
		TestSupport.reset();
		FakeContactsProvider.install(new Object[] { 7L, "Zhang San", "13800001234" });
		TestSupport.storeAccount(0, "1001", "secret", "127.0.0.2");
		activity = Robolectric.buildActivity(LinphoneActivity.class).setup().get();
	}

	private static LinphoneProxyConfig account() {
		return LinphoneManager.getLc().getDefaultProxyConfig();
	}

	/**
	 * Writes a callback record straight to the database, so the list must read it back on its own;
	 * the flag is passed as the strings "true" or "false".
	 */
	private void storeRecord(String number, String date, String flag) {
		CallBackRecords r = new CallBackRecords();
		r.setNumber(number);
		r.setDate(date);
		r.setNumberFlag(flag);
		NewWorkDBHelper.getInstance(activity).insertCallbackRecords(r);
	}

	/**
	 * The records list loads off the main thread, so this polls up to 300 times at 10 ms (about 3
	 * seconds), running posted main-looper work each round and finding the view again, until the
	 * adapter holds exactly count rows.
	 */
	private ListView records(int count) throws InterruptedException {
		ListView list = (ListView) activity.findViewById(R.id.calbackrecordsList);
		for (int i = 0; i < 300 && (list == null || list.getAdapter() == null || list.getAdapter().getCount() != count); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
			list = (ListView) activity.findViewById(R.id.calbackrecordsList);
		}
		// populateItems makes the ListView create its child rows, so getChildAt and the screen
		// text work.
		shadowOf(list).populateItems();
		return list;
	}

	@Test
	public void callbackRecordsListCallDeleteAndGoBack() throws Exception {
		storeRecord("13800001234", "2026-12-15 09:00", "false");
		storeRecord("13912345678", "2026-12-16 10:00", "true");
		activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContainer, new CallbackFragment()).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		ListView list = records(2);
		String rows = TestSupport.screenText(list);
		// The later record comes first, so the list is ordered newest first.
		assertTrue(rows.indexOf("2026-12-16 10:00") < rows.indexOf("2026-12-15 09:00"));
		// The record flagged "true" has its digits masked after the first three; the one flagged
		// "false" keeps its number and shows the matching contact's name.
		assertTrue(rows.contains("139********") && !rows.contains("13912345678"));
		assertTrue(rows.contains("Zhang San") && rows.contains("13800001234"));
		// Tapping the first row, the newest record, calls its number on the registered account.
		shadowOf(list).performItemClick(0);
		assertEquals("sip:13912345678@127.0.0.2", LinphoneManager.getLc().getCallLogs()[0].getTo().asStringUriOnly());
		// Deletes that first row; records(1) then waits until the reload leaves one row.
		list.getChildAt(0).findViewById(R.id.callbackrecords_delete).performClick();
		list = records(1);
		assertTrue(TestSupport.screenText(list).contains("13800001234"));
		// The callbackrecords view leads back to the dialer fragment.
		activity.findViewById(R.id.callbackrecords).performClick();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof HistoryContactFragment);
	}

	@Test
	public void networkChangesReachTheCore() {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		// The receiver reads the active network from ConnectivityManager rather than from the
		// intent, so the shadow must be set first.
		new NetworkManager().onReceive(activity, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertFalse(LinphoneManager.getLc().isNetworkReachable());
		assertEquals(RegistrationState.RegistrationFailed, account().getState());
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		new NetworkManager().onReceive(activity, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Once the network is back the account registers again without any other call.
		assertEquals(RegistrationState.RegistrationOk, account().getState());
	}

	@Test
	public void phoneStateMarksGsmBusyOrIdle() {
		for (String state : new String[] { TelephonyManager.EXTRA_STATE_RINGING, TelephonyManager.EXTRA_STATE_OFFHOOK }) {
			// Resetting to idle before each state checks that ringing and off-hook each mark the
			// phone busy on their own.
			LinphoneManager.setGsmIdle(true);
			new PhoneStateChangedReceiver().onReceive(activity, new Intent().putExtra(TelephonyManager.EXTRA_STATE, state));
			assertFalse(LinphoneManager.isGsmIdle());
		}
		new PhoneStateChangedReceiver().onReceive(activity, new Intent().putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
		assertTrue(LinphoneManager.isGsmIdle());
		// After the manager is destroyed the receiver must still record the state and not fail.
		LinphoneManager.destroy();
		new PhoneStateChangedReceiver().onReceive(activity, new Intent().putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
		assertFalse(LinphoneManager.isGsmIdle());
		// An empty intent must be accepted by CallStatusManager without throwing.
		new CallStatusManager().onReceive(activity, new Intent());
	}

	@Test
	public void keepAliveRefreshesAndRearms() throws Exception {
		AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		Robolectric.buildService(LinphoneService.class).create();
		ShadowAlarmManager.ScheduledAlarm armed = shadowOf(alarms).getNextScheduledAlarm();
		// Creating the service arms the keep-alive alarm at least 149 seconds (149000 ms) from
		// now.
		assertTrue(armed.getTriggerAtMs() >= SystemClock.elapsedRealtime() + 149000);
		LinphoneProxyConfig added = addUnregisteredAccount();
		// The action string is the one KeepAliveHandler is given here, spelled as it stands.
		new KeepAliveHandler().onReceive(activity, new Intent("weekup"));
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, shadowOf(alarms).getNextScheduledAlarm().getType());
		// The receiver re-arms a wakeup alarm and refreshes registration, which brings the added,
		// unregistered account to RegistrationOk.
		assertEquals(RegistrationState.RegistrationOk, added.getState());
	}

	/** A second account added to the core without a register refresh yet. */
	private static LinphoneProxyConfig addUnregisteredAccount() throws Exception {
		TestSupport.storeAccount(1, "1002", "secret", "127.0.0.2");
		// Adds account index 1 to the running core; the RegistrationNone check shows this call
		// leaves it unregistered, so a later refresh is what registers it.
		LinphoneManager.getInstance().addAuthProxy("1", false);
		LinphoneProxyConfig added = LinphoneManager.getInstance().findProxy("1");
		assertEquals(RegistrationState.RegistrationNone, added.getState());
		return added;
	}

	@Test
	public void pushWakesRegistrationsThroughTheGcmService() throws Exception {
		LinphoneProxyConfig added = addUnregisteredAccount();
		// The receiver may start other services first, so started services are drained until the
		// GCMService one appears.
		new GCMReceiver().onReceive(activity, new Intent("com.google.android.c2dm.intent.RECEIVE"));
		Intent service;
		do {
			service = shadowOf(activity).getNextStartedService();
		} while (!service.getComponent().getClassName().equals(GCMService.class.getName()));
		// The service is driven with the receiver's own intent; its start command is what
		// refreshes the registrations.
		Robolectric.buildService(GCMService.class, service).create().startCommand(0, 1);
		assertEquals(RegistrationState.RegistrationOk, added.getState());
	}

	@Test
	public void timerTaskReschedulesWithTheTasksCurrentPeriod() {
		final List<Long> delays = new ArrayList<Long>();
		// The Timer subclass records each requested delay instead of scheduling, so run() can be
		// checked without waiting.
		Timer timer = new Timer() {
			@Override
			public void schedule(TimerTask task, long delay) {
				delays.add(delay);
			}
		};
		ConcreteTask task = new ConcreteTask();
		// One task is shared by three wrappers: the first reschedule uses 4000 ms and the next two
		// 1000 ms, so each run reads the task's period at that moment, which changes after the
		// first run.
		new ReschedulableTimerTask(timer, task).run();
		new ReschedulableTimerTask(timer, task).run();
		new ReschedulableTimerTask(timer, task).run();
		assertEquals(List.of(4000L, 1000L, 1000L), delays);
		// Cancels the Timer's own background thread, which the override never used.
		timer.cancel();
	}

	@Test
	public void sliderInflatesAndDraws() {
		LinphoneSlider slider = new LinphoneSlider(activity, Robolectric.buildAttributeSet().build());
		// The view must be laid out with a size before drawing, or it would draw into a zero-sized
		// area.
		slider.layout(0, 0, 300, 300);
		slider.draw(new Canvas(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
		for (int id : new int[] { R.drawable.slider_left, R.drawable.slider_right, R.drawable.dialer_selected }) {
			// Each drawable the slider uses must exist and have a positive width.
			assertNotNull(activity.getResources().getDrawable(id));
			assertTrue(activity.getResources().getDrawable(id).getIntrinsicWidth() > 0);
		}
	}
}
