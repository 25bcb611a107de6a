/*
 * Shows a list of report entries for one vehicle, passed in by the launching screen as a JSON
 * array string along with a title, registration, make, model and badge image. The
 * isFromHealthCheck flag picks one of two layouts and decides what back navigation does. The
 * parsed entries go to ReportListArrayAdapter, and ScrollHelper sizes the list using an offset
 * taken from the system font scale. Tapping an entry that carries "additional_info" opens a dialog
 * with its name and that text. Back, from the button or the system key, opens MyGarageActivity
 * with a slide animation when the screen came from a health check; otherwise it only closes this
 * screen.
 */
package com.jalrerio.autologPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrerio.autologPro.views.ReportListArrayAdapter;
import com.jalrerio.autologPro.views.ScrollHelper;
import com.jalrerio.autologPro.views.TopBarView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportListActivity extends Activity{

	private ImageView btnBack;
	private boolean isFaultCode = false;
	private boolean isFromHealthCheck = true;
	private TextView mCarDetail;
	private TextView mCarReg;
	private TextView mReportName;
	private ImageView mCarBadge;
	protected String jsonStringlist = "";
	protected JSONObject[] listItems;
	protected String listTitle;
	protected String regNo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// An absent extra counts as coming from a health check, which selects the health-check
		// layout and back behaviour.
		isFromHealthCheck = intent.getBooleanExtra("isFromHealthCheck", true);
		jsonStringlist = intent.getStringExtra("list");
		listTitle = intent.getStringExtra("list_title");
		regNo = intent.getStringExtra("regNo");
		isFaultCode = intent.getBooleanExtra("isFaultCode", false);

		if(isFromHealthCheck)
			setContentView(R.layout.activity_diag_list_from_hc);
		else
			setContentView(R.layout.activity_diag_list_from_mygarage);
		mCarBadge = (ImageView) findViewById(R.id.reportListCarBadge);
		mCarDetail = (TextView) findViewById(R.id.reportListVehicleDetails);
		mCarReg = (TextView) findViewById(R.id.reportListCarReg);
		mReportName = (TextView) findViewById(R.id.reportListName);
		
		mCarDetail.setText("Vehicle details");
		mCarReg.setText(regNo + "\n" + intent.getStringExtra("make") + "\n" + intent.getStringExtra("model"));
		mReportName.setText(listTitle);
		// Falls back to R.raw.bmw when the launcher passes no badge resource.
		mCarBadge.setImageResource(intent.getIntExtra("carBedge", R.raw.bmw));
		// The info panel is only shown for fault-code lists; the layout is expected to leave it
		// hidden otherwise.
		if(isFaultCode){
			LinearLayout infoText = (LinearLayout)findViewById(R.id.infoText);
			infoText.setVisibility(View.VISIBLE);
		}
		btnBack = (ImageView) findViewById(R.id.btnBack);	
		btnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(isFromHealthCheck){
					Intent i = new Intent(ReportListActivity.this, MyGarageActivity.class);
					startActivity(i);
					// Runs right after startActivity so the slide applies to this transition;
					// finish then removes this screen from the back stack.
					doPageTransitionAnimationRighttoLeft();
					finish();
				}else{
					finish();
				}
			}
		});
		TopBarView topBarView = (TopBarView) findViewById(R.id.topbar);
		topBarView.setTitleText(listTitle);
		try {
			// Each element is expected to be an object with at least "name", and optionally
			// "additional_info".
			JSONArray jsonListArray = new JSONArray(jsonStringlist);
			listItems = convertJsonArray(jsonListArray);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		// The offset depends on the user's font scale, so larger text gets more list height.
		int offset = getFontSize();	
		ListView faultList = (ListView) findViewById(R.id.faultList);
		faultList.setAdapter(new ReportListArrayAdapter(this, listItems));
		ScrollHelper.getListViewSize(faultList,offset);
		faultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Entries without "additional_info" do nothing when tapped.
				if(listItems[position].has("additional_info")){

					AlertDialog.Builder builder = new AlertDialog.Builder(
							ReportListActivity.this);

					try {
						builder.setTitle(listItems[position].getString("name"))
						.setMessage(listItems[position].getString("additional_info"))
						.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
							}
						});
					} catch (JSONException e) {
						e.printStackTrace();
					}
					AlertDialog alertDialog = builder.create();
					// Back presses and outside touches do not close the dialog; only the OK button
					// dismisses it.
					alertDialog.setCancelable(false);
					alertDialog.show();

				}	
			}

		});

	}
	private JSONObject[] convertJsonArray(JSONArray array) {

		// Any element that is not a JSON object leaves a null in its slot instead of stopping the
		// conversion.
		JSONObject[] jsonObjects = new JSONObject[array.length()];
		for(int i=0; i<array.length(); i++) {
			try {
				jsonObjects[i] = array.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonObjects;
	}
	/**
	 * Maps the system font scale to one of three height offsets, for example a scale of 1.15
	 * compares greater than 1.0 and gives 1300.
	 */
	private int getFontSize() {
		float scale = 0f;
		float normal = 1.0f;
		int offset = 0;
		try {
			scale = Settings.System.getFloat(getContentResolver(), Settings.System.FONT_SCALE);
		} catch (Settings.SettingNotFoundException e) {
			// scale stays 0 when the setting is missing
		}
		// The match must be exact: only a scale of exactly 1.0 yields 900, and a missing setting
		// (scale 0) yields 500.
		int range = Float.compare(scale,normal);
		if(range < 0)
		{
			offset = 500;
		}
		else if(range == 0 )
		{
			offset = 900;
		}
		else if(range > 0)
		{
			offset = 1300;
		}
		return offset;
	}



	public void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onBackPressed() {
		// The default handling already finishes this activity, and MyGarageActivity is then
		// started on top for the health-check path.
		super.onBackPressed();
		if(isFromHealthCheck){
			Intent i = new Intent(this, MyGarageActivity.class);
			startActivity(i);
			doPageTransitionAnimationRighttoLeft();
			finish();
		}else{
			finish();
		}
	}

	/**
	 * The slide animation is applied only in the 0° and 180° rotations, so other rotations keep
	 * the default transition.
	 */
	private void doPageTransitionAnimationRighttoLeft() {
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display.getRotation() == Surface.ROTATION_0
				|| display.getRotation() == Surface.ROTATION_180) {
			overridePendingTransition(R.anim.slide_in_right,R.anim.slide_out_left);

		}
	}


}
