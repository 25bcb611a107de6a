/*
 * Collects account details, stores them on the User singleton and hands them to UserRegistration
 * along with an intent for HistoryCheckActivity. A checkbox switches between signing in with
 * username and password and registering, which also needs email and dongle. onAlreadyRegistered
 * hides or shows those two fields and sets the flag that onBtnSubmit reads. A text link opens a
 * WebViewActivity page about buying the dongle.
 */
package com.jalrerio.autologPro;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrerio.autologPro.utils.User;
import com.jalrerio.autologPro.ws.IsServerAlive;
import com.jalrerio.autologPro.ws.UserRegistration;

public class RegisterActivity extends BaseActivity {
	private ImageView btnBack;
	/**
	 * False until the checkbox is ticked; selects which fields onBtnSubmit requires.
	 */
	private boolean alreadyRegistered = false;
	private User user;
	private TextView buyAutolog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        
		super.onCreate(savedInstanceState);
        
		setContentView(R.layout.activity_register);
		
		buyAutolog = (TextView) findViewById(R.id.buyAutolog);
		
		buyAutolog.setOnClickListener(new View.OnClickListener() {
			
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent( RegisterActivity.this, WebViewActivity.class);
	    	  	  
				intent.putExtra(WebViewActivity.URL_INTENT_ID, "http://www.dongle-shop.example/BuyingDongle.aspx");
	    	  	intent.putExtra(WebViewActivity.TITLE_INTENT_ID, getString(R.string.buying_autolog_dongle));
	    	  	startActivity(intent);
			}
		});

		btnBack = (ImageView) findViewById(R.id.btnBack);

		btnBack.setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {

				finish();

			}
		});

		user = User.getInstance(this);
	}
	
	/**
	 * Hidden fields keep any text typed earlier, but the sign-in path in onBtnSubmit never reads
	 * them.
	 */
	public void onAlreadyRegistered(View view) {
		CheckBox 	checkBox = (CheckBox) view;
		EditText   emailText = (EditText) findViewById(R.id.registerEmail);
		EditText  dongleText = (EditText) findViewById(R.id.registerDongle);
		TextView  registerText = (TextView) findViewById(R.id.registerTextLine);
		
		if (checkBox.isChecked()) {
			dongleText.setVisibility(View.GONE);
			emailText.setVisibility(View.GONE);
			registerText.setText(getString(R.string.sign_in));
			alreadyRegistered = true;
		} else {
			dongleText.setVisibility(View.VISIBLE);
			emailText.setVisibility(View.VISIBLE);
			registerText.setText(getString(R.string.please_register));
			alreadyRegistered = false;
		}
		
	}
	
	@SuppressLint("CommitPrefEdits")
	public void onBtnSubmit(View view) {
		
		// The server check starts on every submit, before and regardless of validation, and its
		// outcome is not awaited here.
		IsServerAlive isServerAlive = new IsServerAlive(RegisterActivity.this);
		isServerAlive.execute();
		
		EditText usernameText = (EditText) findViewById(R.id.registerUsername);
		EditText passwordText = (EditText) findViewById(R.id.registerPassword);
		EditText emailText = (EditText) findViewById(R.id.registerEmail);
		EditText dongleText = (EditText) findViewById(R.id.registerDongle);
				
		String username = usernameText.getText().toString().trim();
		String password = passwordText.getText().toString().trim();
		String email = emailText.getText().toString().trim();
		// All spaces are removed from the dongle code, so 'AB 12 CD' becomes 'AB12CD'; the other
		// fields are only trimmed.
		String dongle = dongleText.getText().toString().trim().replace(" ", "");
		
		// Sign-in needs only username and password. Email and dongle on User are left untouched,
		// so any earlier values stay.
		if (alreadyRegistered && username.length() > 0 && password.length() > 0) {
			
			user.setIsRegistered(true);
			user.setUsername(username);
			user.setPassword(password);
			
			Intent intent = new Intent(this,HistoryCheckActivity.class);
				
			UserRegistration userReg = new UserRegistration(this, user); 
			userReg.setIntent(intent);
		
			userReg.execute();

			
		} else if (username.length() > 0 && password.length() > 0
				&& email.length() > 0 && dongle.length() > 0) {
			
			// Reached only with the box unticked, because with it ticked any input passing this
			// test already passed the first; all four fields must be non-empty.
			Intent intent = new Intent(this,HistoryCheckActivity.class);
			
			user.setIsRegistered(false);
			user.setUsername(username);
			user.setPassword(password);
			user.setEmail(email);
			user.setDongle(dongle);
			
			UserRegistration userReg = new UserRegistration(this, user); 
			userReg.setIntent(intent);
		
			userReg.execute();

		} else {
			
			// Any missing field ends here with a toast and no registration request, though the
			// server check above has still been started.
			Toast.makeText(this, getString(R.string.please_register_details), Toast.LENGTH_LONG).show();
		}
			
	}

}
