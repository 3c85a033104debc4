/*
 * Holds one process-wide SIP core and the account logic around it. createAndStart builds the
 * single instance from the application context, creates the core with this object as its listener,
 * loads the account slots and pushes the current connectivity into the core. The static getters
 * then hand that core to the rest of the app. Accounts live in the default shared preferences
 * under resource-named keys plus a slot suffix. initFromConf, findProxy and addAuthProxy all build
 * the same "sip:user@domain" identity, so a proxy is found again by comparing that string.
 * Registration changes come back through registrationState and reach LinphoneService only for the
 * default proxy.
 */
package org.velridex.newrock;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.net.InetAddress;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCore.RegistrationState;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneCoreListener;
import org.linphone.core.LinphoneProxyConfig;
import org.velridex.newrock.ui.AddressText;

/**
 * Owns the SIP core: builds its proxy configs and auth infos from the account preference slots,
 * keeps its network reachability current and places calls through it.
 */
public class LinphoneManager implements LinphoneCoreListener {
	/**
	 * Set only by createAndStart and cleared by destroy. getLc reads it without a null check, so
	 * callers of getLc need a live manager.
	 */
	private static LinphoneManager instance;
	/**
	 * Static and separate from the instance, so it keeps its value across destroy; it starts as
	 * true.
	 */
	private static boolean sGsmIdle = true;
	private final Context mContext;
	private final SharedPreferences mPref;
	private LinphoneCore mLc;
	/** The vendor server's address and domain, from settings. */
	public String newrock, newrock_domain, newrockip;
	public boolean velridex_ip = false;
	public boolean check_notify = true;
	/**
	 * The last value updateNetworkReachability passed to the core.
	 */
	public boolean isNetworkReachable;
	/** The last discovery subscription sent when no provisioning server answered. */
	public String subscriptionAddress;

	private LinphoneManager(Context c) {
		mContext = c;
		mPref = PreferenceManager.getDefaultSharedPreferences(c);
		// Both fields start from the same resource string. checkHostAddress later overwrites only
		// newrockip, so isVendorServerIp still matches the configured text.
		newrock = newrockip = c.getString(R.string.newrockip);
		newrock_domain = c.getString(R.string.newrockip_domain);
		// Passing this as the listener is what routes the core's registrationState callbacks to
		// this class.
		mLc = LinphoneCoreFactory.instance().createLinphoneCore(this);
	}

	/** Creates the manager and its core once, reads the accounts and the network state. */
	public static synchronized LinphoneManager createAndStart(Context c) {
		if (instance == null) {
			// The application context is kept, so the long-lived singleton never holds an
			// activity.
			instance = new LinphoneManager(c.getApplicationContext());
			try {
				// A bad account is only logged, and start-up goes on, so the network state is
				// still set below.
				instance.initFromConf();
			} catch (LinphoneCoreException e) {
				Log.e("Night", "Cannot read the accounts", e);
			}
			instance.updateNetworkReachability();
		}
		return instance;
	}

	public static synchronized void destroy() {
		instance = null;
	}

	public static boolean isInstantiated() {
		return instance != null;
	}

	public static LinphoneManager getInstance() {
		return instance;
	}

	public static LinphoneCore getLc() {
		return instance.mLc;
	}

	public static LinphoneCore getLcIfManagerNotDestroyedOrNull() {
		return instance == null ? null : instance.mLc;
	}

	public static void setGsmIdle(boolean idle) {
		sGsmIdle = idle;
	}

	public static boolean isGsmIdle() {
		return sGsmIdle;
	}

	/** The suffix of an account slot's preference keys: "" for slot 0 (and for none), else its number. */
	public static String slot(int i) {
		// slot(0) gives "" and slot(2) gives "2"; negative numbers also give "".
		return i > 0 ? String.valueOf(i) : "";
	}

	private String pref(int key, String accountNum) {
		// The key is the resource string followed by the slot suffix; a missing preference gives
		// null.
		return mPref.getString(mContext.getString(key) + accountNum, null);
	}

	/** Rebuilds the core's proxies and auth infos from every enabled account slot. */
	public void initFromConf() throws LinphoneCoreException {
		// Proxies are cleared first because addAuthProxy skips any slot whose proxy findProxy
		// still finds.
		mLc.clearProxyConfigs();
		// With a count of 0 the loop never runs, the core has no proxy and the default ends up
		// null.
		int count = mPref.getInt(mContext.getString(R.string.pref_extra_accounts), 0);
		for (int i = 0; i < count; i++) {
			addAuthProxy(slot(i), false);
		}
		int defaultAccount = mPref.getInt(mContext.getString(R.string.pref_default_account_key), 0);
		LinphoneProxyConfig def = findProxy(slot(defaultAccount));
		// If the default slot has no proxy (blank, disabled or out of range), the first proxy in
		// the list becomes the default, or null when there is none.
		mLc.setDefaultProxyConfig(def != null ? def : (mLc.getProxyConfigList().length > 0 ? mLc.getProxyConfigList()[0] : null));
		// Registers are refreshed only while the core believes the network is up.
		if (mLc.isNetworkReachable()) {
			mLc.refreshRegisters();
		}
	}

	/** The core's proxy for an account slot, or null. */
	public LinphoneProxyConfig findProxy(String accountNum) {
		String username = pref(R.string.pref_username_key, accountNum);
		String domain = pref(R.string.pref_domain_key, accountNum);
		for (LinphoneProxyConfig lpc : mLc.getProxyConfigList()) {
			// This must match the identity addAuthProxy builds, character for character, or a
			// present account looks absent.
			if (lpc.getIdentity().equals("sip:" + username + "@" + domain)) {
				return lpc;
			}
		}
		return null;
	}

	/** Adds the auth info and proxy config of an enabled account slot; setDefault makes it the default. */
	public void addAuthProxy(String accountNum, boolean setDefault) throws LinphoneCoreException {
		String username = pref(R.string.pref_username_key, accountNum);
		String password = pref(R.string.pref_passwd_key, accountNum);
		String domain = pref(R.string.pref_domain_key, accountNum);
		// A slot is skipped when its username or domain is blank, when it is disabled, or when its
		// proxy already exists, which makes repeated calls add no duplicate. The password may be
		// null.
		if (username == null || username.length() == 0 || domain == null || domain.length() == 0
				|| mPref.getBoolean(mContext.getString(R.string.pref_disable_account_key) + accountNum, false)
				|| findProxy(accountNum) != null) {
			return;
		}
		String identity = "sip:" + username + "@" + domain;
		LinphoneAddress address = LinphoneCoreFactory.instance().createLinphoneAddress(identity);
		if (address == null) {
			throw new LinphoneCoreException("Bad account " + identity);
		}
		// The auth info goes in before its proxy and is keyed by the parsed address's domain.
		mLc.addAuthInfo(LinphoneCoreFactory.instance().createAuthInfo(username, password, address.getDomain()));
		LinphoneProxyConfig lpc = LinphoneCoreFactory.instance().createProxyConfig(identity, "sip:" + domain, true);
		mLc.addProxyConfig(lpc);
		if (setDefault) {
			mLc.setDefaultProxyConfig(lpc);
		}
	}

	/** The core stand-in negotiates no media, so there are no codecs to enable. */
	public void initializePayloads() {
		// Only the G.729 preference is logged; no codec state changes.
		Log.i("Night", "payloads: g729 " + mPref.getBoolean(mContext.getString(R.string.pref_codec_g729_key), false));
	}

	public void updateNetworkReachability() {
		ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network counts as unreachable.
		isNetworkReachable = info != null && info.isConnected();
		mLc.setNetworkReachable(isNetworkReachable);
	}

	/**
	 * Both arguments are ignored, and the state is read again from the system.
	 */
	public void connectivityChanged(ConnectivityManager cm, boolean noConnectivity) {
		updateNetworkReachability();
	}

	/** Resolves the vendor server's domain, so its address is known before an account is checked. */
	public void checkHostAddress() {
		try {
			// getByName may do a network lookup, so this call can block. On failure newrockip
			// keeps its previous value.
			newrockip = InetAddress.getByName(newrock_domain).getHostAddress();
		} catch (Exception e) {
			Log.e("Night", "Cannot resolve " + newrock_domain);
		}
	}

	/** True for the vendor server's own address: it takes no plain SIP login. */
	public boolean isVendorServerIp(String ip) {
		// Matches the configured text, its resolved address or the domain itself. ip must not be
		// null.
		return ip.equals(newrock) || ip.equals(newrockip) || ip.equals(newrock_domain);
	}

	public String getLocalMacAddress() {
		WifiManager wifi = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifi.getConnectionInfo().getMacAddress();
	}

	/** Subscribes to the provisioning profile of the multicast group, for a server to answer later. */
	public void pinSendSubscriptionData(String acct) {
		// Only records and logs the address, overwriting any earlier one.
		subscriptionAddress = acct;
		Log.i("Night", "SUBSCRIBE ua-profile " + acct);
	}

	public void newOutgoingCall(AddressText address) {
		String to = address.getText().toString();
		// An empty field places no call.
		if (to.length() > 0) {
			newOutgoingCall(to, address.getDisplayedName());
		}
	}

	public void newOutgoingCall(String number) {
		newOutgoingCall(number, null);
	}

	public void newOutgoingCall(String to, String displayName) {
		try {
			// '#' is percent-encoded so it stays part of the address; "*21#" is sent as "*21%23".
			mLc.invite(to.replace("#", "%23"));
		} catch (LinphoneCoreException e) {
			// An invite failure is shown as a toast and is not rethrown.
			Toast.makeText(mContext, R.string.error_cannot_invite_address, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void registrationState(LinphoneCore lc, LinphoneProxyConfig cfg, RegistrationState state, String message) {
		// This is a reference comparison, so only the current default proxy's changes are
		// forwarded, and only while the service exists.
		if (cfg == lc.getDefaultProxyConfig() && LinphoneService.isReady()) {
			LinphoneService.instance().onRegistrationStateChanged(state, message);
		}
	}

	public LinphoneAuthInfo findAuthInfo(LinphoneProxyConfig lpc) {
		LinphoneAddress addr = LinphoneCoreFactory.instance().createLinphoneAddress(lpc.getIdentity());
		// The lookup uses the user and domain with no realm. The proxy's identity must parse to an
		// address, or addr is null.
		return mLc.findAuthInfo(addr.getUserName(), null, addr.getDomain());
	}
}
