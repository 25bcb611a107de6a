package com.jalrerio.autologPro.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Container of health check step 1. Its children are declared in the activity layout.
 */
public class HealthCheckStep1View extends LinearLayout {

	/**
	 * The layout inflater calls this two-argument constructor for views declared in XML.
	 */
	public HealthCheckStep1View(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
