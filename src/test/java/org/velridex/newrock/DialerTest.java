/*
 * Drives the dialer and history screens: the numpad and call button, the GSM path when
 * unregistered, grouped history rows with missed filtering, the history context menu, T9 contact
 * search from the address field, call-log grouping and time labels, and the history detail screen.
 * Call logs are either made by placing calls through the core or added directly with the log
 * helper, and results are read back from the core's logs, started intents and list adapters.
 * Context menus and menu items are built with java.lang.reflect.Proxy, so only the methods they
 * answer matter to the fragment under test.
 */
package org.velridex.newrock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneCallLog.CallStatus;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreFactory;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.velridex.newrock.ui.AddressText;

@RunWith(RobolectricTestRunner.class)
public class DialerTest {
	private LinphoneActivity activity;

	@Before
	public void setUp() {
		TestSupport.reset();
		FakeContactsProvider.install(new Object[] { 7L, "Zhang San", "13800001234" });
	}

	/**
	 * A disabled account leaves the core unregistered, which sends calls through the GSM path.
	 */
	private void start(boolean registered) {
		TestSupport.storeAccount(0, "1001", "secret", "127.0.0.2");
		if (!registered) {
			TestSupport.prefs().edit().putBoolean(TestSupport.key(R.string.pref_disable_account_key, 0), true).commit();
		}
		activity = Robolectric.buildActivity(LinphoneActivity.class).setup().get();
	}

	private HistoryContactFragment dialer() {
		return (HistoryContactFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
	}

	private AddressText address() {
		return (AddressText) activity.findViewById(R.id.Adress);
	}

	/**
	 * Builds a log with remote on the far side: as from for incoming calls and as to for outgoing
	 * ones, with the own account on the other end.
	 */
	private static LinphoneCallLog log(CallDirection dir, CallStatus status, String remote, long time, int duration) {
		LinphoneCoreFactory f = LinphoneCoreFactory.instance();
		return new LinphoneCallLog(dir, dir == CallDirection.Incoming ? f.createLinphoneAddress(remote) : f.createLinphoneAddress("sip:1001@127.0.0.2"),
				dir == CallDirection.Incoming ? f.createLinphoneAddress("sip:1001@127.0.0.2") : f.createLinphoneAddress(remote), status, time, duration);
	}

	/**
	 * Reads the to address of log 0, which after a call placed here is the number just dialed.
	 */
	private static String lastRemote() {
		return LinphoneManager.getLc().getCallLogs()[0].getTo().asStringUriOnly();
	}

	@Test
	public void numpadEraseAndCallPlaceTheCall() {
		start(true);
		// Digit00 types a single 0, so keys 1, 00, 2, 3 and * give "1023*".
		for (int id : new int[] { R.id.Digit1, R.id.Digit00, R.id.Digit2, R.id.Digit3, R.id.DigitStar }) {
			activity.findViewById(id).performClick();
		}
		assertEquals("1023*", address().getText().toString());
		activity.findViewById(R.id.Erase).performClick();
		assertEquals("1023", address().getText().toString());
		activity.findViewById(R.id.Call).performClick();
		assertEquals("sip:1023@127.0.0.2", lastRemote());
		// A long press on erase clears the whole address.
		activity.findViewById(R.id.Erase).performLongClick();
		assertEquals("", address().getText().toString());
	}

	@Test
	public void withoutRegistrationTheCallGoesThroughTheGsmWay() {
		start(false);
		address().setText("13900001111");
		activity.findViewById(R.id.Call).performClick();
		// Unregistered, no SIP call is logged; the number is handed to the phone as a tel: intent.
		assertEquals(0, LinphoneManager.getLc().getCallLogs().length);
		assertEquals("tel:13900001111", shadowOf(activity).getNextStartedActivity().getData().toString());
		TestSupport.prefs().edit().putString(TestSupport.key(R.string.pref_gsm_text_key, 0), "075512345").commit();
		activity.findViewById(R.id.Call).performClick();
		Intent gsm = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, gsm.getAction());
		// With a switchboard number stored the call dials the switchboard, a comma, then the
		// number.
		assertEquals("075512345,13900001111", gsm.getData().getSchemeSpecificPart());
	}

	@Test
	public void historyShowsGroupedCallsDialsAndDeletes() throws Exception {
		start(true);
		address().setText("1002");
		activity.findViewById(R.id.Call).performClick();
		// Two calls to one number in one direction on one day collapse into one row with times 2.
		activity.findViewById(R.id.Call).performClick();
		activity.changeCurrentFragment(FragmentsAvailable.HISTORY, null);
		ListView history = (ListView) activity.findViewById(R.id.historyList);
		shadowOf(history).populateItems();
		assertEquals(1, history.getAdapter().getCount());
		Model row = (Model) history.getAdapter().getItem(0);
		assertEquals("1002", row.telnum);
		assertEquals("CallOutgoing", row.direction);
		assertEquals(2, row.times);
		assertEquals(View.GONE, activity.findViewById(R.id.noCallHistory).getVisibility());

		shadowOf(history).performItemClick(0);
		// Tapping the row places a third call and writes a dialer record into the IMEI-named CSV.
		assertEquals(3, LinphoneManager.getLc().getCallLogs().length);
		assertTrue(new String(java.nio.file.Files.readAllBytes(new java.io.File(activity.getFilesDir(),
				dordeRix.DordeRix.getImei(activity) + ".csv").toPath()), "GB2312").contains("拨号盘呼出电话:1002"));

		activity.findViewById(R.id.edit).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.deleteAll).getVisibility());
		// Delete-all, shown only in edit mode, clears the core's logs and empties the list.
		activity.findViewById(R.id.deleteAll).performClick();
		assertEquals(0, LinphoneManager.getLc().getCallLogs().length);
		assertEquals(0, history.getAdapter().getCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.noCallHistory).getVisibility());
	}

	@Test
	public void missedShowsOnlyMissedGroupsAndAllShowsEveryGroupAgain() {
		start(true);
		LinphoneCore lc = LinphoneManager.getLc();
		long now = System.currentTimeMillis();
		lc.addCallLog(log(CallDirection.Outgoing, CallStatus.Success, "sip:1002@127.0.0.2", now - 2000, 5));
		lc.addCallLog(log(CallDirection.Incoming, CallStatus.Success, "sip:1003@127.0.0.2", now - 1000, 5));
		activity.changeCurrentFragment(FragmentsAvailable.HISTORY, null);
		ListView history = (ListView) activity.findViewById(R.id.historyList);
		activity.findViewById(R.id.missedCalls).performClick();
		// No log is missed yet, so the missed filter shows the empty-missed view, not the
		// empty-history one.
		assertEquals(0, history.getAdapter().getCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.noMissedCallHistory).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.noCallHistory).getVisibility());

		lc.addCallLog(log(CallDirection.Incoming, CallStatus.Missed, "sip:1004@127.0.0.2", now, 0));
		activity.findViewById(R.id.allCalls).performClick();
		// Three different numbers give three rows; the missed filter then keeps only the missed
		// one.
		assertEquals(3, history.getAdapter().getCount());
		assertEquals(View.GONE, activity.findViewById(R.id.noMissedCallHistory).getVisibility());
		activity.findViewById(R.id.missedCalls).performClick();
		assertEquals(1, history.getAdapter().getCount());
		assertEquals("MissedCall", ((Model) history.getAdapter().getItem(0)).direction);
	}

	private List<String> contextMenu(boolean registered, String number) {
		final List<String> titles = new ArrayList<String>();
		// The proxy records the title of each add call (its fourth argument) and returns null for
		// every method.
		ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ContextMenu.class },
				(proxy, method, args) -> {
					if (method.getName().equals("add")) {
						titles.add(args[3].toString());
					}
					return null;
				});
		LinphoneManager.getLc().addCallLog(log(CallDirection.Incoming, CallStatus.Success, "sip:" + number + "@127.0.0.2",
				System.currentTimeMillis(), 30));
		activity.changeCurrentFragment(FragmentsAvailable.HISTORY, null);
		if (!registered) {
			// Marking the network unreachable stands for an unregistered account when the menu is
			// built.
			LinphoneManager.getLc().setNetworkReachable(false);
		}
		// Menu info position 0 is the newest row, the log just added.
		dialer().onCreateContextMenu(menu, activity.findViewById(R.id.historyList), new AdapterContextMenuInfo(null, 0, 0));
		return titles;
	}

	@Test
	public void historyMenuDependsOnRegistrationAndContacts() {
		start(true);
		List<String> registered = contextMenu(true, "1005");
		// A registered account and a number that is no contact give four items, including call and
		// add to contact.
		assertEquals(4, registered.size());
		assertTrue(registered.contains(activity.getString(R.string.call)));
		assertTrue(registered.contains(activity.getString(R.string.add_to_contact)));
		// This number belongs to a contact, and the network is down, so call and add are gone
		// while SMS and prefix stay.
		List<String> unregistered = contextMenu(false, "13800001234");
		assertFalse(unregistered.contains(activity.getString(R.string.call)));
		assertFalse(unregistered.contains(activity.getString(R.string.add_to_contact)));
		assertTrue(unregistered.contains(activity.getString(R.string.smsto)));
		assertTrue(unregistered.contains(activity.getString(R.string.prefix)));
	}

	// Chooses the menu's prefix item (3) for the first row
	private void choosePrefixOnFirstRow() {
		// Item id 3 is the prefix item; getMenuInfo points at row 0 and every other method returns
		// null.
		MenuItem item = (MenuItem) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { MenuItem.class },
				(proxy, method, args) -> method.getName().equals("getItemId") ? 3
						: method.getName().equals("getMenuInfo") ? new AdapterContextMenuInfo(null, 0, 0) : null);
		dialer().onContextItemSelected(item);
	}

	@Test
	public void historyMenuPutsNumberInDialer() {
		start(true);
		contextMenu(true, "1005");
		choosePrefixOnFirstRow();
		assertEquals("1005", address().getText().toString());
	}

	@Test
	public void typedDigitsWithNoContactsLeaveTheMenuOnTheHistoryRow() {
		FakeContactsProvider.install();
		start(true);
		contextMenu(true, "1005");
		// With no contacts the typed "7" finds no match, so the menu still acts on the history row
		// and puts its number in the dialer.
		address().setText("7");
		choosePrefixOnFirstRow();
		assertEquals("1005", address().getText().toString());
	}

	@Test
	public void historyClearedWhilePausedIsEmptyOnResume() {
		TestSupport.storeAccount(0, "1001", "secret", "127.0.0.2");
		ActivityController<LinphoneActivity> controller = Robolectric.buildActivity(LinphoneActivity.class).setup();
		activity = controller.get();
		LinphoneManager.getLc().addCallLog(log(CallDirection.Incoming, CallStatus.Success, "sip:1003@127.0.0.2", System.currentTimeMillis(), 5));
		activity.changeCurrentFragment(FragmentsAvailable.HISTORY, null);
		ListView history = (ListView) activity.findViewById(R.id.historyList);
		assertEquals(1, history.getAdapter().getCount());
		// Logs are cleared while the activity is stopped; resuming must reload the list.
		controller.pause().stop();
		LinphoneManager.getLc().clearCallLogs();
		controller.start().resume();
		assertEquals(0, history.getAdapter().getCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.noCallHistory).getVisibility());
	}

	@Test
	public void typedDigitsSearchContactsAndTapCalls() {
		start(true);
		// Digits match names by keypad letters: "94264" spells ZHANG, which finds one contact.
		address().setText("94264");
		ListView results = (ListView) activity.findViewById(R.id.historyList_contact);
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, results.getVisibility());
		assertEquals(1, results.getAdapter().getCount());
		assertEquals("Zhang San", ((ContactBean) results.getAdapter().getItem(0)).getDisplayName());
		// "0000" matches inside that contact's number, and tapping the result calls it.
		address().setText("0000");
		ShadowLooper.idleMainLooper();
		shadowOf(results).performItemClick(0);
		assertEquals("sip:13800001234@127.0.0.2", lastRemote());
		address().setText("555");
		ShadowLooper.idleMainLooper();
		assertEquals(0, results.getAdapter().getCount());
	}

	@Test
	public void callLogsGroupByNumberDirectionAndDay() {
		start(true);
		LinphoneCore lc = LinphoneManager.getLc();
		long now = System.currentTimeMillis();
		// Five logs, newest first: missed 1003 now and now-1000, outgoing 1004, a success from
		// 1003, and yesterday's missed 1003.
		long yesterday = now - 24L * 3600 * 1000;
		lc.addCallLog(log(CallDirection.Incoming, CallStatus.Missed, "sip:1003@127.0.0.2", yesterday, 0));
		lc.addCallLog(log(CallDirection.Incoming, CallStatus.Missed, "sip:1003@127.0.0.2", now - 1000, 0));
		lc.addCallLog(log(CallDirection.Incoming, CallStatus.Success, "sip:1003@127.0.0.2", now - 500, 20));
		lc.addCallLog(log(CallDirection.Outgoing, CallStatus.Success, "sip:1004@127.0.0.2", now - 400, 20));
		lc.addCallLog(log(CallDirection.Incoming, CallStatus.Missed, "sip:1003@127.0.0.2", now, 0));
		SparseArray<List<LinphoneCallLog>> groups = activity.getCallLogGroups();
		assertEquals(4, groups.size());
		// The two missed calls from today share group 0 although the success call lies between
		// them, so grouping goes by number, status and day rather than by adjacency.
		assertEquals(2, groups.get(0).size());
		assertEquals(CallStatus.Missed, groups.get(0).get(0).getStatus());
		assertEquals(1, groups.get(1).size());
		assertEquals("sip:1004@127.0.0.2", groups.get(1).get(0).getTo().asStringUriOnly());
		assertEquals(CallStatus.Success, groups.get(2).get(0).getStatus());
		// Yesterday's missed call from the same number forms its own group 3.
		assertEquals(yesterday, groups.get(3).get(0).getTimestamp());
	}

	@Test
	public void todaysRowsShowPaddedMinutesAndOlderRowsTheDate() {
		start(true);
		Calendar morning = Calendar.getInstance();
		morning.set(Calendar.HOUR_OF_DAY, 9);
		morning.set(Calendar.MINUTE, 5);
		Calendar old = Calendar.getInstance();
		old.set(2020, Calendar.MARCH, 4);
		LinphoneManager.getLc().addCallLog(log(CallDirection.Incoming, CallStatus.Success, "sip:1003@127.0.0.2", old.getTimeInMillis(), 5));
		LinphoneManager.getLc().addCallLog(log(CallDirection.Incoming, CallStatus.Success, "sip:1003@127.0.0.2", morning.getTimeInMillis(), 5));
		activity.changeCurrentFragment(FragmentsAvailable.HISTORY, null);
		ListView history = (ListView) activity.findViewById(R.id.historyList);
		// A call from today shows hour and padded minutes, 9:05; an older one shows
		// year-month-day.
		assertEquals("9:05", ((Model) history.getAdapter().getItem(0)).siptime);
		assertEquals("2020-03-04", ((Model) history.getAdapter().getItem(1)).siptime);
	}

	/**
	 * Builds the arguments the detail fragment reads: SIP URI, status, date in milliseconds,
	 * number and the newrock_sip flag.
	 */
	private Bundle detailArgs(String number, String status, long date) {
		Bundle b = new Bundle();
		b.putString("SipUri", "sip:" + number + "@127.0.0.2");
		b.putString("CallStatus", status);
		b.putString("CallDate", String.valueOf(date));
		b.putString("call_number", number);
		b.putBoolean("newrock_sip", false);
		return b;
	}

	@Test
	public void historyDetailKeepsTheGroupsCallsAndDialsBack() {
		start(true);
		LinphoneCore lc = LinphoneManager.getLc();
		long now = System.currentTimeMillis();
		lc.addCallLog(log(CallDirection.Incoming, CallStatus.Success, "sip:1003@127.0.0.2", now - 3000, 3725));
		lc.addCallLog(log(CallDirection.Incoming, CallStatus.Success, "sip:1003@127.0.0.2", now - 2000, 0));
		lc.addCallLog(log(CallDirection.Incoming, CallStatus.Missed, "sip:1003@127.0.0.2", now - 1000, 0));
		lc.addCallLog(log(CallDirection.Incoming, CallStatus.Success, "sip:1009@127.0.0.2", now, 10));
		activity.changeCurrentFragment(FragmentsAvailable.HISTORY_DETAIL, detailArgs("1003", "Incoming", now));
		assertEquals("1003", ((TextView) activity.findViewById(R.id.contactName)).getText().toString());
		assertEquals(activity.getString(R.string.call_state_incoming), ((TextView) activity.findViewById(R.id.callDirection)).getText().toString());
		ListView times = (ListView) activity.findViewById(R.id.time);
		shadowOf(times).populateItems();
		// Of three 1003 logs only the two incoming, non-missed ones are listed; the 1009 log is
		// left out.
		assertEquals(2, times.getAdapter().getCount());
		String rows = TestSupport.screenText(times);
		assertTrue(rows.contains(activity.getString(R.string.call_cant_connect)));
		// The 3725-second call shows as 01:02:05 (1 h, 2 min, 5 s); the zero-length one shows the
		// could-not-connect text.
		assertTrue(rows.contains("01:02:05"));
		assertTrue(activity.findViewById(R.id.addToContacts).isEnabled());
		activity.findViewById(R.id.dialBack).performClick();
		assertEquals("sip:1003@127.0.0.2", lastRemote());
		activity.findViewById(R.id.addToContacts).performClick();
		Intent insert = shadowOf(activity).getNextStartedActivity();
		assertEquals(ContactsContract.Intents.Insert.ACTION, insert.getAction());
		assertEquals("1003", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
	}

	@Test
	public void callToABareHostIsListedAndItsDetailShowsTheAddress() {
		start(true);
		long now = System.currentTimeMillis();
		// The remote address has no user part, only a host.
		LinphoneManager.getLc().addCallLog(log(CallDirection.Outgoing, CallStatus.Success, "sip:127.0.0.5", now, 5));
		activity.changeCurrentFragment(FragmentsAvailable.HISTORY, null);
		ListView history = (ListView) activity.findViewById(R.id.historyList);
		// With no user part the row's number is the host itself.
		assertEquals("127.0.0.5", ((Model) history.getAdapter().getItem(0)).telnum);
		Bundle args = new Bundle();
		args.putString("SipUri", "sip:127.0.0.5");
		args.putString("CallStatus", "Outgoing");
		args.putString("CallDate", String.valueOf(now));
		args.putString("call_number", "127.0.0.5");
		activity.changeCurrentFragment(FragmentsAvailable.HISTORY_DETAIL, args);
		// The detail shows the full SIP address for a bare host.
		assertEquals("sip:127.0.0.5", ((TextView) activity.findViewById(R.id.contactName)).getText().toString());
		assertEquals(activity.getString(R.string.call_state_outgoing), ((TextView) activity.findViewById(R.id.callDirection)).getText().toString());
	}

	@Test
	public void historyDetailOfAContactCannotAddIt() {
		start(true);
		long now = System.currentTimeMillis();
		LinphoneManager.getLc().addCallLog(log(CallDirection.Incoming, CallStatus.Missed, "sip:13800001234@127.0.0.2", now, 0));
		Bundle args = detailArgs("13800001234", "Missed", now);
		// A display name marks the number as a contact: the name shows in contactName1 and adding
		// is disabled.
		args.putString("DisplayName", "Zhang San");
		activity.changeCurrentFragment(FragmentsAvailable.HISTORY_DETAIL, args);
		assertEquals("Zhang San", ((TextView) activity.findViewById(R.id.contactName1)).getText().toString());
		// Only the one missed call matches the Missed status for this number.
		assertEquals(1, ((ListView) activity.findViewById(R.id.time)).getAdapter().getCount());
		assertFalse(activity.findViewById(R.id.addToContacts).isEnabled());
	}
}
