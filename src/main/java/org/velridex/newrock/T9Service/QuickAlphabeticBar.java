/*
 * A tall text view that shows the jump letters one per line. A touch is mapped from its Y position
 * to a letter, and the list is scrolled to that letter's first contact. It works only once
 * setListView has given it a list backed by ContactHomeAdapter.
 */
package org.velridex.newrock.T9Service;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

/** A side bar of the letters A to Z and #: touching a letter moves the list to its contacts. */
public class QuickAlphabeticBar extends TextView {
	private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#";
	private ListView list;
	private int height;

	public QuickAlphabeticBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(Activity activity) {
		// Replacing "" puts a newline between every letter and at both ends, and trim then drops
		// the two ends.
		setText(LETTERS.replace("", "\n").trim());
	}

	public void setListView(ListView list) {
		this.list = list;
	}

	public void setBarHeight(int height) {
		this.height = height;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A height from setBarHeight takes priority over the measured height.
		int h = height > 0 ? height : getHeight();
		// Without a list, a height or the right adapter, the touch gets normal TextView handling.
		if (list == null || h == 0 || !(list.getAdapter() instanceof ContactHomeAdapter)) {
			return super.onTouchEvent(event);
		}
		// For h 540 and y 100, 100 * 27 / 540 = 5, which gives 'F'. Clamping maps touches above or
		// below the bar to A or #.
		int index = Math.max(0, Math.min(LETTERS.length() - 1, (int) (event.getY() * LETTERS.length() / h)));
		int position = ((ContactHomeAdapter) list.getAdapter()).getPositionForLetter(String.valueOf(LETTERS.charAt(index)));
		// A letter with no contacts leaves the list where it is.
		if (position >= 0) {
			list.setSelection(position);
		}
		// Every touch is consumed once the bar is wired up, so moves keep arriving.
		return true;
	}
}
