/*
 * Runs a vehicle lookup off the UI thread and shows the outcome on the calling activity. The
 * constructor shows a non-cancelable progress dialog. doInBackground normalises a comma-separated
 * vehicle description and hands it to doCheck, which posts the query, refreshes the user's credit
 * counts, parses the XML reply into JSON and, on success, merges the history, mileage and
 * valuation parts into the vehicle record held by GarageManager. onPostExecute dismisses the
 * dialog and then shows either an error dialog or the results view in place of the form. regNumber
 * is shared state: doCheck sets it before combineHistoryReports uses it to fetch the stored
 * record.
 */
package com.jalrerio.autologPro.ws;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalrerio.autologPro.HealthCheckActivity;
import com.jalrerio.autologPro.R;
import com.jalrerio.autologPro.db.AutologContract;
import com.jalrerio.autologPro.db.GarageManager;
import com.jalrerio.autologPro.utils.Constants;
import com.jalrerio.autologPro.utils.HistoryCheckFields;
import com.jalrerio.autologPro.utils.User;
import com.jalrerio.autologPro.utils.XmlToJSONParser;
import com.jalrerio.autologPro.views.DialogUtility;
import com.jalrerio.autologPro.views.HpiCheckFormView;
import com.jalrerio.autologPro.views.HpiCheckResultsData;
import com.jalrerio.autologPro.views.HpiCheckResultsView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The result is a JSONObject that either carries an "error" flag with an "errorMsg" text or holds
 * the merged vehicle record.
 */
public class VehicleCheck extends AsyncTask<String, Void, JSONObject>{
	
	private static final String TAG = "VEH_CHECK";
	
	/**
	 * Holds the registration with real spaces once doCheck has run; combineHistoryReports reads it
	 * to look up the stored record, so doCheck must set it first.
	 */
	protected String regNumber;
	protected String imageBadgeFile;
	protected String username, password;
	protected Activity activity = null;
	/**
	 * Created and shown in the constructor and dismissed in onPostExecute, so it stays on screen
	 * for the whole request.
	 */
	protected ProgressDialog progress;
	protected User user;
	protected GarageManager garage;
	
	/**
	 * Must be called on the UI thread, because it builds and shows a dialog; the dialog appears as
	 * soon as the task is constructed, before execute is called.
	 */
	public VehicleCheck(Activity activity){
		this.activity = activity;
		garage = new GarageManager(activity);
		user = User.getInstance(activity);
		this.progress = new ProgressDialog(this.activity);

		progress.setMessage("Getting confirmed vehicle data. Please wait...");
		progress.setCanceledOnTouchOutside(false);
		// Not cancelable by back press or outside touch, so the only way it goes away is
		// onPostExecute.
		progress.setCancelable(false);
		progress.show();
	}

	@Override
	protected JSONObject doInBackground(String... params) {
		JSONObject hpiResult = new JSONObject();
		//normalise the input: trim, upper case and encode spaces
		if(!params[0].isEmpty()){
			 params[0] = params[0].trim().toUpperCase(Locale.UK).replaceAll(" ", "%20");
		}

		username = User.getInstance(activity).getUsername();
		password = User.getInstance(activity).getPassword();
		// params[0] must hold at least nine comma-separated fields in the order year, brand,
		// model, trim, fuel type, fuel delivery, transmission, body style, registration; with
		// fewer, the indexing below throws ArrayIndexOutOfBoundsException.
		String[] separated = params[0].split(",");
		separated[1] = separated[1].replaceAll(" ", "%20");
		separated[2] = separated[2].replaceAll(" ", "%20");
		separated[3] = separated[3].replaceAll(" ", "%20");
		regNumber = separated[8];
		String goq = Constants.HEALTH_BASE_URL+"goq?goq=goq&"+"u="+username+"&p="+password+"&year="+separated[0]+"&brand="+separated[1]+"&model="+separated[2]+"&trim="+separated[3]+"&fuel_type="+separated[4]+
				"&fuel_delivery="+separated[5]+"&trans="+separated[6]+"&body_style="+separated[7]+"&vrm="+separated[8];
		// Despite the name, this passes the whole normalised comma-separated string, not only the
		// registration; doCheck splits it again and resets regNumber to the ninth field.
		regNumber = params[0].trim().toUpperCase(Locale.UK).replaceAll(" ", "");
		return doCheck(regNumber);
	}
	
	@Override
	protected void onPostExecute(JSONObject hpiResult){
		// The dialog is cleared before any branch so it never stays over an error message or the
		// results.
		this.progress.hide();
		this.progress.dismiss();
		// Three outcomes: a null result, a result flagged with "error" that only raises a message
		// dialog, and a normal result that replaces the form with the results view.
		if(hpiResult==null)
		{
			HpiCheckFormView form = (HpiCheckFormView)this.activity.findViewById(R.id.hpiCheckForm);
			HpiCheckResultsView results = (HpiCheckResultsView)this.activity.findViewById(R.id.hpiCheckResults);
			
			HpiCheckResultsData resultsData = new HpiCheckResultsData(this.activity);
			resultsData.setData(hpiResult);
			
			try {
				resultsData.load();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			form.setVisibility(View.GONE);
			results.setVisibility(View.VISIBLE);
			int mCredit = User.getInstance(activity).getCreditsAvailable();
			TextView tvCredits = (TextView)activity.findViewById(R.id.txtCredits);
			tvCredits.setText("You currently have "+ Integer.toString(mCredit) +" credits available.");
			
			Button btnHealthCheck = (Button) activity.findViewById(R.id.btnGotoHealthCheck);
			btnHealthCheck.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The view's context is the hosting activity, so it is cast back to start the
					// next screen.
					Activity activity = (Activity) v.getContext();
					Intent i = new Intent(activity, HealthCheckActivity.class);
					activity.startActivity(i);
					// Finishing the current activity removes it from the back stack, so back from
					// the health check does not return here.
					activity.finish();
				}
			});
		}
		else if(hpiResult.has("error"))
		{
			// errorMsg is the text doCheck chose, either the server's own failure message or one
			// of its fixed messages.
			new DialogUtility().displayDialog(activity, "Application Message", hpiResult.optString("errorMsg"));
		}
		else
		{
			HpiCheckFormView form = (HpiCheckFormView)this.activity.findViewById(R.id.hpiCheckForm);
			HpiCheckResultsView results = (HpiCheckResultsView)this.activity.findViewById(R.id.hpiCheckResults);
	  	
	  		HpiCheckResultsData resultsData = new HpiCheckResultsData(this.activity);
			resultsData.setData(hpiResult);
			results.postInvalidate();
			form.setVisibility(View.GONE);
			// Dropping the drawing cache and toggling INVISIBLE then VISIBLE makes the results
			// view repaint rather than show a cached image of earlier data.
			results.destroyDrawingCache();
			results.setVisibility(View.INVISIBLE);
			results.setVisibility(View.VISIBLE);
			try{
				resultsData.load();
			}catch (JSONException e) {
				e.printStackTrace();
			}
			// Credits shown here come from the values getCreditsAndStoreCredit saved during
			// doCheck.
			int mCredit = User.getInstance(activity).getCreditsAvailable();
			TextView tvCredits = (TextView)activity.findViewById(R.id.txtCredits);
			tvCredits.setText("You currently have "+ Integer.toString(mCredit) +" credits available.");
			
			Button btnHealthCheck = (Button) activity.findViewById(R.id.btnGotoHealthCheck);
			btnHealthCheck.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Activity activity = (Activity) v.getContext();
					Intent i = new Intent(activity, HealthCheckActivity.class);
					activity.startActivity(i);
					activity.finish();
				}
			});
			
		}
	}
	
	/**
	 * Makes a blocking network call, so it must not run on the UI thread. Example:
	 * "2010,ford,focus,zetec,petrol,injection,manual,hatch,ab12 cde" becomes
	 * "2010,FORD,FOCUS,ZETEC,PETROL,INJECTION,MANUAL,HATCH,AB12%20CDE", the query gets
	 * vrm=AB12%20CDE and regNumber becomes "AB12 CDE".
	 */
	public JSONObject doCheck(String query){
		JSONObject hpiResult = new JSONObject();
		JSONObject mCombinedHistoryObj = new JSONObject();
		//normalise the input: trim, upper case and encode spaces
		if(!query.isEmpty()){
			query = query.trim().toUpperCase(Locale.UK).replaceAll(" ", "%20");
		}

		username = User.getInstance(activity).getUsername();
		password = User.getInstance(activity).getPassword();
		String[] separated = query.split(",");
		separated[1] = separated[1].replaceAll(" ", "%20");
		separated[2] = separated[2].replaceAll(" ", "%20");
		separated[3] = separated[3].replaceAll(" ", "%20");
		this.regNumber = separated[8];
		// The URL keeps the %20 form of the registration, while regNumber gets the space back for
		// messages and the garage lookup.
		this.regNumber = this.regNumber.replaceAll("%20", " ");
		// Only username and password go through Uri.encode; the other fields have had just their
		// spaces escaped, so any other reserved character in them reaches the query as typed.
		String goq = Constants.HEALTH_BASE_URL+"goq?goq=goq&"+"u="+Uri.encode(username)+"&p="+Uri.encode(password)+"&year="+separated[0]+"&brand="+separated[1]+"&model="+separated[2]+"&trim="+separated[3]+"&fuel_type="+separated[4]+
				"&fuel_delivery="+separated[5]+"&trans="+separated[6]+"&body_style="+separated[7]+"&vrm="+separated[8];
		String mUrlPars = "history="+this.regNumber+"&u="+User.getInstance(activity).getUsername()+"&p="+User.getInstance(activity).getPassword();
		
		try {
			
			// The full URL string is also written as the request body; setDoOutput(true) turns the
			// request into a POST.
			String urlParameters = goq;
			URL obj = new URL(goq);
			HttpURLConnection con = (HttpURLConnection) obj.openConnection();
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			con.setRequestProperty("charset", "utf-8");
			// 30000 ms, so a server that stops sending for 30 seconds raises an IOException and
			// the connection error message below.
			con.setReadTimeout(30000);
			con.setDoOutput(true);
			DataOutputStream wr = new DataOutputStream(con.getOutputStream());
			wr.writeBytes(urlParameters);

			wr.flush();
			wr.close();
			
			BufferedReader in = new BufferedReader(
			        new InputStreamReader(con.getInputStream()));
			String inputLine;
			StringBuffer response = new StringBuffer();
	 
			while ((inputLine = in.readLine()) != null) {
				// readLine strips the line breaks, so lines are joined with no separator, and any
				// %20 in the reply is turned back into a space before parsing.
				response.append(inputLine.replaceAll("%20", " "));
			}
			in.close();
			
			// Runs after the reply is read but before it is parsed, so the stored credit counts
			// are refreshed even when the lookup then reports a failure.
			getCreditsAndStoreCredit();
			XmlToJSONParser hpiParser = new XmlToJSONParser(response.toString());
			// "failed" is listed so that a server failure message reaches the result and can be
			// detected below.
			hpiParser.setXmlFields(
					new String[] {
							"MAKE","MODEL","MODEL_VARIANT_NAME","MANUF_DATE","FUEL",
							"BODY_DESC","ENGINE_NUMBER","GEARBOX_TYPE","DOOR_COUNT",
							"MAX_SPEED_MPH","ACCELERATION_MPH","URBAN_COLD_MPG",
							"EXTRA_URBAN_MPG","COMBINED_MPG","BODY","BODY_CLASS","CO2","BHP_COUNT",
							"failed"
							}
					);
			hpiParser.parse();
			JSONObject result = hpiParser.getResult();
			
			// If "failed" is absent or equals "nodata", the message names the registration, for
			// example "Could not find vehicle for registration AB12 CDE"; any other "failed" text
			// is shown as sent.
			if(result.has("error") || result.has("failed")){
				hpiResult.put("error", true);
				hpiResult.put("errorMsg", result.optString("failed", "nodata").equals("nodata")
						? "Could not find vehicle for registration "+this.regNumber : result.getString("failed"));
				return hpiResult;
			}
			 
			hpiResult = hpiParser.getResult();
			
			hpiResult = hpiParser.getResult();
			hpiResult.put(AutologContract.VEHICLE_REG, this.regNumber);
			// The badge resource is only added when the reply contains a MAKE field.
			if(hpiResult.has("MAKE"))
			hpiResult.put(AutologContract.BADGE_IMG_FILE, getBadgeImageFile(hpiResult.getString("MAKE")));
			// On success the method returns what combineHistoryReports builds from the garage
			// record, not hpiResult itself; only fields that method copies reach the caller.
			mCombinedHistoryObj = combineHistoryReports(hpiResult);
			
		} catch (MalformedURLException e) {
			// All three exception types yield the same error object; if putting its fields itself
			// throws, execution falls through and the still-empty mCombinedHistoryObj is returned.
			try {
				hpiResult.put("error", true);
				hpiResult.put("errorMsg", "Could not connect to Autolog server. Please try again.");
				
				return hpiResult;
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} catch (IOException e) {
			try {
				hpiResult.put("error", true);
				hpiResult.put("errorMsg", "Could not connect to Autolog server. Please try again.");
				
				return hpiResult;
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} catch (JSONException e) {
			try {
				hpiResult.put("error", true);
				hpiResult.put("errorMsg", "Could not connect to Autolog server. Please try again.");
				
				return hpiResult;
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return mCombinedHistoryObj;
	}
	
	/**
	 * Normalises the make to lower case with underscores, for example "Land Rover" becomes
	 * "land_rover" and maps to R.raw.land_rover; the map is rebuilt on every call.
	 */
	protected int getBadgeImageFile(String make){
		Map<String,Integer> vehicles = new Hashtable<String,Integer>();
		String mMake = make.trim().toLowerCase(Locale.UK).replace(" ", "_");
		vehicles.put("acura", R.raw.acura);
		vehicles.put("alfa_romeo", R.raw.alfa_romeo);
		vehicles.put("aston_martin", R.raw.aston_martin);
		vehicles.put("audi", R.raw.audi);
		vehicles.put("bentley", R.raw.bentley);
		vehicles.put("bmw", R.raw.bmw);
		vehicles.put("buick", R.raw.buick);
		vehicles.put("cadillac", R.raw.cadillac);
		vehicles.put("chery", R.raw.chery);
		vehicles.put("chevrolet", R.raw.chevrolet);
		vehicles.put("chrysler", R.raw.chrysler);
		vehicles.put("citroen", R.raw.citroen);
		vehicles.put("dacia", R.raw.dacia);
		vehicles.put("daewoo", R.raw.daewoo);
		vehicles.put("daihatsu", R.raw.daihatsu);
		vehicles.put("dodge", R.raw.dodge);
		vehicles.put("dongfeng", R.raw.dongfeng);
		vehicles.put("fiat", R.raw.fiat);
		vehicles.put("ford", R.raw.ford);
		vehicles.put("gmc", R.raw.gmc);
		vehicles.put("great_wall", R.raw.great_wall);
		vehicles.put("holden", R.raw.holden);
		vehicles.put("honda", R.raw.honda);
		vehicles.put("hummer", R.raw.hummer);
		vehicles.put("hyundai", R.raw.hyundai);
		vehicles.put("infiniti", R.raw.infiniti);
		vehicles.put("isuzu", R.raw.isuzu);
		vehicles.put("iveco", R.raw.iveco);
		vehicles.put("jaguar", R.raw.jaguar);
		vehicles.put("jeep", R.raw.jeep);
		vehicles.put("kia", R.raw.kia);
		vehicles.put("lancia", R.raw.lancia);
		vehicles.put("land_rover", R.raw.land_rover);
		vehicles.put("ldv", R.raw.ldv);
		vehicles.put("lexus", R.raw.lexus);
		vehicles.put("lincoln", R.raw.lincoln);
		vehicles.put("man", R.raw.man);
		vehicles.put("maserati", R.raw.maserati);
		vehicles.put("maybach", R.raw.maybach);
		vehicles.put("mazda", R.raw.mazda);
		vehicles.put("mercedes", R.raw.mercedes);
		vehicles.put("mercury", R.raw.mercury);
		vehicles.put("mg", R.raw.mg);
		vehicles.put("mini", R.raw.mini);
		vehicles.put("mitsubishi", R.raw.mitsubishi);
		vehicles.put("nissan", R.raw.nissan);
		vehicles.put("oldsmobile", R.raw.oldsmobile);
		vehicles.put("opel", R.raw.opel);
		vehicles.put("peugeot", R.raw.peugeot);
		vehicles.put("pontiac", R.raw.pontiac);
		vehicles.put("porsche", R.raw.porsche);
		vehicles.put("proton", R.raw.proton);
		vehicles.put("renault", R.raw.renault);
		vehicles.put("rover", R.raw.rover);
		vehicles.put("rolls_royce", R.raw.rolls_royce);
		vehicles.put("saab", R.raw.saab);
		vehicles.put("saturn", R.raw.saturn);
		vehicles.put("scania", R.raw.scania);
		vehicles.put("scion", R.raw.scion);
		vehicles.put("seat", R.raw.seat);
		vehicles.put("skoda", R.raw.skoda);
		vehicles.put("smart", R.raw.smart);
		vehicles.put("ssangyong", R.raw.ssangyong);
		vehicles.put("subaru", R.raw.subaru);
		vehicles.put("suzuki", R.raw.suzuki);
		vehicles.put("tata", R.raw.tata);
		vehicles.put("toyota", R.raw.toyota);
		vehicles.put("vauxhall", R.raw.vauxhall);
		vehicles.put("volkswagen", R.raw.volkswagen);
		vehicles.put("volvo", R.raw.volvo);
		int resId;
		
		// A make with no entry, such as "Mercedes-Benz" (which becomes "mercedes-benz"), falls
		// back to the drawable app icon instead of a raw resource.
		if (vehicles.containsKey(mMake)){
			resId = vehicles.get(mMake);
		}else{
			resId = R.drawable.autologicon;
		}
		return resId;
	}
	
	/**
	 * Starts from the stored record for regNumber and copies selected values from the parsed reply
	 * into it, whose custom fields hold nested JSON encoded as strings.
	 */
	private JSONObject combineHistoryReports(JSONObject mH2Obj){
        JSONObject mH1Obj = new JSONObject();		
        JSONObject customHistoryObj = new JSONObject();
        JSONObject customMilageObj = new JSONObject();
        JSONObject customValuationObj = new JSONObject();
        
        mH1Obj = garage.getHpiCheck(regNumber);
        
			try {
				if(mH2Obj.has(HistoryCheckFields.CUSTOM_FIELD_HISTORYRESULT) && !mH2Obj.getString(HistoryCheckFields.CUSTOM_FIELD_HISTORYRESULT).equals(null)){
					customHistoryObj = new JSONObject(mH2Obj.getString(HistoryCheckFields.CUSTOM_FIELD_HISTORYRESULT));
					if (customHistoryObj.has("Help")){
						// org.json's JSONObject.NULL equals null, so this test catches keys
						// present with a JSON null value and stores " N/A " for them.
						if(!customHistoryObj.get("Help").equals(null)){
							JSONArray msg = (JSONArray)(customHistoryObj.get("Help"));
							// Each history entry is an array of rows, and the value shown is the
							// second element of the first row.
							String temp = msg.getJSONArray(0).getString(1);
							mH1Obj.put(HistoryCheckFields.HELP, temp);
						}
						else{
							mH1Obj.put(HistoryCheckFields.HELP, " N/A ");
						}
					}
					if (customHistoryObj.has("Outstanding Finance")){
						if(!customHistoryObj.get("Outstanding Finance").equals(null)){
							JSONArray msg = ((JSONArray)(customHistoryObj.get("Outstanding Finance"))).getJSONArray(0);
							mH1Obj.put(HistoryCheckFields.FINANCE, msg.getString(1));
						}
						else{
							mH1Obj.put(HistoryCheckFields.FINANCE, " N/A ");
						}
					}
					if (customHistoryObj.has("Stolen")){
						if(!customHistoryObj.get("Stolen").equals(null)){
							JSONArray msg = ((JSONArray)(customHistoryObj.get("Stolen"))).getJSONArray(0);
							mH1Obj.put(HistoryCheckFields.STOLEN, msg.getString(1));
						}
						else{
							mH1Obj.put(HistoryCheckFields.STOLEN, " N/A ");
						}
					}
					// "Written off" carries two rows: the first row's value goes to INSURANCE and
					// the second row's value to UNSERGOING_A_VIC.
					if (customHistoryObj.has("Written off")){
						if(!customHistoryObj.get("Written off").equals(null)){
							JSONArray msg = (JSONArray)(customHistoryObj.get("Written off"));
							if(msg.getJSONArray(0)!=null && msg.getJSONArray(1)!=null){
								JSONArray msg1 = msg.getJSONArray(0);
								JSONArray msg2 = msg.getJSONArray(1);
								
								mH1Obj.put(HistoryCheckFields.INSURANCE, msg1.getString(1));
								mH1Obj.put(HistoryCheckFields.UNSERGOING_A_VIC, msg2.getString(1));
							}
						}
						else{
							mH1Obj.put(HistoryCheckFields.INSURANCE, " N/A ");
							mH1Obj.put(HistoryCheckFields.UNSERGOING_A_VIC, " N/A ");
						}
					}
					if (customHistoryObj.has("History")){
						if(!customHistoryObj.get("History").equals(null)){
							
							// Rows 0 to 3 map in order to scrapped, exported, imported and plate
							// transfer; the plate transfer date is always set to "None recorded"
							// rather than read from the reply.
							JSONArray msg = (JSONArray)(customHistoryObj.get("History"));
							if(msg.getJSONArray(0)!=null){
								JSONArray msg1 =  msg.getJSONArray(0);
								mH1Obj.put(HistoryCheckFields.SCRAPPED, msg1.getString(1));
							}
							if(msg.getJSONArray(1)!=null){
								JSONArray msg1 =  msg.getJSONArray(1);
								mH1Obj.put(HistoryCheckFields.EXPORTED, msg1.getString(1));
							}
							if(msg.getJSONArray(2)!=null){
								JSONArray msg1 =  msg.getJSONArray(2);
								mH1Obj.put(HistoryCheckFields.IMPORTED, msg1.getString(1));
							}
							if(msg.getJSONArray(3)!=null){
								JSONArray msg1 =  msg.getJSONArray(3);
								mH1Obj.put(HistoryCheckFields.PLATE_TRANSFER, msg1.getString(1));
								mH1Obj.put(HistoryCheckFields.PLATE_TRANSFER_DATE, "None recorded");
							}
						}
						else{
							// PREV_COLOURS is only written in this null case.
							mH1Obj.put(HistoryCheckFields.PREV_COLOURS, " N/A ");
							mH1Obj.put(HistoryCheckFields.SCRAPPED, " N/A ");
							mH1Obj.put(HistoryCheckFields.EXPORTED, " N/A ");
							mH1Obj.put(HistoryCheckFields.IMPORTED, " N/A ");
							mH1Obj.put(HistoryCheckFields.PLATE_TRANSFER, " N/A ");
							mH1Obj.put(HistoryCheckFields.PLATE_TRANSFER_DATE, "None recorded");
						}
					}
				}
				if(mH2Obj.has(HistoryCheckFields.CUSTOM_FIELD_MILEAGERESULT) && !mH2Obj.getString(HistoryCheckFields.CUSTOM_FIELD_MILEAGERESULT).equals(null)){
					customMilageObj = new JSONObject(mH2Obj.getString(HistoryCheckFields.CUSTOM_FIELD_MILEAGERESULT));
					if(customMilageObj.has("mileage")){
						if(!customMilageObj.get("mileage").equals(null)){
							
							// Only the first row is used, with its first element as the recorded
							// date and its second as the mileage; later readings are ignored.
							JSONArray msg = (JSONArray)(customMilageObj.get("mileage"));
							
							if(msg.getJSONArray(0)!=null){
								JSONArray msgGroup = msg.getJSONArray(0);
								mH1Obj.put(HistoryCheckFields.MILEAGE_RECORDED_DATE, msgGroup.getString(0));
								mH1Obj.put(HistoryCheckFields.MILEAGE, msgGroup.getString(1));
							}
						}
						else{
							mH1Obj.put(HistoryCheckFields.MILEAGE_RECORDED_DATE, "None recorded");
							mH1Obj.put(HistoryCheckFields.MILEAGE, " ");
						}
					}
				}
				if(mH2Obj.has(HistoryCheckFields.CUSTOM_FIELD_VALUATIONRESULT) && !mH2Obj.getString(HistoryCheckFields.CUSTOM_FIELD_VALUATIONRESULT).equals(null)){
					// The valuation part is a JSON array encoded as a string, and only its first
					// object is read.
					customValuationObj = new JSONArray(mH2Obj.getString(HistoryCheckFields.CUSTOM_FIELD_VALUATIONRESULT)).getJSONObject(0);
					if(customValuationObj.has("forecourt")){
						if(!customValuationObj.getString("forecourt").equals(null)){
							mH1Obj.put(HistoryCheckFields.RETAIL_PRICE, customValuationObj.getString("forecourt"));
						}
					}
					else{
						mH1Obj.put(HistoryCheckFields.RETAIL_PRICE, " N/A ");
					}
					if(customValuationObj.has("trade_in")){
						if(!customValuationObj.getString("trade_in").equals(null)){
							mH1Obj.put(HistoryCheckFields.TRADE_IN_PRICE, customValuationObj.getString("trade_in"));
						}
					}
					else{
						mH1Obj.put(HistoryCheckFields.TRADE_IN_PRICE, " N/A ");
					}
					if(customValuationObj.has("private_sale")){
						if(!customValuationObj.getString("private_sale").equals(null)){
							mH1Obj.put(HistoryCheckFields.PRIVATE_PRICE, customValuationObj.getString("private_sale"));
						}
					}
					else{
						mH1Obj.put(HistoryCheckFields.PRIVATE_PRICE, " N/A ");
					}
					if(customValuationObj.has("auction")){
						if(!customValuationObj.getString("auction").equals(null)){
							mH1Obj.put(HistoryCheckFields.AUCTION_PRICE, customValuationObj.getString("auction"));
						}
					}
					else{
						mH1Obj.put(HistoryCheckFields.AUCTION_PRICE, " N/A ");
					}
				}
				// Copies the manufacture date from the reply over the stored record's value.
				if(mH2Obj.has("date_manufactured") && !mH2Obj.getString("date_manufactured").equals(null)){
					mH1Obj.put(HistoryCheckFields.MANUF_DATE, mH2Obj.getString("date_manufactured"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
        return mH1Obj;
    }
	
	private void getCreditsAndStoreCredit(){
		// The credit service returns counts as strings, which are parsed to int and saved on the
		// shared User.
		JSONObject credits = GetCredits.doCreditCheck(user.getUsername(), user.getPassword());
		try {
			if(credits.has("used")){
				// Each count is saved as soon as it is set; a non-numeric "used" value throws
				// before "available" is read, so neither is updated.
				user.setCreditsUsed(Integer.valueOf(credits.getString("used")));
				user.save();
			}
			if(credits.has("available")){
				user.setCreditsAvailable(Integer.valueOf(credits.getString("available")));
				user.save();
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
}
