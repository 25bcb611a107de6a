package com.jalrerio.autologPro.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Container of one garage car and its report buttons. Its children are declared in the activity layout.
 */
public class GarageItemView extends LinearLayout {

	/**
	 * The layout inflater calls this two-argument constructor for views declared in XML.
	 */
	public GarageItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
