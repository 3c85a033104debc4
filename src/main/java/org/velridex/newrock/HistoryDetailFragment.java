/*
 * Shows the detail screen for one call-history entry. onCreateView reads the entry's address,
 * name, photo id, status, date and number from the fragment arguments and loads the contact photo.
 * initdata then narrows the core's call logs to the calls matching that entry, and CallTimeAdapter
 * lists each one's time, direction icon and duration. displayHistory fills the header from the
 * shared sipUri and displayName fields, and changeDisplayedHistory reuses it to refresh only the
 * header. onClick dials back, opens chat or starts the contact editor, each using the user part of
 * sipUri.
 */
package org.velridex.newrock;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import dordeRix.DordeRix;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneAddress;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneCoreFactory;
import org.velridex.newrock.ui.AvatarWithShadow;

public class HistoryDetailFragment extends Fragment implements
		View.OnClickListener {

	private ImageView dialBack,addToContacts;
	private TextView contactName,contactName1, callDirection, date;
	private View view;
	/**
	 * sipUri is expected as "sip:user@host"; displayHistory and onClick take index [1] after
	 * splitting on ':', so a value without ':' throws there.
	 */
	private String sipUri, displayName, pictureUri;
	private AvatarWithShadow contactPicture;
	private LayoutInflater mInflater;
	private ListView timeList;
	/**
	 * callDate holds epoch milliseconds as a decimal string. mDate is its "year-month-day" key,
	 * with a 1-based month and no zero padding.
	 */
	String status, callDate,mDate;
	/**
	 * True when the entry's host is the configured server; initdata keeps only logs with the same
	 * flag.
	 */
	private boolean newrock_sip=false;
	/**
	 * Holds every core call log until initdata finishes, then only the matching ones;
	 * CallTimeAdapter reads this list for its rows.
	 */
	private List<LinphoneCallLog> mLogs;
	private String call_number ;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Kept so CallTimeAdapter.getView can inflate row layouts later.
		mInflater = inflater;
		sipUri = getArguments().getString("SipUri");
		displayName = getArguments().getString("DisplayName");
		pictureUri = getArguments().getString("PictureUri");
		status = getArguments().getString("CallStatus");
		newrock_sip = getArguments().getBoolean("newrock_sip");
		String time = getArguments().getString("CallTime");
		// A missing or non-numeric CallDate makes Long.parseLong in initdata throw
		// NumberFormatException.
		callDate = getArguments().getString("CallDate");
		call_number = getArguments().getString("call_number");
		view = inflater.inflate(R.layout.history_detail, container, false);

		dialBack = view.findViewById(R.id.dialBack);
		dialBack.setOnClickListener(this);

		contactPicture = (AvatarWithShadow) view
				.findViewById(R.id.contactPicture);
		contactPicture.setOnClickListener(this);
		
		if (pictureUri != null) {
			// pictureUri must be a numeric contact id, or parseInt throws. For example, id "42" is
			// appended to Contacts.CONTENT_URI to address that contact.
			Uri contactUri = ContentUris.withAppendedId(
					ContactsContract.Contacts.CONTENT_URI,
					Integer.parseInt(pictureUri));

			InputStream input = ContactsContract.Contacts
					.openContactPhotoInputStream(LinphoneActivity.instance()
							.getContentResolver(), contactUri);
			Bitmap bitmap = BitmapFactory.decodeStream(input);
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
				}
			}
			Log.e("Night", " uri --->:" + contactUri.toString());
			// When the contact has no photo or the stream can't be decoded, the unknown_small
			// placeholder is shown instead.
			if (bitmap != null) {
				contactPicture.setImageBitmap(bitmap);
			} else {
				contactPicture.setImageResource(R.drawable.unknown_small);
			}
		} else {
			contactPicture.setImageResource(R.drawable.unknown_small);
		}
		
		addToContacts = view.findViewById(R.id.addToContacts);
		addToContacts.setOnClickListener(this);
		contactName = view.findViewById(R.id.contactName);
		contactName1 = view.findViewById(R.id.contactName1);
		 // Must run before initdata, because initdata compares each log's name against displayName
		 // built by this same username fallback.
		 if (displayName == null && getResources().getBoolean(R.bool.only_display_username_if_unknown) && LinphoneUtils.isSipAddress(sipUri)) {
			 displayName = LinphoneUtils.getUsernameFromAddress(sipUri);
		}
		// initdata must fill mLogs before the adapter is set, because getCount and getView read
		// it.
		initdata();
		callDirection = view.findViewById(R.id.callDirection);
		timeList = view.findViewById(R.id.time);
		timeList.setAdapter(new CallTimeAdapter(getActivity()));
		date = view.findViewById(R.id.date);
		// Runs after callDirection and date are found, since it writes into both views.
		displayHistory(status, time, callDate);

		return view;
	}

	// Keeps only the call logs with the same status, name, day, server and number as the shown entry
	private void initdata() {
		Calendar callDateCal = Calendar.getInstance();
		callDateCal.setTimeInMillis(Long.parseLong(callDate));
		mDate=""+callDateCal.get(Calendar.YEAR)+"-"+(callDateCal.get(Calendar.MONTH)+ 1)+"-"+callDateCal.get(Calendar.DAY_OF_MONTH);
		// The list view is backed by the core's log array; the matching logs are collected into a
		// separate list.
		mLogs = Arrays.asList(LinphoneManager.getLc().getCallLogs());
		List<LinphoneCallLog> filteredLogs = new ArrayList<LinphoneCallLog>();
		for (LinphoneCallLog log : mLogs) {
			long d = log.getTimestamp();
			Calendar logCalendar = Calendar.getInstance();
			logCalendar.setTimeInMillis(d);
			String logDate=""+logCalendar.get(Calendar.YEAR)+"-"+(logCalendar.get(Calendar.MONTH)+ 1)+"-"+logCalendar.get(Calendar.DAY_OF_MONTH);
			// Builds the same "Missed"/"Incoming"/"Outgoing" strings the caller passes as status,
			// so the equality test below can match them.
			String callstatus =null;
			if (log.getDirection() == CallDirection.Incoming) {
				if (log.getStatus() == LinphoneCallLog.CallStatus.Missed) {
					callstatus = "Missed";
				} else {
					callstatus = "Incoming";
				}
			} else {
				 callstatus = "Outgoing";
			}
			LinphoneAddress address;
			// The remote party is From for incoming calls and To for outgoing ones.
			if (log.getDirection() == CallDirection.Incoming) {
				address = log.getFrom();
			} else {
				address = log.getTo();
			}
			String sipUri = address.asStringUriOnly();
			boolean logNewrockSip = false;
			// This assumes a "sip:user@host[:port]" form; without ':', index [1] throws
			// ArrayIndexOutOfBoundsException. logHost is the host with any port removed, and
			// "sip" for a bare "sip:host", which is no server.
			String logHost = sipUri.substring(sipUri.indexOf("@") + 1).split(":")[0];
			String call_number_check = sipUri.split("@")[0].split(":")[1];
				Log.e("Night",
						"logHost:" + logHost +" :" +call_number_check);
				LinphoneActivity.instance();
				// logNewrockSip marks logs whose host is the configured server IP or domain. It must equal
				// the newrock_sip argument for the log to be kept.
				if (LinphoneActivity.newrockip.equals(logHost)||LinphoneActivity.newrockip_domain.equals(logHost)){
					logNewrockSip = true;
				}

			String callnumber = sipUri.split("@")[0];
			callnumber = callnumber.split(":")[1];
			String contactDisplayName = null;
			// A contact matches when its main number, with '-' and spaces removed, equals the user
			// part, or when its phone list contains it. The loop doesn't stop at a match, so the
			// last matching contact's name wins.
			if (LinphoneActivity.instance().getContactBeanList() != null) {
				for (ContactBean cb : LinphoneActivity
						.instance().getContactBeanList()) {
					String phoneNum = cb.getPhoneNum();
					phoneNum = phoneNum.replace("-", "");
					if (phoneNum.replace(" ", "").equals(callnumber)
							|| cb.getPhoneList().contains(callnumber)) {
						contactDisplayName = cb.getDisplayName();
					}
				}
			}
			// Without a contact match, the name falls back the same way onCreateView builds
			// displayName, so both sides compare alike.
			String logName = contactDisplayName;
			if (logName == null) {
				logName = sipUri;
				if (getResources().getBoolean(R.bool.only_display_username_if_unknown)
						&& LinphoneUtils.isSipAddress(sipUri)) {
					logName = LinphoneUtils.getUsernameFromAddress(sipUri);
				}
			}
			// A log is kept only when all five keys match the shown entry: status, name, day,
			// server flag and number.
			if (callstatus.equals(status)&&logName.equals(displayName)&&logDate.equals(mDate)&&logNewrockSip==newrock_sip&&call_number_check.equals(call_number)) {
				filteredLogs.add(log);
			}
			mLogs = filteredLogs;
		}
	}

	@SuppressLint("SimpleDateFormat")
	@SuppressWarnings("deprecation")
	class CallTimeAdapter extends BaseAdapter{
		/**
		 * Decoded once per adapter and shared by every row.
		 */
		private Bitmap missedCall, outgoingCall, incomingCall;
		CallTimeAdapter(Context aContext) {
			missedCall = BitmapFactory.decodeResource(getResources(),
					R.drawable.call_status_missed);
			outgoingCall = BitmapFactory.decodeResource(getResources(),
					R.drawable.call_status_outgoing);
			incomingCall = BitmapFactory.decodeResource(getResources(),
					R.drawable.call_status_incoming);
		}

		public int getCount() {
			return mLogs.size();
		}

		public Object getItem(int position) {
			return mLogs.get(position);
		}

		public long getItemId(int position) {
			return position;
		}
		@SuppressLint("SimpleDateFormat")
		private String timestampToHumanDate(Calendar cal) {
			SimpleDateFormat dateFormat;
			String dateText;
			if (isToday(cal)) {
				dateText = getString(R.string.today);
			} else if (isYesterday(cal)) {
				dateText = getString(R.string.yesterday);
			} else {
				dateFormat = new SimpleDateFormat(getResources().getString(
						R.string.history_date_format));
				dateText = dateFormat.format(cal.getTime());
			}
			return dateText;
		}

		@SuppressLint("SimpleDateFormat")
		private String timestampToHumanTime(Calendar cal) {
			return cal.get(Calendar.HOUR_OF_DAY)+":"+cal.get(Calendar.MINUTE);
		}

		@SuppressLint("SimpleDateFormat")
		private String secondsToDisplayableString(int secs) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
			Calendar cal = Calendar.getInstance();
			cal.set(0, 0, 0, 0, 0, secs);
			return dateFormat.format(cal.getTime());
		}

		/**
		 * Two calendars are the same day when era, year and day-of-year all match. A null on
		 * either side counts as a different day.
		 */
		private boolean isSameDay(Calendar cal1, Calendar cal2) {
			if (cal1 == null || cal2 == null) {
				return false;
			}

			return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA)
					&& cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1
					.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
		}

		private boolean isToday(Calendar cal) {
			return isSameDay(cal, Calendar.getInstance());
		}

		private boolean isYesterday(Calendar cal) {
			Calendar yesterday = Calendar.getInstance();
			yesterday.roll(Calendar.DAY_OF_MONTH, -1);
			return isSameDay(cal, yesterday);
		}

		@Override
		public boolean isEnabled(int position) {
			// Rows are display-only and never react to taps.
			return false;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view;

			// Reuses a recycled row when the list offers one; otherwise it inflates detail_time.
			if (convertView != null) {
				view = convertView;
			} else {
				view = mInflater.inflate(R.layout.detail_time, parent,
						false);
			}

			LinphoneCallLog log = mLogs.get(position);

			long timestamp = log.getTimestamp();
			TextView calltime = view.findViewById(R.id.calltime);
			calltime.setSelected(true);
			ImageView callDirection = view.findViewById(R.id.icon);
			
			TextView timelong = view.findViewById(R.id.timelong);

			Calendar logDate = Calendar.getInstance();
			logDate.setTimeInMillis(timestamp);
			
			// A zero duration shows the call_cant_connect text instead of a time.
			if (log.getCallDuration() != 0) {
				timelong.setText(secondsToDisplayableString(log.getCallDuration()));
			} else {
				timelong.setText(R.string.call_cant_connect);
			}
			// Pad single-digit minutes with a leading zero
			String time;
			// timestampToHumanTime pads neither field, so 9:05 comes back as "9:5" and is rebuilt
			// as "9:05". "14:30" passes through unchanged, and hours stay unpadded.
			if (timestampToHumanTime(logDate).split(":")[1].length()==1) {
				time = timestampToHumanTime(logDate).split(":")[0]+":0"+timestampToHumanTime(logDate).split(":")[1];
			}else {
				 time = timestampToHumanTime(logDate);
			}
			calltime.setText(time.replace("%23", "#"));

			
			// Picks the icon by the same rule initdata uses for the status string.
			if (log.getDirection() == CallDirection.Incoming) {
				
				if (log.getStatus() == LinphoneCallLog.CallStatus.Missed) {
					callDirection.setImageBitmap(missedCall);
				} else {
					callDirection.setImageBitmap(incomingCall);
				}
			} else {
				callDirection.setImageBitmap(outgoingCall);
			}
			return view;
		}
	}
	private void displayHistory(String status, String time, String dateMillis) {
		String newname;
		// The header shows the user part of "sip:user@host". When displayName is set and differs
		// from it, displayName is also shown on the second line.
		if (displayName == null || displayName.replace("%23", "#").equals(sipUri.split(":")[1].split("@")[0])) {
			newname = sipUri.split(":")[1].split("@")[0];
		}else {
			newname = sipUri.split(":")[1].split("@")[0];
			contactName1.setText(displayName.replace("%23", "#"));
			contactName1.setVisibility(View.VISIBLE);
		}
		// With no displayName, the whole sipUri is shown, with "%23" decoded to '#'.
		contactName.setText(displayName == null?sipUri.replace("%23", "#"):newname.replace("%23", "#"));
		getResources().getBoolean(R.bool.never_display_sip_addresses);

		// Status values other than the three known strings are shown as they are.
		if (status.equals("Missed")) {
			callDirection.setText(getString(R.string.call_state_missed));
		} else if (status.equals("Incoming")) {
			callDirection.setText(getString(R.string.call_state_incoming));
		} else if (status.equals("Outgoing")) {
			callDirection.setText(getString(R.string.call_state_outgoing));
		} else {
			callDirection.setText(status);
		}
		date.setText(timestampToHumanDate(dateMillis));
		// addToContacts is enabled only when the contact lookup leaves the address without a
		// display name.
		LinphoneAddress lAddress = LinphoneCoreFactory.instance().createLinphoneAddress(sipUri);
		LinphoneUtils.findUriPictureOfContactAndSetDisplayName(lAddress, view.getContext().getContentResolver());
		String displayname = lAddress.getDisplayName();
		if (displayname != null) {
			addToContacts.setEnabled(false);
		} else {
			addToContacts.setEnabled(true);
		}
	}

	/**
	 * Applies the same username fallback as onCreateView, then redraws the header. mLogs and the
	 * time list are left as they were.
	 */
	public void changeDisplayedHistory(String sipUri, String displayName,
			String pictureUri, String status, String time, String date) {
		if (displayName == null && getResources().getBoolean(R.bool.only_display_username_if_unknown) && LinphoneUtils.isSipAddress(sipUri)) {
			displayName = LinphoneUtils.getUsernameFromAddress(sipUri);
		}

		this.sipUri = sipUri;
		this.displayName = displayName;
		this.pictureUri = pictureUri;
		displayHistory(status, time, date);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onResume() {
		super.onResume();
		if (LinphoneActivity.isInstantiated()) {
			LinphoneActivity.instance().selectMenu(
					FragmentsAvailable.HISTORY_DETAIL);
		}
		if (LinphoneActivity.instance().currentFragment == FragmentsAvailable.CHATLIST) {
			LinphoneActivity.instance().showStatusBar();
		} else {
			LinphoneActivity.instance().hideStatusBar();
		}
	}

	@SuppressLint("ShowToast")
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.dialBack) {
			// The dial-back number is the user part with "%23" decoded to '#'. The call is then
			// logged through DordeRix as one comma-separated line.
			String callnumber = sipUri.split(":")[1].replace("%23", "#").split("@")[0];
			LinphoneActivity.instance().wayToCall(callnumber);
			//回拨通离时记录.---------
			StringBuilder mText = new StringBuilder();
            mText.append(DordeRix.formatDate(System.currentTimeMillis()) + ",");
            mText.append(DordeRix.userState() + ",");
            mText.append("通话记录呼出电话,");
            mText.append(callnumber + "\n");
            DordeRix.writeFile(getActivity(), mText);
		} else if (id == R.id.chat) {
			LinphoneActivity.instance().displayChat(sipUri);
		} else if (id == R.id.addToContacts) {
			// The user part is taken after decoding, so "sip:%23100@host" yields "#100".
			String sip = sipUri.replace("%23", "#").split(":")[1].split("@")[0];
			if (getResources().getBoolean(R.bool.never_display_sip_addresses)){
				LinphoneUtils.getUsernameFromAddress(sip);
			}
			addContact(sip);
		}
	}

	@SuppressLint("SimpleDateFormat")
	private String timestampToHumanDate(String time) {
		Calendar date = Calendar.getInstance();
		date.setTimeInMillis(Long.parseLong(time));
		SimpleDateFormat dateFormat = new SimpleDateFormat(getResources()
				.getString(R.string.history_detail_date));
		return dateFormat.format(date.getTime());
	}

	/**
	 * Opens the system insert-contact screen with number prefilled in the PHONE field.
	 */
	private void addContact(String number) {
		Intent add = new Intent(
				ContactsContract.Intents.Insert.ACTION,
				Uri.withAppendedPath(Uri.parse("content://com.android.contacts"),
						"contacts"));
		add.setType("vnd.android.cursor.dir/person");
		add.putExtra(ContactsContract.Intents.Insert.PHONE, number);
		startActivity(add);
	}
}
