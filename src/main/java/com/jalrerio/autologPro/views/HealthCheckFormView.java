package com.jalrerio.autologPro.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Container of the health check registration form. Its children are declared in the activity layout.
 */
public class HealthCheckFormView extends LinearLayout {

	/**
	 * The layout inflater calls this two-argument constructor for views declared in XML.
	 */
	public HealthCheckFormView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
