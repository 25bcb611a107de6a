/*
 * A compound view that inflates a fault report layout into itself and sets its title from the
 * faultViewTitle XML attribute.
 */
package com.jalrerio.autologPro.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrerio.autologPro.R;

public class HealthCheckFaultView extends LinearLayout{
	
	private String titleText;
	
	private TextView title;

	public HealthCheckFaultView(Context context, AttributeSet attrs) {
		super(context, attrs);
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.HealthCheckFaultView, 0, 0);
        titleText = attributes.getString(R.styleable.HealthCheckFaultView_faultViewTitle);
        // recycle returns the TypedArray to the framework, so it must follow the last read from
        // it.
        attributes.recycle();
        
        LayoutInflater inflator = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflator.inflate(R.layout.view_autolog_health_check_report_faults, this, true);
        
        // Because inflate attaches to this view, the layout's root becomes child 0, and the title
        // is that root's first child.
        LinearLayout container = (LinearLayout)this.getChildAt(0);	    
        title = (TextView)container.getChildAt(0); 
        // Without the attribute, the title keeps the text and visibility it has in the layout.
        if (titleText != null) {
        	title.setText(titleText);
        	title.setVisibility(View.VISIBLE);
        }
        
	}
	
}
