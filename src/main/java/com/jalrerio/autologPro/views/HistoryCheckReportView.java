package com.jalrerio.autologPro.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Container of a stored history check shown in the garage. Its children are declared in the activity layout.
 */
public class HistoryCheckReportView extends LinearLayout {

	/**
	 * The layout inflater calls this two-argument constructor for views declared in XML.
	 */
	public HistoryCheckReportView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
