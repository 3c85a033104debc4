/*
 * Each key view in this layout types one character into the AddressText handed to
 * setAddressWidget, at the cursor or at the end; until that call the keys do nothing.
 */
package org.velridex.newrock.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import org.velridex.newrock.R;

/**
 * The dialer's keys: each digit, star and hash key types its character into the address at the
 * cursor, since the address field keeps the soft keyboard closed.
 */
public class Numpad extends LinearLayout implements AddressAware {
	/**
	 * KEYS and CHARS are parallel: key i types character i, so Digit00 types "0".
	 */
	private static final int[] KEYS = { R.id.Digit00, R.id.Digit1, R.id.Digit2, R.id.Digit3, R.id.Digit4,
			R.id.Digit5, R.id.Digit6, R.id.Digit7, R.id.Digit8, R.id.Digit9, R.id.DigitStar, R.id.DigitHash };
	private static final String CHARS = "0123456789*#";

	public Numpad(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setAddressWidget(final AddressText address) {
		for (int i = 0; i < KEYS.length; i++) {
			final String c = CHARS.substring(i, i + 1);
			findViewById(KEYS[i]).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A negative selection start means no cursor, so the character is appended.
					int start = address.getSelectionStart() >= 0 ? address.getSelectionStart() : address.length();
					address.getEditableText().insert(start, c);
				}
			});
		}
	}
}
