/*
 * Checks the service contact list, account renaming, the settings page and account deletion
 * against the core that LinphoneManager exposes. Each test resets state through TestSupport,
 * stores accounts in preferences, and then builds LinphoneActivity through start. Results are read
 * back from preferences, from the core's proxy configs and call logs, and from views and toasts.
 */
package org.velridex.newrock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.LinphoneCore.RegistrationState;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.velridex.newrock.setup.SetupActivity;

@RunWith(RobolectricTestRunner.class)
public class ServiceAndAccountTest {
	/**
	 * Set by start and null before it, a case that storeServiceAccount handles.
	 */
	private LinphoneActivity activity;

	@Before
	public void setUp() {
		TestSupport.reset();
	}

	private void start() {
		activity = Robolectric.buildActivity(LinphoneActivity.class).setup().get();
	}

	private void storeServiceAccount(int slot) {
		TestSupport.storeAccount(slot, "3001", "secret", "127.0.0.1");
		TestSupport.prefs().edit().putInt(activity == null ? TestSupport.context().getString(R.string.pref_account_number_key_velridex)
				: activity.getString(R.string.pref_account_number_key_velridex), slot)
				.putInt(TestSupport.context().getString(R.string.pref_account_number_key), slot).commit();
	}

	private ListView serviceList() {
		// Opens the contacts tab, then populateItems makes the ListView create its rows so they
		// can be clicked and read.
		activity.findViewById(R.id.contacts_velridex).performClick();
		ListView list = (ListView) activity.findViewById(R.id.contactsList);
		shadowOf(list).populateItems();
		return list;
	}

	@Test
	public void serviceContactsCallWhenRegisteredOnTheVendorServer() {
		storeServiceAccount(0);
		start();
		ListView list = serviceList();
		// Eleven rows in the default locale, against 13 in the zh test below.
		assertEquals(11, list.getAdapter().getCount());
		String rows = TestSupport.screenText(list);
		assertTrue(rows.contains(activity.getString(R.string.newrock_service)));
		assertTrue(rows.contains(activity.getString(R.string.my_velridex_id)) && rows.contains("3001"));
		// Item 0 dials 8000 on the account's server and item 2 dials 8101. Item 1, the row with
		// the own id, places no call, so the count stays 1. The newest log is at index 0.
		shadowOf(list).performItemClick(0);
		assertEquals("sip:8000@127.0.0.1", LinphoneManager.getLc().getCallLogs()[0].getTo().asStringUriOnly());
		shadowOf(list).performItemClick(1);
		assertEquals(1, LinphoneManager.getLc().getCallLogs().length);
		shadowOf(list).performItemClick(2);
		assertEquals("sip:8101@127.0.0.1", LinphoneManager.getLc().getCallLogs()[0].getTo().asStringUriOnly());
		// With the network down a click only shows a toast, so the log count stays at 2.
		LinphoneManager.getLc().setNetworkReachable(false);
		shadowOf(list).performItemClick(0);
		assertEquals(activity.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
		assertEquals(2, LinphoneManager.getLc().getCallLogs().length);
	}

	@Test
	@Config(qualifiers = "zh")
	public void chineseListHasFourHeaderRowsAndNoCallOffTheVendorServer() {
		TestSupport.storeAccount(0, "1001", "secret", "127.0.0.2");
		start();
		ListView list = serviceList();
		assertEquals(13, list.getAdapter().getCount());
		assertTrue(TestSupport.screenText(list).contains(activity.getString(R.string.newrock_group)));
		shadowOf(list).performItemClick(0);
		assertEquals(activity.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
		assertEquals(0, LinphoneManager.getLc().getCallLogs().length);
	}

	@Test
	public void renamingTheServiceAccountMakesItTheDefault() {
		TestSupport.storeAccount(0, "1001", "secret", "127.0.0.2");
		storeServiceAccount(1);
		TestSupport.prefs().edit().putString(TestSupport.key(R.string.pref_displayname_key, 1), "Mine").commit();
		start();
		ListView list = serviceList();
		ContactsVelriDexFragment fragment = (ContactsVelriDexFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.fragmentContainer);
		final List<Integer> items = new ArrayList<Integer>();
		// A dynamic proxy stands in for ContextMenu and records the item id, which is the second
		// argument of each add call. Every other call returns null.
		ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ContextMenu.class },
				(proxy, method, args) -> {
					if (method.getName().equals("add")) {
						items.add((Integer) args[1]);
					}
					return null;
				});
		// Position 0 must offer no menu items, and position 1, the account row, must offer one.
		fragment.onCreateContextMenu(menu, list, new AdapterContextMenuInfo(null, 0, 0));
		assertTrue(items.isEmpty());
		fragment.onCreateContextMenu(menu, list, new AdapterContextMenuInfo(null, 1, 0));
		assertEquals(1, items.size());
		// A MenuItem proxy that answers 1 to getItemId and null to everything else.
		MenuItem item = (MenuItem) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { MenuItem.class },
				(proxy, method, args) -> method.getName().equals("getItemId") ? 1 : null);
		fragment.onContextItemSelected(item);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("Office");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs queued main-looper work so the changes that follow the rename are applied before
		// the core is checked.
		ShadowLooper.idleMainLooper();
		// Renaming makes the service account the registered default, and both accounts keep a
		// proxy config.
		assertEquals("sip:3001@127.0.0.1", LinphoneManager.getLc().getDefaultProxyConfig().getIdentity());
		assertEquals(RegistrationState.RegistrationOk, LinphoneManager.getLc().getDefaultProxyConfig().getState());
		assertEquals(2, LinphoneManager.getLc().getProxyConfigList().length);
		assertEquals("Office", ContactsVelriDexFragment.mData.get(1).get("call_name"));
		// Confirming a second rename without editing must restore the row title to my_velridex_id
		// and leave the display-name preference at Mine.
		fragment.onContextItemSelected(item);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(activity.getString(R.string.my_velridex_id), ContactsVelriDexFragment.mData.get(1).get("call_name"));
		assertEquals("Mine", TestSupport.prefs().getString(TestSupport.key(R.string.pref_displayname_key, 1), null));
	}

	private void openSettings() {
		activity.findViewById(R.id.settings).performClick();
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void setText(int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void settingsShowAndSaveTheDefaultAccount() throws Exception {
		TestSupport.storeAccount(0, "1001", "secret", "127.0.0.2");
		TestSupport.storeAccount(1, "1002", "secret", "127.0.0.2");
		// Slot 1 is the default, so settings open on 1002.
		TestSupport.prefs().edit().putInt(TestSupport.context().getString(R.string.pref_default_account_key), 1).commit();
		start();
		openSettings();
		assertEquals("1002", text(R.id.username_text));
		setText(R.id.username_text, "1012");
		setText(R.id.prefix_text, "9,0");
		// Turning GSM off also writes an entry to the usage log, checked below by reading the
		// GB2312 CSV.
		activity.findViewById(R.id.gsm_disable_button).performClick();
		assertEquals(R.drawable.setup_wifi_only_default,
				shadowOf(((ImageView) activity.findViewById(R.id.gsm_disable_button)).getDrawable()).getCreatedFromResId());
		assertTrue(new String(Files.readAllBytes(new File(activity.getFilesDir(), dordeRix.DordeRix.getImei(activity) + ".csv").toPath()),
				"GB2312").contains("智能呼叫开启状态"));
		activity.findViewById(R.id.account_disable_button).performClick();
		assertEquals(R.drawable.setup_only_default,
				shadowOf(((ImageView) activity.findViewById(R.id.account_disable_button)).getDrawable()).getCreatedFromResId());
		// The second click undoes the first, so the account stays enabled when saved.
		activity.findViewById(R.id.account_disable_button).performClick();
		// Save must write slot 1's username, prefix list and GSM flag, and the default identity
		// becomes 1012.
		activity.findViewById(R.id.save_account).performClick();
		assertEquals("1012", TestSupport.prefs().getString(TestSupport.key(R.string.pref_username_key, 1), null));
		assertEquals("9,0", TestSupport.prefs().getString(TestSupport.key(R.string.pref_prefix_text_key, 1), null));
		assertTrue(TestSupport.prefs().getBoolean(TestSupport.key(R.string.pref_disable_gsm_key, 1), false));
		assertEquals("sip:1012@127.0.0.2", LinphoneManager.getLc().getDefaultProxyConfig().getIdentity());
	}

	@Test
	public void saveRefusesAtSignsAndBadPrefixLists() {
		TestSupport.storeAccount(0, "1001", "secret", "127.0.0.2");
		start();
		openSettings();
		// Each case lists username, display name, prefix list and the name of the expected toast
		// string. The cases are an at sign in either name, six prefixes, and a full-width comma as
		// separator.
		String[][] cases = { { "10@01", "", "", "text_cant_user" }, { "1001", "A@B", "", "text_cant_user" },
				{ "1001", "", "1,2,3,4,5,6", "prefix_list_lenght" }, { "1001", "", "1，2", "prefix_list_lenght" } };
		for (String[] c : cases) {
			setText(R.id.username_text, c[0]);
			setText(R.id.displayname_text, c[1]);
			setText(R.id.prefix_text, c[2]);
			activity.findViewById(R.id.save_account).performClick();
			// getIdentifier turns each case's string name into its resource id.
			assertEquals(activity.getString(activity.getResources().getIdentifier(c[3], "string", activity.getPackageName())),
					ShadowToast.getTextOfLatestToast());
		}
		// Five prefixes with a trailing comma pass and are stored as typed. The username 1001 and
		// the empty display name carry over from the last case.
		setText(R.id.prefix_text, "1,2,3,4,5,");
		activity.findViewById(R.id.save_account).performClick();
		assertEquals("1,2,3,4,5,", TestSupport.prefs().getString(TestSupport.key(R.string.pref_prefix_text_key, 0), null));
	}

	private void deleteShownAccount() {
		activity.findViewById(R.id.delete_account).performClick();
		// Confirms the delete dialog and runs queued main-looper work so the account changes are
		// applied before the checks.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void deletingTheDefaultShiftsSlotsAndPicksARegisteredDefault() {
		TestSupport.storeAccount(0, "1001", "secret", "127.0.0.2");
		TestSupport.storeAccount(1, "1002", "secret", "127.0.0.2");
		TestSupport.storeAccount(2, "1003", "secret", "127.0.0.2");
		// Slot 1 is disabled, so after slot 0 is deleted the new default skips it. 1002 moves to
		// slot 0, 1003 to slot 1, and slot 1 becomes the default.
		TestSupport.prefs().edit().putBoolean(TestSupport.key(R.string.pref_disable_account_key, 1), true).commit();
		start();
		openSettings();
		deleteShownAccount();
		assertEquals(2, TestSupport.prefs().getInt(activity.getString(R.string.pref_extra_accounts), 0));
		assertEquals("1002", TestSupport.prefs().getString(TestSupport.key(R.string.pref_username_key, 0), null));
		assertEquals("1003", TestSupport.prefs().getString(TestSupport.key(R.string.pref_username_key, 1), null));
		assertEquals(1, TestSupport.prefs().getInt(activity.getString(R.string.pref_default_account_key), 0));
		assertEquals("sip:1003@127.0.0.2", LinphoneManager.getLc().getDefaultProxyConfig().getIdentity());
		// Only the enabled account gets a proxy config.
		assertEquals(1, LinphoneManager.getLc().getProxyConfigList().length);
		assertEquals("1003", text(R.id.username_text));
	}

	@Test
	public void deletingBelowTheDefaultMovesItDown() {
		TestSupport.storeAccount(0, "1001", "secret", "127.0.0.2");
		TestSupport.storeAccount(1, "1002", "secret", "127.0.0.2");
		TestSupport.prefs().edit().putInt(TestSupport.context().getString(R.string.pref_default_account_key), 1).commit();
		start();
		// Opens settings on account 0 through the Account bundle key, instead of on the default at
		// slot 1.
		Bundle account0 = new Bundle();
		account0.putInt("Account", 0);
		activity.changeCurrentFragment(FragmentsAvailable.SETTINGS, account0);
		deleteShownAccount();
		// Deleting slot 0, below the default at 1, moves the default to 0. The -5 fallback makes a
		// missing key fail the check.
		assertEquals(0, TestSupport.prefs().getInt(activity.getString(R.string.pref_default_account_key), -5));
		assertEquals("1002", TestSupport.prefs().getString(TestSupport.key(R.string.pref_username_key, 0), null));
		// After the shift, slot 1 has no username left.
		assertEquals(null, TestSupport.prefs().getString(TestSupport.key(R.string.pref_username_key, 1), null));
	}

	@Test
	public void deletingTheLastAccountLeavesNoDefaultAndTheStatusLineSaysSo() {
		TestSupport.storeAccount(0, "1001", "secret", "127.0.0.2");
		// The service is created before the activity so its registration state can be read before
		// and after the delete.
		LinphoneService service = Robolectric.buildService(LinphoneService.class).create().get();
		start();
		assertEquals(RegistrationState.RegistrationOk, service.getRegistrationState());
		String status = text(R.id.status);
		assertTrue(status.contains(activity.getString(R.string.status_connected)));
		openSettings();
		// Settings hide the status line, and the history tab below shows it again.
		assertEquals(View.GONE, activity.findViewById(R.id.status).getVisibility());
		deleteShownAccount();
		// With no account left, the default key is -1, registration falls to none and the core has
		// no proxy configs.
		assertEquals(-1, TestSupport.prefs().getInt(activity.getString(R.string.pref_default_account_key), 0));
		assertEquals(RegistrationState.RegistrationNone, service.getRegistrationState());
		assertEquals(0, LinphoneManager.getLc().getProxyConfigList().length);
		assertEquals(activity.getString(R.string.status_not_connected), text(R.id.status));
		activity.findViewById(R.id.history).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.status).getVisibility());
		assertFalse(text(R.id.status).contains("1001"));

		assertEquals(0, TestSupport.prefs().getInt(activity.getString(R.string.pref_extra_accounts), -5));
		// With no accounts stored, a new LinphoneActivity must start SetupActivity.
		LinphoneActivity next = Robolectric.buildActivity(LinphoneActivity.class).setup().get();
		assertEquals(SetupActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
		SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
		StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
		((EditText) setup.findViewById(R.id.setup_username)).setText("1005");
		((EditText) setup.findViewById(R.id.setup_password)).setText("secret");
		((EditText) setup.findViewById(R.id.setup_domain)).setText("127.0.0.2");
		// Applying setup with 1005 must make it the registered default.
		setup.findViewById(R.id.setup_apply).performClick();
		assertEquals("sip:1005@127.0.0.2", LinphoneManager.getLc().getDefaultProxyConfig().getIdentity());
		assertEquals(RegistrationState.RegistrationOk, LinphoneManager.getLc().getDefaultProxyConfig().getState());
	}
}
