package com.jalrerio.autologPro.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Container of the history check form (registration, year, make, model and variant). Its children are declared in the activity layout.
 */
public class HpiCheckFormView extends LinearLayout {

	/**
	 * The layout inflater calls this two-argument constructor for views declared in XML.
	 */
	public HpiCheckFormView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
