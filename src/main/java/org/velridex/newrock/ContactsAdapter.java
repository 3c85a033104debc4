/*
 * Adapter for the dialer's call-history list. refresh swaps in a copy of the caller's rows, and
 * getView draws each Model row into a recycled or newly inflated history_cell. The row shows the
 * count in the name only when there were several calls, and it picks an icon from the direction
 * string.
 */
package org.velridex.newrock;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** The dialer's call-history rows: name or number, direction, time and call count. */
public class ContactsAdapter extends BaseAdapter {
	private final LayoutInflater inflater;
	private List<Model> list = new ArrayList<Model>();

	public ContactsAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void refresh(List<Model> list, boolean notify) {
		// Copying the list means later changes to the caller's list do not reach the screen until
		// the next refresh.
		this.list = new ArrayList<Model>(list);
		if (notify) {
			notifyDataSetChanged();
		}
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : inflater.inflate(R.layout.history_cell, parent, false);
		Model m = list.get(position);
		((TextView) view.findViewById(R.id.name)).setText(m.times > 1 ? m.name + " (" + m.times + ")" : m.name);
		((TextView) view.findViewById(R.id.number)).setText(m.telnum);
		((TextView) view.findViewById(R.id.sipTime)).setText(m.siptime);
		// Only the exact strings "MissedCall" and "Callincoming" get their own icons; any other
		// direction, null included, is drawn as outgoing.
		int icon = "MissedCall".equals(m.direction) ? R.drawable.call_status_missed
				: "Callincoming".equals(m.direction) ? R.drawable.call_status_incoming : R.drawable.call_status_outgoing;
		((ImageView) view.findViewById(R.id.icon)).setImageResource(icon);
		return view;
	}
}
