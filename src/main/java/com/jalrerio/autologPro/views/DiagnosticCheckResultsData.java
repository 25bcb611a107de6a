/*
 * Fills a summary screen's views from one stored check record plus the history check stored for
 * its registration. setData keeps the record, looks up the history data through GarageManager by
 * "regNumber", and keeps the diagnostic test list as a JSON string. load must come after setData
 * and after the two listener setters: it finds each view in the activity and writes values into
 * it. The report and fault code views get whichever listeners are set when load runs.
 */
package com.jalrerio.autologPro.views;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrerio.autologPro.R;
import com.jalrerio.autologPro.db.GarageManager;
import com.jalrerio.autologPro.utils.HistoryCheckData;
import com.jalrerio.autologPro.utils.HistoryCheckFields;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DiagnosticCheckResultsData {

	protected Activity activity;
	protected JSONObject data;
	protected JSONObject mHistoryData;
	/**
	 * The diagnostic_tests array is saved as text in setData and parsed again in load. It stays
	 * empty if setData fails before reaching it.
	 */
	protected String jsonStringlist = "";
	protected JSONObject[] listItems;
	HistoryCheckData mHistoryCheckData;
	private GarageManager garage;
	protected View.OnClickListener mSumClickListener;
	protected View.OnClickListener faultCodeClickListener;

	public DiagnosticCheckResultsData(Activity activity) {
		this.activity = activity;
		garage=new GarageManager(this.activity );
    }

	public void setSumClickListener(View.OnClickListener mSumClickListener) {
		this.mSumClickListener = mSumClickListener;
	}
	public void setFaultCodeClickListener(View.OnClickListener faultCodeClickListener) {
		this.faultCodeClickListener = faultCodeClickListener;
	}

	public void setData(JSONObject data) {

		this.data = data;
		try {
			String mRegNum = data.getString("regNumber");
			// The history check record stored for this registration. It supplies the badge, and
			// through HistoryCheckData the price, MPG, insurance band and tax.
			mHistoryData = garage.getHpiCheck(mRegNum);
			mHistoryCheckData = new HistoryCheckData(mHistoryData);
			jsonStringlist =  data.getJSONArray("diagnostic_tests").toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void load() {
		ImageView carBadge = (ImageView) activity
				.findViewById(R.id.sumCarBadge);
		TextView carDetails = (TextView) activity
				.findViewById(R.id.sumCarDetails);
		ImageView financeResult = (ImageView) activity
				.findViewById(R.id.financeCheckResult);
		ImageView scrapResult = (ImageView) activity
				.findViewById(R.id.scrapCheckResult);
		ImageView stolenResult = (ImageView) activity
				.findViewById(R.id.stolenCheckResult);
		ImageView insuranceResult = (ImageView) activity
				.findViewById(R.id.insuranceCheckResult);
		TextView retailValue = (TextView) activity
				.findViewById(R.id.SumretailValueResult);
		TextView mpgValue = (TextView) activity
				.findViewById(R.id.SummpgResult);
		TextView insuranceGroupValue = (TextView) activity
				.findViewById(R.id.SuminsuranceGroupResult);
		TextView taxValue = (TextView) activity
				.findViewById(R.id.SumroadTaxResult);

		ImageView diagnosticResult = (ImageView) activity
				.findViewById(R.id.sumCheckReportResult);

		TextView faultCodeValue = (TextView) activity
				.findViewById(R.id.faultCodesResult_01);
		TextView milCodeValue = (TextView) activity
				.findViewById(R.id.milCodesResult_01);

		// A JSONException here, such as a missing "regNumber" key, ends the method: views filled
		// before it keep their new values and the rest stay unchanged.
		try {

			if (mHistoryData.has("badge_img_file")){
				// badge_img_file holds a drawable resource id, so the badge changes only when the
				// record has one.
				carBadge.setImageResource(mHistoryData.getInt("badge_img_file"));
			}

			carDetails.setText(data.getString("regNumber") + "\n"
					+ data.getString(HistoryCheckFields.MAKE) + "\n"
					+ data.getString(HistoryCheckFields.MODEL));
			
			// The four history check icons are set to a tick whatever the data holds.
			financeResult.setImageResource(R.drawable.tick_32x32);
			scrapResult.setImageResource(R.drawable.tick_32x32);
			stolenResult.setImageResource(R.drawable.tick_32x32);
			insuranceResult.setImageResource(R.drawable.tick_32x32);
			
			diagnosticResult.setOnClickListener(mSumClickListener);
			retailValue.setText("£"+mHistoryCheckData.getRetailPriceValue());
			mpgValue.setText(mHistoryCheckData.getCombined_mpg()+" MPG");
			insuranceGroupValue.setText(mHistoryCheckData.getBand());
			taxValue.setText("£"+mHistoryCheckData.getRate_12_month());
			faultCodeValue.setText(data.getString("faultcodesnum"));
			// The count text is parsed so the fault code view is clickable only when there are
			// faults: "3" attaches the listener and "0" leaves none.
			int faultCodeCount = Integer.parseInt(data.getString("faultcodesnum"));
			if(faultCodeCount >0){
				faultCodeValue.setOnClickListener(faultCodeClickListener);
			}
			String value="";

			// This has its own try, so an unreadable test list leaves only the MIL view unchanged.
			try {
				JSONArray jsonListArray = new JSONArray(jsonStringlist);
				value = getNamefromJsonArray(jsonListArray);
				milCodeValue.setText(value);
			}catch (JSONException e1) {
				e1.printStackTrace();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the first comma-separated part of the "outcome" of the last element named "MIL
	 * Light", or "" when there is none. An element that fails to read is skipped and the scan goes
	 * on. For [{"name":"Battery"},{"name":"MIL Light","outcome":"OFF,0"}] it returns "OFF".
	 */
	private String getNamefromJsonArray(JSONArray array) {
		JSONObject jsonObject = new JSONObject();
		String value = "";
		for (int i = 0; i < array.length(); i++) {
			try {
				jsonObject = array.getJSONObject(i);
				if (jsonObject.getString("name")!= null) {
					if(jsonObject.getString("name").equals("MIL Light")){
						String outcomeParts[] = null;
						outcomeParts = jsonObject.getString("outcome").split(",");
						value = outcomeParts[0];
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return value;
	}
}
