/*
 * Shows the call history grouped per remote party alongside a dialer address field, and swaps in a
 * T9 contact search list while the field holds text. onCreateView wires the views and listeners,
 * then initCallLogList turns the activity's call log groups into Model rows in allContactList,
 * which ContactsAdapter displays. Typing filters a T9Adapter over the activity's contact list and
 * toggles which of the two lists is visible, and item clicks and context menu actions read from
 * whichever list is shown. onResume clears the field, may rebuild the rows, and applies a pending
 * "Address" argument, while resetLayout picks the call button's behaviour from the transfer flag
 * and the number of calls.
 */
package org.velridex.newrock;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import dordeRix.DordeRix;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneCallLog.CallStatus;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCore.RegistrationState;
import org.linphone.core.LinphoneProxyConfig;
import org.velridex.newrock.T9Service.T9Adapter;
import org.velridex.newrock.ui.AddressAware;
import org.velridex.newrock.ui.AddressText;
import org.velridex.newrock.ui.CallButton;
import org.velridex.newrock.ui.EraseButton;

public class HistoryContactFragment extends Fragment implements
		OnItemClickListener, OnScrollListener, OnClickListener {

	/**
	 * Set from getActivity in onCreateView and used to build both adapters.
	 */
	public Context context;
	// All history logs
	private List<Model> allContactList;

	/**
	 * addCallLogRows reads groups with get(i) for i from 0 to size()-1, so the groups are expected
	 * under consecutive keys starting at 0. Each group becomes at most one row, and its size is
	 * the row's count.
	 */
	private SparseArray<List<LinphoneCallLog>> mLogs;

	View dialer, view;
	private ListView historyList;
	private ContactsAdapter mAdapter;
	/**
	 * Toggled by the allCalls and missedCalls buttons; it drops non-missed rows in addCallLogRows
	 * and chooses which empty message is shown.
	 */
	private boolean onlyDisplayMissedCalls;
	private TextView edit, ok, allCalls, missedCalls, deleteAll;
	private TextView noCallHistory, noMissedCallHistory;
	private Handler mHandler = new Handler();
	private ImageView mAddContact;
	private OnClickListener addContactListener, cancelListener, transferListener;
	/**
	 * Item ids for the context menu; onContextItemSelected switches on them, so they must stay
	 * distinct.
	 */
	private static final int ITEM_SMS = 1;
	private static final int ITEM_CALL = 2;
	private static final int ITEM_PREFIX = 3;
	private static final int ITEM_ADD_CONTACT = 4;

	/**
	 * The search result list gets the same click, scroll and context menu handlers as historyList,
	 * and those handlers tell the two apart by this list's visibility or by the address text.
	 */
	private ListView listView;
	/**
	 * Created on the first non-empty text while contacts exist, then reused, so later keystrokes
	 * only refilter it.
	 */
	private T9Adapter adapter;
	private List<Model> searchlist;

	/**
	 * Static, so the flag is shared by every instance of this fragment; resetLayout sets it and a
	 * completed transfer clears it.
	 */
	private static boolean isCallTransferOngoing = false;
	private CallButton mCall;
	private AddressText mAddress;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		context = getActivity();
		view = inflater.inflate(R.layout.history_contact, container, false);
		allContactList = new ArrayList<Model>();
		searchlist = new ArrayList<Model>();
		mAdapter = new ContactsAdapter(context);
		noCallHistory = view.findViewById(R.id.noCallHistory);
		noMissedCallHistory = (TextView) view
				.findViewById(R.id.noMissedCallHistory);
		historyList = view.findViewById(R.id.historyList);
		historyList.setOnItemClickListener(this);
		historyList.setOnScrollListener(this);
		registerForContextMenu(historyList);
		historyList.setAdapter(mAdapter);

		edit = view.findViewById(R.id.edit);
		ok = view.findViewById(R.id.ok);
		allCalls = view.findViewById(R.id.allCalls);
		missedCalls = view.findViewById(R.id.missedCalls);
		deleteAll = view.findViewById(R.id.deleteAll);
		// All five buttons go to this fragment's onClick, which dispatches on the view id.
		for (View v : new View[] { edit, ok, allCalls, missedCalls, deleteAll }) {
			v.setOnClickListener(this);
		}

		listView = view.findViewById(R.id.historyList_contact);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(this);
		registerForContextMenu(listView);

		mAddress = view.findViewById(R.id.Adress);
		mAddress.setDialerFragment(this);
		if (LinphoneActivity.instance() != null) {
			InputMethodManager imm = (InputMethodManager) LinphoneActivity
					.instance().getSystemService(
							Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mAddress.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		}
		EraseButton erase = view.findViewById(R.id.Erase);
		erase.setAddressWidget(mAddress);

		mCall = view.findViewById(R.id.Call);
		mCall.setAddressWidget(mAddress);
		mCall.setEnabled(true);
		// The short-circuit skips querying the core when the activity is not instantiated.
		if (!LinphoneActivity.isInstantiated()
				|| LinphoneManager.getLc().getCallsNb() <= 0) {
			mCall.setImageResource(R.drawable.call);
		}

		// The numpad may be absent from the layout, hence the null check.
		final AddressAware numpad = (AddressAware) view
				.findViewById(R.id.Dialer);
		if (numpad != null) {
			numpad.setAddressWidget(mAddress);
		}

		mAddContact = view.findViewById(R.id.addContact);
		addContactListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				LinphoneActivity.instance().displayContactsForEdition(
						mAddress.getText().toString());
			}
		};
		cancelListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				LinphoneActivity.instance()
						.resetClassicMenuLayoutAndGoBackToCallIfStillRunning();
			}
		};
		// Does nothing unless a call is current; after transferring to the typed address it clears
		// the flag and returns to the call screen.
		transferListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				LinphoneCore lc = LinphoneManager.getLc();
				if (lc.getCurrentCall() != null) {
					lc.transferCall(lc.getCurrentCall(), mAddress.getText()
							.toString());
					isCallTransferOngoing = false;
					LinphoneActivity.instance()
							.resetClassicMenuLayoutAndGoBackToCallIfStillRunning();
				}
			}
		};

		mAddContact.setEnabled(!LinphoneActivity.isInstantiated()
				|| LinphoneManager.getLc().getCallsNb() <= 0);
		// Must run after the three listeners above are created, because resetLayout installs them
		// on the buttons.
		resetLayout(isCallTransferOngoing);

		dialer = view.findViewById(R.id.test_bottom_buttons);
		mAddress.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				// Search mode needs at least one contact and non-empty text; clearing the field
				// takes the else branch and brings the history list back.
				if (LinphoneActivity.instance().getContactBeanList() != null
						&& LinphoneActivity.instance().getContactBeanList()
								.size() >= 1
						&& !"".equals(s.toString())) {
					if (adapter == null) {
						adapter = new T9Adapter(context);
						adapter.assignment(LinphoneActivity.instance()
								.getContactBeanList());
						listView.setAdapter(adapter);
						listView.setTextFilterEnabled(true);
						historyList.setVisibility(View.INVISIBLE);
						listView.setVisibility(View.VISIBLE);
						adapter.getFilter().filter(s);
					} else {
						historyList.setVisibility(View.INVISIBLE);
						listView.setVisibility(View.VISIBLE);
						adapter.getFilter().filter(s);
					}
				} else {
					listView.setVisibility(View.INVISIBLE);
					historyList.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		// Built last, once every view and listener it touches exists.
		initCallLogList();

		return view;
	}

	/**
	 * The list is cleared first, so repeated calls, such as toggling between all and missed calls,
	 * do not add duplicate rows.
	 */
	private void initCallLogList() {
		allContactList.clear();
		mLogs = LinphoneActivity.instance().getCallLogGroups();
		if (mLogs.size() > 0) {
			addCallLogRows();
		}
		mAdapter.refresh(allContactList, true);
		hideHistoryListAndDisplayMessageIfEmpty();
	}

	@SuppressLint("SimpleDateFormat")
	private String timestampToHumanTime(Calendar cal) {
		// Produces "H:M" with neither part padded, e.g. 14:07 gives "14:7". addCallLogRows pads the
		// minute.
		return new StringBuilder(String.valueOf(cal
				.get(Calendar.HOUR_OF_DAY))).append(":").append(
				cal.get(Calendar.MINUTE)).toString();
	}

	/**
	 * For each group only the first log is read; the remote party is the caller for incoming calls
	 * and the callee otherwise.
	 */
	private void addCallLogRows() {
		for (int i = 0; i < mLogs.size(); i++) {
			LinphoneCallLog log = mLogs.get(i).get(0);
			LinphoneAddress address;
			if (log.getDirection() == CallDirection.Incoming) {
				address = log.getFrom();
			} else {
				address = log.getTo();
			}
			long timestamp = log.getTimestamp();
			Calendar logTime = Calendar.getInstance();
			logTime.setTimeInMillis(timestamp);
			String time = null;
			// Only today's calls show a time, and others show the formatted date. Example: a call
			// at 9:05 today gives "9:5" from timestampToHumanTime, the minute part has one digit,
			// so the row shows "9:05".
			if (timestampToHumanDate(logTime).length() == 2
					|| timestampToHumanDate(logTime).equals("Today")) {
				if (timestampToHumanTime(logTime).split(":")[1].length() == 1) {
					time = new StringBuilder(timestampToHumanTime(logTime)
							.split(":")[0]).append(":0")
							.append(timestampToHumanTime(logTime).split(":")[1])
							.toString();
				} else {
					time = timestampToHumanTime(logTime);
				}
			}
			String sipTime;
			if (time == null) {
				sipTime = timestampToHumanDate(logTime);
			} else
				sipTime = time;
			String sipUri = address.asStringUriOnly();
			String displayName = address.getDisplayName();
			// For "sip:1001@host", callnumber becomes "1001" and callHost "host". A bare "sip:host"
			// gives "host" and the whole URI, which is no server. A URI with no ":" throws
			// ArrayIndexOutOfBoundsException.
			String callnumber = sipUri.split("@")[0];
			callnumber = callnumber.split(":")[1];
			String callHost = sipUri.substring(sipUri.indexOf("@") + 1);
			// For calls through either configured server host, the name comes from the mData entry
			// whose "username" matches; the loop doesn't stop, so a later match overrides an
			// earlier one, and a null "call_name" yields the friend label plus the number, e.g.
			// "<label> 1001".
			if (callHost.equals(LinphoneManager.getInstance().newrock)
					|| callHost
							.equals(LinphoneManager.getInstance().newrock_domain)) {
				for (int j = 0; j < LinphoneActivity.mData.size(); j++) {
					if (LinphoneActivity.mData.get(j).get("username")
							.equals(callnumber)) {
						displayName = (String) LinphoneActivity.mData.get(j).get(
								"call_name");
						if (displayName == null) {
							displayName = new StringBuilder(getString(
									R.string.newrock_friend)).append(" ")
									.append(callnumber).toString();
						}
					}
				}
			}
			// Falls back to phone contacts, comparing the primary number with dashes and spaces
			// removed, or any listed number; the loop doesn't break, so the last matching contact
			// wins.
			if (displayName == null || displayName.length() == 0) {
				if (LinphoneActivity.instance().getContactBeanList() != null) {
					for (ContactBean cb : LinphoneActivity.instance()
							.getContactBeanList()) {
						String phoneNum = cb.getPhoneNum().replace("-", "");
						phoneNum = phoneNum.replace(" ", "");
						if (phoneNum.equals(callnumber)
								|| cb.getPhoneList().contains(callnumber)) {
							displayName = cb.getDisplayName();
						}
					}
				}
			}
			String name = LinphoneUtils.getUsernameFromAddress(sipUri);
			// Only null is replaced; a row without a user name is skipped further down.
			if (displayName == null) {
				displayName = name;
			}

			String direction;
			// A missed call is marked only for incoming calls; outgoing calls are always
			// "CallOutgoing" whatever their status.
			if (log.getDirection() == CallDirection.Incoming) {
				if (log.getStatus() == CallStatus.Missed) {
					direction = "MissedCall";
				} else {
					direction = "Callincoming";
				}
			} else {
				direction = "CallOutgoing";
			}
			int times = mLogs.get(i).size();
			// In missed-only mode every row that is not "MissedCall" is skipped, along with rows
			// lacking a user name.
			if (name == null || name.equals("")
					|| (onlyDisplayMissedCalls && !direction.equals("MissedCall"))) {
				continue;
			}
			Model m = new Model(displayName, name, direction, sipTime, times);
			allContactList.add(m);
		}
	}

	@SuppressLint("SimpleDateFormat")
	private String timestampToHumanDate(Calendar cal) {
		String date;
		if (isToday(cal)) {
			// Returns the localized today string, which addCallLogRows compares against when
			// deciding whether to show a time.
			date = getString(R.string.today);
		} else {
			SimpleDateFormat dateFormat;
			dateFormat = new SimpleDateFormat(getResources().getString(
					R.string.history_date_format));
			date = dateFormat.format(cal.getTime());
		}
		// date 是Call的日期
		return date;
	}

	/**
	 * Days match when era, year and day of year are all equal; a null on either side gives false.
	 */
	private boolean isSameDay(Calendar cal1, Calendar cal2) {
		if (cal1 != null && cal2 != null) {
			return cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA)
					&& cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)
					&& cal1.get(Calendar.DAY_OF_YEAR) == cal2
							.get(Calendar.DAY_OF_YEAR);
		}
		return false;
	}

	private boolean isToday(Calendar cal) {
		Calendar today = Calendar.getInstance();
		return isSameDay(cal, today);
	}

	/**
	 * Appends the activity's full contact list to the rows without clearing them first.
	 */
	public void initData() {
		searchlist = LinphoneActivity.instance().getAllContactList();
		allContactList.addAll(searchlist);
	}

	/**
	 * Stores the transfer flag. With calls running, transfer mode routes the call button to
	 * transferListener and normal mode restores its default listener. With no calls the default
	 * listener is restored and the add-contact button follows the address text. If the core is
	 * unavailable, only the flag changes.
	 */
	public void resetLayout(boolean callTransfer) {
		if (LinphoneActivity.instance() != null
				&& LinphoneActivity.instance().currentFragment == FragmentsAvailable.CHATLIST) {
			LinphoneActivity.instance().showStatusBar();
		}

		isCallTransferOngoing = callTransfer;

		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (lc != null) {
			if (lc.getCallsNb() > 0) {

				if (isCallTransferOngoing) {
					mCall.setExternalClickListener(transferListener);
					mCall.setEnabled(true);
				} else {
					mCall.setImageResource(R.drawable.call);
					mCall.resetClickListener();
					mCall.setEnabled(true);
				}
				mAddContact.setOnClickListener(addContactListener);
			} else {
				mCall.resetClickListener();
				mCall.setEnabled(true);

				mAddContact.setOnClickListener(addContactListener);
				enableDisableAddContact();
			}
		}
	}

	public void enableDisableAddContact() {
		// Enabled while any call exists or the field holds text, e.g. no calls and "1001" typed
		// gives true.
		mAddContact.setEnabled(LinphoneManager.getLc().getCallsNb() > 0
				|| !mAddress.getText().toString().equals(""));
	}

	/**
	 * Returns true when no row is shown. The history list stays visible either way, and only the
	 * matching "no history" message changes.
	 */
	private boolean hideHistoryListAndDisplayMessageIfEmpty() {
		boolean result = false;
		if (allContactList.isEmpty()) {
			noMissedCallHistory.setVisibility(onlyDisplayMissedCalls ? View.VISIBLE : View.GONE);
			noCallHistory.setVisibility(onlyDisplayMissedCalls ? View.GONE : View.VISIBLE);
			historyList.setVisibility(View.VISIBLE);
			result = true;
		} else {
			noCallHistory.setVisibility(View.GONE);
			noMissedCallHistory.setVisibility(View.GONE);
			historyList.setVisibility(View.VISIBLE);
		}
		return result;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (LinphoneActivity.isInstantiated()) {
			LinphoneActivity.instance().selectMenu(FragmentsAvailable.CHATLIST);
			LinphoneActivity.instance().updateDialerFragment(this);
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is hidden whenever the fragment returns, since digits come from the
			// on-screen numpad.
			imm.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
		}
		LinphoneActivity.instance().checkCurrentFragment(false);
		// Older platforms drop the input type; newer ones try both method names by reflection and
		// ignore failures, so whichever exists stops the soft keyboard from opening on focus.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			mAddress.setInputType(InputType.TYPE_NULL);
		} else {
			// Keep the soft keyboard hidden when the address field gets focus
			try {
				Class<EditText> cls = EditText.class;
				Method setSoftInputShownOnFocus;
				setSoftInputShownOnFocus = cls.getMethod(
						"setSoftInputShownOnFocus", boolean.class);
				setSoftInputShownOnFocus.setAccessible(true);
				setSoftInputShownOnFocus.invoke(mAddress, false);
			} catch (Exception e) {
			}
			try {
				Class<EditText> cls = EditText.class;
				Method setShowSoftInputOnFocus;
				setShowSoftInputOnFocus = cls.getMethod(
						"setShowSoftInputOnFocus", boolean.class);
				setShowSoftInputOnFocus.setAccessible(true);
				setShowSoftInputOnFocus.invoke(mAddress, false);
			} catch (Exception e) {
			}
		}
		// Clearing the text fires the watcher with an empty string, which switches back to the
		// history list.
		if (!mAddress.getText().toString().equals("")) {
			mAddress.setText("");
		}
		// Rows are rebuilt only when firsttime exceeds 1 and no call is in progress.
		if (LinphoneActivity.instance().firsttime > 1) {

			if ((LinphoneManager.getLc().getCallsNb() == 0)) {
				allContactList.clear();
				mLogs = LinphoneActivity.instance().getCallLogGroups();
				if (mLogs.size() != 0) {
					addCallLogRows();
				}
				mAdapter.refresh(allContactList, true);
				hideHistoryListAndDisplayMessageIfEmpty();
			}
		}
		resetLayout(isCallTransferOngoing);
		if (getArguments() != null) {
			// Posted so it runs after the current message; the bundle is cleared afterwards so the
			// same address is not applied on the next resume.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mAddress.setText(getArguments().getString("Address"));
					mAddress.setSelection(0);
					mAddress.setFocusable(true);
					mAddress.requestFocus();
					getArguments().clear();
				}
			});
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// information about the list item that was long pressed
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) menuInfo;
		// The Call item is offered only when the default proxy exists and is registered.
		boolean registered = false;
		LinphoneProxyConfig lpc = LinphoneManager.getLc()
				.getDefaultProxyConfig();
		if (lpc != null) {
			if (lpc.getState() == RegistrationState.RegistrationOk) {
				registered = true;
			}
		}
		menu.add(0, ITEM_SMS, 0, getString(R.string.smsto));
		if (registered) {
			menu.add(0, ITEM_CALL, 0, getString(R.string.call));
		}
		menu.add(0, ITEM_PREFIX, 0, getString(R.string.prefix));
		boolean check_contact_in = true;
		// With contacts loaded and an empty field, the row's number is checked against every
		// contact's numbers and formatted number; a match stops both loops and hides the
		// add-contact item. Contacts with no numbers leave the flag unchanged. With no contacts
		// the item is always offered.
		if ((LinphoneActivity.instance().getContactBeanList() != null)
				&& (LinphoneActivity.instance().getContactBeanList().size() >= 1)) {
			if (mAddress.length() == 0) {
				// With the field empty the history list is the one shown, so the position indexes
				// allContactList.
				Model call = allContactList.get(info.position);
				String callnumber = call.telnum;
				int check = 0;
				for (ContactBean contact : LinphoneActivity.instance()
						.getContactBeanList()) {
					if (check != 0)
						break;
					for (int i = 0; i < contact.getPhoneList().size(); i++) {
						if (callnumber.equals(contact.getPhoneList().get(i))
								|| callnumber.equals(contact
										.getFormattedNumber())) {
							check = 1;
							check_contact_in = true;
							break;
						} else
							check_contact_in = false;
					}
				}
				if (!check_contact_in) {
					menu.add(0, ITEM_ADD_CONTACT, 0, getString(R.string.add_to_contact));
				}
			}
		} else {
			menu.add(0, ITEM_ADD_CONTACT, 0, getString(R.string.add_to_contact));
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		String callnumber = null;
		AdapterContextMenuInfo info = (AdapterContextMenuInfo) item
				.getMenuInfo();
		// While the contact search list is shown, the position indexes the T9 adapter. Of the
		// numbers containing the typed text, the last one is kept. If the formatted number
		// matches, every listed number qualifies.
		if (listView.getVisibility() == View.VISIBLE) {
			ContactBean contact = adapter.getItem(info.position);
			for (int i = 0; i < contact.getPhoneList().size(); i++) {
				if (contact.getPhoneList().get(i)
						.indexOf(mAddress.getText().toString()) >= 0
						|| contact
								.getFormattedNumber()
								.indexOf(mAddress.getText().toString()) >= 0) {
					callnumber = contact.getPhoneList().get(i);
				}
			}
		} else {
			Model call = allContactList.get(info.position);
			callnumber = call.telnum;
		}
		// Spaces and dashes are stripped before the number is used by any action.
		callnumber = callnumber.replace(" ", "").replace("-", "");
		switch (item.getItemId()) {
		case ITEM_SMS:
			Uri smsToUri = Uri.parse("smsto:" + callnumber);
			Intent intent = new Intent(android.content.Intent.ACTION_SENDTO,
					smsToUri);
			startActivity(intent);
			break;
		case ITEM_CALL:
			if (LinphoneActivity.isInstantiated()) {
				LinphoneManager.getInstance().newOutgoingCall(callnumber);
			}
			break;
		case ITEM_PREFIX:
			// Putting the number in the field fires the watcher, which can switch to the search
			// list.
			mAddress.setText(callnumber);
			mAddress.setSelection(0);
			mAddress.setFocusable(true);
			mAddress.requestFocus();
			break;
		case ITEM_ADD_CONTACT:
			LinphoneActivity.instance().displayContactsForEdition(callnumber);
			break;
		}
		hideHistoryListAndDisplayMessageIfEmpty();
		return true;
	}

	@Override
	public void onClick(View v) {
		// Both filter buttons rebuild the rows; edit and ok swap with each other and slide the
		// delete-all button in or out.
		int id = v.getId();
		if (id == R.id.allCalls) {
			allCalls.setEnabled(false);
			missedCalls.setEnabled(true);
			onlyDisplayMissedCalls = false;
			initCallLogList();
		} else if (id == R.id.missedCalls) {
			allCalls.setEnabled(true);
			missedCalls.setEnabled(false);
			onlyDisplayMissedCalls = true;
			initCallLogList();
		} else if (id == R.id.ok) {
			edit.setVisibility(View.VISIBLE);
			ok.setVisibility(View.GONE);
			hideDeleteAllButton();
		} else if (id == R.id.edit) {
			edit.setVisibility(View.GONE);
			ok.setVisibility(View.VISIBLE);
			showDeleteAllButton();
		} else if (id == R.id.deleteAll) {
			// Clears the core's logs and then empties the local groups and rows, so the list
			// matches the core at once.
			LinphoneManager.getLc().clearCallLogs();
			mLogs = new SparseArray<List<LinphoneCallLog>>();
			allContactList.clear();
			mAdapter.refresh(allContactList, true);
		}
		// Runs after every click to refresh the empty message.
		hideHistoryListAndDisplayMessageIfEmpty();
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		if (LinphoneActivity.isInstantiated()) {
			Model call = null;
			ContactBean contact = null;
			// An empty field means the history list was clicked; a non-empty field with contacts
			// takes the item from the clicked list's adapter; otherwise the history row is used.
			if (TextUtils.isEmpty(mAddress.getText())) {
				call = allContactList.get(position);
			} else if (LinphoneActivity.instance().getContactBeanList() != null
					&& LinphoneActivity.instance().getContactBeanList().size() > 0) {
				try {
					contact = (ContactBean) adapter
							.getItemAtPosition(position);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				call = allContactList.get(position);
			}
			if (!TextUtils.isEmpty(mAddress.getText()) && contact != null) {
				// Every number containing the typed text goes to wayToCall, so a contact with two
				// matching numbers gives two calls to it.
				for (int i = 0; i < contact.getPhoneList().size(); i++) {
					if (contact.getPhoneList().get(i)
							.indexOf(mAddress.getText().toString()) >= 0) {
						LinphoneActivity.instance().wayToCall(
								contact.getPhoneList().get(i));
					}
				}
			} else if (call != null) {
				// Numbers that specialNumber accepts go to getPrefixString instead of being dialed
				// directly.
				if (LinphoneActivity.specialNumber(getActivity(),
						call.telnum)) {
					LinphoneActivity.instance().getPrefixString(call.telnum,
							null, null);
				} else {
					LinphoneActivity.instance().wayToCall(call.telnum);
				}
				// Appends one record of the form date, user state, fixed label and number, ended
				// by a newline, through DordeRix.writeFile.
				StringBuilder sb = new StringBuilder();
				sb.append(
						new StringBuilder(String.valueOf(DordeRix
								.formatDate(System.currentTimeMillis())))
								.append(",").toString())
						.append(new StringBuilder(String.valueOf(DordeRix
								.userState())).append(",").toString())
						.append("拨号盘呼出电话:" + call.telnum + "\n");
				DordeRix.writeFile(getActivity(), sb);
			}
		}
	}

	private void hideDeleteAllButton() {
		// Does nothing unless the button is currently visible, so repeated taps start no second
		// animation.
		if (deleteAll == null || deleteAll.getVisibility() != View.VISIBLE) {
			return;
		}

		if (LinphoneActivity.instance().isAnimationDisabled()) {
			deleteAll.setVisibility(View.INVISIBLE);
		} else {
			Animation slideOut = AnimationUtils.loadAnimation(
					getActivity(), R.anim.slide_out_right_to_left);
			slideOut.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) { /* Do nothing */
				}

				@Override
				public void onAnimationRepeat(Animation animation) { /* Do nothing */
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Hidden only once the slide finishes, and the listener is detached so the
					// animation object holds no reference to it.
					deleteAll.setVisibility(View.INVISIBLE);
					animation.setAnimationListener(null);
				}
			});
			deleteAll.startAnimation(slideOut);
		}
	}

	private void showDeleteAllButton() {
		// Mirrors hideDeleteAllButton and returns early when the button is already visible.
		if (deleteAll == null || deleteAll.getVisibility() == View.VISIBLE) {
			return;
		}

		if (LinphoneActivity.instance().isAnimationDisabled()) {
			deleteAll.setVisibility(View.VISIBLE);
		} else {
			Animation slideIn = AnimationUtils.loadAnimation(
					getActivity(), R.anim.slide_in_left_to_right);
			slideIn.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) { /* Do nothing */
				}

				@Override
				public void onAnimationRepeat(Animation animation) { /* Do nothing */
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					deleteAll.setVisibility(View.VISIBLE);
					animation.setAnimationListener(null);
				}
			});
			deleteAll.startAnimation(slideIn);

		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Touch scrolling in either list hides the bottom dialer buttons; nothing in this class
		// shows them again.
		if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
			if (dialer.getVisibility() == View.VISIBLE) {
				dialer.setVisibility(View.GONE);
			}
		}
	}

	public void newOutgoingCall(Intent intent) {
		if (intent != null && intent.getData() != null) {
			String scheme = intent.getData().getScheme();
			// "imto" URIs become "sip:" plus the last path segment; "call" and "sip" URIs, and any
			// unknown scheme after logging, use the scheme-specific part.
			if (scheme.startsWith("imto")) {
				mAddress.setText("sip:" + intent.getData().getLastPathSegment());
			} else if (scheme.startsWith("call")
					|| scheme.startsWith("sip")) {
				mAddress.setText(intent.getData().getSchemeSpecificPart());
			} else {
				Log.e("Unknown scheme: ", scheme);
				mAddress.setText(intent.getData().getSchemeSpecificPart());
			}
			mAddress.clearDisplayedName();
			// The data is cleared so the same intent does not place the call again.
			intent.setData(null);
			LinphoneManager.getInstance().newOutgoingCall(mAddress);
		}
	}
}
