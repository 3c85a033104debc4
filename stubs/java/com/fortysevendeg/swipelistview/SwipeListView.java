/*
 * Stand-in for the SwipeListView library (not served): a ListView whose row tap reports
 * onClickFrontView(position) and a tap on the row's back view (the layout's swipeBackView id)
 * onClickBackView(position). The swipe settings are kept; rows are not animated.
 */
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class SwipeListView extends ListView {
	private BaseSwipeListViewListener listener;
	private int backViewId;
	int swipeMode, swipeActionLeft, swipeActionRight;
	float offsetLeft;
	long animationTime;
	boolean openOnLongPress = true;

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only swipeBackView is read, matched by name in any namespace; the other swipe attributes
		// set in a layout, such as mode and offsets, are ignored, while SwipeListView itself
		// applies them.
		for (int i = 0; i < attrs.getAttributeCount(); i++) {
			if ("swipeBackView".equals(attrs.getAttributeName(i))) {
				backViewId = attrs.getAttributeResourceValue(i, 0);
			}
		}
		setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (listener != null) {
					listener.onClickFrontView(position);
				}
			}
		});
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		for (int i = 0; i < getChildCount(); i++) {
			View back = backViewId != 0 ? getChildAt(i).findViewById(backViewId) : null;
			if (back != null) {
				final int position = getFirstVisiblePosition() + i;
				back.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onClickBackView(position);
						}
					}
				});
			}
		}
	}

	public void setSwipeListViewListener(BaseSwipeListViewListener listener) {
		this.listener = listener;
	}

	public void setSwipeMode(int swipeMode) {
		this.swipeMode = swipeMode;
	}

	public void setSwipeActionLeft(int action) {
		swipeActionLeft = action;
	}

	public void setSwipeActionRight(int action) {
		swipeActionRight = action;
	}

	public void setOffsetLeft(float offsetLeft) {
		this.offsetLeft = offsetLeft;
	}

	public void setAnimationTime(long animationTime) {
		this.animationTime = animationTime;
	}

	public void setSwipeOpenOnLongPress(boolean openOnLongPress) {
		this.openOnLongPress = openOnLongPress;
	}

	/** Rows never slide open here, so there is nothing to close. */
	public void closeOpenedItems() {
	}
}
