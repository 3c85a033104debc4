/*
 * Hosts every screen of the app in one fragment container. The menu buttons, intents and other
 * screens call changeCurrentFragment, and shown fragments report back through selectMenu. The
 * static instance lets fragments and other classes reach the activity. Per-account settings live
 * in default SharedPreferences under keys of the form base key plus LinphoneManager.slot(n). This
 * class also reads contacts, call logs, the telebook resource and the work-order databases for the
 * fragments.
 */
package org.velridex.newrock;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCore.RegistrationState;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneProxyConfig;
import org.velridex.newrock.setup.SetupActivity;

/**
 * The main screen: a fragment container under a menu of dialer, contacts, service contacts, work
 * orders and settings, and a status line with the default account's registration state.
 */
public class LinphoneActivity extends FragmentActivity implements View.OnClickListener {
	/**
	 * Set in onCreate and cleared in onDestroy, so instance() returns null when no main screen is
	 * alive.
	 */
	private static LinphoneActivity instance;
	/** The service contacts list that ContactsVelriDexFragment shows, as getData() built it last. */
	public static List<HashMap<String, Object>> mData = new ArrayList<HashMap<String, Object>>();
	/** The vendor server's address and domain, from settings. */
	public static String newrockip, newrockip_domain;
	public FragmentsAvailable currentFragment;
	/**
	 * Counts the calls to updateDialerFragment.
	 */
	public int firsttime = 0;
	private SharedPreferences mPref;
	private TextView statusText;
	private boolean showVelridexStatus;
	private HistoryContactFragment dialerFragment;
	private List<ContactBean> contactBeanList;

	public static LinphoneActivity instance() {
		return instance;
	}

	public static boolean isInstantiated() {
		return instance != null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		mPref = PreferenceManager.getDefaultSharedPreferences(this);
		newrockip = getString(R.string.newrockip);
		newrockip_domain = getString(R.string.newrockip_domain);
		setContentView(R.layout.main);
		statusText = findViewById(R.id.status);
		for (int id : new int[] { R.id.history, R.id.contacts, R.id.contacts_velridex, R.id.order, R.id.settings }) {
			findViewById(id).setOnClickListener(this);
		}
		// The core must be created before updateStatus below, which reads LinphoneManager.getLc().
		startService(new Intent(Intent.ACTION_MAIN).setClass(this, LinphoneService.class));
		LinphoneManager.createAndStart(this);
		initContact();
		// After a recreation the fragment manager restores the previous fragment, so the dialer is
		// added only on a fresh start.
		if (savedInstanceState == null) {
			changeCurrentFragment(FragmentsAvailable.HISTORY, null);
		}
		updateStatus(null);
		if (getIntent().getBooleanExtra("order", false)) {
			displayWorkOrder();
		}
		// With no stored accounts, setup opens on top of the main screen.
		if (mPref.getInt(getString(R.string.pref_extra_accounts), 0) == 0) {
			startActivity(new Intent(this, SetupActivity.class));
		}
	}

	/** A tap on a work-order notification or alarm brings the running main screen to the work orders. */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent.getBooleanExtra("order", false)) {
			displayWorkOrder();
		}
	}

	@Override
	protected void onDestroy() {
		// A newer main screen may already have replaced instance, so it is cleared only if it
		// still points here.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.history) {
			changeCurrentFragment(FragmentsAvailable.HISTORY, null);
		} else if (id == R.id.contacts) {
			changeCurrentFragment(FragmentsAvailable.CONTACTS, null);
		} else if (id == R.id.contacts_velridex) {
			changeCurrentFragment(FragmentsAvailable.CONTACTS_VELRIDEX, null);
		} else if (id == R.id.order) {
			displayWorkOrder();
		} else if (id == R.id.settings) {
			displaySettings();
		}
	}

	public void changeCurrentFragment(FragmentsAvailable newFragmentType, Bundle extras) {
		Fragment fragment;
		switch (newFragmentType) {
		case HISTORY:
		case CHATLIST:
			fragment = new HistoryContactFragment();
			break;
		case HISTORY_DETAIL:
			fragment = new HistoryDetailFragment();
			break;
		case CONTACTS:
			fragment = new ContactsFragment();
			break;
		case CONTACTS_VELRIDEX:
			fragment = new ContactsVelriDexFragment();
			break;
		case SETTINGS:
		case ACCOUNT_SETTINGS:
			fragment = new AccountFragment();
			break;
		case WORKORDER:
			fragment = new WorkOrdersFragment();
			break;
		case WORKORDERDETIAL:
			fragment = new WorkOrderDetailFragment();
			break;
		// Types with no screen here, for example any not listed, change nothing.
		default:
			return;
		}
		fragment.setArguments(extras);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.fragmentContainer, fragment, newFragmentType.toString());
		// The first fragment is never put on the back stack, so Back from it leaves the activity
		// rather than showing an empty container.
		if (currentFragment != null && newFragmentType.shouldAddToBackStack()) {
			transaction.addToBackStack(newFragmentType.toString());
		}
		// The commit is allowed after the state is saved, and it runs at once, so the new fragment
		// exists when this method returns.
		transaction.commitAllowingStateLoss();
		getSupportFragmentManager().executePendingTransactions();
	}

	/** Marks the menu entry of the shown fragment and keeps it as the current one. */
	public void selectMenu(FragmentsAvailable menuToSelect) {
		currentFragment = menuToSelect;
		findViewById(R.id.history).setSelected(menuToSelect == FragmentsAvailable.CHATLIST
				|| menuToSelect == FragmentsAvailable.HISTORY || menuToSelect == FragmentsAvailable.HISTORY_DETAIL);
		findViewById(R.id.contacts).setSelected(menuToSelect == FragmentsAvailable.CONTACTS);
		findViewById(R.id.contacts_velridex).setSelected(menuToSelect == FragmentsAvailable.CONTACTS_VELRIDEX);
		findViewById(R.id.order).setSelected(menuToSelect == FragmentsAvailable.WORKORDER
				|| menuToSelect == FragmentsAvailable.WORKORDERDETIAL);
		findViewById(R.id.settings).setSelected(menuToSelect == FragmentsAvailable.SETTINGS);
	}

	/** On the service contacts the status line follows the service account, elsewhere the default one. */
	public void checkCurrentFragment(boolean velridexList) {
		showVelridexStatus = velridexList;
		updateStatus(null);
	}

	public void showStatusBar() {
		statusText.setVisibility(View.VISIBLE);
	}

	public void hideStatusBar() {
		statusText.setVisibility(View.GONE);
	}

	/** Shows the registration state of the account the status line follows. */
	public void updateStatus(RegistrationState state) {
		// The parameter is ignored and the state is always read from the proxy, so any caller can
		// pass null.
		LinphoneProxyConfig lpc = LinphoneManager.getLc().getDefaultProxyConfig();
		int velridex = mPref.getInt(getString(R.string.pref_account_number_key_velridex), -1);
		// A service-account number of -1 means none is set, and the default account is shown even
		// on the service contacts.
		if (showVelridexStatus && velridex != -1) {
			lpc = LinphoneManager.getInstance().findProxy(LinphoneManager.slot(velridex));
		}
		state = lpc == null ? RegistrationState.RegistrationNone : lpc.getState();
		int text;
		if (state == RegistrationState.RegistrationOk) {
			text = R.string.status_connected;
		} else if (state == RegistrationState.RegistrationProgress) {
			text = R.string.status_in_progress;
		} else if (state == RegistrationState.RegistrationFailed) {
			text = R.string.status_error;
		} else {
			text = R.string.status_not_connected;
		}
		// With no proxy the line shows only "not connected", without an identity.
		statusText.setText(lpc == null ? getString(text) : lpc.getIdentity() + " " + getString(text));
	}

	public void resetClassicMenuLayoutAndGoBackToCallIfStillRunning() {
		findViewById(R.id.menu).setVisibility(View.VISIBLE);
	}

	public void updateDialerFragment(HistoryContactFragment fragment) {
		dialerFragment = fragment;
		firsttime++;
	}

	public boolean isAnimationDisabled() {
		// Animations are off when the resource disables them, or when the user setting is unset or
		// false.
		return getResources().getBoolean(R.bool.disable_animations)
				|| !mPref.getBoolean(getString(R.string.pref_animation_enable_key), false);
	}

	public boolean isLinphoneContactsPreferred() {
		return mPref.getBoolean(getString(R.string.pref_linphone_friend_key), false);
	}

	public void displaySettings() {
		Bundle extras = new Bundle();
		extras.putInt("Account", mPref.getInt(getString(R.string.pref_default_account_key), 0));
		changeCurrentFragment(FragmentsAvailable.SETTINGS, extras);
	}

	public void displayWorkOrder() {
		changeCurrentFragment(FragmentsAvailable.WORKORDER, null);
	}

	public void displayOrderDetail(WorkOrderList order) {
		Bundle extras = new Bundle();
		extras.putSerializable("workorder", order);
		changeCurrentFragment(FragmentsAvailable.WORKORDERDETIAL, extras);
	}

	public void displayContactsForEdition(String sipAddress) {
		Bundle extras = new Bundle();
		extras.putString("SipAddress", sipAddress);
		changeCurrentFragment(FragmentsAvailable.CONTACTS, extras);
	}

	/** There is no chat screen: the number gets an SMS instead. */
	public void displayChat(String sipUri) {
		startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + LinphoneUtils.getUsernameFromAddress(sipUri))));
	}

	/** Puts the number in the dialer's address field, where a prefix can be added before calling. */
	public void displayAddPrefix(String number) {
		Bundle extras = new Bundle();
		extras.putString("Address", number);
		changeCurrentFragment(FragmentsAvailable.HISTORY, extras);
	}

	/** Goes back to the dialer and calls the number through the core. */
	public void setAddressGoToDialerAndCall(String number, String name, Uri photo) {
		changeCurrentFragment(FragmentsAvailable.HISTORY, null);
		LinphoneManager.getInstance().newOutgoingCall(number, name);
	}

	private String defaultSlot() {
		// The default account index falls back to 0 when unset.
		return LinphoneManager.slot(mPref.getInt(getString(R.string.pref_default_account_key), 0));
	}

	private String accountPref(int key) {
		// Returns an empty string when the default account has no such setting.
		return mPref.getString(getString(key) + defaultSlot(), "");
	}

	private boolean isRegistered() {
		LinphoneProxyConfig lpc = LinphoneManager.getLc().getDefaultProxyConfig();
		return lpc != null && lpc.getState() == RegistrationState.RegistrationOk;
	}

	/** Numbers outside the PBX (seven digits or more) take the account's prefixes and area code. */
	public static boolean specialNumber(Context context, String number) {
		// "5551234" has seven digits and matches; "12345" does not, and "+8612345678" does not
		// because of the plus.
		return number != null && number.matches("\\d{7,}");
	}

	/**
	 * Calls through the core when the default account is registered; otherwise through the GSM
	 * switchboard when the account has one, else as a plain phone call.
	 */
	public void wayToCall(String number) {
		// Registration is checked on the default proxy only. An unregistered account with no
		// switchboard falls back to the system phone call.
		if (isRegistered()) {
			LinphoneManager.getInstance().newOutgoingCall(number);
		} else if (accountPref(R.string.pref_gsm_text_key).length() > 0) {
			callWithGSM(number);
		} else {
			startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)));
		}
	}

	/** A callback record's flag only hides its number on screen; the call goes the usual way. */
	public void wayToCall(String number, String numberFlag) {
		wayToCall(number);
	}

	/** Calls the account's GSM switchboard and hands it the number after a pause. */
	public void callWithGSM(String number) {
		String switchboard = accountPref(R.string.pref_gsm_text_key);
		// With switchboard "800" and number "123" the dialed string is "800,123"; Uri.encode also
		// escapes the comma.
		String tel = switchboard.length() > 0 ? switchboard + "," + number : number;
		startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + Uri.encode(tel))));
	}

	/**
	 * Calls the number through the core without spaces and dashes: a number starting with the
	 * account's area code loses it, and when the account has prefixes the user picks one (or none)
	 * first.
	 */
	public void getPrefixString(String number, final String displayName, Uri photo) {
		number = number.replace(" ", "").replace("-", "");
		String areaCode = accountPref(R.string.pref_areacode_text_key);
		// The length check keeps a number that is only the area code itself. With area code "010",
		// "010-1234 5678" becomes "01012345678" and then "12345678".
		if (areaCode.length() > 0 && number.startsWith(areaCode) && number.length() > areaCode.length()) {
			number = number.substring(areaCode.length());
		}
		final String callNumber = number;
		String prefixes = accountPref(R.string.pref_prefix_text_key);
		if (prefixes.length() == 0) {
			LinphoneManager.getInstance().newOutgoingCall(callNumber, displayName);
			return;
		}
		// Prefixes are comma-separated, and the no-prefix label is always appended last. With
		// "9,0" the items are "9", "0" and the label.
		final String[] items = (prefixes + "," + getString(R.string.no_prefix_add)).split(",");
		new AlertDialog.Builder(this).setTitle(callNumber).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Choosing the last item calls with no prefix.
				String prefix = which == items.length - 1 ? "" : items[which];
				LinphoneManager.getInstance().newOutgoingCall(prefix + callNumber, displayName);
			}
		}).show();
	}

	/**
	 * The core's call logs grouped under keys 0..n-1, newest group first: one group per remote
	 * address, direction and status, and day.
	 */
	public SparseArray<List<LinphoneCallLog>> getCallLogGroups() {
		LinkedHashMap<String, List<LinphoneCallLog>> groups = new LinkedHashMap<String, List<LinphoneCallLog>>();
		for (LinphoneCallLog log : LinphoneManager.getLc().getCallLogs()) {
			// The other party is the caller for incoming logs and the callee for outgoing ones.
			LinphoneAddress remote = log.getDirection() == CallDirection.Incoming ? log.getFrom() : log.getTo();
			Calendar day = Calendar.getInstance();
			day.setTimeInMillis(log.getTimestamp());
			// Outgoing calls are never marked missed; only incoming logs can be "Missed".
			String status = log.getDirection() == CallDirection.Outgoing ? "Outgoing"
					: log.getStatus() == LinphoneCallLog.CallStatus.Missed ? "Missed" : "Incoming";
			// Two missed calls from one address on one day share a key, and a third call the next
			// day starts a new group. Year and day-of-year follow the device's time zone.
			String key = remote.asStringUriOnly() + "|" + status + "|" + day.get(Calendar.YEAR) + "-"
					+ day.get(Calendar.DAY_OF_YEAR);
			if (!groups.containsKey(key)) {
				groups.put(key, new ArrayList<LinphoneCallLog>());
			}
			groups.get(key).add(log);
		}
		SparseArray<List<LinphoneCallLog>> result = new SparseArray<List<LinphoneCallLog>>();
		for (List<LinphoneCallLog> group : groups.values()) {
			// Groups keep the order in which the core returns their first log, because the map is
			// a LinkedHashMap. Keys count up from 0 since each put uses the current size.
			result.put(result.size(), group);
		}
		return result;
	}

	/** Reads the phone's contacts, one bean per contact with all its numbers, in pinyin order. */
	public void initContact() {
		LinkedHashMap<Long, ContactBean> contacts = new LinkedHashMap<Long, ContactBean>();
		Cursor c = getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER }, null, null,
				Phone.DISPLAY_NAME + " ASC");
		if (c != null) {
			while (c.moveToNext()) {
				long id = c.getLong(0);
				ContactBean bean = contacts.get(id);
				if (bean == null) {
					// The first row seen for a contact becomes its main number. That number is
					// then added to phoneList as well, like every later row.
					bean = new ContactBean(id, c.getString(1), c.getString(2));
					contacts.put(id, bean);
				}
				bean.getPhoneList().add(c.getString(2));
			}
			c.close();
		}
		// An empty phone book gives null, not an empty list, so callers must check for null.
		contactBeanList = contacts.isEmpty() ? null : new ArrayList<ContactBean>(contacts.values());
		if (contactBeanList != null) {
			Collections.sort(contactBeanList, new Comparator<ContactBean>() {
				@Override
				public int compare(ContactBean a, ContactBean b) {
					// Comparison ignores case, so "li" and "Li" sort together.
					return a.getPinyin().compareToIgnoreCase(b.getPinyin());
				}
			});
		}
	}

	public List<ContactBean> getContactBeanList() {
		return contactBeanList;
	}

	/** One row per contact number. */
	public List<Model> getAllContactList() {
		// Empty when there are no contacts.
		List<Model> list = new ArrayList<Model>();
		if (contactBeanList != null) {
			for (ContactBean cb : contactBeanList) {
				for (String number : cb.getPhoneList()) {
					list.add(new Model(cb.getDisplayName(), number));
				}
			}
		}
		return list;
	}

	public String getSDPath() {
		// Returns null when external storage is not mounted; writeContact checks for this.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			return Environment.getExternalStorageDirectory().getPath();
		}
		return null;
	}

	/** Opens the phone's insert-contact screen with the number filled in. */
	public void addContact(String name, String number) {
		Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION, ContactsContract.Contacts.CONTENT_URI);
		intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
		startActivity(intent);
	}

	/** Opens the contact's edit screen with the number to add. */
	public void editContact(ContactBean contact, String number) {
		Intent intent = new Intent(Intent.ACTION_EDIT,
				ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.getContactId()));
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
		startActivity(intent);
	}

	/** Writes every contact number to Android.csv on the SD card. */
	public void writeContact() {
		if (getSDPath() == null) {
			return;
		}
		try {
			// The file is written in GB2312 and replaced on each export. A name or number that
			// contains a comma is written as is.
			OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(new File(getSDPath(), "Android.csv")), "GB2312");
			out.write("Name,Phone\n");
			for (Model m : getAllContactList()) {
				out.write(m.name + "," + m.telnum + "\n");
			}
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores an account in the next preference slot, with the AccountInfo fields in their order;
	 * an account on the vendor server becomes the service account.
	 */
	public void saveCreatedAccount(String displayName, String pinNumber, String username, String password,
			String port, String domain, String lanIpaddr, String wanIpaddr) {
		// n is the number of stored accounts, so the new account takes slot n, and the count is
		// raised last.
		int n = mPref.getInt(getString(R.string.pref_extra_accounts), 0);
		String key = LinphoneManager.slot(n);
		SharedPreferences.Editor editor = mPref.edit();
		editor.putString(getString(R.string.pref_displayname_key) + key, displayName);
		editor.putString(getString(R.string.pref_pin_number_key) + key, pinNumber);
		editor.putString(getString(R.string.pref_username_key) + key, username);
		editor.putString(getString(R.string.pref_passwd_key) + key, password);
		editor.putString(getString(R.string.pref_port_key) + key, port);
		editor.putString(getString(R.string.pref_domain_key) + key, domain);
		editor.putString(getString(R.string.pref_lan_ipaddr_key) + key, lanIpaddr);
		editor.putString(getString(R.string.pref_wan_ipaddr_key) + key, wanIpaddr);
		editor.putString(getString(R.string.pref_pin_error_time) + key, "ok");
		editor.putBoolean(getString(R.string.pref_disable_account_key) + key, false);
		// The port is cut off before comparing, so "host:5060" is compared as "host". The account
		// becomes both the general and the service account number.
		if (domain.split(":")[0].equals(newrockip) || domain.split(":")[0].equals(newrockip_domain)) {
			editor.putInt(getString(R.string.pref_account_number_key), n);
			editor.putInt(getString(R.string.pref_account_number_key_velridex), n);
		}
		// The first account becomes the default, as does any account saved while the stored
		// default is negative.
		if (n == 0 || mPref.getInt(getString(R.string.pref_default_account_key), 0) < 0) {
			editor.putInt(getString(R.string.pref_default_account_key), n);
		}
		editor.putInt(getString(R.string.pref_extra_accounts), n + 1);
		// commit writes synchronously, so the new slot is readable as soon as this returns.
		editor.commit();
	}

	/** After a trial login: back to the dialer with the new account's state. */
	public void successShake() {
		changeCurrentFragment(FragmentsAvailable.HISTORY, null);
		updateStatus(null);
	}

	public void applyConfigChangesIfNeeded() {
		try {
			LinphoneManager.getInstance().initFromConf();
		} catch (LinphoneCoreException e) {
			e.printStackTrace();
		}
		updateStatus(null);
	}

	/** Drops the proxy and its credentials from the core, so the account can be added again. */
	public void clearLanInfo(LinphoneProxyConfig lpc) {
		LinphoneCore lc = LinphoneManager.getLc();
		LinphoneAuthInfo authInfo = LinphoneManager.getInstance().findAuthInfo(lpc);
		if (authInfo != null) {
			lc.removeAuthInfo(authInfo);
		}
		lc.removeProxyConfig(lpc);
	}

	/**
	 * The service contacts: the service's header rows (customer service, and under Chinese sales
	 * and group), the service account's row, then the friends, from res/raw/telebook; the last
	 * entry, the service's own line, closes the list.
	 */
	public List<HashMap<String, Object>> getData() {
		List<String[]> entries = new ArrayList<String[]>();
		try {
			// Only lines with a comma are kept. Each splits at the first comma only, so "A,1,2"
			// gives "A" and "1,2".
			BufferedReader reader = new BufferedReader(new InputStreamReader(getResources().openRawResource(R.raw.telebook), "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.contains(",")) {
					entries.add(line.split(",", 2));
				}
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		boolean zh = Locale.getDefault().getLanguage().equals("zh");
		List<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		// The first three telebook entries give only the numbers of the header rows, with names
		// from string resources. Outside Chinese locales entries 1 and 2 are not shown at all.
		data.add(entry(getString(R.string.newrock_service), entries.get(0)[1]));
		if (zh) {
			data.add(entry(getString(R.string.newrock_market), entries.get(1)[1]));
			data.add(entry(getString(R.string.newrock_group), entries.get(2)[1]));
		}
		int number = mPref.getInt(getString(R.string.pref_account_number_key_velridex), -1);
		String slot = LinphoneManager.slot(number);
		// A stored display name for the service account replaces the default label.
		String name = mPref.getString(getString(R.string.pref_displayname_key_400), null);
		if (name == null) {
			name = getString(R.string.my_velridex_id);
		}
		// With no service account the row is shown with an empty number.
		data.add(entry(name, number == -1 ? "" : mPref.getString(getString(R.string.pref_username_key) + slot, "")));
		// Friends start at entry 3, after the three header entries, whatever the locale.
		for (int i = 3; i < entries.size(); i++) {
			data.add(entry(entries.get(i)[0], entries.get(i)[1]));
		}
		// Keeps the static copy that ContactsVelriDexFragment reads in step with the list just
		// built.
		mData = data;
		return data;
	}

	private static HashMap<String, Object> entry(String callName, String username) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("call_name", callName);
		map.put("username", username);
		return map;
	}

	/** The work orders that WorkDBHelper holds, in stored order. */
	public List<WorkOrderList> getWorkDataList() {
		List<WorkOrderList> list = new ArrayList<WorkOrderList>();
		Cursor c = WorkDBHelper.getInstance(this).query();
		while (c.moveToNext()) {
			WorkOrderList order = new WorkOrderList();
			// Column 0 is skipped, and columns 1 to 12 fill the fields in order.
			order.setOrderid(c.getString(1));
			order.setSext(c.getString(2));
			order.setRext(c.getString(3));
			order.setMessage(c.getString(4));
			order.setName(c.getString(5));
			order.setTel(c.getString(6));
			order.setAddr(c.getString(7));
			order.setCompany(c.getString(8));
			order.setStatus(c.getString(9));
			order.setHost(c.getString(10));
			order.setTime(c.getString(11));
			order.setReason(c.getString(12));
			list.add(order);
		}
		c.close();
		return list;
	}

	/**
	 * Sends a work order's new status to the order's host through the core, then stores the
	 * status (and a reason, when one is given) on the order.
	 */
	public void sendTextMessage(String status, String reason, String host, WorkOrderList order) {
		// A host without a "sip:" scheme gets one added.
		String to = host.startsWith("sip:") ? host : "sip:" + host;
		// The message is the order id and the status joined by a colon, for example "A7:2".
		LinphoneManager.getLc().getOrCreateChatRoom(to).sendMessage(order.getOrderid() + ":" + status);
		// The reason must not be null. An empty reason leaves the stored reason unchanged.
		if (reason.length() > 0) {
			WorkDBHelper.getInstance(this).update(WorkDBHelper.TABLE_NAME, new String[] { "orderid", "status", "reason" },
					new String[] { order.getOrderid(), status, reason });
		} else {
			WorkDBHelper.getInstance(this).update(WorkDBHelper.TABLE_NAME, new String[] { "orderid", "status" },
					new String[] { order.getOrderid(), status });
		}
		// The in-memory order is updated too, so the calling screen shows the new status without
		// reloading.
		order.setStatus(status);
	}

	/**
	 * A pushed order: copies it into the work-order list and posts a notification that opens the
	 * list. A payload without an order id gives nothing to show.
	 */
	public static void sendNotification(Context context, String id) {
		if (id == null) {
			return;
		}
		NewWorkOrderList order = NewWorkDBHelper.getInstance(context).selectdata(NewWorkDBHelper.TABLE_NAME, id);
		// The copied order starts with status "0" and an empty reason. Its domain is stored as the
		// host that later status messages go to.
		WorkDBHelper.getInstance(context).insert(WorkDBHelper.TABLE_NAME, WorkDBHelper.projectionInsert,
				new String[] { order.getSext(), "", order.getContent(), order.getId(), order.getName(),
						order.getTel(), order.getAddr(), order.getCompany(), "0", order.getDomain(),
						order.getSendDate(), "" });
		Intent intent = new Intent(context, LinphoneActivity.class).putExtra("order", true);
		// The "order" extra makes onCreate or onNewIntent open the work orders.
		PendingIntent pending = PendingIntent.getActivity(context, 11, intent, PendingIntent.FLAG_IMMUTABLE);
		Notification notification = new Notification.Builder(context).setSmallIcon(R.drawable.push)
				.setContentTitle(context.getString(R.string.get_message)).setContentText(order.getContent())
				.setContentIntent(pending).setAutoCancel(true).build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(21, notification);
	}

	public void deleteCallbackRecords(String id) {
		NewWorkDBHelper.getInstance(this).deleteCallback(id);
	}
}
