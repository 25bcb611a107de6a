package com.jalrerio.autologPro.ws;

import com.jalrerio.autologPro.utils.Constants;
import com.jalrerio.autologPro.utils.XmlToJSONParser;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Asks the server for the user's credits. Run it off the UI thread.
 */
public class GetCredits
{
	/**
	 * Returns "used" and "available" (integer strings) as the server gave them; a count the
	 * server did not give, or any failure, leaves its key out. Never null.
	 */
	public static JSONObject doCreditCheck(String username, String password)
	{
		try
		{
			URL obj = new URL(Constants.BASE_URL);
			HttpURLConnection con = (HttpURLConnection) obj.openConnection();
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			con.setRequestProperty("charset","utf-8");
			con.setReadTimeout(30000);
			con.setDoOutput(true);
			DataOutputStream wr = new DataOutputStream(con.getOutputStream());
			// URL-encoding keeps an & or = in the name or password from splitting the form. A null
			// credential makes encode() throw, which ends in the catch below.
			wr.writeBytes(Constants.CREDITS_PARAM + "&u=" + URLEncoder.encode(username, "UTF-8")
					+ "&p=" + URLEncoder.encode(password, "UTF-8"));
			wr.flush();
			wr.close();

			// HttpURLConnection throws here for an error status (400 and above), so such replies
			// also end in the catch.
			BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
			String inputLine;
			StringBuffer response = new StringBuffer();
			// readLine() drops line breaks. Tags survive this, but text split across lines is
			// joined with no break.
			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
			in.close();

			XmlToJSONParser xmlParser = new XmlToJSONParser(response.toString());
			xmlParser.setXmlFields(new String[] { "used", "available" });
			xmlParser.parse();
			// Besides the counts, the result may carry the parser's "nodata" and, for non-XML
			// replies, "error".
			return xmlParser.getResult();
		}
		catch (Exception e)
		{
			// network, reply or missing credentials: the counts stay as they are
			e.printStackTrace();
			return new JSONObject();
		}
	}
}
