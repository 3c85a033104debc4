/*
 * Shows the device's contacts in a scrolling list with a live search, offers actions on each
 * contact (calling, viewing, dialing with a prefix, deleting), and runs a contact sync with a
 * server over a WebSocket. Contact beans come from LinphoneActivity and are copied into the shared
 * list field, which both the main adapter and the search adapter read; onResume decides whether to
 * reload them through the activity or to rebuild the view directly. Tapping a contact builds a
 * menu of four or five entries from the registration state and the GSM preferences, and
 * showContactDialog picks its handling from that menu's length. A sync tap connects, loads
 * Android.csv and asks a yes/no question; the server's replies drive readTextMessage, which
 * uploads the file first and only then releases the held answer, and a later download is saved and
 * read back on a worker thread.
 */
package org.velridex.newrock;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import dordeRix.DordeRix;

import de.tavendo.autobahn.WebSocket;
import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketConnectionHandler;
import de.tavendo.autobahn.WebSocketException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.util.EncodingUtils;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneProxyConfig;
import org.velridex.newrock.T9Service.ContactHomeAdapter;
import org.velridex.newrock.T9Service.QuickAlphabeticBar;

public class ContactsFragment extends Fragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, View.OnTouchListener {

    /**
     * Created while the fragment is constructed, so it posts to that thread's looper; invalidate
     * uses it to run the scroll restore after the work already queued there, such as setting a new
     * adapter in onResume.
     */
    private Handler mHandler = new Handler();
    private TextView allContacts, noContact;
    private ImageView newContact, synchronous;
    private ListView thirdpart, contactsSearch, contactsList;

    private ContactsThirdAdapter thirdAdapter;
    /**
     * adapter backs contactsList and is replaced by a new instance on every setAdapter call;
     * adaptersearch is built once, on the first non-empty search text, and then only refiltered.
     * The delete entries act only when the tapped list's adapter equals adapter, so they do
     * nothing from the search list.
     */
    private ContactHomeAdapter adapter, adaptersearch;
    private List<ContactsThirdString> thirdlist;
    /**
     * Set when the fragment receives arguments; the next tap on a contact then edits it with
     * sipAddressToAdd instead of showing the action menu, and the flag is cleared by that single
     * tap.
     */
    private boolean addtocontact = false;

    /**
     * Fragment-owned copy of the activity's contact beans: refreshView refills it in place, the
     * search adapter is built over it, and the delete actions remove from it.
     */
    private List<ContactBean> list = new ArrayList<ContactBean>();
    /**
     * Set before leaving for an add, edit or system-contact screen; onResume then reloads through
     * initContact instead of calling refreshView, and only refreshView clears it again.
     */
    public boolean editcontact = false;
    private String sipAddressToAdd;
    /**
     * Menu labels rebuilt on every contact tap; their count (four or five) decides which switch in
     * showContactDialog interprets the chosen index.
     */
    private String[] mContact;
    private ArrayList<String> mContactList;
    public Context context;
    /**
     * Created once in onCreateView; each delete appends its operation here before the whole list
     * is passed to applyBatch.
     */
    private ArrayList<ContentProviderOperation> ops;
    /**
     * Row index that invalidate scrolls contactsList back to, with a zero offset from the top.
     */
    private int lastKnownPosition;
    private EditText mSearch;
    private QuickAlphabeticBar alpha;
    private SharedPreferences mPref;
    private final static int ITEM_DELETE = Menu.FIRST;
    
    /**
     * One connection kept for the fragment's lifetime; a sync tap calls start only when it is not
     * already connected.
     */
    private final WebSocket mConnection = new WebSocketConnection();
    /**
     * Bytes of Android.csv, or empty when the SD path or the file is missing. On LoginDone an
     * empty array skips the upload and releases the held answer at once, while a non-empty one
     * triggers the SyncToDevice header carrying its length.
     */
    private byte[] content = new byte[0];
    // The dialog's answer, held until the phone's contacts have gone to the server
    private String reply;
    /**
     * False from the moment a new connection is started until sendReply runs; answer reads it to
     * choose between sending now and holding the message in reply.
     */
    private boolean contactsSent;
    InputMethodManager inputMethodManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The hosting activity; the action dialogs built later use it as their context.
        context = getActivity();
        View view = inflater.inflate(R.layout.contacts_list, container, false);
        // Arguments mean the fragment was opened with a SIP address under the "SipAddress" key;
        // that address is handed to editContact or addContact.
        if (getArguments() != null) {
            addtocontact = true;
            sipAddressToAdd = getArguments().getString("SipAddress");
        }

        // Default shared preferences, read on every contact tap for the default-account,
        // GSM-enabled and switchboard keys.
        mPref = PreferenceManager.getDefaultSharedPreferences(LinphoneActivity
                .instance());

        inputMethodManager = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // The root view takes focus here so that the search field does not start out focused.
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.requestFocus();

        noContact = view.findViewById(R.id.noContact);
        // Each list and the empty label share onTouch, which hides the keyboard on a touch-down
        // and returns false, so scrolling and clicks still go through.
        noContact.setOnTouchListener(this);
        
        contactsList = view.findViewById(R.id.contactsList);
        // Routes to this fragment's onItemClick only until setAdapter installs its own listener;
        // the search list's listener is likewise replaced when adaptersearch is built.
        contactsList.setOnItemClickListener(this);
        contactsList.setOnTouchListener(this);
        contactsList.setFastScrollEnabled(true);
        
        contactsSearch = view.findViewById(R.id.contactsSearch);
        contactsSearch.setOnItemClickListener(this);
        contactsSearch.setOnTouchListener(this);

        allContacts = view.findViewById(R.id.allContacts);
        allContacts.setOnClickListener(this);

        newContact = view.findViewById(R.id.newContact);
        newContact.setOnClickListener(this);
        // Both buttons reflect the call count when the view is created: any call in progress, for
        // example a count of 1, disables them, and nothing in this fragment re-enables them later.
        newContact
                .setEnabled(LinphoneManager.getLc().getCallsNb() == 0);

        synchronous = view.findViewById(R.id.synchronous);
        synchronous.setOnClickListener(this);
        synchronous.setEnabled(LinphoneManager.getLc().getCallsNb() == 0);

        allContacts.setEnabled(false);
        thirdpart = view.findViewById(R.id.thirdpart);
        thirdpart.setOnItemClickListener(this);
        thirdpart.setOnTouchListener(this);

        // The third-party list holds a single export entry; tapping it reaches onItemClick, which
        // asks the entry to show its info.
        ContactsThirdString third = new ContactsThirdString(
                getString(R.string.third_export), "0");
        thirdlist = new ArrayList<ContactsThirdString>();
        thirdlist.add(third);
        thirdAdapter = new ContactsThirdAdapter(context);
        thirdpart.setAdapter(thirdAdapter);
        thirdAdapter.refresh(thirdlist);

        ops = new ArrayList<ContentProviderOperation>();

        alpha = view.findViewById(R.id.fast_scroller);

        // noContact is shown when the activity has no list or an empty one; refreshView and the
        // search watcher change this visibility later.
        if (LinphoneActivity.instance().getContactBeanList() == null
                || LinphoneActivity.instance().getContactBeanList().size() < 1) {
            noContact.setVisibility(View.VISIBLE);
        }
        mSearch = view.findViewById(R.id.mSearch);
        // Empty text shows the full list again, and any other text filters the separate search
        // list; both need the activity to hold at least one contact.
        mSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {

                // With no contacts at all, the else branch shows noContact and hides both lists,
                // whatever the text is.
                if (LinphoneActivity.instance().getContactBeanList() != null
                        && LinphoneActivity.instance().getContactBeanList()
                                .size() >= 1) {
                    // Clearing the text, for example from "ab" back to "", hides the search list
                    // and rebuilds the main adapter directly from the activity's list rather than
                    // from the list field.
                    if (LinphoneActivity.instance().getContactBeanList() != null
                            && "".equals(s.toString())) {
                        noContact.setVisibility(View.GONE);
                        contactsSearch.setVisibility(View.GONE);
                        setAdapter(LinphoneActivity.instance()
                                .getContactBeanList());
                        contactsList.setVisibility(View.VISIBLE);
                    } else {
                        // The first non-empty text builds adaptersearch over the list field,
                        // points the alphabetic bar at the search list and installs its click
                        // handler; later text changes fall through to the else branch and only
                        // refilter.
                        if(adaptersearch == null){
                            noContact.setVisibility(View.GONE);
                            contactsList.setVisibility(View.GONE);
                            contactsSearch.setVisibility(View.VISIBLE);
	                        adaptersearch = new ContactHomeAdapter(context,
	                                list, alpha);
	                        contactsSearch.setAdapter(adaptersearch);
	                        // The bar is re-pointed to contactsSearch here; setAdapter points it
	                        // back to contactsList. It stays hidden in both cases.
	                        alpha.init(getActivity());
	                        alpha.setListView(contactsSearch);
	                        alpha.setBarHeight(alpha.getHeight());
	                        alpha.setVisibility(View.GONE);
	                        contactsSearch
	                                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
	                                    // When click the list item, display the
	                                    // contact information and operation
	                                    @Override
	                                    public void onItemClick(
	                                            AdapterView<?> parent, View view,
	                                            int position, long id) {
	                                        // Holds the same menu logic as the main list's
	                                        // handler, but reads the bean from adaptersearch at
	                                        // the filtered position.
	                                        final ContactBean cb = adaptersearch
	                                                .getItem(position);
	                                        if (!addtocontact) {
	                                            Boolean registerState = false;
	                                            LinphoneProxyConfig lpc = LinphoneManager
	                                                    .getLc()
	                                                    .getDefaultProxyConfig();
	                                            if (lpc != null
	                                                    && lpc.getState() == LinphoneCore.RegistrationState.RegistrationOk) {
	                                                registerState = true;
	                                            }

	                                            // The default account index builds the preference
	                                            // key suffix through getAccountNumber: 0 gives the
	                                            // bare keys, and 2 gives each key with "2" appended.
	                                            int defaultAccount = mPref
	                                                    .getInt(getString(R.string.pref_default_account_key),
	                                                            0);
	                                            String defaultString = getAccountNumber(defaultAccount);
	                                            Boolean gsmEnabled = mPref
	                                                    .getBoolean(
	                                                            (getString(R.string.pref_disable_gsm_key) + defaultString),
	                                                            false);
	                                            String switchboard = mPref
	                                                    .getString(
	                                                            (getString(R.string.pref_gsm_text_key) + defaultString),
	                                                            null);
	                                            // Worked cases: GSM enabled, switchboard non-empty
	                                            // and registered gives four entries starting with
	                                            // eco_biz_call; the same but unregistered starts
	                                            // with callwithGSM; GSM off with a switchboard set
	                                            // gives five entries; anything else gives four
	                                            // starting with eco_biz_call.
	                                            if (gsmEnabled
	                                                    && switchboard != null
	                                                    && switchboard.length() > 0) {// 有高速商务通
	                                                if (registerState) {// 已注册
	                                                    mContact = new String[] {
	                                                            getString(R.string.eco_biz_call),
	                                                            getString(R.string.conf_show_details_text),
	                                                            getString(R.string.prefix),
	                                                            getString(R.string.delete) };
	                                                } else {
	                                                    mContact = new String[] {
	                                                            getString(R.string.callwithGSM),
	                                                            getString(R.string.conf_show_details_text),
	                                                            getString(R.string.prefix),
	                                                            getString(R.string.delete) };
	                                                }
	                                            } else {// 没高速商务通
	                                                // Only this branch adds callwithGSM as a second
	                                                // entry, so it is the only one that makes five
	                                                // labels, which sends showContactDialog to its
	                                                // second switch.
	                                                if (switchboard != null
	                                                        && switchboard
	                                                                .length() != 0) {// 填了手机串口号
	                                                    mContact = new String[] {
	                                                            getString(R.string.eco_biz_call),
	                                                            getString(R.string.callwithGSM),
	                                                            getString(R.string.conf_show_details_text),
	                                                            getString(R.string.prefix),
	                                                            getString(R.string.delete) };
	                                                } else {
	                                                    mContact = new String[] {
	                                                            getString(R.string.eco_biz_call),
	                                                            getString(R.string.conf_show_details_text),
	                                                            getString(R.string.prefix),
	                                                            getString(R.string.delete) };
	                                                }
	                                            }
	                                            // mContact is a shared field, so the array is passed
	                                            // in directly; a later tap rebuilds the field
	                                            // without affecting a dialog that is already open.
	                                            showContactDialog(mContact, cb,
	                                                    position, parent);
	                                        } else {
	                                            // Add-to-contact mode is used up by this one tap;
	                                            // editcontact makes onResume reload the contacts
	                                            // through initContact.
	                                            addtocontact = false;
	                                            editcontact = true;
	                                            LinphoneActivity.instance()
	                                                    .editContact(cb,
	                                                            sipAddressToAdd);
	                                        }
	                                    }
	                                });
	                        // The full list is assigned and text filtering is enabled before the
	                        // first filter call with the current text.
	                        adaptersearch.assignment(list);
	                        contactsSearch.setTextFilterEnabled(true);
	                        adaptersearch.getFilter().filter(s);
                        }else{
                        	noContact.setVisibility(View.GONE);
                            contactsSearch.setVisibility(View.VISIBLE);
                            contactsList.setVisibility(View.GONE);
                            // Later searches only run the existing adapter's filter with the new
                            // text.
                            adaptersearch.getFilter().filter(s);
                        }
                    }

                } else {
                    noContact.setVisibility(View.VISIBLE);
                    contactsList.setVisibility(View.GONE);
                    contactsSearch.setVisibility(View.GONE);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        return view;
    }
    
    /**
     * Maps an account index to a key suffix: 3 gives "3", while 0 or any negative number gives the
     * empty string, so the first account uses the bare preference keys.
     */
    private String getAccountNumber(int account) {
        if (account > 0)
            return Integer.toString(account);
        else
            return "";
    }
    
    // Loads Android.csv from the SD card into content for upload
    private void readfile() throws IOException { 	
		// Reset first, so that a missing SD path or file leaves no bytes from an earlier sync;
		// LoginDone then skips the upload.
		content = new byte[0];
		if (LinphoneActivity.instance().getSDPath() != null && LinphoneActivity.instance().getSDPath().length() > 0) {
			String fileurl = LinphoneActivity.instance().getSDPath() + "/" + "Android.csv";
			File file = new File(fileurl);
		if(file.exists()){
	        try {  
	            InputStream instream = new FileInputStream(file);   
	            BufferedInputStream input = new BufferedInputStream(instream);
	            // Copies in 1024-byte chunks and writes only the count actually read; a 2500-byte
	            // file, for example, arrives as 1024, 1024 and 452 bytes.
	            ByteArrayOutputStream output = new ByteArrayOutputStream(1024);  
	            byte[] buffer = new byte[1024];  
	            int bytesRead = -1;  
	            while((bytesRead = input.read(buffer)) != -1){  
	            	output.write(buffer,0, bytesRead);  
	            }  
	            input.close();  
	            // Only FileNotFoundException is caught here; any other IOException from reading
	            // reaches onClick's catch, and content then stays empty.
	            content = output.toByteArray(); 
	        	
	           System.out.println("Readed bytes count:"+content.length+"\nconnect:\n"+new String(content));
	        } catch (FileNotFoundException e) {  
	            e.printStackTrace();  
	        }
		  }
        } else {
	        Log.e("Night", "---no SDcard----");
	       }      
	}

    // Handles the sync server's replies
    private void readTextMessage(String data){
       // Replies are matched by substring. LoginDone either releases the answer, when there is
       // nothing to upload, or announces an upload of content.length bytes; SyncToDeviceDoing
       // sends the bytes and then releases the answer; SyncToPhoneDone starts the download.
       if(data.contains("LoginDone")){
    	   if (content.length == 0) {
    		   sendReply();
    	   } else if( mConnection.isConnected() ){
			   mConnection.sendTextMessage("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n"
						+"<Control attribute=\"SyncToDevice\">\n"
						+"<filetype>csv</filetype>\n"
						+"<size>"+content.length+"</size>\n"
						+"<webflag>2</webflag>\n"
						+"</Control>\n");
		   }
    	  } else if(data.contains("SyncToDeviceDoing")){
    		  // The binary upload is queued before sendReply, so the held SyncToPhone or Logout
    		  // message always follows the file on the connection.
    		  mConnection.sendBinaryMessage(content); 
    		  sendReply();
    	  }else if(data.contains("SyncToPhoneDone")){
    		  // The tag name appears in both the opening and closing tags, so the second piece is
    		  // the path followed by "</". For example "<filepath>/a/b.gz</filepath>" splits into
    		  // "<" and "/a/b.gz</", and the replace leaves "/a/b.gz".
    		  String[] datauri = data.split("filepath>");
    		  Log.e("Night","datauri:"+datauri[1].replace("</", ""));
    		  // The download URL is the sync_web string resource with the server's path appended.
    		  final String urlString = getString(R.string.sync_web)+datauri[1].replace("</", "");
    		  // The activity is captured here, before the worker starts, and the toast from the
    		  // worker goes through this reference.
    		  final Activity activity = getActivity();
    		  // The download runs off the main thread, which may not use the network
    		  new Thread(new Runnable() {
    		  public void run() {
    		  try {
				URL url = new URL(urlString);
	    		try {
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					
					InputStream istream = connection.getInputStream( );	
					// Takes the last path segment as the local name: ".../x/contacts.gz" gives
					// "contacts.gz".
					final String filename = urlString.substring(urlString.lastIndexOf( "/" ) + 1 );
					if (LinphoneActivity.instance().getSDPath() != null && LinphoneActivity.instance().getSDPath().length() > 0) {

					// Files go under weweifile/ on the SD path; mkdir creates only that last
					// directory level.
					String filepath = LinphoneActivity.instance().getSDPath() + "/" + "weweifile/";
			        File dir = new File(filepath);
			        if (!dir.exists()) dir.mkdir();
			        File file = new File(filepath + filename);
			        file.createNewFile();
					OutputStream output = new FileOutputStream(file);
					byte[] buffer = new byte[4096];
					int bytesRead;
					// Streams the response to the file in 4096-byte chunks, then flushes and
					// closes it before anything reads it back.
					while((bytesRead = istream.read(buffer))!=-1){
						output.write(buffer, 0, bytesRead);
					}
					output.flush();
					output.close();
					istream.close();
					// A toast has to be shown on the UI thread, so it is posted there from the
					// worker.
					activity.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(activity, filename, Toast.LENGTH_LONG).show();
						}
					});
					
					// Runs on the worker thread once the file has been closed; its result is only
					// written to the log.
					getSyncfileGz(filepath,filename);
				   } else {
						Log.e("Night", "---no SDcard----");
					} 
					 
				} catch (IOException e) {
					e.printStackTrace();
				}
  		  } catch (MalformedURLException e1) {
				e1.printStackTrace();
			}
    		  }
    		  }).start();
    	  }
    }

    // Sends the dialog's answer once the contacts are sent, or at once when they already are
    private void answer(String message) {
        // Example: if Yes is tapped before LoginDone arrives, SyncToPhone waits in reply until
        // sendReply. A second tap before then overwrites the first answer, so only the latest one
        // is sent.
        if (contactsSent) {
            mConnection.sendTextMessage(message);
        } else {
            reply = message;
        }
    }

    /**
     * Marks the upload step as finished and sends any held answer exactly once, clearing it so it
     * cannot be resent. It is reached either after the binary upload or straight from LoginDone
     * when content is empty.
     */
    private void sendReply() {
        contactsSent = true;
        if (reply != null) {
            mConnection.sendTextMessage(reply);
            reply = null;
        }
    }
    
    /**
     * Reads the downloaded file back as text, only for logging. A plain file is read through
     * FileReader. A .gz file is opened twice: a second stream decodes it as GB2312 and prints each
     * line, and then the first reader is drained into data.
     */
    private void getSyncfileGz(String path,String filegz) {
    	String filePath = path+filegz;
        // filePath joins the directory and the name, so it is empty only when both parts are
        // empty.
        if (TextUtils.isEmpty(filePath)) {
        	Log.e("Night","The synced contacts file path is empty.");
        } else {
            InputStreamReader inputReader = null;
            try {
                StringBuilder data = new StringBuilder(2048);
                char[] tmp = new char[2048];
                int numRead;
                if (!filePath.endsWith(".gz")) {
                    inputReader = new FileReader(filePath);
                } else {
                    inputReader = new InputStreamReader(
                        new GZIPInputStream(new FileInputStream(filePath)));
                    
                    
                    GZIPInputStream is = new GZIPInputStream(new FileInputStream(
                    		filePath));

            		BufferedReader br = new BufferedReader(new InputStreamReader(is,"GB2312"));
            		String str;
            		while ((str = br.readLine()) != null) {
            			String newstr = new String(str.getBytes(),"utf-8");  
            			System.out.println(newstr); 
                }
            	br.close();
                }
                // Drains the chosen reader into data in 2048-character chunks until read returns
                // -1.
                while ((numRead = inputReader.read(tmp)) >= 0) {
                    data.append(tmp, 0, numRead);
                }
                if (inputReader != null) {
                    try {
                        inputReader.close();
                    } catch (IOException e) {
                        // Ignore
                        inputReader = null;
                    }
                }
                // An empty file is reported as such; otherwise the whole text is logged after a
                // round trip through UTF-8.
                if (TextUtils.isEmpty(data)) {
                	Log.e("Night","Synced contacts file is empty (from " + filePath + ")");
                } else {
                	Log.e("Night","---->data>"+EncodingUtils.getString(data.toString().getBytes(), "UTF-8"));
                }
            } catch (FileNotFoundException e) {
            	Log.e("Night","Synced contacts file not found at " + filePath, e);
            } catch (IOException e) {
            	Log.e("Night","Error reading synced contacts file at " + filePath, e);
            } finally {
                // The finally block also closes the reader when an exception is thrown before the
                // close inside the try.
                if (inputReader != null) {
                    try {
                        inputReader.close();
                    } catch (IOException e) {
                        // Ignore
                    }
                }
            }
        }
	}
    
    /**
     * Connects to the sync_websocket URI. onOpen sends Login, every text reply goes to
     * readTextMessage, binary replies are only logged, and a close disconnects. A
     * WebSocketException is logged, and a later sync tap tries again because the connection still
     * reports as not connected.
     */
    private void start() {
		final String wsuri = getString(R.string.sync_websocket); 
	      try {
	         mConnection.connect(wsuri, new WebSocketConnectionHandler() {
	            @Override
	            public void onOpen() {
	               Log.e("Night","Status: Connected to " + wsuri);
	               // Login is the first message of each session; the server's LoginDone reply then
	               // drives the upload in readTextMessage.
	               mConnection.sendTextMessage("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n"
							+"<Control attribute=\"Login\">\n"
							+"<account>"+213+"</account>\n"
							+"<password>"+""+"</password>\n"
							+"<roleflag></roleflag>\n"
							+"<webflag>2</webflag>\n"
							+"</Control>\n");
	            }

	            @Override
	            public void onTextMessage(String payload) {
	              Log.e("Night", "---onTextMessage:\n"+payload);
	              readTextMessage(payload);
	            }

	            @Override
	            public void onBinaryMessage(byte[] payload) {
	               Log.e("Night", "--->onBinaryMessage:"+payload);
	            }

	            @Override
	            public void onClose(int code, String reason) {
	               Log.e("Night","Connection lost.");
	               // Disconnecting on close lets a later sync tap see the connection as down and
	               // open a new one through start.
	               mConnection.disconnect();
	            }
	         });
	      } catch (WebSocketException e) {
	    	  Log.e("Night","WebSocketException "+e.toString());
	      }
	   }
    

    @Override
    public void onClick(View v) {

        // Every button hides the keyboard and clears the search text; through the watcher,
        // clearing it shows the full contact list again when there are contacts.
        int id = v.getId();
        inputMethodManager.hideSoftInputFromWindow(mSearch.getWindowToken(),
                0);
        mSearch.setText("");
        // editcontact makes onResume reload through initContact after the add screen returns.
        if (id == R.id.newContact) {
            editcontact = true;
            LinphoneActivity.instance().addContact(null, sipAddressToAdd);
        } else if (id == R.id.synchronous) {
            // Sync state is reset only when a new connection is made; on a live connection,
            // contactsSent and reply keep their values from the last round, so an answer may be
            // sent at once.
            if( mConnection.isConnected() ){}else{
	  	    	   contactsSent = false;
	  	    	   reply = null;
	  	    	   start();
    	      }
   			  // content must be loaded before LoginDone is handled, because readTextMessage reads
   			  // its length to choose between uploading and answering straight away.
   			  try {
                    readfile();
  			        } catch (IOException e1) {
  				   e1.printStackTrace();
    		  }            
            
            // Yes queues SyncToPhone and No queues Logout; both go through answer, so neither
            // reaches the server before the upload step has finished.
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    getActivity());
            builder.setTitle(getActivity().getString(R.string.button_notice));
            builder.setPositiveButton(
                    getActivity().getString(R.string.button_yes),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            answer("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n"
        							+"<Control attribute=\"SyncToPhone\">\n"
        							+"</Control>\n");
                        }
                    });
            builder.setNegativeButton(
                    getActivity().getString(R.string.button_no),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            answer("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n"
        							+"<Control attribute=\"Logout\">\n"
        							+"</Control>\n");
                        }
                    });
            builder.setIcon(android.R.drawable.ic_dialog_info);
            builder.setMessage(getActivity().getString(
                    R.string.button_synchronous));
            builder.show();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Adds a single delete entry whose id is Menu.FIRST.
        menu.add(0, ITEM_DELETE, 0, getString(R.string.delete));
    }

    /**
     * Marks the contacts tab, shows the status bar only when the activity's current fragment is
     * the chat list, then either reloads contacts through the activity after an edit or rebuilds
     * the list, and finally queues the scroll restore.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (LinphoneActivity.isInstantiated()) {
            LinphoneActivity.instance().selectMenu(FragmentsAvailable.CONTACTS);
        }
        if (LinphoneActivity.instance().currentFragment == FragmentsAvailable.CHATLIST) {
            LinphoneActivity.instance().showStatusBar();
        } else {
            LinphoneActivity.instance().hideStatusBar();
        }

        LinphoneActivity.instance().checkCurrentFragment(false);

        // After an add, edit or view, the activity reloads its contacts; refreshView is skipped in
        // this branch, so editcontact stays true until refreshView next runs.
        if (editcontact) {
            LinphoneActivity.instance().initContact();
        } else {
            refreshView();
        }

        invalidate();
    }

    /**
     * A non-empty activity list is copied into list and the adapter is rebuilt. A non-null empty
     * list changes nothing. A null list clears list and shows noContact, but only when list still
     * held contacts.
     */
    public void refreshView() {
        editcontact = false;
        if (LinphoneActivity.instance().getContactBeanList() != null) {
            if (LinphoneActivity.instance().getContactBeanList().size() > 0) {
                list.clear();
                list.addAll(LinphoneActivity.instance().getContactBeanList());
                setAdapter(list);
            }
        } else {
            if (list.size() != 0) {
                list.clear();
                noContact.setVisibility(View.VISIBLE);
                contactsList.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds a fresh adapter on every call. The parameter hides the field, so callers pass either
     * the list field or the activity's own list. It re-points the alphabetic bar to contactsList
     * and replaces the click listener set in onCreateView.
     */
    private void setAdapter(List<ContactBean> list) {
        adapter = new ContactHomeAdapter(getActivity(), list, alpha);
        contactsList.setAdapter(adapter);
        alpha.init(getActivity());
        alpha.setListView(contactsList);
        alpha.setBarHeight(alpha.getHeight());
        alpha.setVisibility(View.GONE);
        contactsList
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    // When click the list item, display the contact
                    // information and operation
                    @Override
                    public void onItemClick(AdapterView<?> parent,
                            View view, int position, long id) {
                        // The bean comes from the current main adapter. Registration and
                        // preferences are re-read on every tap, so the menu follows any change
                        // since the last one.
                        final ContactBean cb = adapter
                                .getItem(position);
                        if (!addtocontact) {
                            Boolean registerState = false;
                            LinphoneProxyConfig lpc = LinphoneManager
                                    .getLc().getDefaultProxyConfig();
                            if (lpc != null
                                    && lpc.getState() == LinphoneCore.RegistrationState.RegistrationOk) {
                                registerState = true;
                            }

                            int defaultAccount = mPref
                                    .getInt(getString(R.string.pref_default_account_key),
                                            0);
                            String defaultString = getAccountNumber(defaultAccount);
                            Boolean gsmEnabled = mPref
                                    .getBoolean(
                                            (getString(R.string.pref_disable_gsm_key) + defaultString),
                                            false);
                            String switchboard = mPref
                                    .getString(
                                            (getString(R.string.pref_gsm_text_key) + defaultString),
                                            null);
                            if (gsmEnabled && switchboard != null
                                    && switchboard.length() > 0) {// 有高速商务通
                                if (registerState) {// 已注册
                                    mContact = new String[] {
                                            getString(R.string.eco_biz_call),
                                            getString(R.string.conf_show_details_text),
                                            getString(R.string.prefix),
                                            getString(R.string.delete) };
                                } else {
                                    mContact = new String[] {
                                            getString(R.string.callwithGSM),
                                            getString(R.string.conf_show_details_text),
                                            getString(R.string.prefix),
                                            getString(R.string.delete) };
                                }
                            } else {// 没高速商务通
                                if (switchboard != null
                                        && switchboard.length() != 0) {// 填了手机串口号
                                    mContact = new String[] {
                                            getString(R.string.eco_biz_call),
                                            getString(R.string.callwithGSM),
                                            getString(R.string.conf_show_details_text),
                                            getString(R.string.prefix),
                                            getString(R.string.delete) };
                                } else {
                                    mContact = new String[] {
                                            getString(R.string.eco_biz_call),
                                            getString(R.string.conf_show_details_text),
                                            getString(R.string.prefix),
                                            getString(R.string.delete) };
                                }
                            }
                            showContactDialog(mContact, cb, position, parent);
                        } else {
                            addtocontact = false;
                            editcontact = true;
                            LinphoneActivity.instance().editContact(cb,
                                    sipAddressToAdd);
                        }
                    }
                });
    }

    /**
     * Lists the contact's numbers and passes the chosen one, with spaces and hyphens removed, to
     * the activity's prefix dialog: "12 34-56" becomes "123456".
     */
    private void displayAddPrefix(final String displayname,
            final String[] array) {
        new AlertDialog.Builder(context).setTitle(displayname)
                .setItems(array, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LinphoneActivity.instance().displayAddPrefix(
                                array[which].replace(" ", "").replace("-",
                                        ""));
                    }
                }).show();
    }

    /**
     * Number picker for the prefix-call path; the chosen number, with spaces and hyphens removed,
     * goes to getPrefixString together with the display name.
     */
    private void showContactList(final String displayname,
            final String[] array) {
        new AlertDialog.Builder(context).setTitle(displayname)
                .setItems(array, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LinphoneActivity.instance().getPrefixString(
                                array[which].replace(" ", "").replace("-",
                                        ""), displayname, null);
                    }
                }).show();
    }

    /**
     * Number picker for calls: when phoneCall is false the number goes to callWithGSM, and when it
     * is true an ACTION_CALL intent dials a tel: URI. Every caller in this class passes false.
     */
    private void checkCallGSM(final String displayname,
            final String[] array, final boolean phoneCall) {
        new AlertDialog.Builder(context).setTitle(displayname)
                .setItems(array, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (!phoneCall) {
                            LinphoneActivity.instance().callWithGSM(
                                    array[which].replace(" ", "").replace(
                                            "-", ""));
                        } else {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_CALL);
                            intent.setData(Uri.parse("tel:"
                                    + array[which].replace(" ", "")
                                            .replace("-", "")));
                            startActivity(intent);
                        }
                    }
                }).show();
    }

    private void showContactDialog(final String[] array, final ContactBean cb,
            int position, final AdapterView<?> parent) {
        // On each selection the contact's phone numbers are queried again, and the menu length
        // chooses the layout: four entries mean call, details, prefix, delete; five mean call, GSM
        // call, details, prefix, delete.
        new AlertDialog.Builder(context).setTitle(cb.getDisplayName())
                .setItems(array, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mContactList = new ArrayList<String>();
                        // Selects phone rows by contact id and collects the numbers in cursor
                        // order; a contact with no rows leaves mContactList empty.
                        Cursor phone = context.getContentResolver().query(
                                Phone.CONTENT_URI,
                                null,
                                Phone.CONTACT_ID + "=" + cb.getContactId(),
                                null, null);
                        while (phone.moveToNext()) {
                            String number = phone.getString(phone
                                    .getColumnIndex(Phone.NUMBER));
                            mContactList.add(number);
                        }
                        phone.close();
                        // The same index means different actions in each layout: with four
                        // entries, 3 deletes; with five, 3 opens the prefix dialog and 4 deletes.
                        if (array.length == 4) {
                            switch (which) {
                            // The first entry checks registration again at the moment of
                            // selection: when registered it takes the prefix-call path, otherwise
                            // it makes a GSM call, whichever label was shown.
                            case 0:
                                {
                                    StringBuilder sb = new StringBuilder();
                                    Boolean registerState = false;
                                    LinphoneProxyConfig lpc = LinphoneManager
                                            .getLc().getDefaultProxyConfig();
                                    if (lpc != null
                                            && lpc.getState() == LinphoneCore.RegistrationState.RegistrationOk) {
                                        registerState = true;
                                    }
                                    if (registerState) {
                                        // With more than one number the user picks one; with one
                                        // number or none, the bean's own phone number is used
                                        // instead of the query result.
                                        if (mContactList.size() > 1) {
                                            String[] tmpArr = new String[mContactList
                                                    .size()];
                                            for (int k = 0; k < mContactList
                                                    .size(); k++) {
                                                tmpArr[k] = mContactList
                                                        .get(k);
                                            }
                                            showContactList(
                                                    cb.getDisplayName(),
                                                    tmpArr);
                                        } else {
                                            LinphoneActivity
                                                    .instance()
                                                    .getPrefixString(
                                                            cb.getPhoneNum(),
                                                            cb.getDisplayName(),
                                                            null);
                                            // 收集eco_biz_call信息
                                            sb.append(DordeRix
                                                    .formatDate(System
                                                            .currentTimeMillis())
                                                    + ",");
                                            sb.append(DordeRix
                                                    .userState()
                                                    + ",");
                                            sb.append("通讯录&经济商务呼叫:");
                                            sb.append(cb.getPhoneNum()
                                                    + "\n");
                                            // Writes a comma-separated record (formatted time,
                                            // user state, label, number) through
                                            // DordeRix.writeFile; only the single-number prefix
                                            // call records one.
                                            DordeRix.writeFile(
                                                    getActivity(), sb);
                                            // 收集over
                                        }
                                    } else {
                                        if (mContactList.size() > 1) {
                                            String[] tmpArr = new String[mContactList
                                                    .size()];
                                            for (int k = 0; k < mContactList
                                                    .size(); k++) {
                                                tmpArr[k] = mContactList
                                                        .get(k);
                                            }
                                            checkCallGSM(
                                                    cb.getDisplayName(),
                                                    tmpArr, false);
                                        } else {
                                            LinphoneActivity.instance()
                                                    .callWithGSM(
                                                            cb.getPhoneNum());
                                        }
                                    }
                                }
                                break;
                            // Opens the contact in the system contacts app; editcontact makes
                            // onResume reload the contacts on return.
                            case 1:
                                editcontact = true;
                                Uri uri = ContactsContract.Contacts.CONTENT_URI;
                                Uri personUri = ContentUris
                                        .withAppendedId(uri,
                                                cb.getContactId());
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setData(personUri);
                                startActivity(intent);
                                break;
                            case 2:
                                if (mContactList.size() > 1) {
                                    String[] tmpArr = new String[mContactList
                                            .size()];
                                    for (int k = 0; k < mContactList
                                            .size(); k++) {
                                        tmpArr[k] = mContactList.get(k);
                                    }
                                    displayAddPrefix(cb.getDisplayName(),
                                            tmpArr);
                                } else {
                                    LinphoneActivity.instance().displayAddPrefix(
                                            cb.getPhoneNum().replace(" ",
                                                    "").replace("-", ""));
                                }
                                break;
                            // Runs only when the dialog came from the main list. It deletes every
                            // Data row with this contact id in one batch; a failed batch is logged
                            // and the break skips the list update.
                            case 3:
                                if (parent.getAdapter().equals(adapter)) {
                                    String select = Data.CONTACT_ID + "=?";
                                    String[] selections = new String[] { String
                                            .valueOf(cb.getContactId()) };
                                    ops.add(ContentProviderOperation
                                            .newDelete(Data.CONTENT_URI)
                                            .withSelection(select, selections)
                                            .build());
                                    try {
                                        getActivity()
                                                .getContentResolver()
                                                .applyBatch(
                                                        "com.android.contacts",
                                                        ops);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        break;
                                    }
                                    boolean inList = false;
                                    // The bean is removed only when some bean in list has the same
                                    // contact id; the activity then reloads its contacts.
                                    for (ContactBean mcb : list) {
                                        if (mcb.getContactId() == cb
                                                .getContactId()) {
                                            inList = true;
                                        }
                                    }
                                    if (inList) {
                                        list.remove(cb);
                                        LinphoneActivity.instance()
                                                .initContact();
                                    }
                                    // Rebuilds the main list from the updated list field.
                                    if (parent.getAdapter().equals(adapter)) {
                                        setAdapter(list);
                                    }
                                }
                                break;
                            }
                        } else {
                            switch (which) {
                            // Prefix call: a picker when there are several numbers; otherwise a
                            // direct getPrefixString with the bean's number, followed by a record
                            // line.
                            case 0:
                                if (mContactList.size() > 1) {
                                    String[] tmpArr = new String[mContactList
                                            .size()];
                                    for (int k = 0; k < mContactList
                                            .size(); k++) {
                                        tmpArr[k] = mContactList
                                                .get(k);
                                    }
                                    showContactList(
                                            cb.getDisplayName(),
                                            tmpArr);
                                } else {
                                    LinphoneActivity.instance()
                                            .getPrefixString(
                                                    cb.getPhoneNum(),
                                                    cb.getDisplayName(),
                                                    null);
                                    // 收集eco_biz_call信息
                                    StringBuilder sb = new StringBuilder();
                                    sb.append(DordeRix
                                            .formatDate(System
                                                    .currentTimeMillis())
                                            + ",");
                                    sb.append(DordeRix.userState()
                                            + ",");
                                    sb.append("通讯录&经济商务呼叫:");
                                    sb.append(cb.getPhoneNum()
                                            + "\n");
                                    DordeRix.writeFile(
                                            getActivity(), sb);
                                    // 收集over
                                }
                                break;
                            case 1:
                                // GSM call: with several numbers the record line is written as
                                // soon as the picker opens, before any number is chosen; with one
                                // number or none, the bean's number is called and then recorded.
                                if (mContactList.size() > 1) {
                                    String[] tmpArr = new String[mContactList
                                            .size()];
                                    for (int k = 0; k < mContactList
                                            .size(); k++) {
                                        tmpArr[k] = mContactList.get(k);
                                    }
                                    checkCallGSM(cb.getDisplayName(),
                                            tmpArr, false);
                                    // 收集高声质商务呼叫信息
                                    StringBuilder sb = new StringBuilder();
                                    sb.append(DordeRix
                                            .formatDate(System
                                                    .currentTimeMillis())
                                            + ",");
                                    sb.append(DordeRix.userState()
                                            + ",");
                                    sb.append("通讯录&高声质商务呼叫:"
                                            + cb.getPhoneNum()
                                            + "\n");
                                    DordeRix.writeFile(
                                            getActivity(), sb);
                                    // 收集over
                                } else {
                                    Log.e("Night",
                                            "-----call number----->"
                                                    + cb.getPhoneNum());
                                    LinphoneActivity.instance().callWithGSM(
                                            cb.getPhoneNum());
                                    // 收集高声质商务呼叫信息
                                    StringBuilder sb = new StringBuilder();
                                    sb.append(DordeRix
                                            .formatDate(System
                                                    .currentTimeMillis())
                                            + ",");
                                    sb.append(DordeRix.userState()
                                            + ",");
                                    sb.append("通讯录&高声质商务呼叫:"
                                            + cb.getPhoneNum()
                                            + "\n");
                                    DordeRix.writeFile(
                                            getActivity(), sb);
                                    // 收集over
                                }
                                break;
                            case 2:
                                editcontact = true;
                                Uri uri = ContactsContract.Contacts.CONTENT_URI;
                                Uri personUri = ContentUris
                                        .withAppendedId(uri,
                                                cb.getContactId());
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setData(personUri);
                                startActivity(intent);
                                break;
                            case 3:
                                if (mContactList.size() > 1) {
                                    String[] tmpArr = new String[mContactList
                                            .size()];
                                    for (int k = 0; k < mContactList
                                            .size(); k++) {
                                        tmpArr[k] = mContactList.get(k);
                                    }
                                    displayAddPrefix(cb.getDisplayName(),
                                            tmpArr);
                                } else {
                                    LinphoneActivity.instance().displayAddPrefix(
                                            cb.getPhoneNum().replace(" ",
                                                    "").replace("-", ""));
                                }
                                break;
                            case 4:
                                // Same delete path as in the four-entry layout: main list only, a
                                // batch delete by contact id, and a list update only when the
                                // batch succeeds.
                                if (parent.getAdapter().equals(adapter)) {
                                    String select = Data.CONTACT_ID + "=?";
                                    String[] selections = new String[] { String
                                            .valueOf(cb.getContactId()) };
                                    ops.add(ContentProviderOperation
                                            .newDelete(Data.CONTENT_URI)
                                            .withSelection(select, selections)
                                            .build());
                                    try {
                                        getActivity()
                                                .getContentResolver()
                                                .applyBatch(
                                                        "com.android.contacts",
                                                        ops);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        break;
                                    }
                                    boolean inList = false;
                                    for (ContactBean mcb : list) {
                                        if (mcb.getContactId() == cb
                                                .getContactId()) {
                                            inList = true;
                                        }
                                    }
                                    if (inList) {
                                        list.remove(cb);
                                        LinphoneActivity.instance()
                                                .initContact();
                                    }
                                    if (parent.getAdapter().equals(adapter)) {
                                        setAdapter(list);
                                    }
                                }
                                break;
                            }
                        }
                    }
                }).show();
    }

    public void invalidate() {
        // Posting runs the scroll after the messages already queued, so the adapter set during
        // onResume is in place before the selection moves.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                contactsList.setSelectionFromTop(lastKnownPosition, 0);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Only the third-party list still routes here, so the position indexes thirdAdapter, which
        // holds the single export entry.
        ContactsThirdString info = (ContactsThirdString) thirdAdapter
                .getItem(position);
        info.showInfo();

        // Contacts are written only when this fragment has loaded some and the activity exists.
        if (list.size() > 0 && LinphoneActivity.isInstantiated()) {
            LinphoneActivity.instance().writeContact();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard on touch-down whenever a focused view with a window token exists.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getActivity().getCurrentFocus() != null
                    && getActivity().getCurrentFocus().getWindowToken() != null) {
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus()
                        .getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        // Returning false leaves the event unconsumed, so the list still scrolls and handles
        // clicks.
        return false;
    }
}
