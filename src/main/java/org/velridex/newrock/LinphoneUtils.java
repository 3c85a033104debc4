/*
 * Static, stateless helpers: one pulls the user part out of address text, one tests for a sip or
 * sips address, and one looks a user up in the phone's contacts.
 */
package org.velridex.newrock;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;

import org.linphone.core.LinphoneAddress;

/** Helpers for SIP address text and contact lookups. */
public final class LinphoneUtils {
	private LinphoneUtils() {
	}

	/** "sip:1001@host" gives "1001"; text with no scheme is taken as the user part itself. */
	public static String getUsernameFromAddress(String address) {
		// The scheme is stripped only when the text starts with "sip" and has a colon.
		// "sips:1001@h" gives "1001", while "tel:123" comes back unchanged.
		String user = address.indexOf(':') >= 0 && address.startsWith("sip") ? address.substring(address.indexOf(':') + 1) : address;
		int at = user.indexOf('@');
		return at >= 0 ? user.substring(0, at) : user;
	}

	public static boolean isSipAddress(String address) {
		// Needs a sip or sips scheme, a non-empty user without '@', and something after '@'; plain
		// "1001" fails.
		return address != null && address.matches("sips?:[^@]+@.+");
	}

	/**
	 * Looks the address's user up in the phone's contacts; a match gives the address the
	 * contact's name and returns the contact's photo URI, else null.
	 */
	public static Uri findUriPictureOfContactAndSetDisplayName(LinphoneAddress address, ContentResolver resolver) {
		// A null address or user name ends the lookup before any query.
		if (address == null || address.getUserName() == null) {
			return null;
		}
		Uri lookup = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address.getUserName()));
		Cursor c = resolver.query(lookup, new String[] { PhoneLookup._ID, PhoneLookup.DISPLAY_NAME }, null, null, null);
		// The resolver may return no cursor, which is treated as no match.
		if (c == null) {
			return null;
		}
		try {
			if (c.moveToFirst()) {
				// Only the first row counts. Columns 0 and 1 follow the projection order _ID then
				// DISPLAY_NAME, and the name is written into the address passed in.
				address.setDisplayName(c.getString(1));
				return Uri.withAppendedPath(
						Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, c.getString(0)),
						ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
			}
		} finally {
			// The finally block closes the cursor on both the match and no-match paths.
			c.close();
		}
		return null;
	}
}
