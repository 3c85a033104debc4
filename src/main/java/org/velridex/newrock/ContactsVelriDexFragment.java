/*
 * Shows a list of fixed service rows followed by contact rows, all built from the shared mData
 * list, and places a call when a row is tapped. It also lets the user rename the velridex account
 * row. onCreateView and onResume both load mData from LinphoneActivity and attach the adapter,
 * whose getView picks a layout and icon by row position. onItemClick and the context menu rely on
 * the same layout, with fixed rows at the top: four under a "zh" locale, two otherwise. A call is
 * placed only when the default proxy config is registered on one of LinphoneActivity's two newrock
 * domains. Renaming stores the name in preferences, re-adds the account's proxy through
 * addAuthProxy, makes it the default and reloads the list.
 */
package org.velridex.newrock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCoreException;
import org.linphone.core.LinphoneProxyConfig;

public class ContactsVelriDexFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener,View.OnTouchListener {
	private ListView contactsList;
	 public MyAdapter adapter =new MyAdapter();
	 /**
	  * -1 means no account number is stored; it is read once in onCreateView and used by
	  * onItemClick to choose which positions are dialed under their number.
	  */
	 private int account_number = -1;
	 /**
	  * Menu item id added by onCreateContextMenu and matched again in onContextItemSelected.
	  */
	 private static final int EDIT_NAME_ITEM = 1;
	 private SharedPreferences mPref;
	 private TextView allContacts;
	 /**
	  * Static and shared: it is replaced from LinphoneActivity.getData() in onResume and after a
	  * rename, and both the adapter and onItemClick index into it by row position.
	  */
	 public  static List<HashMap<String, Object>> mData;
	 private LayoutInflater mInflater;
	 public Context context;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mInflater = inflater;
		context =getActivity();
		View view = inflater.inflate(R.layout.contacts_velridex_list, container, false);
		contactsList = view.findViewById(R.id.contactsList);
		contactsList.setOnItemClickListener(this);
		contactsList.setOnTouchListener(this);
		registerForContextMenu(contactsList);
		allContacts = view.findViewById(R.id.allContacts);
		allContacts.setOnClickListener(this);
		// Uses the flag as the last onResume left it; on a first creation it still holds its
		// default false, so the view starts disabled.
		allContacts.setEnabled(onlyDisplayLinphoneContacts);
		mData=LinphoneActivity.instance().getData();
		mPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		account_number = mPref.getInt(getString(R.string.pref_account_number_key), -1);
		contactsList.setAdapter(adapter);
		return view;
	}
    /**
     * The pattern allows zero digits, so an empty string returns true; "123" gives true and "12a"
     * gives false.
     */
    public static boolean isNumeric(String str){ 
        Pattern pattern = Pattern.compile("[0-9]*"); 
        return pattern.matcher(str).matches();    
     } 
    /**
     * Builds a Latin spelling of a name. Each character in the range U+4E00 to U+9FA5 becomes a
     * pinyin reading in lowercase, without tone marks and with ü written as v. Every other
     * character is copied unchanged, so digits and Latin letters keep their place. Returns null if
     * pinyin4j rejects the output format.
     */
    public static String getPinYin(String inputString) {  
        char[] input = inputString.toCharArray();  
        String[] output = new String[input.length];
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();  
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);  
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);  
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        String pinyin = "";  
        try {  
            for (char curchar : input) {  
                if (java.lang.Character.toString(curchar).matches("[\\u4E00-\\u9FA5]+")) {  
                   // Only the first reading is kept, so a character with several readings always
                   // takes the first one listed.
                   output = PinyinHelper.toHanyuPinyinStringArray(curchar, format);  
                    pinyin += output[0];  
                } else  
                    pinyin += java.lang.Character.toString(curchar);  
            }  
        } catch (BadHanyuPinyinOutputFormatCombination e) {  
            e.printStackTrace();  
            // Null rather than a partial string tells the caller that the conversion failed.
            pinyin =null;
        }  
        return pinyin;  
    }  
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.allContacts) {
			// Only clears the flag; nothing here reloads the list or changes what the adapter
			// shows.
			onlyDisplayLinphoneContacts = false;
		
		}

	}

	/**
	 * Set from isLinphoneContactsPreferred in onResume and cleared by a tap on allContacts.
	 */
	private boolean onlyDisplayLinphoneContacts;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Renaming is offered only when a velridex account number is stored, and only on the row that
		// shows the newrock_velridex icon.
		int velridexNumber = mPref.getInt(getString(R.string.pref_account_number_key_velridex), -1);
		// The menu is registered on the ListView, so menuInfo carries the position of the
		// long-pressed row.
		AdapterView.AdapterContextMenuInfo adMenuinfo=(AdapterView.AdapterContextMenuInfo) menuInfo;
		// Position 3 under zh and position 1 otherwise are the rows that getView gives the
		// newrock_velridex icon.
		if (Locale.getDefault().getLanguage().equals("zh")) {
			if (velridexNumber != -1 && adMenuinfo.position==3) {
				menu.add(0, EDIT_NAME_ITEM, 0, getString(R.string.edit_name));
			}
		} else {
			if (velridexNumber != -1 && adMenuinfo.position==1) {
				menu.add(0, EDIT_NAME_ITEM, 0, getString(R.string.edit_name));
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Read when the item is chosen and captured as final by the dialog listener below.
		final int velridexNumber = mPref.getInt(getString(R.string.pref_account_number_key_velridex), -1);
		switch (item.getItemId()) {
		case EDIT_NAME_ITEM:
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			final EditText edit = new EditText(getActivity());
			builder.setTitle(getActivity().getString(R.string.edit_name));
			builder.setView(edit);

			builder.setPositiveButton(getActivity().getString(R.string.button_yes), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String displayName=edit.getText().toString();
					String temp_number;
					// An empty entry removes the _400 name, because putString with null acts as
					// remove, so the row shows its default label again. A non-empty name is stored there.
					if (displayName.equals("")) {
						mPref.edit().putString(getString(R.string.pref_displayname_key_400), null).apply();
					} else {
						mPref.edit().putString(getString(R.string.pref_displayname_key_400), displayName).apply();
					}
					// Account 0 uses the unsuffixed preference keys
					if (velridexNumber == 0) {
						temp_number = "";
					} else {
						temp_number = String.valueOf(velridexNumber);
					}
					// Username and domain identify which proxy config in the core belongs to the
					// renamed account.
					String username = mPref.getString(getString(R.string.pref_username_key) + temp_number, null);
					String domain = mPref.getString(getString(R.string.pref_domain_key) + temp_number, null);
					for(LinphoneProxyConfig lpc : LinphoneManager.getLc().getProxyConfigList()){
						// The identity's user part is the text between the first ':' and '@', so
						// "sip:1001@host" gives "1001". The domain test uses contains, so a stored
						// "host:5060" matches a config domain of "host". Only the first match is
						// cleared.
						if(lpc.getIdentity().split("@")[0].split(":")[1].equals(username)&&domain.contains(lpc.getDomain())){
							LinphoneActivity.instance().clearLanInfo(lpc);
							break;
						}
					}
					LinphoneCore mLc = LinphoneManager.getLc();
					try {
						// Rebuilds the proxy for this account's key suffix; a failure is only
						// logged, and the code below still runs.
						LinphoneManager.getInstance().addAuthProxy(temp_number,false);
					} catch (LinphoneCoreException e) {
						e.printStackTrace();
					}
					// The list is scanned again after addAuthProxy so the matching config becomes
					// the default. Registers are refreshed only when the network is reachable.
					for(LinphoneProxyConfig lpc : LinphoneManager.getLc().getProxyConfigList()){
						if(lpc.getIdentity().split("@")[0].split(":")[1].equals(username)&&domain.contains(lpc.getDomain())){
							mLc.setDefaultProxyConfig(lpc);
							if (mLc.isNetworkReachable())
								mLc.refreshRegisters();
							break;
						}
					}
					// Clears the current list, fetches a fresh one and sets the adapter again so
					// every row is rebuilt with the new name.
					mData.clear();
					mData=LinphoneActivity.instance().getData();
					contactsList.setAdapter(adapter);

				}
			});
			// Cancelling closes the dialog without touching preferences or proxies.
			builder.setNegativeButton(getActivity().getString(R.string.button_no), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
			});
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.show();
			break;
		}
		// Returns true for any item id, so the selection is always treated as handled here.
		return true;
	}


	@Override
	public void onItemClick(AdapterView<?> adapter, final View view, final int position, long id) {
		String call_name = "";
		String call_number = "";
		String lan = Locale.getDefault().getLanguage();
		// The username is read on every tap, including taps on the fixed rows at the top.
		call_number=mData.get(position).get("username").toString();
		// The range of rows named after their number depends on whether an account number is
		// stored and on the locale. With an account it is 4 to 12 under zh and 2 to 10 otherwise;
		// without one it is 4 to 13 in both. For example, under zh with an account, position 5
		// uses its username as call_name.
		if (account_number != -1) {
			if (lan.equals("zh")) {
				if (position >= 4&& position<=12) {
					call_name=call_number;
				} else {
					call_name = mData.get(position).get("call_name").toString();
				}
			}else{
				if (position >= 2 && position<=10) {
					call_name=call_number;
				} else {
					call_name = mData.get(position).get("call_name").toString();
				}
			}
		} else {
			if (position >= 4 && position<=13) {
				call_name=call_number;
			} else {
				call_name = mData.get(position).get("call_name").toString();
			}
		}
		// Stays "init" unless every check passes: at least one proxy config, a default config, a
		// domain equal to newrockip or newrockip_domain, and state RegistrationOk.
		String registrationStatus = "init";
		LinphoneCore lc = LinphoneManager.getLc();
		if(lc.getProxyConfigList().length>0){
			if (lc.getDefaultProxyConfig() != null) {
				if (lc.getDefaultProxyConfig().getDomain().equals(LinphoneActivity.newrockip) ||
						lc.getDefaultProxyConfig().getDomain().equals(LinphoneActivity.newrockip_domain)) {
					if (lc.getDefaultProxyConfig().getState() == LinphoneCore.RegistrationState.RegistrationOk) {
						registrationStatus = "ok";
					}
				}
			}
		}
		if (lan.equals("zh")) {
			if ("ok".equals(registrationStatus) && call_number!=null) {
				// The velridex row is never dialed; a tap on it does nothing even when registered.
				if(position==3){
					
				}else{
					LinphoneActivity.instance().setAddressGoToDialerAndCall(call_number, call_name, null);
				}
			}else{
				// Any status other than "ok" shows the network error toast instead of calling.
				Toast.makeText(getActivity(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			}
		}else{
			if ("ok".equals(registrationStatus) && call_number!=null) {
				// Position 1 is the velridex row outside zh and, as above, is not dialed.
				if(position==1){
				}else{
					LinphoneActivity.instance().setAddressGoToDialerAndCall(call_number, call_name, null);
				}
			}else{
				Toast.makeText(getActivity(), getString(R.string.network_error), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Marks CONTACTS_VELRIDEX as the selected menu entry and refreshes the display flag from
		// the activity's preference.
		if (LinphoneActivity.isInstantiated()) {
			LinphoneActivity.instance().selectMenu(FragmentsAvailable.CONTACTS_VELRIDEX);
			onlyDisplayLinphoneContacts = LinphoneActivity.instance().isLinphoneContactsPreferred();
		}
		LinphoneActivity.instance().checkCurrentFragment(true);
		// Reloaded on every resume so the rows reflect changes made while another screen was
		// shown.
		mData.clear();
		mData=LinphoneActivity.instance().getData();
		contactsList.setAdapter(adapter);
		// The status bar is shown only when CHATLIST is the current fragment; in every other case
		// it is hidden.
		if (LinphoneActivity.instance().currentFragment==FragmentsAvailable.CHATLIST) {
			LinphoneActivity.instance().showStatusBar();
		}else{
			LinphoneActivity.instance().hideStatusBar();
		}
	}
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Only the start of a press closes the keyboard. Returning false lets the list still
		// handle the touch for scrolling and item clicks.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (getActivity().getCurrentFocus() != null && getActivity().getCurrentFocus().getWindowToken() != null) {
				imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
		return false;
	}
	/**
	 * Builds rows straight from mData by position. getItem and getItemId return fixed
	 * placeholders, while onItemClick reads mData directly.
	 */
	public class MyAdapter extends BaseAdapter {
		public MyAdapter() {
		}

		@Override
		public int getCount() {
			// One less than the size of mData, so the last entry never becomes a row; for example,
			// 8 entries give 7 rows.
			return mData.size()-1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is ignored, so each call inflates a new row view.
			View v=null;
			ImageView image = null;
			TextView call_number = null;
			String lan = Locale.getDefault().getLanguage();
			// Under zh, rows 0 to 3 get the service layout with their own icons; outside zh, only
			// rows 0 and 1 do. Later rows get the friend layout.
			if (lan.equals("zh")) {
				if (position < 4) {
					v = mInflater.inflate(R.layout.accounts_weweilist, parent, false);
				      image = v.findViewById(R.id.State);
					if(position==0){
						image.setImageResource(R.drawable.newrock_cs);
					}else if(position==1){
						image.setImageResource(R.drawable.newrock_sales);
					}else if(position==2){
						image.setImageResource(R.drawable.newrock_group);
					}else if(position==3){
						image.setImageResource(R.drawable.newrock_velridex);
					}
				}else{
						v= mInflater.inflate(R.layout.accounts_velridex, parent, false);
						image = v.findViewById(R.id.State);
						image.setImageResource(R.drawable.newrock_friend);
				}
			}else{
				if (position < 2) {
					v = mInflater.inflate(R.layout.accounts_weweilist, parent, false);
				      image = v.findViewById(R.id.State);
					if(position==0){
						image.setImageResource(R.drawable.newrock_cs);
					}else if(position==1){
						image.setImageResource(R.drawable.newrock_velridex);
					}
				}else{
					v= mInflater.inflate(R.layout.accounts_velridex, parent, false);
					image = v.findViewById(R.id.State);
					image.setImageResource(R.drawable.newrock_friend);
			}
			}
			TextView title = v.findViewById(R.id.Extension);
			title.setText(mData.get(position).get("call_name").toString());
			// The number line is filled from the velridex row onward, which is 3 under zh and 1
			// otherwise; rows above it keep the layout's own text.
			if (lan.equals("zh")) {
			if(position>=3){
				 call_number = v.findViewById(R.id.call_number);
				 call_number.setText(mData.get(position).get("username").toString());
			  }	
			}else{
				if(position>=1){
					 call_number = v.findViewById(R.id.call_number);
					 call_number.setText(mData.get(position).get("username").toString());
				  }	
			}
			return v;
		}
	}
}
