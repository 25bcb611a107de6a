/*
 * A LinearLayout that inflates the top bar layout into itself and reads an optional topBarTitle
 * attribute. It reaches the back button, logo and title by position, as the first, second and
 * third children of the header inside the inflated root, so reordering that layout breaks these
 * casts. A title from the attribute or from setTitleText replaces the logo, and
 * setBackButtonListener replaces the default click handler.
 */
package com.jalrerio.autologPro.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalrerio.autologPro.R;

public class TopBarView extends LinearLayout {

	private TextView title;

	private ImageView btnBack;

	private String titleText = null;

	public TopBarView(Context context) {
		this(context, null);
	}

	public TopBarView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// With null attrs from the one-argument constructor, getString returns null and the logo
		// stays visible.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TopBarView, 0, 0);

		titleText = a.getString(R.styleable.TopBarView_topBarTitle);

		// The TypedArray is recycled once the title is read and must not be used after this.
		a.recycle();

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot set to true makes the inflated root this view's first child, which
		// getChildAt(0) relies on.
		inflater.inflate(R.layout.view_autolog_top_bar, this, true);
		
		LinearLayout rootLayout = (LinearLayout) getChildAt(0);
		LinearLayout headerLayout = (LinearLayout) rootLayout.getChildAt(0);

		btnBack = (ImageView)headerLayout.getChildAt(0);
		title = (TextView)headerLayout.getChildAt(2);
		
		// Installing a do-nothing listener makes the back button clickable until a caller supplies
		// its own.
		setBackButtonListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
			}
		});
		
		// With a title attribute the text replaces the logo; without one the logo stays until
		// setTitleText is called.
		if (titleText != null) {
			
			title.setText(titleText);
			title.setVisibility(View.VISIBLE);
			
			ImageView logo = (ImageView) headerLayout.getChildAt(1);
			logo.setVisibility(View.GONE);
			
		}
	}


	/**
	 * Shows the text in place of the logo, as the title attribute does.
	 */
	public void setTitleText(String titleString) {
		
		this.titleText = titleString;
		
		title.setText(titleText);
		title.setVisibility(View.VISIBLE);
		((LinearLayout) title.getParent()).getChildAt(1).setVisibility(View.GONE);
	}

	public void setBackButtonListener(OnClickListener listener) {
		
		btnBack.setOnClickListener(listener);
	}
}
