/*
 * Shows the account setup screen, with a PIN form and a SIP form, and turns either form into a
 * login through SetupActivity. onCreateView reads the stored provisioning server list and the
 * fragment arguments to decide which form and server picker to show. A PIN submit downloads
 * "<server><PIN>.cfg" on a worker thread and parses its fixed-width "key:value" lines into fields.
 * It then posts back to the UI thread to build an AccountInfo and log in. Both kinds of submit
 * first apply an account-count limit and a duplicate check against the numbered account
 * preferences.
 */
package org.velridex.newrock.setup;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import dordeRix.DordeRix;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.velridex.newrock.LinphoneActivity;
import org.velridex.newrock.LinphoneManager;
import org.velridex.newrock.R;

public class GenericLoginFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {
	private EditText login, password, domain, pinNumber;
	private ImageView apply, pinApply;
	private RelativeLayout other_btn;
	private LinearLayout pinLayout, sipLayout;
	private TextView other_button;
	private Spinner notifylist;
	/**
	 * The PIN download thread fills these fields, and the runnable it later posts to the UI thread
	 * reads them. mHttp holds the chosen provisioning server and is rewritten in place with a
	 * scheme when the PIN form is submitted.
	 */
	private String mDisplayName = null, mUserName, mPassWord,infopin_number;
	private String mPort;
	private RelativeLayout back;
	
	private String pin_number = null,wan_ipaddr,lan_ipaddr,disable = null,ddns = null ,MAC = null;
	private RelativeLayout notifyLayout;
	private SharedPreferences prefs;
	private AccountInfo account;
	private String mDomain;
	/**
	 * Holds the stored provisioning server URLs, or null when none are stored. The order is the
	 * set's iteration order, which also fixes the spinner positions.
	 */
	private String[] pinList = null;
	private String mHttp;
	
	private static int dom;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// 获取操作系统的版本号：2.3 之后的版本
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1){
		     // This thread policy only logs disk and network use on the UI thread. The PIN
		     // download runs on its own thread, which a thread policy does not cover.
		     StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()  
		             .detectDiskReads()  
		             .detectDiskWrites()  
		             .detectNetwork()
		             .penaltyLog()  
		             .build());  
		     // Because of penaltyDeath, a leaked SQLite object anywhere in the process ends the
		     // process.
		     StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()  
		             .detectLeakedSqlLiteObjects()  
		             .penaltyLog()  
		             .penaltyDeath()  
		             .build());  
		}  
		
	View view = inflater.inflate(R.layout.setup_generic_login, container, false);

	 if (LinphoneActivity.instance() != null) {
			// Every method of the fragment reads prefs without a null check from here on, so they
			// all depend on this assignment.
			prefs = PreferenceManager.getDefaultSharedPreferences(LinphoneActivity.instance());
	    	}
	 
	 	Set<String> siteno = new HashSet<String>();
	 	// The default is a new empty set, so a missing key gives size 0 rather than null.
	 	siteno = prefs.getStringSet(getString(R.string.pref_pinlist_key),siteno);
	 	
	 	if (siteno.size() > 0) {
	 		pinList = siteno.toArray(new String[siteno.size()]);
	 		for (int i=0; i<pinList.length; i++) {
	 		}
	 	}
		
		login = view.findViewById(R.id.setup_username);
		password = view.findViewById(R.id.setup_password);
		domain = view.findViewById(R.id.setup_domain);
		
		apply = view.findViewById(R.id.setup_apply);
		apply.setOnClickListener(this);
		
		pinNumber = view.findViewById(R.id.setup_pin);
		//lauch notifylist
		notifylist = view.findViewById(R.id.notify_list);
		notifyLayout = view.findViewById(R.id.notifyLayout);
		
		
		// The picker appears only with two or more servers. The adapter is filled in pinList
		// order, so onItemSelected can map a position straight back to pinList. Until the user
		// picks an entry, the first server is the default.
		if (pinList!=null && pinList.length > 1 ) {
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),R.layout.simple_spinner_item);
			for (int i=0; i<pinList.length; i++) {
				adapter.add(pinList[i].replaceAll("http://|https://|HTTPS://|HTTP://|/", ""));
			}
			adapter.setDropDownViewResource(R.layout.notifiy_cell_info);
			notifylist.setAdapter(adapter);
			
			notifylist.setOnItemSelectedListener(this);
			//set mHttp defult value
			mHttp = pinList[0] ;
		
		} else if (pinList!=null && pinList.length == 1){	
			// With one server there is nothing to choose, so it is used directly and the picker
			// and its row are hidden.
			mHttp = pinList[0];
			notifylist.setVisibility(View.GONE);
			notifyLayout.setVisibility(View.GONE);
			
		}
		pinApply = view.findViewById(R.id.setup_apply_pin);
		pinApply.setOnClickListener(this);
	  
	  	// This is cleared before the arguments are read, so a PIN from an earlier creation does
	  	// not carry over.
	  	infopin_number = null;
	  	other_button = view.findViewById(R.id.other_button);
		other_button.setOnClickListener(this);
		other_btn  = view.findViewById(R.id.other_btn);
		other_btn.setOnClickListener(this);
		
		back  = view.findViewById(R.id.back);
		back.setOnClickListener(this);
		int nbAccounts = prefs.getInt(getString(R.string.pref_extra_accounts), 0);
		// Both start hidden. other_btn is shown again only together with the PIN form, and back
		// only after switching to the SIP form.
		back.setVisibility(View.GONE);
		other_btn.setVisibility(View.GONE);
		if(nbAccounts==1){
			for (int i = 0; i < nbAccounts; i++) {
				
				String accountNumber = i == 0 ? "" : String.valueOf(i);
				
				String domain = getPrefString(getString(R.string.pref_domain_key) + accountNumber, null);
				
				domain.contains(LinphoneManager.getInstance().newrockip);
				break;
			}
		}
		
		
		pinLayout = view.findViewById(R.id.pin_in);
		// Both forms start hidden, and the branches below make exactly one of them visible.
		pinLayout.setVisibility(View.GONE);
		sipLayout = view.findViewById(R.id.sign_in);
		sipLayout.setVisibility(View.GONE);
		
		Bundle info = getArguments();
		if (info != null) {
			// When arguments are passed, check_notify is cleared before either form is chosen.
			LinphoneManager.getInstance().check_notify=false;
			String infoname = info.getString("name");
			String infodomain = info.getString("domain");
			infopin_number = info.getString("pin_number");
			// A non-empty PIN argument chooses the PIN form only if at least one server is stored.
			// Otherwise the name and domain arguments prefill the SIP form.
			if(infopin_number!=null && infopin_number.length()>0 && pinList!=null && pinList.length > 0){
				if (pinList.length == 1 ) {
					
					notifylist.setVisibility(View.GONE);
					notifyLayout.setVisibility(View.GONE);
				
				} 
				pinLayout.setVisibility(View.VISIBLE);
				pinNumber.setText(infopin_number);
				other_btn.setVisibility(View.VISIBLE);
			}else{
				sipLayout.setVisibility(View.VISIBLE);
				login.setText(infoname);
				domain.setText(infodomain);			
			}
		}else{
			// Without arguments, the PIN form is the default whenever a server is stored. With no
			// server stored, only the SIP form can be used.
			if(pinList!=null && pinList.length > 0){
				pinLayout.setVisibility(View.VISIBLE);
				other_btn.setVisibility(View.VISIBLE);
			}else{
				login.setBackgroundResource(R.drawable.button_edit_first);
				login.setHint(R.string.setup_username_hint);
				sipLayout.setVisibility(View.VISIBLE);
			}
		}
		
		
	return view;
	}
	
    private boolean getPrefBoolean(String preferenceKey, boolean value) {
        return prefs.getBoolean(preferenceKey, value);
    }
	
	private String  getPrefString(String preferenceKey, String value){
		return prefs.getString(preferenceKey, value);
	}
	
	
	//checks whether the provisioned account is already configured
	public  boolean initAccount(String name,String ddns,
								String lan_ipaddr, 
								String wan_ipaddr, String macadd){
		// Scans the account slots given by the stored count, which defaults to 1. Slot 0 uses the
		// bare keys and slot i uses the key followed by i, so slot 2 reads the username key plus
		// "2". name must be non-null, because it is dereferenced.
		for (int i = 0; i < prefs.getInt(getString(R.string.pref_extra_accounts), 1); i++) {
			
			String accountNumber = i == 0 ? "" : String.valueOf(i);
			
			String username = getPrefString(getString(R.string.pref_username_key) + accountNumber, null);
			String domain = getPrefString(getString(R.string.pref_domain_key) + accountNumber, null);
			String macaddr = getPrefString(getString(R.string.pref_account_mac_key) + accountNumber, null);
			
			
			// A slot with a stored MAC matches on username plus MAC. A slot whose MAC key is
			// absent matches on username plus a stored domain that contains the DDNS, LAN or WAN
			// address. A stored empty MAC satisfies neither branch.
			if(macaddr!=null && macaddr.length()>0 && name.equals(username) && macaddr.equals(macadd)){
				
				return true;
			}else if(name.equals(username) && macaddr == null 
				&& domain != null && ((ddns != null && (domain.indexOf(ddns) >= 0)) || (lan_ipaddr != null && (domain.indexOf(lan_ipaddr) >= 0)) || (wan_ipaddr != null && (domain.indexOf(wan_ipaddr) >= 0)))){
				
				return true;
			}
			
		}
		return false;
	}
	
	//checks whether the SIP account is already registered
	public  boolean initAccountlog(String name,String ddns){
		// The ddns parameter here is the domain the user typed. A slot counts as registered only
		// if its username is equal, its stored domain contains that text, and its pin_error_time
		// entry holds exactly "ok".
		for (int i = 0; i < prefs.getInt(getString(R.string.pref_extra_accounts), 1); i++) {
			
			String accountNumber = i == 0 ? "" : String.valueOf(i);
			
			String username = getPrefString(getString(R.string.pref_username_key) + accountNumber, null);
			String domain = getPrefString(getString(R.string.pref_domain_key) + accountNumber, null);
			String registerstate = getPrefString(getString(R.string.pref_pin_error_time) + accountNumber, null);
			
			if(username!=null && domain!=null && username.equals(name) && domain.indexOf(ddns) >= 0 && "ok".equals(registerstate)){
				
				return true;
			}
			
		}
		return false;
	}

	// wraps unchecked exceptions from the connection as IOException
	private static int safelyConnect(String uriString, HttpURLConnection urlConnection) throws
    IOException {
	// The read timeout of 5000 ms is set after connect and covers reading the response. Unchecked
	// exceptions from connect are turned into IOException, so the caller needs only one catch.
	try {
	urlConnection.connect();
	urlConnection.setReadTimeout(5000);
	} catch (NullPointerException npe) {
	Log.e("Night", "Bad URI? " + uriString);
	throw new IOException(npe.toString());
	} catch (IllegalArgumentException iae) {
	Log.e("Night", "Bad URI? " + uriString);
	throw new IOException(iae.toString());
	} catch (SecurityException se) {
	Log.e("Night", "Restricted URI? " + uriString);
	throw new IOException(se.toString());
	} catch (IndexOutOfBoundsException ioobe) {
	Log.e("Night", "Bad URI? " + uriString);
	throw new IOException(ioobe.toString());
	}
	// Returns the HTTP status code. A malformed status line that raises NumberFormatException is
	// also turned into IOException.
	try {
		return urlConnection.getResponseCode();
	} catch (NullPointerException npe) {
	Log.e("Night", "Bad URI? " + uriString);
	throw new IOException(npe.toString());
	} catch (NumberFormatException nfe) {
	Log.e("Night", "Bad server status? " + uriString);
	throw new IOException(nfe.toString());
	}
	}
	
	
	/**
	 * The pattern is compiled on every call, and matches() requires the whole string to match, not
	 * a substring.
	 */
	private static boolean match(String regex, String str) { 
        Pattern pattern = Pattern.compile(regex); 
        Matcher matcher = pattern.matcher(str); 
        return matcher.matches(); 
	}
	
	public static boolean isIP(String str) 
    { 
        // One octet from 0 to 255. The "[0-1]\\d{2}" branch also accepts leading zeros such as
        // "010" or "001", while "256" is rejected.
        String num = "(25[0-5]|2[0-4]\\d|[0-1]\\d{2}|[1-9]?\\d)"; 
        String regex = "^" + num + "\\." + num + "\\." + num + "\\." + num + "$"; 
        return match(regex, str); 
    } 
	public boolean checkIP(String str) {
		boolean isIp = false;
		if(str == null || str.isEmpty()){
			isIp = false;
		}else{
			// This is stricter than isIP. The first octet must be 1 to 255, no octet may have a
			// leading zero, and null or empty input returns false.
			String regex = "^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$";
			isIp = str.matches(regex);
		}
		return isIp;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.setup_apply_pin:
		case R.id.setup_apply:
			
		
			// The account count defaults to 1 here, while onCreateView used a default of 0.
			int nbAccounts = prefs.getInt(getString(R.string.pref_extra_accounts), 1);
			int list_number = prefs.getInt(getString(R.string.pref_account_number_key_velridex), -1);
			// The cap is 3 accounts when no velridex account number is stored and 4 when one is.
			// At the cap, a PIN that is not already stored shows register_limit and stops the
			// submit.
			if(list_number==-1){
				if(nbAccounts==3){
					if(check_pin(nbAccounts)){
						Toast.makeText(getActivity(), getString(R.string.register_limit), Toast.LENGTH_LONG).show();
						return;
					}
				}
			}else{
				if(nbAccounts==4){
					if(check_pin(nbAccounts)){
						Toast.makeText(getActivity(), getString(R.string.register_limit), Toast.LENGTH_LONG).show();
						return;
					}
				}
			}
			if (sipLayout.getVisibility() == View.VISIBLE) {
				//SIP login with username, password and domain
				
				if(login.getText() != null && login.length() != 0 && password.getText() != null && password.length() != 0 && domain.getText()!=null && domain.length()!=0){
					// An "@" in the username or the domain is refused, because the user and the
					// host are expected in separate fields.
					if(!login.getText().toString().contains("@") && !domain.getText().toString().contains("@")){
						if(!initAccountlog(login.getText().toString(),domain.getText().toString())){
							// The stored PIN server key is cleared before a SIP login.
							prefs.edit().putString(getString(R.string.pref_pin_http_key), null).commit();
							// The domain checks below run only when velridex_ip is false. When it
							// is true, any domain goes straight to usedLogIn.
							if(!LinphoneManager.getInstance().velridex_ip){
							   
							if(domain.getText().toString()!=null && domain.getText().toString().length()>0){
								
								// checkHostAddress is called before isVendorServerIp, which checks
								// only the host part in front of any ":port".
								LinphoneManager.getInstance().checkHostAddress();
								
								if(LinphoneManager.getInstance().isVendorServerIp(domain.getText().toString().split(":")[0])){
									Toast.makeText(getActivity(), getString(R.string.network_error_account), Toast.LENGTH_LONG).show();
									return;
								}
								
								// The pattern matches text with exactly one run of letters, so a
								// single-word host such as "pbx" or "pbx:5060" is refused here.
								// Text with several runs of letters falls through to the isIP
								// check below, which refuses it.
								if(domain.getText().toString()!=null && domain.getText().toString().matches("(?i)[^a-z]*[a-z]+[^a-z]*")){
									Toast.makeText(getActivity(), getString(R.string.domain_error_account), Toast.LENGTH_LONG).show();
									return ;
								}
								 // After these checks, only a dotted-quad host, optionally
								 // followed by ":port", reaches the login.
								 if(domain.getText().toString()!=null && !isIP(domain.getText().toString().split(":")[0])){
								     Toast.makeText(getActivity(), getString(R.string.domain_error_account), Toast.LENGTH_LONG).show();
								     return;
							    }
						    }
							}
								SetupActivity.instance().usedLogIn(login.getText().toString(), password.getText().toString(), domain.getText().toString());
								StringBuilder sb = new StringBuilder();
								// Appends one line of the form "<date>,<username>,<label>\n" to
								// the log file through DordeRix.writeFile.
								sb.append(DordeRix.formatDate(System.currentTimeMillis()) + ",");
								sb.append(login.getText().toString() + "," + "SIP注册" + "\n");
								DordeRix.writeFile(getActivity(), sb);
							
						}else{
							Toast.makeText(getActivity(), getString(R.string.account_had_registered), Toast.LENGTH_LONG).show();
						}
					
					}else{
						Toast.makeText(getActivity(), getString(R.string.domain_error_char), Toast.LENGTH_LONG).show();
					}
				}else{
					Toast.makeText(getActivity(), getString(R.string.first_launch_no_login_password), Toast.LENGTH_LONG).show();
				}
				
			} else {
				//PIN login: fetch the account configuration from the provisioning server
				
				if(pinNumber.getText() != null && pinNumber.getText().toString().length() != 0){
					
					if ( mHttp != null && mHttp.length() != 0) 
					{
						mHttp = mHttp.matches("(?i)https?://.*") ? mHttp : "http://" + mHttp;
						
					} 					
					else
					{
						// With no stored server, the URL base is built from the domain field, with
						// its scheme removed and a trailing slash added.
						mHttp = "http://" + domain.getText().toString().replaceAll("http://|https://|HTTPS://|HTTP://","")+"/";
					}
					
					String murl = null;
					if (pinNumber.getText().toString() != null) {
						murl = mHttp + pinNumber.getText().toString()+".cfg";
					}
					// The fetch runs off the main thread; its messages and the login go back to it.
					final String pinUrl = murl;
					// The download runs on a new thread. Every message it shows goes through
					// toast(), and the login itself is posted back with runOnUiThread.
					new Thread(new Runnable() {
					public void run() {
						URL url = null;
						
						try {
							url = new URL(pinUrl);
						
						} catch (MalformedURLException e2){
							e2.printStackTrace();
							toast(R.string.can_not_get_username);
							return;

						}
						HttpURLConnection urlConn = null;
					    	try {
								urlConn = (HttpURLConnection) url.openConnection();
								// The connect timeout is 3 seconds.
								urlConn.setConnectTimeout(3000);
							} catch (IOException e1) {
								e1.printStackTrace();
								toast(R.string.can_not_get_username);
								return;
							}
						
						int code=0;
						try{
							code = safelyConnect(pinUrl,urlConn);
						
						}catch(IOException e1){
							e1.printStackTrace();
							// When the connection fails, this fixed account string is sent to
							// pinSendSubscriptionData before the error message is shown.
							String acct = "sip:MAC1234567890AB@224.0.1.75";
							LinphoneManager.getInstance().pinSendSubscriptionData(acct);
							
							toast(R.string.can_not_get_username);
							
							return;
						}

						try{
							 // The status code is read a second time, and any code other than 200
							 // ends the attempt with can_not_get_username.
							 code = urlConn.getResponseCode();
							if (code != HttpURLConnection.HTTP_OK) {
								toast(R.string.can_not_get_username);
								return;
							}
						}catch (IOException e) {
							e.printStackTrace();
							toast(R.string.can_not_get_username);
							return;
						}
						
						InputStreamReader in; 
						try
						{
							in = new InputStreamReader(urlConn.getInputStream());
						}catch(IOException e){
							toast(R.string.can_not_get_username);
							return;
						}
						BufferedReader buffer = new BufferedReader(in);
						String inputLine = null;
						mDisplayName = null;
						// These are cleared before parsing so that values from an earlier attempt
						// cannot fill keys that the new file lacks.
						mUserName = mPassWord = mPort = wan_ipaddr = lan_ipaddr = ddns = MAC = null;
					  
					   try {
						
						while (((inputLine = buffer.readLine()) != null)) {

								if(inputLine.contains(":")){
								
									// split(":") drops trailing empty strings, so "SIP1 Register
									// Pswd :" gives a one-element array and sets the value to
									// null. A value that contains a colon gives three or more
									// parts and is also set to null.
									String[] array = inputLine.split(":");
								
									// A key must equal the padded field exactly, trailing spaces
									// included. A line such as "SIP1 Register User:" without the
									// space before the colon is ignored.
									if (array[0].equals("SIP1 Register User ")) {
										if(array.length==2){
											mUserName = array[1];
										}else{
											mUserName = null;
										}
					
									}
									if (array[0].equals("SIP1 Register Pswd ")) {
										if(array.length==2){
											mPassWord = array[1];
										}else{
											mPassWord = null;
										}					
					
									}
									if (array[0].equals("SIP1 Register Port ")) {
										if(array.length==2){
											mPort = array[1];
										}else{
											mPort = null;
										}										
									}
									if (array[0].equals("wan_ipaddr         ")) {
										if(array.length==2){
										 wan_ipaddr = array[1];
									 }else{
										 wan_ipaddr = null;
									}
								    }
									if (array[0].equals("SIP1 Register Addr ")) {
										if(array.length==2){
											 lan_ipaddr = array[1];
										}else{
											lan_ipaddr = null;
										}
								   }

									if (array[0].equals("SIP1 Display Name  ")) {
										// The display name accepts extra colons, but only the text
										// before the second colon is kept.
										if(array.length>1){
											Log.e("Night"," arrary[1]:"+array[1]);
											mDisplayName = array[1];
										}
								    }
								   if (array[0].equals("DDNS               ")) {
									   if(array.length==2){
											 ddns = array[1];
										}else{
											ddns = null;
										}
									
									}

								  if (array[0].equals("MAC                ")) {
									  // The MAC value contains colons, so it needs more than two
									  // parts. The whole remainder after the fixed separator is
									  // kept, so "MAC                :aa:bb" gives "aa:bb".
									  if(array.length>2){
										  MAC = inputLine.split("C                :")[1];
										  Log.e("Night","-----Mac:"+MAC);
									  }else{
										  MAC = null;
									  }
									
									}


						       }
						 }
						    
							in.close();
					
						} catch (IOException e2) {
							e2.printStackTrace();
							toast(R.string.can_not_get_username);
							return;
						}
								
										urlConn.disconnect();
										// Only a username is required. The password, port,
										// addresses and MAC may still be null when the login is
										// built.
										if (mUserName == null) {
											toast(R.string.can_not_get_username);
											return;
										}
										// The posted runnable runs after all the parsed fields
										// have been written, so it sees the final values.
										SetupActivity.instance().runOnUiThread(new Runnable() {
										public void run() {
									
										 if (pinNumber.getText().toString() != null && pinNumber.getText().toString().length() > 0) {
											 pin_number = pinNumber.getText().toString();
									     } else {
									    	 // The PIN field is read again here, and the local MAC
									    	 // address is used when the field has been emptied.
									    	 pin_number = LinphoneManager.getInstance().getLocalMacAddress();
									
									     }
									     
									     account = new AccountInfo(mDisplayName,pin_number , mUserName, mPassWord, mPort,ddns, lan_ipaddr,wan_ipaddr, disable,MAC);
									     
									     // If initAccount reports the account as already
									     // configured, no login happens and account_had_registered
									     // is shown.
									     if(!initAccount(mUserName,ddns,lan_ipaddr,wan_ipaddr,MAC)){
									    	 prefs.edit().putString(getString(R.string.pref_pin_http_key), null).commit();
									    	 SetupActivity.instance().genericLogIn(account);
									    	 StringBuilder sb = new StringBuilder();
										      sb.append(DordeRix.formatDate(System.currentTimeMillis()) + ",");
										      sb.append(account.getUsername() + ",PIN码注册,\n");
										     
										      DordeRix.writeFile(getActivity(),sb);
										}else{
											  Toast.makeText(getActivity(), getString(R.string.account_had_registered), Toast.LENGTH_LONG).show();
									 								
									 }
										}
										});
					}
					}).start();
					
				}else{
					Toast.makeText(getActivity(), getString(R.string.first_launch_no_pin_login), Toast.LENGTH_LONG).show();
				}
			}
			break;	
		// Switches from the PIN form to the SIP form and shows back so the user can return.
		case R.id.other_button:
		case R.id.other_btn:
			back.setVisibility(View.VISIBLE);
			other_btn.setVisibility(View.GONE);
			pinLayout.setVisibility(View.GONE);
			sipLayout.setVisibility(View.VISIBLE);
			break;
			
		// Restores the PIN form and hides back again.
		case R.id.back:
			back.setVisibility(View.GONE);
			other_btn.setVisibility(View.VISIBLE);
			pinLayout.setVisibility(View.VISIBLE);
			sipLayout.setVisibility(View.GONE);
			break;
		
		}
			
	}
	
	// Shows a message of the provisioning fetch on the main thread
	private void toast(final int id) {
		// SetupActivity.instance() serves both to post to the UI thread and as the Toast context,
		// so this method can be called from the download thread.
		SetupActivity.instance().runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(SetupActivity.instance(), id, Toast.LENGTH_LONG).show();
			}
		});
	}

	// returns false if the entered PIN already belongs to a configured account
	public boolean check_pin(int nbAccounts){
		// Returns false as soon as the entered PIN equals a non-empty stored PIN in one of the
		// first nbAccounts slots. An empty PIN field always gives true.
		for (int i=0;i<nbAccounts;i++) {
			
			String accountNumber = i == 0 ? "" : String.valueOf(i);
			
			String pinnumber = getPrefString(getString(R.string.pref_pin_number_key) + accountNumber, null);
			
			if(pinNumber.getText().toString() != null && pinNumber.getText().toString().length() > 0 && pinnumber != null && pinnumber.length()>0 && pinnumber.equals(pinNumber.getText().toString())){
				return false;
			}
			
		}
		return true;
	}
	@Override
	public void onResume() {
		super.onResume();
		
		// When a server is known, the same account cap check is repeated on every resume. Here it
		// only shows the message, and return just ends onResume.
		if ( mHttp != null && mHttp.length() > 0)
		{
			int nbAccounts = prefs.getInt(getString(R.string.pref_extra_accounts), 1);
			int list_number = prefs.getInt(getString(R.string.pref_account_number_key_velridex), -1);
			if(list_number==-1){	
				if(nbAccounts==3){
					if(check_pin(nbAccounts)){
						Toast.makeText(getActivity(), getString(R.string.register_limit), Toast.LENGTH_LONG).show();
						return;
					}
				}
			}else{
				if(nbAccounts==4){
					if(check_pin(nbAccounts)){
						Toast.makeText(getActivity(), getString(R.string.register_limit), Toast.LENGTH_LONG).show();
						return;
					}
				}
			}
		}	
		
	}
	
	
	/**
	 * Adapter over a fixed array of server URLs that shows each entry with its schemes and slashes
	 * removed.
	 */
	public class SpinnerAdapter extends BaseAdapter {
		private String[] notify = null;

		public SpinnerAdapter(Context context,String[] objects){
			notify = objects;
		}

		@Override
		public int getCount() {
			return notify.length;
		}

		@Override
		public Object getItem(int position) {
			return notify[position];

		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so the ids cannot tell rows apart.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, and convertView is never reused.
			View view = View.inflate(getActivity(), R.layout.notify_cell, null);
			
			if (view != null) {
				
				TextView notifyAddr = view.findViewById(R.id.notifyCell);
				notifyAddr.setText(notify[position].toString().replaceAll("http://|https://|HTTPS://|HTTP://|/", ""));
				
			}
			  
		return view;
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
			
		// The position indexes pinList directly, which holds because the adapter was filled in the
		// same order.
		mHttp = pinList[position];
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// Only logs, so mHttp keeps the last selected server.
		Log.e("Night","----onNothingSelected-------");
	}
}
