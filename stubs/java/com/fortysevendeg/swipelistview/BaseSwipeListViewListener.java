/* Stand-in for the SwipeListView library (not served): the row events the list reports. */
package com.fortysevendeg.swipelistview;

public class BaseSwipeListViewListener {
	public void onClickFrontView(int position) {
	}

	public void onClickBackView(int position) {
	}

	public void onDismiss(int[] reverseSortedPositions) {
	}
}
