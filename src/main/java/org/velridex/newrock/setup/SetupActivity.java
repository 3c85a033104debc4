/*
 * Hosts the login fragment and turns its result into a stored, registered account. Both login
 * paths end in logIn, which has LinphoneActivity save the account and then stores any MAC under
 * the new slot. It then rebuilds the core's proxies, adds the new slot and refreshes the network
 * state and status before closing. It runs only while LinphoneActivity exists, since the saving
 * and the status update go through that activity's instance.
 */
package org.velridex.newrock.setup;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import org.linphone.core.LinphoneCoreException;
import org.velridex.newrock.LinphoneActivity;
import org.velridex.newrock.LinphoneManager;
import org.velridex.newrock.R;

/** Account setup: hosts GenericLoginFragment and stores and registers the account it gives. */
public class SetupActivity extends FragmentActivity {
	/**
	 * Set in onCreate only after the redirect check, so it is never set to an activity that closes
	 * at once.
	 */
	private static SetupActivity instance;

	public static SetupActivity instance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without the main screen the account could not be saved, so the user is sent there
		// instead.
		if (!LinphoneActivity.isInstantiated()) {
			// The accounts live with the main screen, which comes back here while none is stored.
			startActivity(new Intent(this, LinphoneActivity.class));
			finish();
			return;
		}
		instance = this;
		setContentView(R.layout.setup);
		// After recreation the fragment manager restores the fragment itself, so adding it again
		// would stack two.
		if (savedInstanceState == null) {
			GenericLoginFragment fragment = new GenericLoginFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().add(R.id.fragmentContainer, fragment).commit();
		}
	}

	@Override
	protected void onDestroy() {
		// Cleared only if no newer SetupActivity has replaced it.
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	/** A SIP login: stores the account in the next slot, registers it and goes back to the main screen. */
	public void usedLogIn(String username, String password, String domain) {
		// A plain login carries no display name, PIN, port, LAN or WAN address or MAC.
		logIn(null, null, username, password, null, domain, null, null, null);
	}

	/** A PIN login: stores the provisioned account with its server addresses and MAC, and registers it. */
	public void genericLogIn(AccountInfo account) {
		String domain = account.getDdns() != null && account.getDdns().length() > 0 ? account.getDdns()
				: account.getWanIpaddr() != null && account.getWanIpaddr().length() > 0 ? account.getWanIpaddr()
						: account.getLanIpaddr();
		if (account.getPort() != null && account.getPort().length() > 0 && !domain.contains(":")) {
			domain = domain + ":" + account.getPort();
		}
		logIn(account.getDisplayName(), account.getPinNumber(), account.getUsername(), account.getPassword(),
				account.getPort(), domain, account.getLanIpaddr(), account.getWanIpaddr(), account.getMAC());
	}

	private void logIn(String displayName, String pin, String username, String password, String port,
			String domain, String lan, String wan, String mac) {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// The keyboard is hidden before the activity closes, provided a view has focus.
		if (imm != null && getCurrentFocus() != null) {
			imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		}
		LinphoneActivity.instance().saveCreatedAccount(displayName, pin, username, password, port, domain, lan, wan);
		// The new account is taken to be the last slot, count - 1. A missing count defaults to 1,
		// which gives slot "".
		int count = PreferenceManager.getDefaultSharedPreferences(this)
				.getInt(getString(R.string.pref_extra_accounts), 1);
		String accountNum = LinphoneManager.slot(count - 1);
		// Only a PIN login supplies a MAC.
		if (mac != null) {
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putString(getString(R.string.pref_account_mac_key) + accountNum, mac).commit();
		}
		LinphoneManager.getInstance().initializePayloads();
		try {
			// initFromConf already adds every enabled slot, so the addAuthProxy call after it adds
			// nothing when the new slot was included.
			LinphoneManager.getInstance().initFromConf();
			LinphoneManager.getInstance().addAuthProxy(accountNum, false);
		} catch (LinphoneCoreException e) {
			// A bad account shows an error, but the flow still goes on and finishes.
			Toast.makeText(this, getString(R.string.error), Toast.LENGTH_LONG).show();
		}
		LinphoneManager.getInstance().updateNetworkReachability();
		LinphoneActivity.instance().updateStatus(null);
		finish();
	}
}
