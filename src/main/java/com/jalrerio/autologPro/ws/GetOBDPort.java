/*
 * Looks up where a vehicle's OBD diagnostic port is and opens the answer in WebViewActivity. The
 * constructor shows a blocking progress dialog at once. doInBackground reads the year, make and
 * model from an HPI check stored in GarageManager for the registration, posts them with the user's
 * credentials to the service, and pulls a location from the XML reply. onPostExecute closes the
 * dialog and then either opens the page or picks error dialogs from the mHistory and mOBDPortError
 * flags set in the background step.
 */
package com.jalrerio.autologPro.ws;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.jalrerio.autologPro.R;
import com.jalrerio.autologPro.WebViewActivity;
import com.jalrerio.autologPro.db.GarageManager;
import com.jalrerio.autologPro.utils.Constants;
import com.jalrerio.autologPro.utils.User;
import com.jalrerio.autologPro.utils.XmlToJSONParser;
import com.jalrerio.autologPro.views.DialogUtility;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class GetOBDPort  extends AsyncTask<String, Void, URL>
{
	protected JSONObject jsonResult;
	protected DialogUtility mDialogUtility;
	protected GarageManager garage;
	protected User user;
	protected  ProgressDialog progress;
	protected Activity activity = null;
	/**
	 * Becomes true once a stored HPI check is found for the registration; while it stays false,
	 * onPostExecute shows the history error dialog.
	 */
	protected boolean mHistory = false;
	protected boolean mOBDPortError = false;
	protected String regNumber;
	
	/**
	 * Builds and shows a ProgressDialog, so it has to be created on the UI thread. The dialog
	 * cannot be cancelled and stays up until onPostExecute.
	 */
	public GetOBDPort(Activity activity)
	{
		this.activity = activity;
		garage = new GarageManager(activity);
		user = User.getInstance(activity);
		jsonResult = new JSONObject();
		mDialogUtility = new DialogUtility();
		progress = new ProgressDialog(activity);
		progress.setMessage("Finding OBD port. Please wait...");
		progress.setCanceledOnTouchOutside(false);
		progress.setCancelable(false);
		progress.show();
	}
	
	@Override
	protected URL doInBackground(String... params) 
	{
		JSONObject hpiResult = new JSONObject();
		// params[0] is the registration: " ab12 cde " becomes "AB12CDE", so the lookup key matches
		// however it was typed.
		regNumber = params[0].trim().toUpperCase(Locale.UK).replaceAll(" ", "");
		URL url = null;
		if (garage.hasHpiCheck(regNumber) == true) 
		{
			hpiResult = garage.getHpiCheck(regNumber);
			String year=null, make=null, model=null;
			mHistory = true;
			try
			{
				year= hpiResult.getString("MANUF_DATE");
				make= hpiResult.getString("MAKE");
				model= hpiResult.getString("MODEL");
			}
			catch (JSONException e) 
			{
				e.printStackTrace();
				mOBDPortError = true;
				return url;
			}
			
			// Keeps the last four characters, so "12/03/2009" gives "2009"; a value shorter than
			// four characters is kept whole.
			year=year.substring(Math.max(year.length() - 4, 0), year.length());
			
			String _uname = User.getInstance(activity).getUsername();
			String _pword=User.getInstance(activity).getPassword();
		
			make = make.replaceAll(" ", "%20");
			model = model.replaceAll(" ", "%20");
			
			final String serviceUrl= Constants.BASE_URL;
				
			try
			{
				
				URL obj = new URL(serviceUrl);
				HttpURLConnection con = (HttpURLConnection) obj.openConnection();
				con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				con.setRequestProperty("charset","utf-8");
				con.setDoOutput(true);
				DataOutputStream wr = new DataOutputStream(con.getOutputStream());
				// The body is form-encoded by hand: the credentials go through Uri.encode, while
				// make and model only have their spaces turned into %20.
				wr.writeBytes(Constants.ODB_PORT_URL_PARAM + "&year=" + year + "&make=" + make+ "&model=" + model + "&u=" + Uri.encode(_uname) + "&p=" + Uri.encode(_pword));
				wr.flush();
				wr.close();
				
				BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
				String inputLine;
				StringBuffer response = new StringBuffer();
	 
				while ((inputLine = in.readLine()) != null) {
					response.append(inputLine);
				}
				in.close();
				
				XmlToJSONParser xmlParser;
				xmlParser = new XmlToJSONParser(response.toString());
				String[] xmlfields = {"location"};
				xmlParser.setXmlFields(xmlfields);
				xmlParser.parse();
				jsonResult = xmlParser.getResult();
				if (jsonResult.has("location")) 
					url = new URL("http://" + jsonResult.getString("location"));
				else 
					mOBDPortError = true;
				
			}
			catch (MalformedURLException e)
			{
				e.printStackTrace();
				mOBDPortError = true;
			} 
			catch (IOException e)
			{
				e.printStackTrace();
				mOBDPortError = true;
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			}
		}	
		else 
			mOBDPortError = true;
		
		return url;
	}
	
	@Override
	protected void onPostExecute(URL url)
	{
		progress.hide();
		progress.dismiss();
		
		if (url != null)
		{
			Intent intent = new Intent(activity, WebViewActivity.class);
			intent.putExtra(WebViewActivity.URL_INTENT_ID, url.toString());
			intent.putExtra(WebViewActivity.TITLE_INTENT_ID, "OBD Port");
			activity.startActivity(intent);
		}
		else 
		{
			// When no stored check exists, both flags call for a dialog, so the server error and
			// history error dialogs are both shown.
			if (mOBDPortError)
				mDialogUtility.displayDialog(activity, activity.getString(R.string.obd_server_error_header),  activity.getString(R.string.obd_server_error_msg));
				
			if (!mHistory)
				mDialogUtility.displayDialog(activity , 
						activity.getString(R.string.obd_history_error_header), activity.getString(R.string.obd_history_error_msg));
		}
	}

}
