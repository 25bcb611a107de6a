package com.jalrerio.autologPro.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Container of health check step 3 (the live test). Its children are declared in the activity layout.
 */
public class HealthCheckStep3View extends LinearLayout {

	/**
	 * The layout inflater calls this two-argument constructor for views declared in XML.
	 */
	public HealthCheckStep3View(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
