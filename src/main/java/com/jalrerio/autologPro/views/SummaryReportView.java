package com.jalrerio.autologPro.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Container of the summary report shown in the garage. Its children are declared in the activity layout.
 */
public class SummaryReportView extends LinearLayout {

	public SummaryReportView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
