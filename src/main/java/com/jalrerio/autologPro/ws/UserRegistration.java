/*
 * Signs a user in, or registers a new one, against the web service and acts on the reply. The
 * constructor shows an uncancellable progress dialog whose text depends on whether the user is
 * already registered. doInBackground posts the credentials, refreshes the stored credit counts,
 * and reads the text of the addUser element into the result under "response", or records "error"
 * on a network failure. onPostExecute closes the dialog and either marks the user registered and
 * starts the intent given through setIntent, or shows one of the error dialogs.
 */
package com.jalrerio.autologPro.ws;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Xml;

import com.jalrerio.autologPro.R;
import com.jalrerio.autologPro.utils.Constants;
import com.jalrerio.autologPro.utils.User;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class UserRegistration extends AsyncTask<Void, Void, JSONObject>
{
	private User user;
	private SharedPreferences.Editor editor = null;
	private JSONObject result;
	private Activity activity = null;
	private Intent intent = null;
	private ProgressDialog progress;
	private Map<String, String> responseMap;
	
	
	/**
	 * Must run on the UI thread, because it creates and shows the ProgressDialog straight away.
	 */
	public UserRegistration(Activity activity, User newUser)
	{
		user = newUser;
		responseMap = new LinkedHashMap<String, String>();
		responseMap.put("deviceNotAllowed", "Invalid dongle number entered");
		responseMap.put("wrongData", "Invalid user id");
		result = new JSONObject();		
		this.activity = activity;
		String progressMessage = "Processing user registration. Please wait...";
		if (user.isRegistered())
			progressMessage = "Signing in. Please wait...";
		progress = new ProgressDialog(activity);
		progress.setMessage(progressMessage);
		progress.setCanceledOnTouchOutside(false);
		progress.setCancelable(false);
		progress.show();
	}
	
	@Override
	protected JSONObject doInBackground(Void... n) 
	{
		String url = "";
		String urlParams = "";
		
		// A registered user sends only username and password. A new user also sends email, dongle
		// number and x=2, with every value passed through Uri.encode.
		if (user.isRegistered())
		{
			 url = Constants.BASE_URL;
			 urlParams = Constants.REGISTRATION_PARAM + "&u=" 
					+ Uri.encode(user.getUsername()) + "&p=" + Uri.encode(user.getPassword());
		}
		else 
		{
			 url = Constants.BASE_URL;
			 urlParams = Constants.REGISTRATION_PARAM + "&u=" 
					 + Uri.encode(user.getUsername()) + "&p=" +	 Uri.encode(user.getPassword()) + "&e="+ Uri.encode(user.getEmail()) + "&d=" + Uri.encode(user.getDongle()) + "&x=2";
		}
		try 
		{
			URL obj = new URL(url);
			HttpURLConnection con = (HttpURLConnection) obj.openConnection();
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			con.setRequestProperty("charset","utf-8");
			// The read timeout is 50000 ms, so the task waits up to 50 seconds for the reply
			// before an IOException.
			con.setReadTimeout(50000);
			con.setDoOutput(true);
			DataOutputStream wr = new DataOutputStream(con.getOutputStream());
			wr.writeBytes(urlParams);
			wr.flush();
			wr.close();
			
			BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
			String inputLine;
			StringBuffer response = new StringBuffer();
 
			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
			in.close();
			
			//parse the response
			getCreditsAndStoreCredit();
			// The credit check just above runs as a second request on this same background thread,
			// before the reply is parsed. Its results are saved to the user whatever the reply
			// says.
			XmlPullParser parser = Xml.newPullParser();
			try
			{
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(new StringReader(response.toString()));
			  
				int eventType = parser.getEventType();
				String currentTag=null;
				// Each start tag is remembered. The first text event after an addUser start is
				// stored as "response" and the tag is cleared, so text under later elements is not
				// taken; for example, <addUser>executed</addUser> gives the response "executed".
				while (eventType != XmlPullParser.END_DOCUMENT)
				{
					if (eventType == XmlPullParser.START_TAG) 
					{
						currentTag = parser.getName();
					}
					if (currentTag != null && currentTag.contentEquals("addUser") && eventType == XmlPullParser.TEXT) 
					{
						result.put("response", parser.getText());
						currentTag=null;
					}
					eventType = parser.next();
				}
			}
			catch (XmlPullParserException e)
			{
				e.printStackTrace();
			} 
			catch (JSONException e)
			{
				e.printStackTrace();
			} 
	 } 
	 catch (MalformedURLException e)
	 {
			e.printStackTrace();
	 } 
	 catch (IOException e)
	 {
			// An IOException, including a read timeout, records "error":"network", so
			// onPostExecute falls through to the network dialog.
			try 
			{
				result.put("error", "network");
			} 
			catch (JSONException e1)
			{
				e1.printStackTrace();
			}
			e.printStackTrace();
	 }
		return result;
	}

	@Override
	protected void onPostExecute(JSONObject result)
	{
		progress.hide();
		progress.dismiss();
		try 
		{
			// Any result without "response" ends in the network error dialog: a network error, a
			// bad URL, or a reply with no addUser text.
			if (result.has("response"))
			{
				String tmp = result.getString("response");
				if (tmp.equalsIgnoreCase("executed"))
				{
					// Success only moves on when setIntent was called beforehand; otherwise
					// nothing visible follows once the progress dialog closes.
					if (intent != null && user != null)
					{
						user.setIsRegistered(true);
						user.save();
						activity.startActivity(intent);
						activity.finish();
					}
				}
				// Codes are compared ignoring case, and a response matching none of them shows no
				// dialog.
				if (tmp.equalsIgnoreCase("wrongdata"))
					userNameErrorDialog();
				if (tmp.equalsIgnoreCase("dongle") || tmp.equalsIgnoreCase("deviceNotAllowed"))
					dongleErrorDialog();
			}
			else // must be a network error
				networkErrorDialog(); 

		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}	
	}

	/**
	 * Fetches credit counts with GetCredits.doCreditCheck using the same credentials and saves
	 * each count that is present.
	 */
	private void getCreditsAndStoreCredit()
	{
		JSONObject credits = GetCredits.doCreditCheck(user.getUsername(), user.getPassword());
		try
		{
			//store user credits
			if (credits.has("used"))
			{
				// Each count is saved as soon as it parses, so a non-numeric "available" still
				// leaves "used" stored. A non-numeric value throws NumberFormatException, which is
				// only logged.
				user.setCreditsUsed(Integer.valueOf(credits.getString("used")));
				user.save();
			}
			if (credits.has("available"))
			{
				user.setCreditsAvailable(Integer.valueOf(credits.getString("available")));
				user.save(); 
			}
		}
		catch (NumberFormatException e) 
		{
			e.printStackTrace();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		
	}
	
	public void setUser(User newuser)
	{
		user = newuser;
	}
	
	public void setPreferencesEditor(SharedPreferences.Editor newEditor)
	{
		editor = newEditor;
	}
	
	/**
	 * Sets the activity to start after a successful sign-in or registration; the current activity
	 * is then finished.
	 */
	public void setIntent(Intent intent)
	{
		this.intent=intent;
	}
	
	private void dongleErrorDialog()
	{
		AlertDialog.Builder adb = new AlertDialog.Builder(activity);
		// The title is HTML so that the heading shows bold and green. The OK listener is empty
		// because the button only closes the dialog.
		String mHeading = "<p><b><FONT COLOR='#3a961c'>" + activity.getString(R.string.dongle_error_header) + "</FONT></b></p>";
		adb.setTitle(Html.fromHtml(mHeading ));
		adb.setMessage(activity.getString(R.string.dongle_error_msg));
        adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton)
	        {
	        }
        });
        adb.show();	
	}
	
	private void userNameErrorDialog()
	{
		AlertDialog.Builder adb = new AlertDialog.Builder(activity);
		// Uses the same layout as the dongle dialog, with the login error heading and message.
		String mHeading = "<p><b><FONT COLOR='#3a961c'>" + activity.getString(R.string.login_error_header) + "</FONT></b></p>";
		adb.setTitle(Html.fromHtml(mHeading ));
		adb.setMessage(activity.getString(R.string.login_error_msg));
        adb.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
        	public void onClick(DialogInterface dialog, int whichButton)
	        {
	        }
        });
        adb.show();
	}
	
	private void networkErrorDialog()
	{
		AlertDialog.Builder adb = new AlertDialog.Builder(activity);
		// Uses the same layout again, pairing the server error heading with the internet error
		// message.
		String mHeading = "<p><b><FONT COLOR='#3a961c'> " + activity.getString(R.string.server_error_header) + "</FONT></b></p>";
		adb.setTitle(Html.fromHtml(  mHeading ));
		adb.setMessage(activity.getString(R.string.internet_error_msg));
        adb.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
        	public void onClick(DialogInterface dialog, int whichButton)
	        {
	        }
        });
        adb.show();
	}
}
