/*
 * Looks up a vehicle on the Autolog server from a comma-separated description and asks the user to
 * confirm it before a full history check. Creating the task shows a non-cancellable progress
 * dialog at once. doInBackground posts the user's credentials and the query fields, parses the XML
 * reply into JSON with XmlToJSONParser, and adds the registration and a badge resource id. On
 * success it also saves the result in the local garage. onPostExecute closes the progress dialog
 * and shows either a confirmation, whose Yes button starts VehicleCheck with the same query, or an
 * error dialog. The query, separated and regNumber fields carry values from the background step to
 * the dialogs.
 */
package com.jalrerio.autologPro.ws;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.Html;

import com.jalrerio.autologPro.R;
import com.jalrerio.autologPro.db.AutologContract;
import com.jalrerio.autologPro.db.GarageManager;
import com.jalrerio.autologPro.utils.Constants;
import com.jalrerio.autologPro.utils.HistoryCheckData;
import com.jalrerio.autologPro.utils.User;
import com.jalrerio.autologPro.utils.XmlToJSONParser;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VehiclePreCheck extends AsyncTask<String, Void, JSONObject> {

	private static final String TAG = "PRE_VEH_CHECK";
	protected Activity activity = null;
	protected ProgressDialog progress;
	protected GarageManager garage;
	protected User user;

	protected String regNumber;
	protected String username;
	protected String password;
	/**
	 * Holds the whole server reply, appended line by line in doInBackground before it is parsed.
	 */
	protected StringBuffer response = new StringBuffer();
	/**
	 * Upper-cased query with spaces encoded as %20; the Yes button passes it unchanged to
	 * VehicleCheck.
	 */
	protected String query;
	/**
	 * Query split on commas: index 0 is the year, which the confirmation dialog also shows, and
	 * index 8 is the registration, sent as vrm.
	 */
	protected String[] separated;
	protected String imageBadgeFile;

	/**
	 * Constructing the task already shows the progress dialog, before execute is called; only
	 * onPostExecute dismisses it.
	 */
	public VehiclePreCheck(Activity activity) {
		this.activity = activity;

		garage = new GarageManager(activity);
		user = User.getInstance(activity);
		start();
	}

	/**
	 * Open a progress dialog
	 */
	protected void start() {
		progress = new ProgressDialog(activity);
		progress.setMessage("Processing vehicle check. Please wait...");
		progress.setCanceledOnTouchOutside(false);
		// Neither the back key nor an outside touch closes the dialog, so it stays up until
		// onPostExecute runs.
		progress.setCancelable(false);
		progress.show();
	}

	/*
	 * Looks up the vehicle on the server and returns the parsed vehicle data, or an object with "error" and
	 * "errorMsg" set on failure.
	 * 
	 * @String[0] - comma separated year, brand, model, trim, fuel type, fuel delivery, transmission, body style and
	 * registration number
	 */
	@Override
	protected JSONObject doInBackground(String... params) {

		JSONObject hpiResult = new JSONObject();

		if (!params[0].isEmpty()) {
			// Upper-cases the whole query and encodes every space as %20, so a trailing "ab12 cde"
			// becomes "AB12%20CDE".
			query = params[0].trim().toUpperCase(Locale.UK).replaceAll(" ", "%20");
		}

		username = User.getInstance(activity).getUsername();
		password = User.getInstance(activity).getPassword();

		// The query must have at least nine comma-separated fields, because indexes 0 to 8 are
		// read below.
		separated = query.split(",");

		separated[1] = separated[1].replaceAll(" ", "%20");
		separated[2] = separated[2].replaceAll(" ", "%20");
		separated[3] = separated[3].replaceAll(" ", "%20");

		// Get last element (registration number) to check in our garage
		regNumber = query.substring(query.lastIndexOf(',') + 1);

		// Restore the spaces encoded above
		regNumber = regNumber.replaceAll("%20", " ");

		// The same fields are sent twice: once in the URL query string and once in the POST body
		// after the credentials.
		String url = Constants.HEALTH_BASE_URL + "goq?" + "goq=goq" + "&year="
				+ separated[0] + "&brand=" + separated[1] + "&model=" + separated[2] + "&trim=" + separated[3]
				+ "&fuel_type=" + separated[4] + "&fuel_delivery=" + separated[5] + "&trans=" + separated[6]
				+ "&body_style=" + separated[7] + "&vrm=" + separated[8];

		// Starts with "&" so it can be appended straight after the p= parameter in urlParameters.
		String queryStr = "&year=" + separated[0] + "&brand=" + separated[1] + "&model=" + separated[2] + "&trim="
				+ separated[3] + "&fuel_type=" + separated[4] + "&fuel_delivery=" + separated[5] + "&trans="
				+ separated[6] + "&body_style=" + separated[7] + "&vrm=" + separated[8];

		try {

			// Only the credentials are URL-encoded here; the query fields already carry %20 for
			// spaces.
			String urlParameters = "u=" + URLEncoder.encode(username, "UTF-8") + "&p="
					+ URLEncoder.encode(password, "UTF-8") + queryStr;
			URL obj = new URL(url);

			HttpURLConnection con = (HttpURLConnection) obj.openConnection();

			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			con.setRequestProperty("charset", "utf-8");

			// A read that takes longer than 30 seconds throws a SocketTimeoutException, which the
			// IOException branch below reports.
			con.setReadTimeout(30000);
			// Enabling output makes HttpURLConnection send the body as a POST.
			con.setDoOutput(true);

			// Send post request
			DataOutputStream wr = new DataOutputStream(con.getOutputStream());
			wr.writeBytes(urlParameters);
			wr.flush();
			wr.close();

			// An HTTP status of 400 or above makes getInputStream throw an IOException, which is
			// reported as no response from the server.
			BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));

			String inputLine;

			while ((inputLine = in.readLine()) != null) {
				// Lines are joined without separators, and any %20 in them is turned back into a
				// space before parsing.
				response.append(inputLine.replaceAll("%20", " "));
			}
			in.close();

			XmlToJSONParser hpiParser = new XmlToJSONParser(response.toString());
			// Only these element names are extracted. "failed" is included so that a failure
			// message from the server can be detected below.
			hpiParser.setXmlFields(new String[] { "MAKE", "MODEL", "MODEL_VARIANT_NAME", "MANUF_DATE", "FUEL",
					"BODY_DESC", "ENGINE_NUMBER", "GEARBOX_TYPE", "DOOR_COUNT", "MAX_SPEED_MPH", "ACCELERATION_MPH",
					"URBAN_COLD_MPG", "EXTRA_URBAN_MPG", "COMBINED_MPG", "BODY", "BODY_CLASS", "CO2", "BHP_COUNT",
					"failed" });
			hpiParser.parse();

			// A "nodata" key means the server found no vehicle. The error object returned here is
			// what onPostExecute shows through errorDialogWithTxt.
			if (hpiParser.getResult().has("nodata")) {

				hpiResult.put("error", true);
				hpiResult.put("errorMsg", "Could not find vehicle for registration " + regNumber);
				return hpiResult;

			} else if (hpiParser.getResult().has("failed")) {

				hpiResult.put("error", true);
				// The server's own failure text becomes the message shown to the user.
				hpiResult.put("errorMsg", hpiParser.getResult().getString("failed"));
				return hpiResult;
			}

			// On success the parser's object replaces the empty hpiResult, and the registration is
			// added to it.
			hpiResult = hpiParser.getResult();
			hpiResult.put(AutologContract.VEHICLE_REG, regNumber);

			if (hpiResult.has("MAKE")) {
				// The badge is stored as an int resource id looked up from the make, not as a file
				// name.
				hpiResult.put(AutologContract.BADGE_IMG_FILE, getBadgeImageFile(hpiResult.getString("MAKE")));
			}
			
			// Save to our local garage.
			garage.addHpiCheck(regNumber, hpiResult.toString());

		} catch (MalformedURLException e1) {
			// Each failure path returns an object with error and errorMsg set, so onPostExecute
			// shows the matching message instead of the confirmation.
			try {
				hpiResult.put("error", true);
				hpiResult.put("errorMsg", "Data from the server was corrupted. Please try again.");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (IOException e1) {
			try {
				hpiResult.put("error", true);
				hpiResult.put("errorMsg", "Did not get a response from Autolog server. Please try again.");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (JSONException e) {
			try {
				hpiResult.put("error", true);
				hpiResult.put("errorMsg", "The JSON data was not correct. Please try again.");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		// Reached after success or after one of the caught exceptions.
		return hpiResult;
	}

	@Override
	protected void onPostExecute(final JSONObject result) {
		progress.hide();
		progress.dismiss();

		// A null or empty result shows no dialog at all; only the progress dialog is closed.
		if (result != null && result.length() > 0) {

			// Success needs both no "error" key and a MAKE. A result that has neither MAKE nor
			// errorMsg falls through to the generic errorDialog.
			if (!result.has("error") && result.has("MAKE")) {

				AlertDialog.Builder builder = new AlertDialog.Builder(activity);

				try {

					// HistoryCheckData reads make and model from the result. A JSONException from
					// it is handled by showing the generic error dialog.
					HistoryCheckData historyCheck = new HistoryCheckData(result);

					String mHeading = "<p><b><FONT COLOR='#3a961c'>Confirm History Check</FONT></b></p>";
					String html = "";

					html += "<p>Is this the correct vehicle?</p>";
					html += "<p>";
					html += "<strong>Registration: </strong>" + regNumber + "<br />";
					html += "<strong>Make: </strong>" + historyCheck.getMake() + "<br />";
					html += "<strong>Model: </strong>" + historyCheck.getModel() + "<br />";
					// The year comes from the user's own query, not from the server reply.
					html += "<strong>Year: </strong>" + separated[0] + "<br />";
					html += "</p>";
					html += "<p><b><FONT COLOR='#3a961c'>Clicking 'Yes' will result in a full history check requiring one AutoLOG credit.</FONT></b></p>";

					builder.setTitle(Html.fromHtml(mHeading)).setMessage(Html.fromHtml(html))
							.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {

									dialog.dismiss();

									User user = User.getInstance(activity);
									// The encoded query and the stored credentials go to a new
									// VehicleCheck task, which carries out the full history check
									// named in the dialog text.
									new VehicleCheck(activity).execute(query, user.getUsername(), user.getPassword());

								}
							})
							.setNegativeButton("No", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {

									dialog.dismiss();
								}
							});

				} catch (JSONException e) {
					e.printStackTrace();
					// The confirmation is never shown in this case; the method returns after the
					// error dialog.
					this.errorDialog();
					return;
				}

				AlertDialog alertDialog = builder.create();
				// The confirmation cannot be cancelled, so it closes only through Yes or No.
				alertDialog.setCancelable(false);
				alertDialog.show();

			} else if (result.has("errorMsg")) {
				try {
					// errorMsg is always set together with error in doInBackground, so any failure
					// returned there ends up here.
					this.errorDialogWithTxt(result.get("errorMsg").toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} else {
				this.errorDialog();
			}
		}
	}

	/**
	 * Display an error box
	 */
	private void errorDialog() {
		AlertDialog.Builder adb = new AlertDialog.Builder(activity);
		// The heading is wrapped in HTML and passed through Html.fromHtml, so the title shows bold
		// green text.
		String mHeading = "<p><b><FONT COLOR='#3a961c'>" + activity.getString(R.string.history_report_not_found_header)
				+ "</FONT></b></p>";
		adb.setTitle(Html.fromHtml(mHeading));
		adb.setMessage(activity.getString(R.string.history_report_not_found_in_history_msg));
		adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		adb.show();
	}

	/**
	 * Display an error box, show the text error message.
	 */
	private void errorDialogWithTxt(String txt) {
		// If payload is nodata customise message
		if (txt.equals("nodata")) {
			txt = "Unfortunately that search request returned no valid data, can you check and try again.";
		}

		AlertDialog.Builder adb = new AlertDialog.Builder(activity);
		String mHeading = "<p><b><FONT COLOR='#3a961c'>Application Message</FONT></b></p>";
		adb.setTitle(Html.fromHtml(mHeading));
		// The message is set as plain text, unlike the HTML title.
		adb.setMessage(txt);
		adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		adb.show();
	}

	protected int getBadgeImageFile(String make) {

		// The table is rebuilt on every call. Its keys are lower-case, with underscores in place
		// of spaces.
		Map<String, Integer> vehicles = new Hashtable<String, Integer>();

		int resId;
		make = make.trim();
		// Example: " Foo Bar " is trimmed to "Foo Bar" and becomes the key "foo_bar". replace
		// changes every space, not only the first.
		String mMake = make.toLowerCase(Locale.UK).replace(" ", "_");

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

		// The lookup is an exact match on the normalised key, so a make that is spelled
		// differently gets the fallback.
		if (vehicles.containsKey(mMake)) {
			resId = vehicles.get(mMake);
		} else {
			// An unknown make gets a drawable id rather than a raw one, so callers can receive ids
			// of either resource type.
			resId = R.drawable.autologicon;
		}

		return resId;
	}
}
