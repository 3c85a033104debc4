/*
 * A delete key for an AddressText. A click removes the single character just before the selection
 * end, and a long press clears the whole field.
 */
package org.velridex.newrock.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/** Deletes the digit before the cursor; a long press clears the address. */
public class EraseButton extends ImageView implements AddressAware, View.OnClickListener, View.OnLongClickListener {
	private AddressText address;

	public EraseButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
		setOnLongClickListener(this);
	}

	@Override
	public void setAddressWidget(AddressText view) {
		address = view;
	}

	@Override
	public void onClick(View v) {
		// A selection end of 0 or -1 counts as the end of the text, so with the cursor at the
		// start, "123" still becomes "12".
		int end = address.getSelectionEnd() > 0 ? address.getSelectionEnd() : address.length();
		if (end > 0) {
			// Only one character goes, even when a range is selected.
			address.getEditableText().delete(end - 1, end);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		address.getEditableText().clear();
		// Returning true consumes the long press, so no click follows it.
		return true;
	}
}
