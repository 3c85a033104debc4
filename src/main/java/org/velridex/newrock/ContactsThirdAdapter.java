/*
 * Adapter for the extra-action rows under the contacts screen. It shows each ContactsThirdString's
 * name in a recycled or newly inflated thirdpart row.
 */
package org.velridex.newrock;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** The rows of the contacts screen's extra actions. */
public class ContactsThirdAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private List<ContactsThirdString> list = new ArrayList<ContactsThirdString>();

	public ContactsThirdAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void refresh(List<ContactsThirdString> list) {
		// Holds the given list itself rather than a copy, and always redraws.
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids are not stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : inflater.inflate(R.layout.thirdpart, parent, false);
		((TextView) view.findViewById(R.id.third_name)).setText(list.get(position).getName());
		return view;
	}
}
