/*
 * Feeds the contacts screen's list, drawing each row with a letter header above the first contact
 * of each letter group. Filtering matches the text case-insensitively against name and pinyin, and
 * as a substring against each number. getPositionForLetter serves QuickAlphabeticBar's jumps. The
 * list is expected to arrive sorted by letter, since the headers and the jumps both depend on runs
 * of equal letters.
 */
package org.velridex.newrock.T9Service;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.velridex.newrock.ContactBean;
import org.velridex.newrock.R;

/**
 * The contacts list, under letter headers by the pinyin of the names; its filter keeps the
 * contacts whose name, pinyin or number contains the search text.
 */
public class ContactHomeAdapter extends ContactFilterAdapter {
	private final LayoutInflater inflater;

	public ContactHomeAdapter(Context context, List<ContactBean> list, QuickAlphabeticBar alpha) {
		inflater = LayoutInflater.from(context);
		// The constructor shares the caller's list, while assignment copies it, so later edits to
		// this list show through only here.
		all = list;
		shown = list;
	}

	public void assignment(List<ContactBean> list) {
		all = new ArrayList<ContactBean>(list);
		// This drops any filter, and nothing here calls notifyDataSetChanged, so the caller has to
		// refresh the view.
		shown = all;
	}

	@Override
	boolean matches(ContactBean contact, String typed) {
		String text = typed.toLowerCase();
		// Empty text matches every contact. "zh" matches the pinyin "ZhangSan".
		boolean match = contact.getDisplayName().toLowerCase().contains(text) || contact.getPinyin().toLowerCase().contains(text);
		for (String number : contact.getPhoneList()) {
			// Using |= keeps scanning every number; the result is true if any of them contains the
			// text.
			match |= number.contains(text);
		}
		return match;
	}

	/** The position of the first contact under the letter, or -1. */
	public int getPositionForLetter(String letter) {
		// A linear scan in display order, so it returns the first row of the letter's run.
		for (int i = 0; i < shown.size(); i++) {
			if (shown.get(i).getSortLetter().equals(letter)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled views are reused, so the header's visibility is set on every call rather than
		// left over.
		View view = convertView != null ? convertView : inflater.inflate(R.layout.contact_home_list_item, parent, false);
		ContactBean contact = shown.get(position);
		TextView alpha = view.findViewById(R.id.alpha);
		String letter = contact.getSortLetter();
		// For letters A, A, B, the headers show on rows 0 and 2.
		boolean first = position == 0 || !shown.get(position - 1).getSortLetter().equals(letter);
		alpha.setText(letter);
		alpha.setVisibility(first ? View.VISIBLE : View.GONE);
		((TextView) view.findViewById(R.id.name)).setText(contact.getDisplayName());
		((TextView) view.findViewById(R.id.number)).setText(contact.getPhoneNum());
		return view;
	}
}
