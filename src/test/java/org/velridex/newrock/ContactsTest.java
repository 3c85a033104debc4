/*
 * Drives the contacts screen: listing and search, the per-contact action menu, calls, details and
 * prefixing, deletion, creating and editing contacts, CSV export and sync with local HTTP servers.
 * The fake provider holds three phone rows, two sharing one contact id, so the list shows two
 * contacts and one of them has two numbers. Menus are read and clicked through the latest
 * AlertDialog, and file results are read as GB2312. Sync tests run servers on fixed ports 8080 and
 * 8787 over a temporary data folder and stop them in finally, so a failure leaves no server bound
 * for the next test.
 */
package org.velridex.newrock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServers;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	private LinphoneActivity activity;

	@Before
	public void setUp() {
		TestSupport.reset();
		// The exports and sync download write under getSDPath, which needs external storage to
		// report mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		FakeContactsProvider.install(new Object[] { 7L, "Zhang San", "13800001234" }, new Object[] { 8L, "Li Si", "13900005678" },
				new Object[] { 8L, "Li Si", "02155556666" });
	}

	private void start(boolean registered) {
		TestSupport.storeAccount(0, "1001", "secret", "127.0.0.2");
		// A disabled account stays unregistered, which changes the actions offered.
		if (!registered) {
			TestSupport.prefs().edit().putBoolean(TestSupport.key(R.string.pref_disable_account_key, 0), true).commit();
		}
		activity = Robolectric.buildActivity(LinphoneActivity.class).setup().get();
		// Opens the contacts fragment from the main menu; every test here starts from it.
		activity.findViewById(R.id.contacts).performClick();
	}

	private ListView list() {
		ListView list = (ListView) activity.findViewById(R.id.contactsList);
		shadowOf(list).populateItems();
		return list;
	}

	/**
	 * Taps the contact at position and returns the labels of the action dialog it opens, in order.
	 */
	private String[] tapContact(int position) {
		shadowOf(list()).performItemClick(position);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf(dialog).getItems();
		String[] labels = new String[items.length];
		for (int i = 0; i < items.length; i++) {
			labels[i] = items[i].toString();
		}
		return labels;
	}

	/**
	 * Clicks item which in whatever dialog opened last, so it also picks from a dialog opened by
	 * an earlier choice.
	 */
	private void choose(int which) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
	}

	@Test
	public void listsAndSearchesContacts() {
		start(true);
		// Three provider rows make two contacts because two rows share contact id 8.
		assertEquals(2, list().getAdapter().getCount());
		EditText search = (EditText) activity.findViewById(R.id.mSearch);
		// Search is case-insensitive on the name: lower-case "zhang" finds one contact.
		search.setText("zhang");
		ShadowLooper.idleMainLooper();
		ListView results = (ListView) activity.findViewById(R.id.contactsSearch);
		assertEquals(View.VISIBLE, results.getVisibility());
		assertEquals(1, results.getAdapter().getCount());
		// "5556" is part of only the second number of the two-number contact, so search covers
		// every number, not just the first.
		search.setText("5556");
		ShadowLooper.idleMainLooper();
		assertEquals("Li Si", ((ContactBean) results.getAdapter().getItem(0)).getDisplayName());
		// Clearing the text hides the results and brings back the full list right away, with no
		// looper idle.
		search.setText("");
		assertEquals(View.GONE, results.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.contactsList).getVisibility());
		assertEquals(2, list().getAdapter().getCount());
	}

	@Test
	public void noContactsSaysSo() {
		// Installing with no rows leaves the provider empty, so the no-contact view shows.
		FakeContactsProvider.install();
		start(true);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.noContact).getVisibility());
	}

	@Test
	public void actionsFollowGsmFlagSwitchboardAndRegistration() {
		start(true);
		String eco = activity.getString(R.string.eco_biz_call), gsm = activity.getString(R.string.callwithGSM),
				details = activity.getString(R.string.conf_show_details_text), prefix = activity.getString(R.string.prefix),
				delete = activity.getString(R.string.delete);
		// Position 1 is the contact with one number; with no switchboard number stored the GSM
		// item is left out.
		assertArrayEquals(new String[] { eco, details, prefix, delete }, tapContact(1));
		// A switchboard number for account 0 adds the GSM call item after the business call.
		TestSupport.prefs().edit().putString(TestSupport.key(R.string.pref_gsm_text_key, 0), "075512345").commit();
		assertArrayEquals(new String[] { eco, gsm, details, prefix, delete }, tapContact(1));
		TestSupport.prefs().edit().putBoolean(TestSupport.key(R.string.pref_disable_gsm_key, 0), true).commit();
		// Disabling GSM removes that item again.
		assertArrayEquals(new String[] { eco, details, prefix, delete }, tapContact(1));
		LinphoneManager.getLc().setNetworkReachable(false);
		// With the network unreachable the business call is dropped and the GSM item comes back
		// even though GSM is disabled.
		assertArrayEquals(new String[] { gsm, details, prefix, delete }, tapContact(1));
	}

	@Test
	public void businessCallDetailsAndPrefix() throws Exception {
		// The first number has a dash and a space to check how the number is cleaned before
		// dialing.
		FakeContactsProvider.install(new Object[] { 7L, "Zhang San", "138-0000 1234" }, new Object[] { 8L, "Li Si", "13900005678" },
				new Object[] { 8L, "Li Si", "02155556666" });
		start(true);
		tapContact(1);
		choose(0);
		// The SIP call uses digits only, "138-0000 1234" becoming 13800001234, while the CSV log
		// named after the IMEI keeps the number as written.
		assertEquals("sip:13800001234@127.0.0.2", LinphoneManager.getLc().getCallLogs()[0].getTo().asStringUriOnly());
		assertTrue(new String(Files.readAllBytes(new File(activity.getFilesDir(), dordeRix.DordeRix.getImei(activity) + ".csv").toPath()),
				"GB2312").contains("通讯录&经济商务呼叫:138-0000 1234"));
		tapContact(1);
		choose(1);
		// Details opens the contact by its provider id, 7.
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("content://com.android.contacts/contacts/7", view.getData().toString());
		tapContact(1);
		choose(2);
		// The prefix choice reaches the dialer through posted work, so the looper must run before
		// the address field is read.
		ShadowLooper.idleMainLooper();
		assertEquals("13800001234", ((EditText) activity.findViewById(R.id.Adress)).getText().toString());
	}

	@Test
	public void severalNumbersAreOfferedFirstAndGsmCallUsesSwitchboard() {
		start(true);
		TestSupport.prefs().edit().putString(TestSupport.key(R.string.pref_gsm_text_key, 0), "075512345").commit();
		// Position 0 is the contact with two numbers, whose menu has the GSM item at index 1.
		tapContact(0);
		choose(1);
		AlertDialog numbers = ShadowAlertDialog.getLatestAlertDialog();
		// With two numbers a second dialog asks which one; choose(1) then picks the second.
		assertEquals(2, shadowOf(numbers).getItems().length);
		choose(1);
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The GSM call dials the switchboard number, a comma, then the chosen number.
		assertEquals("075512345,02155556666", call.getData().getSchemeSpecificPart());
	}

	@Test
	public void deleteRemovesTheContact() {
		start(true);
		tapContact(1);
		// Index 3 is delete; it removes the single-number contact's row, leaving the other
		// contact's two rows.
		choose(3);
		assertEquals(2, FakeContactsProvider.rows.size());
		assertEquals(1, list().getAdapter().getCount());
		assertEquals("Li Si", ((ContactBean) list().getAdapter().getItem(0)).getDisplayName());
	}

	@Test
	public void newContactAndEditFromDialer() {
		start(true);
		activity.findViewById(R.id.newContact).performClick();
		assertEquals(ContactsContract.Intents.Insert.ACTION, shadowOf(activity).getNextStartedActivity().getAction());
		// Edition mode makes a tap on a contact open its editor with the given number as an extra.
		activity.displayContactsForEdition("1005");
		shadowOf(list()).performItemClick(1);
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		assertEquals("content://com.android.contacts/contacts/7", edit.getData().toString());
		assertEquals("1005", edit.getStringExtra(ContactsContract.Intents.Insert.PHONE));
	}

	@Test
	public void exportWritesAndroidCsv() throws Exception {
		start(true);
		ListView third = (ListView) activity.findViewById(R.id.thirdpart);
		// The first third-party item exports every number as "name,number" lines to Android.csv,
		// one line per number, so the two-number contact appears on two lines.
		shadowOf(third).performItemClick(0);
		File csv = new File(activity.getSDPath(), "Android.csv");
		String text = new String(Files.readAllBytes(csv.toPath()), "GB2312");
		assertTrue(text.contains("Zhang San,13800001234"));
		assertTrue(text.contains("Li Si,02155556666"));
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Android.csv"));
	}

	/**
	 * Polls up to 500 times at 10 ms (about 5 seconds), running the main looper so posted results
	 * are handled, then fails naming the file.
	 */
	private static void waitFor(File file) throws InterruptedException {
		for (int i = 0; i < 500 && !file.exists(); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(file + " missing", file.exists());
	}

	@Test
	public void syncSendsContactsAndFetchesTheServers() throws Exception {
		File data = Files.createTempDirectory("stubdata").toFile();
		StubServers servers = new StubServers(data);
		servers.start(8080, 8787);
		try {
			start(true);
			shadowOf((ListView) activity.findViewById(R.id.thirdpart)).performItemClick(0);
			activity.findViewById(R.id.synchronous).performClick();
			// Sync uploads the exported CSV into the server's uploads folder.
			File uploaded = new File(data, "uploads/contacts.csv");
			waitFor(uploaded);
			assertTrue(new String(Files.readAllBytes(uploaded.toPath()), "GB2312").contains("Zhang San,13800001234"));
			// Confirming the dialog fetches the server's contacts as a gzip file under weweifile
			// on the SD path.
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitFor(new File(activity.getSDPath(), "weweifile/contacts.csv.gz"));
		} finally {
			servers.stop();
		}
	}

	// Starts the stand-in servers over a new data folder that already stores these contacts
	private StubServers serversStoring(String contacts) throws Exception {
		// Assigns the data field so the test can read the server's uploads afterwards.
		data = Files.createTempDirectory("stubdata").toFile();
		new File(data, "uploads").mkdirs();
		Files.write(new File(data, "uploads/contacts.csv").toPath(), contacts.getBytes("GB2312"));
		StubServers servers = new StubServers(data);
		servers.start(8080, 8787);
		return servers;
	}

	private File data;

	@Test
	public void syncWithNoCsvKeepsTheServersContacts() throws Exception {
		StubServers servers = serversStoring("Wang Wu,13700001111\n");
		try {
			start(true);
			// With no exported CSV nothing is uploaded; the check below expects the server's
			// stored file unchanged after the fetch.
			new File(activity.getSDPath(), "Android.csv").delete();
			activity.findViewById(R.id.synchronous).performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			waitFor(new File(activity.getSDPath(), "weweifile/contacts.csv.gz"));
			assertEquals("Wang Wu,13700001111\n", new String(Files.readAllBytes(new File(data, "uploads/contacts.csv").toPath()), "GB2312"));
		} finally {
			servers.stop();
		}
	}

	@Test
	public void syncAnsweredAtOnceFetchesTheContactsJustSent() throws Exception {
		StubServers servers = serversStoring("Wang Wu,13700001111\n");
		try {
			start(true);
			shadowOf((ListView) activity.findViewById(R.id.thirdpart)).performItemClick(0);
			activity.findViewById(R.id.synchronous).performClick();
			// The dialog is confirmed at once, before the upload is known to have finished.
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// A toast naming the gzip file marks the end of the download.
			for (int i = 0; i < 500 && !"contacts.csv.gz".equals(ShadowToast.getTextOfLatestToast()); i++) {
				Thread.sleep(10);
				ShadowLooper.idleMainLooper();
			}
			GZIPInputStream gz = new GZIPInputStream(new FileInputStream(new File(activity.getSDPath(), "weweifile/contacts.csv.gz")));
			// The fetched file holds the contacts just exported, so the upload finished before the
			// fetch was answered.
			assertTrue(new String(gz.readAllBytes(), "GB2312").contains("Zhang San,13800001234"));
			gz.close();
		} finally {
			servers.stop();
		}
	}
}
