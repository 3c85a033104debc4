/*
 * An EditText for the dialer's address that carries the contact name that came with a filled-in
 * number. Each text change asks the attached HistoryContactFragment to update its add-contact
 * control. LinphoneManager.newOutgoingCall reads the text and the stored name together.
 */
package org.velridex.newrock.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import org.velridex.newrock.HistoryContactFragment;

/** The dialer's address field; it remembers the contact name that came with a number. */
public class AddressText extends EditText {
	private String displayedName;
	private HistoryContactFragment dialer;

	public AddressText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDialerFragment(HistoryContactFragment dialer) {
		this.dialer = dialer;
	}

	public void setContactAddress(String address, String name) {
		// The name is set before the text, so it is already in place when the text change fires.
		displayedName = name;
		setText(address);
	}

	public String getDisplayedName() {
		return displayedName;
	}

	public void clearDisplayedName() {
		// Typing does not clear the name, so a caller must clear it when the number no longer
		// belongs to the contact.
		displayedName = null;
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int before, int after) {
		super.onTextChanged(text, start, before, after);
		// The fragment may be unset or have no view yet, so both are checked first.
		if (dialer != null && dialer.getView() != null) {
			dialer.enableDisableAddContact();
		}
	}
}
