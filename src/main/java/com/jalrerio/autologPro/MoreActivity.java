/*
 * Navigation screen that shows Constants.VERSION and links to the history, garage and health
 * screens. Each jump starts the target, slides left to right in portrait and finishes this
 * activity, so it is replaced rather than stacked. Both the header back arrow and the hardware
 * back key open MyGarageActivity instead of returning to the previous screen.
 */
package com.jalrerio.autologPro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrerio.autologPro.utils.Constants;

public class MoreActivity extends Activity {
	private ImageView btnBack;
	private TextView txtVersion;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        
		super.onCreate(savedInstanceState);
        
		setContentView(R.layout.activity_more);
		
		ImageView btnHistory = (ImageView)findViewById(R.id.btnHistory);
		ImageView btnHealth = (ImageView)findViewById(R.id.btnHealth);
		ImageView btnGarage = (ImageView)findViewById(R.id.btnGarage);
		
		txtVersion = (TextView)findViewById(R.id.txtversion);
		
		txtVersion.setText(Constants.VERSION);
		
		
		btnBack = (ImageView) findViewById(R.id.btnBack);
		
		btnHistory.setOnClickListener(new View.OnClickListener() {
			
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(MoreActivity.this, HistoryCheckActivity.class);
           	    startActivity(i);
           	    doPageTransitionAnimationLefttoRight();
           	    finish();
			}
		});
		
		btnGarage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent i = new Intent(MoreActivity.this, MyGarageActivity.class);
           	    startActivity(i);
           	    doPageTransitionAnimationLefttoRight();
           	    finish();
				
			}
		});
		
		btnHealth.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent i = new Intent(MoreActivity.this, HealthCheckActivity.class);
	                startActivity(i);
	                doPageTransitionAnimationLefttoRight();
	                finish();
			}
		});
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			
			@Override
			public void onClick(View v) {
				
				Intent i = new Intent(MoreActivity.this, MyGarageActivity.class);
	     	    startActivity(i);
	     	    doPageTransitionAnimationLefttoRight();
	     		finish();
			}
		});
	}
	
	/**
	 * Overridden so back never returns to the screen below; it opens the garage and closes this
	 * one.
	 */
	@Override
	public void onBackPressed() {
		Intent i = new Intent(MoreActivity.this, MyGarageActivity.class);
   	    startActivity(i);
   	    doPageTransitionAnimationLefttoRight();
   	    finish();
	}
	
	
//	This method sets the On-Click event Button webview . 
	public void btnOpenWebView(View view) {
  	  	  // Public with a single View parameter, the signature a layout onClick attribute needs.
  	  	  // The view must be a Button whose tag holds the page address. A null tag throws
  	  	  // NullPointerException and a non-Button view throws ClassCastException.
  	  	  Button button = (Button) view;
  	    
  	      Intent intent = new Intent(this, WebViewActivity.class);
  	  	  intent.putExtra(WebViewActivity.URL_INTENT_ID, view.getTag().toString());
  	  	  intent.putExtra(WebViewActivity.TITLE_INTENT_ID, button.getText());
  	  	  startActivity(intent);
  	}
	
	
	/**
	 * Counterpart of the right-to-left slide used elsewhere. It is applied only at rotation 0 or
	 * 180, and only takes effect right after startActivity or finish.
	 */
	private void doPageTransitionAnimationLefttoRight() {
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// to check for the rotation to determine which type of animation to do.
		if(display.getRotation() == Surface.ROTATION_0 || display.getRotation() == Surface.ROTATION_180) {
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}
	

}
