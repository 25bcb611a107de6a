package com.jalrerio.autologPro.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Container of the vehicle report shown in the garage. Its children are declared in the activity layout.
 */
public class VehicleCheckReportView extends LinearLayout {

	public VehicleCheckReportView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
