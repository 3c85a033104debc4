/*
 * Names the app's screens and answers two placement questions for fragment switching: whether one
 * screen sits to the right of another, and whether a new screen is added beside the current one.
 * shouldAddToBackStack and shouldAnimate return true for every constant.
 */
package org.velridex.newrock;

/**
 * isRightOf forms one chain: HISTORY, HISTORY_DETAIL, CONTACTS, CONTACT, EDIT_CONTACT,
 * CHATLIST/ABOUT_INSTEAD_OF_CHAT, SETTINGS/ABOUT_INSTEAD_OF_SETTINGS, ABOUT/ACCOUNT_SETTINGS. CHAT
 * sits right of CHATLIST. CONTACTS_VELRIDEX and WORKORDER are right of UNKNOW only.
 */
public enum FragmentsAvailable {
	UNKNOW,
	HISTORY,
	HISTORY_DETAIL,
	CONTACTS,
	CONTACTS_VELRIDEX,
	CONTACT,
	EDIT_CONTACT,
	ABOUT,
	ABOUT_INSTEAD_OF_SETTINGS,
	ABOUT_INSTEAD_OF_CHAT,
	ACCOUNT_SETTINGS,
	SETTINGS,
	CHATLIST,
	WORKORDER,
	WORKORDERDETIAL,
	CHAT;
	public boolean shouldAddToBackStack() {
		return true;
	}

	public boolean shouldAnimate() {
		return true;
	}

	/**
	 * Recursive: each case asks its left neighbour, so the answer is transitive and ends at
	 * HISTORY, which is right of UNKNOW only. For example, EDIT_CONTACT.isRightOf(HISTORY) passes
	 * through CONTACT and CONTACTS to HISTORY_DETAIL, which finds fragment == HISTORY and returns
	 * true.
	 */
	public boolean isRightOf(FragmentsAvailable fragment) {
		switch (this) {
		case CONTACTS:
			return HISTORY_DETAIL.isRightOf(fragment) || fragment == HISTORY_DETAIL;
		case CONTACTS_VELRIDEX:
			return fragment == UNKNOW;
		case WORKORDER:
			return fragment == UNKNOW;
		case CONTACT:
			return CONTACTS.isRightOf(fragment) || fragment == CONTACTS;
		case EDIT_CONTACT:
			return CONTACT.isRightOf(fragment) || fragment == CONTACT;
		case HISTORY_DETAIL:
			return HISTORY.isRightOf(fragment) || fragment == HISTORY;
		case HISTORY:
			return fragment == UNKNOW;
		case WORKORDERDETIAL:
			// True when fragment is UNKNOW or WORKORDERDETIAL itself, which makes it the one
			// constant that counts as right of itself.
			return HISTORY.isRightOf(fragment) || fragment == WORKORDERDETIAL;
		case ABOUT:
		case ACCOUNT_SETTINGS:
			return SETTINGS.isRightOf(fragment) || fragment == SETTINGS;
		case ABOUT_INSTEAD_OF_SETTINGS:
		case SETTINGS:
			// ABOUT_INSTEAD_OF_CHAT must be named here, because the recursion through CHATLIST
			// never reaches it.
			return CHATLIST.isRightOf(fragment) || fragment == CHATLIST || fragment == ABOUT_INSTEAD_OF_CHAT;
		case ABOUT_INSTEAD_OF_CHAT:
		case CHATLIST:
			return EDIT_CONTACT.isRightOf(fragment) || fragment == EDIT_CONTACT;
			case CHAT:
				return CHATLIST.isRightOf(fragment) || fragment == CHATLIST;
		}
		// UNKNOW falls through to here, so it is right of no fragment.
		return false;
	}

	/**
	 * CONTACTS_VELRIDEX, WORKORDER and WORKORDERDETIAL return true only when the current fragment is
	 * themselves. Unlisted constants always return false.
	 */
	public boolean shouldAddItselfToTheRightOf(FragmentsAvailable fragment) {
		switch (this) {
		case HISTORY_DETAIL:
			return fragment == HISTORY;
		case CONTACTS_VELRIDEX:
				return fragment == CONTACTS_VELRIDEX;
		case WORKORDER:
			return fragment == WORKORDER;
		case CONTACT:
			return fragment == CONTACTS;
		case EDIT_CONTACT:
			// EDIT_CONTACT is added beside either the single contact view or the contacts list.
			return (fragment == CONTACT || fragment == CONTACTS);
		case WORKORDERDETIAL:
			return fragment == WORKORDERDETIAL;
		case CHAT:
			return fragment == CHATLIST;
		}
		return false;

	}
}
