/*
 * Robolectric tests of work orders: the order list and detail, the lock-screen alarm, orders and
 * contacts that arrive as pushes, and the alarm notification. Every test starts from reset
 * singletons, one fake contact, a SIP account in slot 0 and a set-up main screen. Orders come
 * either straight from WorkDBHelper through storeOrder or as push JSON handed to
 * PushVelriDexReceiver. orders() opens the list tab and waits for its adapter, so the tests can
 * check rows, statuses and clicks. What an order causes is read back from the databases,
 * LinphoneManager's chat rooms and call logs, the notification manager and the window manager.
 */
package org.velridex.newrock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCore.RegistrationState;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowKeyguardManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;
import org.velridex.newrock.setup.ShowMessageActivity;

@RunWith(RobolectricTestRunner.class)
public class WorkOrderTest {
	/**
	 * Kept so a test can pause, stop and destroy the main screen before a push arrives.
	 */
	private ActivityController<LinphoneActivity> controller;
	private LinphoneActivity activity;

	@Before
	public void setUp() {
		TestSupport.reset();
		// This contact's number comes back in the contact push test, where the caller is shown by
		// name.
		FakeContactsProvider.install(new Object[] { 7L, "Zhang San", "13800001234" });
		// Stored before the main screen is built, so the screen starts with account 1001 on
		// 127.0.0.2.
		TestSupport.storeAccount(0, "1001", "secret", "127.0.0.2");
		controller = Robolectric.buildActivity(LinphoneActivity.class).setup();
		activity = controller.get();
	}

	private static void storeOrder(String id, String sender, String text, String status, String time) {
		WorkDBHelper.getInstance(TestSupport.context()).insert(WorkDBHelper.TABLE_NAME, WorkDBHelper.projectionInsert,
				new String[] { sender, "8001", text, id, "Wang Wu", "13900001111", "1 Road", "ACME", status, "9000@127.0.0.2", time, "" });
	}

	private ListView orders() throws InterruptedException {
		activity.findViewById(R.id.order).performClick();
		ListView list = (ListView) activity.findViewById(R.id.worklist);
		// At most 300 rounds of 10 ms, about 3 seconds, for the adapter to fill; an empty list
		// waits the whole time and is returned anyway.
		for (int i = 0; i < 300 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		// Lays out the rows, so getChildAt and screenText see them.
		shadowOf(list).populateItems();
		return list;
	}

	@Test
	public void listShowsOrdersNewestFirstWithTheirStatus() throws Exception {
		storeOrder("A1", "8005", "Fix the phone", "1", "09:00");
		storeOrder("A2", "8006", "Cancelled job", "6", "10:00");
		storeOrder("A3", "8007", "New job", "0", "11:00");
		ListView list = orders();
		assertEquals(3, list.getAdapter().getCount());
		String rows = TestSupport.screenText(list);
		// The rows were stored in time order, so newest first puts A3 above A2 above A1.
		assertTrue(rows.indexOf("New job") < rows.indexOf("Cancelled job") && rows.indexOf("Cancelled job") < rows.indexOf("Fix the phone"));
		TextView waiting = (TextView) list.getChildAt(0).findViewById(R.id.infostatus);
		assertEquals(activity.getString(R.string.waiting_accept), waiting.getText().toString());
		// Opaque red in ARGB marks a waiting order.
		assertEquals(0xffff0000, waiting.getCurrentTextColor());
		assertTrue(rows.contains(activity.getString(R.string.cancelled)) && rows.contains(activity.getString(R.string.accepted)));
		assertTrue(rows.contains("8007") && rows.contains("11:00"));
	}

	@Test
	public void detailAcceptsAWaitingOrderAndDialsItsNumbers() throws Exception {
		storeOrder("A3", "8007", "Call 8005 at room 12", "0", "11:00");
		// Opening a waiting order accepts it: "A3:1" goes to the order's address and the stored
		// status becomes 1.
		shadowOf(orders()).performItemClick(0);
		assertEquals("Wang Wu", ((TextView) activity.findViewById(R.id.nameText)).getText().toString());
		List<String> sent = LinphoneManager.getLc().getOrCreateChatRoom("sip:9000@127.0.0.2").getHistory();
		assertEquals("A3:1", sent.get(0));
		assertEquals("1", WorkDBHelper.getInstance(activity).selectdata(WorkDBHelper.TABLE_NAME, "A3").getStatus());
		TextView message = (TextView) activity.findViewById(R.id.orderMessage);
		// The message text carries two clickable spans, and the first one dials 8005 on the
		// account's domain.
		ClickableSpan[] spans = ((Spanned) message.getText()).getSpans(0, message.length(), ClickableSpan.class);
		assertEquals(2, spans.length);
		spans[0].onClick(message);
		assertEquals("sip:8005@127.0.0.2", LinphoneManager.getLc().getCallLogs()[0].getTo().asStringUriOnly());
		// The detail is opened again directly with the stored order, whose status is now 1.
		activity.changeCurrentFragment(FragmentsAvailable.WORKORDERDETIAL, argsOf(WorkDBHelper.getInstance(activity).selectdata(WorkDBHelper.TABLE_NAME, "A3")));
		activity.findViewById(R.id.phoneText).performClick();
		// Tapping the phone field dials the customer's number on the account's domain.
		assertEquals("sip:13900001111@127.0.0.2", LinphoneManager.getLc().getCallLogs()[0].getTo().asStringUriOnly());
		// Still one message, so reopening an accepted order sends no second acceptance.
		assertEquals(1, sent.size());
		activity.changeCurrentFragment(FragmentsAvailable.WORKORDERDETIAL, argsOf(WorkDBHelper.getInstance(activity).selectdata(WorkDBHelper.TABLE_NAME, "A3")));
		activity.findViewById(R.id.backImage).performClick();
		// Back returns to the list, which now shows the order as accepted.
		assertTrue(TestSupport.screenText(orders()).contains(activity.getString(R.string.accepted)));
	}

	/**
	 * The order is passed under "workorder", the key the detail is opened with.
	 */
	private static Bundle argsOf(WorkOrderList order) {
		Bundle b = new Bundle();
		b.putSerializable("workorder", order);
		return b;
	}

	@Test
	public void lockedScreenShowsTheOrderAndOpensTheList() {
		// The order is built in memory; the receiver gets it as an extra and never touches a
		// database.
		WorkOrderList order = new WorkOrderList();
		order.setRext("8001");
		order.setMessage("Fix the phone");
		order.setTime("11:00");
		Intent broadcast = new Intent().putExtra("order", order);
		Context context = TestSupport.context();
		new WorkOrderBroadcastReceiver().onReceive(context, broadcast);
		// The screen is not locked yet, so nothing is started.
		assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
		// The keyguard now reports restricted input mode, so the same broadcast starts the alarm
		// screen.
		shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		new WorkOrderBroadcastReceiver().onReceive(context, broadcast);
		Intent alarm = shadowOf(activity.getApplication()).getNextStartedActivity();
		assertEquals(WorkOrderAlarmActivity.class.getName(), alarm.getComponent().getClassName());
		// The alarm screen is built from the intent the receiver started, so it gets the same
		// order extra.
		ActivityController<WorkOrderAlarmActivity> alarmScreen = Robolectric.buildActivity(WorkOrderAlarmActivity.class, alarm).setup();
		WorkOrderAlarmActivity screen = alarmScreen.get();
		String text = TestSupport.screenText(screen.getWindow().getDecorView());
		// The order shows as sender extension, colon and message, next to its time.
		assertTrue(text.contains("8001:Fix the phone") && text.contains("11:00"));
		screen.findViewById(R.id.ordermessage).performClick();
		Intent open = shadowOf(screen).getNextStartedActivity();
		assertEquals(LinphoneActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("order", false));
		// keyguardLock is a private field, read by reflection. The lock stays disabled after the
		// exit tap and is enabled again only when the screen is destroyed.
		ShadowKeyguardManager.ShadowKeyguardLock keyguard = Shadow.extract(ReflectionHelpers.getField(screen, "keyguardLock"));
		assertFalse(keyguard.isEnabled());
		screen.findViewById(R.id.workorder_exit).performClick();
		assertTrue(screen.isFinishing());
		alarmScreen.destroy();
		assertTrue(keyguard.isEnabled());
	}

	/**
	 * The payload is left out when null, so the receiver sees a push with no payload at all.
	 * getBytes uses the platform charset.
	 */
	private void push(int action, String payload) {
		Bundle extras = new Bundle();
		extras.putInt("action", action);
		extras.putString("taskid", "t1");
		extras.putString("messageid", "m1");
		extras.putString("clientid", "c1");
		if (payload != null) {
			extras.putByteArray("payload", payload.getBytes());
		}
		new PushVelriDexReceiver().onReceive(TestSupport.context(), new Intent().putExtras(extras));
	}

	private static NotificationManager notifications() {
		return (NotificationManager) TestSupport.context().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private void pushOrder() {
		// Action 10001 carries a JSON payload; sendorder gives the order's fields, and domain is
		// the address acceptances go to.
		push(10001, "{\"method\":\"sendorder\",\"timestamp\":\"2026-12-16 10:00\",\"data\":{\"id\":\"P7\",\"sext\":\"8009\","
				+ "\"content\":\"Replace handset\",\"name\":\"Zhao\",\"tel\":\"13700000000\",\"addr\":\"2 Street\",\"company\":\"Co\","
				+ "\"alarmtime\":\"2026-12-16 12:00\",\"cardflag\":true,\"domain\":\"9000@127.0.0.2\"}}");
	}

	@Test
	public void pushedOrderIsStoredListedAndNotified() throws Exception {
		pushOrder();
		NewWorkOrderList stored = NewWorkDBHelper.getInstance(activity).selectdata(NewWorkDBHelper.TABLE_NAME, "P7");
		assertEquals("Replace handset", stored.getContent());
		// The JSON boolean cardflag is stored as the text "true".
		assertEquals("true", stored.getCardFlag());
		// Pushed orders use notification id 21, and tapping it opens an intent that carries
		// order=true.
		Notification n = shadowOf(notifications()).getNotification(21);
		assertEquals("Replace handset", n.extras.getString(Notification.EXTRA_TEXT));
		assertTrue(shadowOf(n.contentIntent).getSavedIntent().getBooleanExtra("order", false));
		assertTrue(TestSupport.screenText(orders()).contains("Replace handset"));
		// A cancel for the same id sets status 6 and stores the reason in both order tables, so
		// the pushed order was saved in WorkDBHelper as well.
		push(10001, "{\"method\":\"cancelorder\",\"data\":{\"id\":\"P7\",\"reason\":\"Customer left\"}}");
		stored = NewWorkDBHelper.getInstance(activity).selectdata(NewWorkDBHelper.TABLE_NAME, "P7");
		assertEquals("6", stored.getStatus());
		assertEquals("Customer left", stored.getReason());
		assertEquals("Customer left", WorkDBHelper.getInstance(activity).selectdata(WorkDBHelper.TABLE_NAME, "P7").getReason());
		ListView list = orders();
		assertEquals(activity.getString(R.string.cancelled), ((TextView) list.getChildAt(0).findViewById(R.id.infostatus)).getText().toString());
		shadowOf(list).performItemClick(0);
		// Opening a cancelled order sends nothing, unlike a waiting one in the detail test.
		assertEquals(0, LinphoneManager.getLc().getOrCreateChatRoom("sip:9000@127.0.0.2").getHistory().size());
	}

	@Test
	public void pushedOrderIsListedAndNotifiedWhenTheMainScreenIsClosed() throws Exception {
		// With the main screen gone, the push still stores and notifies, and a new main screen
		// then lists the order.
		controller.pause().stop().destroy();
		pushOrder();
		assertEquals("Replace handset", shadowOf(notifications()).getNotification(21).extras.getString(Notification.EXTRA_TEXT));
		activity = Robolectric.buildActivity(LinphoneActivity.class).setup().get();
		assertTrue(TestSupport.screenText(orders()).contains("Replace handset"));
	}

	@Test
	public void contactPushesRefreshRegistrationOrShowTheCaller() {
		TestSupport.storeAccount(1, "1002", "secret", "127.0.0.2");
		// Exceptions are wrapped in an AssertionError because this test method declares none.
		try {
			LinphoneManager.getInstance().addAuthProxy("1", false);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		assertEquals(RegistrationState.RegistrationNone, LinphoneManager.getInstance().findProxy("1").getState());
		// A contact push with no timestamp or mode brings slot 1's proxy from RegistrationNone to
		// RegistrationOk.
		push(10001, "{\"method\":\"contact\",\"data\":{\"visitor\":\"8001\",\"other\":\"Ext\"}}");
		assertEquals(RegistrationState.RegistrationOk, LinphoneManager.getInstance().findProxy("1").getState());

		// With a timestamp, each contact push shows a caller window: the stored contact's number
		// by name, the unknown number with all but its first three digits masked.
		push(10001, "{\"method\":\"contact\",\"timestamp\":\"1\",\"data\":{\"visitor\":\"13800001234\",\"mode\":\"\",\"other\":\"Mobile\"}}");
		push(10001, "{\"method\":\"contact\",\"timestamp\":\"2\",\"data\":{\"visitor\":\"13812345678\",\"mode\":\"B1\",\"other\":\"Mobile\"}}");
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getApplicationContext().getSystemService(Context.WINDOW_SERVICE))).getViews();
		// The last two views added to the window manager are joined, so the order of the two
		// windows does not matter.
		String shown = TestSupport.screenText(windows.get(windows.size() - 2)) + TestSupport.screenText(windows.get(windows.size() - 1));
		assertTrue(shown.contains("Zhang San  来电"));
		assertTrue(shown.contains("138********  来电"));
		assertTrue(TestSupport.prefs().getBoolean("messageRemind", false));
		// The loader's background method is called straight on the test thread, and both contact
		// pushes show up as stored messages.
		Cursor messages = new MessageLoader(activity).onLoadInBackground();
		assertEquals(2, messages.getCount());
		messages.close();
	}

	@Test
	public void malformedOrUnknownPushesChangeNothing() {
		// Text that is not JSON, an unknown method, a sendorder with no data, a cancel with empty
		// data, a 10001 push with no payload, and another action must all leave no notification
		// and no stored order.
		push(10001, "not json");
		push(10001, "{\"method\":\"unknown\"}");
		push(10001, "{\"method\":\"sendorder\"}");
		push(10001, "{\"method\":\"cancelorder\",\"data\":{}}");
		push(10001, null);
		push(10002, null);
		assertNull(shadowOf(notifications()).getNotification(21));
		Cursor orders = WorkDBHelper.getInstance(activity).query();
		assertEquals(0, orders.getCount());
		orders.close();
	}

	@Test
	public void alarmNotificationAndCallerScreen() {
		// An empty intent is enough for the alarm receiver to post notification 20, which opens
		// the main screen.
		new AlarmTimeReceiver().onReceive(activity, new Intent());
		Notification n = shadowOf(notifications()).getNotification(20);
		assertEquals("工单信息", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(LinphoneActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		ShowMessageActivity screen = Robolectric.buildActivity(ShowMessageActivity.class,
				new Intent().putExtra("messagenumber", "13800001234")).setup().get();
		// This screen shows the number it was given, not the matching contact's name.
		assertEquals("13800001234  来电", ((TextView) screen.findViewById(R.id.show_message_number)).getText().toString());
	}
}
