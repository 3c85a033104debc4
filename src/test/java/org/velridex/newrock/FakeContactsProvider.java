/*
 * Serves an in-memory table of phone contacts to code under test through the contacts authority.
 * install fills the shared static rows and registers the provider, and must run before the code
 * queries. query filters those rows by a number in the URI or by a contact id in the selection.
 * delete removes rows by id.
 */
package org.velridex.newrock;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The phone's contacts for tests: phones (contact_id, display_name, number), looked up by number
 * through phone_lookup and data/phones/filter, deleted by contact id.
 */
public class FakeContactsProvider extends ContentProvider {
	/**
	 * Shared by every instance and by install. Each row is {id, name, number}, and query and
	 * delete read it by position.
	 */
	static final List<Object[]> rows = new ArrayList<Object[]>();

	/** Registers the provider with the given rows of {id, name, number}. */
	public static void install(Object[]... contacts) {
		// Clearing first keeps rows from an earlier test out of this one.
		rows.clear();
		for (Object[] c : contacts) {
			rows.add(c);
		}
		Robolectric.setupContentProvider(FakeContactsProvider.class, "com.android.contacts");
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		String path = uri.getPath();
		boolean lookup = path.startsWith("/phone_lookup/") || path.startsWith("/data/phones/filter/");
		String number = lookup ? uri.getLastPathSegment() : null;
		// 11 is the length of "contact_id=", so selection "contact_id=7" yields "7". Any other
		// selection, including null, applies no id filter.
		String contactId = selection != null && selection.startsWith("contact_id=") ? selection.substring(11) : null;
		String[] columns = projection != null ? projection : new String[] { "contact_id", "display_name", "data1" };
		MatrixCursor cursor = new MatrixCursor(columns);
		for (Object[] r : rows) {
			// A row is kept only if it passes every active filter. With neither filter active,
			// every row is returned.
			if ((number != null && !number.equals(r[2])) || (contactId != null && !contactId.equals(String.valueOf(r[0])))) {
				continue;
			}
			Object[] out = new Object[columns.length];
			for (int i = 0; i < columns.length; i++) {
				// Any column other than display_name and data1 gets the id, so a projection {_id,
				// display_name} yields {id, name}.
				out[i] = columns[i].equals("display_name") ? r[1] : columns[i].equals("data1") ? r[2] : r[0];
			}
			cursor.addRow(out);
		}
		return cursor;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		int n = 0;
		for (Iterator<Object[]> it = rows.iterator(); it.hasNext();) {
			// The selection is ignored. args must hold at least one element, which is matched
			// against the id as text, so id 7 matches "7".
			if (String.valueOf(it.next()[0]).equals(args[0])) {
				it.remove();
				n++;
			}
		}
		return n;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
