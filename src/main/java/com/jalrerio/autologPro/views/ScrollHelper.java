package com.jalrerio.autologPro.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Sizes a ListView that sits inside a ScrollView to the height of all its rows.
 */
public class ScrollHelper {

	/**
	 * Sets the list's height to the sum of its rows and dividers plus offset (extra room for rows
	 * that wrap to more lines than measured).
	 */
	public static void getListViewSize(ListView listView, int offset) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null)
			return;

		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			// The spec value 0 means UNSPECIFIED with no width limit, so text measures on one
			// line. That is why callers add offset.
			item.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
			totalHeight += item.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// n rows have n - 1 dividers, and an empty list gets offset alone. Example: 3 rows of 50
		// px, a 2 px divider and offset 10 give 150 + 4 + 10 = 164.
		params.height = totalHeight + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1) + offset;
		listView.setLayoutParams(params);
		listView.requestLayout();
	}
}
