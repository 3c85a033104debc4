/*
 * Feeds the dialer's suggestion list. Its filter runs each typed digit string through matches, and
 * each row shows a name and a number. A contact matches when the typed string appears inside any
 * of its numbers with spaces and dashes removed, or when it is a prefix of the contact's pinyin
 * converted to phone-key digits by toKeys.
 */
package org.velridex.newrock.T9Service;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.velridex.newrock.ContactBean;
import org.velridex.newrock.R;

/**
 * The dialer's contact search: the typed digits match a contact whose number contains them, or
 * whose name's pinyin, typed on the phone keys, starts with them.
 */
public class T9Adapter extends ContactFilterAdapter {
	/**
	 * Index 0 is 'a' and index 25 is 'z'; each position holds that letter's key on a phone pad.
	 */
	private static final String KEYS = "22233344455566677778889999";
	private final LayoutInflater inflater;

	public T9Adapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void assignment(List<ContactBean> contacts) {
		// Unlike ContactHomeAdapter.assignment, this shares the caller's list, resets any filter
		// and does not notify the view.
		all = contacts;
		shown = contacts;
	}

	/** The pinyin as phone-key digits: "zhang" gives "94264". */
	static String toKeys(String pinyin) {
		StringBuilder sb = new StringBuilder();
		for (char c : pinyin.toLowerCase().toCharArray()) {
			// Digits, spaces and any other characters pass through unchanged.
			sb.append(c >= 'a' && c <= 'z' ? KEYS.charAt(c - 'a') : c);
		}
		return sb.toString();
	}

	@Override
	boolean matches(ContactBean contact, String typed) {
		for (String number : contact.getPhoneList()) {
			// "138-0013" is compared as "1380013", so typing "8001" matches.
			if (number.replace(" ", "").replace("-", "").contains(typed)) {
				return true;
			}
		}
		// The pinyin "li" becomes "54", so "5" and "54" match but "4" does not. An empty string
		// matches any contact.
		return toKeys(contact.getPinyin()).startsWith(typed);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : inflater.inflate(R.layout.lv_item, parent, false);
		ContactBean contact = shown.get(position);
		((TextView) view.findViewById(R.id.tv_name)).setText(contact.getDisplayName());
		((TextView) view.findViewById(R.id.tv_number)).setText(contact.getPhoneNum());
		return view;
	}
}
