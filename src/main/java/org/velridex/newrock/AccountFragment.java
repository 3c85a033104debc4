/*
 * Edits one numbered account slot kept in the default SharedPreferences, where every setting's key
 * is a resource string followed by the slot suffix from getAccountNumber. onCreateView loads the
 * slot into text fields and two toggle images. onClick flips the toggles, saves the fields back,
 * or, after a confirmation dialog, runs delete_accountinfo. delete_accountinfo shifts later slots
 * down, removes the matching proxy config and auth info from the Linphone core, and calls
 * findNewDefault before lowering the slot count. onPause drops a trailing empty slot and applies
 * config changes only after a save press.
 */
package org.velridex.newrock;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import dordeRix.DordeRix;

import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneAuthInfo;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreFactory;
import org.linphone.core.LinphoneProxyConfig;

/**
 * Form for a single account slot; the slot index arrives in the fragment arguments and fixes every
 * preference key the fragment reads or writes.
 */
@SuppressLint("ResourceAsColor") 
public class AccountFragment extends Fragment implements View.OnClickListener{
	EditText username_text,password_text,domain_text,displayname_text,gsmcall_text;
	/**
	 * Working copies of the two disable flags; toggling them only changes the icons, and they
	 * reach the preferences only when Save is pressed.
	 */
	private Boolean disable,gsm_disable;
	/**
	 * Slot index of the account being edited; 0 is the first slot.
	 */
	private int n;
	/**
	 * Key suffix for slot n: empty for slot 0, the decimal index otherwise.
	 */
	private String key;
	private SharedPreferences mPref;
	Button save_account,delete_account;
	EditText codeEdit,areacode_text,prefix_text ;
	ImageView account_disable_button,gsm_disable_button;
	/**
	 * Set by Save and cleared by delete; onPause applies config changes only while it is true.
	 */
	boolean save_button = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.account, container, false);

		Bundle bundle = getArguments();
		// getArguments() must be non-null here; a missing "Account" entry opens slot 0.
		n = bundle.getInt("Account", 0);
		key = getAccountNumber(n);

		mPref = PreferenceManager.getDefaultSharedPreferences(LinphoneActivity.instance());

		username_text = view.findViewById(R.id.username_text);
		username_text.setText(mPref.getString(getString(R.string.pref_username_key) + key, ""));

		password_text = view.findViewById(R.id.password_text);
		password_text.setText(mPref.getString(getString(R.string.pref_passwd_key) + key, ""));

		domain_text = view.findViewById(R.id.domain_text);
		domain_text.setText(mPref.getString(getString(R.string.pref_domain_key) + key, ""));

		account_disable_button = view.findViewById(R.id.account_disable_button);
		account_disable_button.setOnClickListener(this);

		displayname_text = view.findViewById(R.id.displayname_text);
		displayname_text.setText(mPref.getString(getString(R.string.pref_displayname_key) + key, ""));

		// Missing keys read as false, so a new slot starts enabled.
		disable = mPref.getBoolean(getString(R.string.pref_disable_account_key)+key, false);
		// Account disable uses setup_only_default for true; the GSM toggle below uses the two
		// images the other way round.
		if (disable) {
			account_disable_button.setImageResource(R.drawable.setup_only_default);
		} else  {
			account_disable_button.setImageResource(R.drawable.setup_wifi_only_default);
		}
		
		gsmcall_text = view.findViewById(R.id.gsmcall_text);
		gsmcall_text.setText(mPref.getString(getString(R.string.pref_gsm_text_key) + key, ""));
		
		gsm_disable_button = view.findViewById(R.id.gsm_disable_button);
		gsm_disable_button.setOnClickListener(this);
		
		gsm_disable = mPref.getBoolean(getString(R.string.pref_disable_gsm_key) +key, false);
		if (gsm_disable) {
			gsm_disable_button.setImageResource(R.drawable.setup_wifi_only_default);
		} else {
			gsm_disable_button.setImageResource(R.drawable.setup_only_default);
		}
		
		codeEdit = view.findViewById(R.id.code_text);
		codeEdit.setText(mPref.getString(getString(R.string.code_text) + key, ""));
		
		areacode_text = view.findViewById(R.id.areacode_text);
		areacode_text.setText(mPref.getString(getString(R.string.pref_areacode_text_key) + key, ""));
		
		prefix_text = view.findViewById(R.id.prefix_text);
		prefix_text.setText(mPref.getString(getString(R.string.pref_prefix_text_key) + key, ""));
		
		delete_account = view.findViewById(R.id.delete_account);
		delete_account.setOnClickListener(this);
		
		save_account = view.findViewById(R.id.save_account);
		save_account.setOnClickListener(this);
		
		return view;
	}

	/**
	 * Maps a slot index to its key suffix, e.g. 0 gives "" and 2 gives "2"; negative values also
	 * give "", so slot 0 keys have no suffix.
	 */
	private String getAccountNumber(int n) {
		String str = "";
		if (n > 0) {
			str = Integer.toString(n);
		} 
		return str;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The menu is selected only when the activity exists, but the status bar check below calls
		// instance() either way.
		if (LinphoneActivity.isInstantiated()) 
			LinphoneActivity.instance().selectMenu(FragmentsAvailable.SETTINGS);

		if(LinphoneActivity.instance().currentFragment == FragmentsAvailable.CHATLIST){
			LinphoneActivity.instance().showStatusBar();
		} else {
			LinphoneActivity.instance().hideStatusBar();
		}
	}
	
	/**
	 * Moves the default-account index after slot n is removed, using the slot count and layout
	 * from before the removal. If n was the default, it picks a registered candidate from the
	 * other slots. If n was below the default, the index drops by one, e.g. default 3 after
	 * deleting slot 1 becomes 2. If n was above it, the index is unchanged. It then commits the
	 * editor passed in and refreshes registrations when the network is reachable.
	 */
	private void findNewDefault(SharedPreferences.Editor editor,int defaultaccount,int infoNumber,int number){
		boolean isDefaultRegistered = false;
		if (n == defaultaccount) {
			for (int i=0; i<infoNumber; i++) {
				// Skips the deleted slot and the slot stored under pref_account_number_key_velridex.
				// A candidate must be enabled, have a username and domain, and match a proxy
				// config that is RegistrationOk.
				if ((i != number) && (i != n)) {
					String h = "";
					if (i == 0) {
						h = "";
					} else {
						h = Integer.toString(i);
					}
					// mPref still holds the committed, unshifted values, because the shifts
					// written by delete_accountinfo stay in the editor until the commit below, so
					// i indexes the old layout.
					String username_temp = mPref.getString(getString(R.string.pref_username_key) + h, null);
					String domain_temp = mPref.getString(getString(R.string.pref_domain_key) + h, null);
					
					Log.e("Night", "---username:"+username_temp+" domain:"+domain_temp);
					
					if (!mPref.getBoolean(getString(R.string.pref_disable_account_key) + h, false)
							&& username_temp != null
							&& username_temp.length() > 0
							&& domain_temp != null
							&& domain_temp.length() > 0) {
						// After a default is found, the next qualifying slot breaks out of the
						// slot loop; slots that fail the checks are passed over.
						if (!isDefaultRegistered) {
							for (LinphoneProxyConfig lpc : LinphoneManager.getLc().getProxyConfigList()) {
								if (lpc.getState() == LinphoneCore.RegistrationState.RegistrationOk 
										&& lpc.getIdentity().split("@")[0].split(":")[1].equals(username_temp)
										&& lpc.getIdentity().split("@")[1].split(">")[0].equals(domain_temp)) {
									isDefaultRegistered = true;
									// Slots above n move down by one, so with n = 1 a match at old
									// slot 3 is stored as 2, and a match at slot 0 stays 0.
									editor.putInt(getString(R.string.pref_default_account_key), n > i ? i : i - 1);
									LinphoneManager.getLc().setDefaultProxyConfig(lpc);
									break;
								}
							}
						} else break;
					}
				}
			}
			if (!isDefaultRegistered) {
				// -1 records that no default exists; the registration state is then reported as
				// none to the service when it is ready.
				editor.putInt(getString(R.string.pref_default_account_key), -1).commit();
				if (LinphoneService.isReady()) LinphoneService.instance().onRegistrationStateChanged(LinphoneCore.RegistrationState.RegistrationNone,null);
			}
		} else if (n < defaultaccount) {
			editor.putInt(getString(R.string.pref_default_account_key), defaultaccount - 1);
		}
		Log.e("Night", "--default------:"+mPref.getInt(getString(R.string.pref_default_account_key), 0));
		editor.commit();
		if (LinphoneManager.getLc().isNetworkReachable()) LinphoneManager.getLc().refreshRegisters();
	}
	
	/**
	 * Removes slot n by copying every later slot down one index, then clearing the last slot.
	 * Before the new count is committed it removes the matching proxy config and auth info from
	 * the core and calls findNewDefault. Afterwards it turns the global G729 setting off if no
	 * remaining slot has its per-account G729 flag set, and then shows the settings screen again.
	 */
	private void delete_accountinfo(SharedPreferences.Editor editor) {
		save_button = false;
		// Slot count, read as 1 when unset.
		int infoNum = mPref.getInt(getString(R.string.pref_extra_accounts),1);
		// The deleted slot's username and domain are read first so the proxy config can be matched
		// after the slots are shifted.
		String username_temp = mPref.getString(getString(R.string.pref_username_key) + key, null);
		String domain_temp = mPref.getString(getString(R.string.pref_domain_key) + key, null);
		// Example: with 4 slots and n = 1, slot 2 is copied to 1 and slot 3 to 2, then slot 3 is
		// cleared below; when n is the last slot the loop does not run.
		for (int i=n; i<infoNum-1; i++) {
			editor.putString(getString(R.string.pref_username_key) + getAccountNumber(i), mPref.getString(getString(R.string.pref_username_key) + getAccountNumber(i+1), null));
			editor.putString(getString(R.string.pref_passwd_key) + getAccountNumber(i), mPref.getString(getString(R.string.pref_passwd_key) + getAccountNumber(i+1), null));
			editor.putString(getString(R.string.pref_domain_key) + getAccountNumber(i), mPref.getString(getString(R.string.pref_domain_key) + getAccountNumber(i+1), null));
			editor.putString(getString(R.string.pref_proxy_key) + getAccountNumber(i), mPref.getString(getString(R.string.pref_proxy_key) + getAccountNumber(i+1), null));
			editor.putBoolean(getString(R.string.pref_enable_outbound_proxy_key) + getAccountNumber(i), mPref.getBoolean(getString(R.string.pref_enable_outbound_proxy_key) + getAccountNumber(i+1), false));
			editor.putBoolean(getString(R.string.pref_disable_account_key) + getAccountNumber(i), mPref.getBoolean(getString(R.string.pref_disable_account_key) + getAccountNumber(i+1), false));
			editor.putString(getString(R.string.pref_pin_error_time) + getAccountNumber(i), mPref.getString(getString(R.string.pref_pin_error_time) + getAccountNumber(i+1), null));
			editor.putString(getString(R.string.pref_port_key) + getAccountNumber(i), mPref.getString(getString(R.string.pref_port_key) + getAccountNumber(i+1), null));
			editor.putString(getString(R.string.pref_lan_ipaddr_key) + getAccountNumber(i), mPref.getString(getString(R.string.pref_lan_ipaddr_key) + getAccountNumber(i+1), null));
			editor.putString(getString(R.string.pref_wan_ipaddr_key) + getAccountNumber(i), mPref.getString(getString(R.string.pref_wan_ipaddr_key) + getAccountNumber(i+1), null));
			editor.putString(getString(R.string.pref_displayname_key) + getAccountNumber(i), mPref.getString(getString(R.string.pref_displayname_key) + getAccountNumber(i+1), null));
			editor.putString(getString(R.string.pref_gsm_text_key) + getAccountNumber(i), mPref.getString(getString(R.string.pref_gsm_text_key) + getAccountNumber(i+1), null));
			editor.putString(getString(R.string.code_text) + getAccountNumber(i), mPref.getString(getString(R.string.code_text) + getAccountNumber(i+1), null));
			editor.putString(getString(R.string.pref_areacode_text_key) + getAccountNumber(i), mPref.getString(getString(R.string.pref_areacode_text_key) + getAccountNumber(i+1), null));
			editor.putString(getString(R.string.pref_prefix_text_key) + getAccountNumber(i), mPref.getString(getString(R.string.pref_prefix_text_key) + getAccountNumber(i+1), null));
			editor.putBoolean(getString(R.string.pref_disable_gsm_key) + getAccountNumber(i), mPref.getBoolean(getString(R.string.pref_disable_gsm_key) + getAccountNumber(i+1), false));
			editor.putBoolean(getString(R.string.pref_save_g729_enable) + getAccountNumber(i), mPref.getBoolean(getString(R.string.pref_save_g729_enable) + getAccountNumber(i+1), false));
			editor.putString(getString(R.string.pref_account_mac_key) + getAccountNumber(i), mPref.getString(getString(R.string.pref_account_mac_key)+ getAccountNumber(i+1), null));
		}
		// Writing null with putString removes the key, so the vacated slot reads back as missing.
		if (n != 0 || infoNum > 1) {
			editor.putString(getString(R.string.pref_username_key) + getAccountNumber(infoNum-1), null);
			editor.putString(getString(R.string.pref_passwd_key) + getAccountNumber(infoNum-1), null);
			editor.putString(getString(R.string.pref_domain_key) + getAccountNumber(infoNum-1), null);
			editor.putString(getString(R.string.pref_proxy_key) + getAccountNumber(infoNum-1), null);
			editor.putBoolean(getString(R.string.pref_enable_outbound_proxy_key) + getAccountNumber(infoNum-1), false);
			editor.putBoolean(getString(R.string.pref_disable_account_key) + getAccountNumber(infoNum-1), false);
			editor.putString(getString(R.string.pref_port_key) + getAccountNumber(infoNum-1), null);
			editor.putString(getString(R.string.pref_lan_ipaddr_key) + getAccountNumber(infoNum-1), null);
			editor.putString(getString(R.string.pref_wan_ipaddr_key) + getAccountNumber(infoNum-1), null);
			editor.putString(getString(R.string.pref_displayname_key) + getAccountNumber(infoNum-1), null);
			editor.putString(getString(R.string.pref_pin_error_time) + getAccountNumber(infoNum-1), null);
			editor.putString(getString(R.string.code_text) + getAccountNumber(infoNum-1), null);
			editor.putString(getString(R.string.pref_gsm_text_key) + getAccountNumber(infoNum-1), null);
			editor.putString(getString(R.string.pref_areacode_text_key) + getAccountNumber(infoNum-1), null);
			editor.putString(getString(R.string.pref_prefix_text_key) + getAccountNumber(infoNum-1), null);
			editor.putBoolean(getString(R.string.pref_disable_gsm_key) + getAccountNumber(infoNum-1), false);
			editor.putBoolean(getString(R.string.pref_save_g729_enable) + getAccountNumber(infoNum-1), false);
			editor.putString(getString(R.string.pref_account_mac_key) + getAccountNumber(infoNum-1), null);
		} else {
			// Only one slot exists and it is slot 0, so the bare keys are cleared instead.
			if (n == 0 && infoNum <= 1) {
				editor.putString(getString(R.string.pref_username_key), null);
				editor.putString(getString(R.string.pref_passwd_key), null);
				editor.putString(getString(R.string.pref_domain_key), null);
				editor.putString(getString(R.string.pref_pin_error_time), null);
				editor.putBoolean(getString(R.string.pref_disable_account_key), false);
				editor.putString(getString(R.string.pref_port_key), null);
				editor.putString(getString(R.string.pref_lan_ipaddr_key), null);
				editor.putString(getString(R.string.pref_wan_ipaddr_key), null);
				editor.putString(getString(R.string.pref_displayname_key), null);
				editor.putString(getString(R.string.code_text), null);
				editor.putString(getString(R.string.pref_gsm_text_key), null);
				editor.putString(getString(R.string.pref_areacode_text_key), null);
				editor.putString(getString(R.string.pref_prefix_text_key), null);
				editor.putBoolean(getString(R.string.pref_disable_gsm_key), false);
				editor.putBoolean(getString(R.string.pref_save_g729_enable), false);
				editor.putString(getString(R.string.pref_account_mac_key), null);
			}
		}
		int defaultAccountInfo = mPref.getInt(getString(R.string.pref_default_account_key), 0);
		
        // Slot index that findNewDefault must not pick as the new default; -1 when unset.
        int number = mPref.getInt(getString(R.string.pref_account_number_key_velridex), -1);
        
        // The first config whose user part equals the deleted username and whose domain is
        // contained in the stored domain, and which has auth info, is removed with that auth info;
        // a match without auth info is left and the search goes on.
        for(LinphoneProxyConfig lpc : LinphoneManager.getLc().getProxyConfigList()) {
        	if (lpc.getIdentity().split("@")[0].split(":")[1].equals(username_temp) 
        			&& domain_temp.contains(lpc.getDomain())) {
        		LinphoneAddress addr = LinphoneCoreFactory.instance().createLinphoneAddress(lpc.getIdentity());
        		LinphoneAuthInfo authInfo = LinphoneManager.getLc().findAuthInfo(addr.getUserName(), null, addr.getDomain());
        		if (authInfo != null) {
        			LinphoneManager.getLc().removeAuthInfo(authInfo);
        			LinphoneManager.getLc().removeProxyConfig(lpc);
        			break;
    			}
        	}
        }
		findNewDefault(editor,defaultAccountInfo,infoNum,number);
		
		// The count drops only after findNewDefault, which still reads slots by their old indices.
		editor.putInt(getString(R.string.pref_extra_accounts),infoNum - 1);
    	editor.commit();
    	
    	// The slot count is committed by now, so this scan covers only the remaining slots.
    	boolean check = mPref.getBoolean(getString(R.string.pref_codec_g729_key), false);
    	if (check) {
    		boolean G729_OK = false;
    		String headkey;
    		for (int i=0; i<mPref.getInt(getString(R.string.pref_extra_accounts), 1);i++) {
    			if (i == 0) {
    				headkey = "";
    			} else {
    				headkey = String.valueOf(i);
    			}
    			boolean G729_key = mPref.getBoolean(getString(R.string.pref_save_g729_enable)+headkey, false);
    			if (G729_key) {
    				G729_OK = true;
    			} 
    		}
    		if (!G729_OK) {
    			mPref.edit().putBoolean(getString(R.string.pref_codec_g729_key), false).commit();
    			LinphoneActivity.instance().applyConfigChangesIfNeeded();
    		}
    	}
    	LinphoneActivity.instance().displaySettings();	
	}
	
	@Override
	public void onClick(View v) {
		// A new editor is made on each click but is used only by the Save branch; delete takes its
		// own editor inside the dialog.
		int id = v.getId();
		SharedPreferences.Editor editor = mPref.edit();
		if (id == R.id.account_disable_button) {
			// Only the flag and icon change here; the state is written by Save.
			disable = !disable;
			if (disable) {
				account_disable_button.setImageResource(R.drawable.setup_only_default);
			} else {
				account_disable_button.setImageResource(R.drawable.setup_wifi_only_default);
			}
		} else if (id == R.id.gsm_disable_button) {
			// Each toggle is recorded through DordeRix.writeFile with the activity and the built
			// line.
			gsm_disable = !gsm_disable;
			if (gsm_disable) {
				gsm_disable_button.setImageResource(R.drawable.setup_wifi_only_default);
				// Each GSM toggle appends a line to the DordeRix file: timestamp, user state,
				// then a fixed status text.
				StringBuilder sBuilder = new StringBuilder();
				sBuilder.append(DordeRix.formatDate(System.currentTimeMillis()) + ",");
				sBuilder.append(DordeRix.userState() + ",");
				sBuilder.append("智能呼叫开启状态" + "\n");
				DordeRix.writeFile(getActivity(), sBuilder);
			} else {
				gsm_disable_button.setImageResource(R.drawable.setup_only_default);
				StringBuilder sBuilder = new StringBuilder();
				sBuilder.append(DordeRix.formatDate(System.currentTimeMillis()) + ",");
				sBuilder.append(DordeRix.userState() + ",");
				sBuilder.append("智能呼叫关闭状态" + "\n");
				DordeRix.writeFile(getActivity(), sBuilder);
			}
		} else if(id == R.id.delete_account) {
			AlertDialog.Builder build = new AlertDialog.Builder(getActivity());
			build.setTitle(getActivity().getString(R.string.button_notice));
			build.setPositiveButton(getActivity().getString(R.string.button_yes),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int arg1) {
					// Runs only when the positive button is pressed; the negative button just
					// closes the dialog.
					delete_accountinfo(mPref.edit());
				}
			});
			build.setNegativeButton(getActivity().getString(R.string.button_no), null);
			build.setIcon(android.R.drawable.ic_dialog_info);
			build.setMessage(getActivity().getString(R.string.pref_delete_account));
			build.show();
		} else if (id == R.id.save_account) {
			// The flag is set before the checks, so onPause applies config changes even when a
			// check rejects the input.
			save_button = true;
			// An "@" in the username or display name rejects the save with a toast.
			if (username_text.getText().toString().indexOf("@") >= 0 ||
				 displayname_text.getText().toString().indexOf("@") >= 0){
				Toast.makeText(getActivity(), getString(R.string.text_cant_user), Toast.LENGTH_SHORT).show();
			} else {
				// The prefix list is split on the ASCII comma; a full-width comma or more than
				// five entries rejects the save, e.g. "10,20,30,40,50,60" yields 6 entries.
				String[] array = prefix_text.getText().toString().split(",");
					if (prefix_text.getText().toString().indexOf("，") >= 0 
							|| array.length >5) {
						Toast.makeText(getActivity(), getString(R.string.prefix_list_lenght), Toast.LENGTH_SHORT).show();
					} else {
						editor.putString(getString(R.string.pref_username_key) + key, username_text.getText().toString());
						editor.putString(getString(R.string.pref_passwd_key) + key, password_text.getText().toString());
						editor.putString(getString(R.string.pref_domain_key) + key, domain_text.getText().toString());
						// Keeps an existing value and writes "ok" only when the key is missing.
						editor.putString(getString(R.string.pref_pin_error_time) + key, mPref.getString(getString(R.string.pref_pin_error_time) + key, "ok"));
						editor.putString(getString(R.string.pref_displayname_key) + key, displayname_text.getText().toString());
						editor.putBoolean(getString(R.string.pref_disable_account_key) + key, disable);
						editor.putBoolean(getString(R.string.pref_disable_gsm_key) + key, gsm_disable);
						editor.putString(getString(R.string.pref_gsm_text_key) + key, gsmcall_text.getText().toString());
						editor.putString(getString(R.string.pref_areacode_text_key) + key, areacode_text.getText().toString());
						editor.putString(getString(R.string.pref_prefix_text_key) + key, prefix_text.getText().toString());
						editor.putString(getString(R.string.code_text) + key, codeEdit.getText().toString());		
						// The LAN and WAN addresses and PIN number are cleared on every save, so
						// they start empty for the slot's edited settings.
						editor.putString(getString(R.string.pref_lan_ipaddr_key) + key, null);
						editor.putString(getString(R.string.pref_wan_ipaddr_key) + key, null);
						editor.putString(getString(R.string.pref_pin_number_key) + key, null);
						editor.commit();
						LinphoneActivity.instance().displaySettings();
					}
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		//Drop the last account slot if its username is empty
		int n = mPref.getInt(getString(R.string.pref_extra_accounts), 1);
		// With a count of 3 this checks "username2". A count of 1 maps to the bare key, so slot 0
		// is checked. A count of 0 has no slot left to drop.
		String username = mPref.getString(getString(R.string.pref_username_key) + getAccountNumber(n - 1), "");
		// At most one slot is dropped per pause, and only when the highest slot has no username.
		if (n > 0 && username.equals("")) {
			SharedPreferences.Editor editor = mPref.edit();
			editor.putInt(getString(R.string.pref_extra_accounts), n - 1);
			editor.commit();
		}
		 
		// Config changes are applied only after a Save press that was not followed by a delete.
		if (LinphoneActivity.isInstantiated() && save_button) {
			Log.e("Night", "----isInstantiated---");
			LinphoneActivity.instance().applyConfigChangesIfNeeded();
		}
	}
}
