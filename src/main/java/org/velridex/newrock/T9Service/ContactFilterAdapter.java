/*
 * Base for the two contact adapters. It keeps the full list in all and the visible list in shown,
 * and its Filter builds a new list of the contacts that the subclass's matches accepts. The Filter
 * then swaps that list into shown and refreshes the view. Subclasses supply only the match rule
 * and the row view.
 */
package org.velridex.newrock.T9Service;

import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import java.util.ArrayList;
import java.util.List;

import org.velridex.newrock.ContactBean;

/** A list of contacts whose filter keeps those that match the typed text. */
abstract class ContactFilterAdapter extends BaseAdapter implements Filterable {
	List<ContactBean> all = new ArrayList<ContactBean>();
	/**
	 * Starts as the very same list as all, so an unfiltered adapter shows everything.
	 */
	List<ContactBean> shown = all;

	abstract boolean matches(ContactBean contact, String typed);

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				List<ContactBean> result = new ArrayList<ContactBean>();
				// Filter runs this on a worker thread, and it only reads all; the filter text must
				// not be null, since toString is called on it.
				for (ContactBean contact : all) {
					if (matches(contact, constraint.toString())) {
						result.add(contact);
					}
				}
				FilterResults results = new FilterResults();
				results.values = result;
				results.count = result.size();
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// Runs on the UI thread. Only shown is replaced and all is untouched, so a later
				// filter still searches every contact.
				shown = (List<ContactBean>) results.values;
				notifyDataSetChanged();
			}
		};
	}

	@Override
	public int getCount() {
		return shown.size();
	}

	@Override
	public ContactBean getItem(int position) {
		return shown.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions in the current filtered list, so they change whenever the filter does.
		return position;
	}
}
