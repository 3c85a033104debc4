/*
 * Holds one phone contact: its id, its name, the first number read for it, and a list of all its
 * numbers that the caller fills. The pinyin is worked out once in the constructor, and the sort
 * letter is derived from it.
 */
package org.velridex.newrock;

import java.util.ArrayList;
import java.util.List;

/** A phone contact with all its numbers, and the pinyin of its name for search and sorting. */
public class ContactBean {
	private final long contactId;
	private final String displayName;
	private final String phoneNum;
	private final List<String> phoneList = new ArrayList<String>();
	private final String pinyin;

	public ContactBean(long contactId, String displayName, String phoneNum) {
		this.contactId = contactId;
		this.displayName = displayName;
		this.phoneNum = phoneNum;
		String py = ContactsVelriDexFragment.getPinYin(displayName);
		// If getPinYin gives null, the display name itself is used for sorting and search.
		this.pinyin = py == null ? displayName : py;
	}

	public long getContactId() {
		return contactId;
	}

	public String getDisplayName() {
		return displayName;
	}

	/** The first number. */
	public String getPhoneNum() {
		return phoneNum;
	}

	public List<String> getPhoneList() {
		return phoneList;
	}

	/** The first number without spaces or dashes. */
	public String getFormattedNumber() {
		// For example, "12-34 56" becomes "123456".
		return phoneNum.replace(" ", "").replace("-", "");
	}

	public String getPinyin() {
		return pinyin;
	}

	/** The upper-case first letter of the pinyin, or "#" for names that start otherwise. */
	public String getSortLetter() {
		// For example, "zhang" gives "Z". "3com" and an empty pinyin both give "#", because "3"
		// fails the A-Z test.
		String first = pinyin.length() > 0 ? pinyin.substring(0, 1).toUpperCase() : "#";
		return first.matches("[A-Z]") ? first : "#";
	}
}
