package com.jalrerio.autologPro.text.search;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GETs the URL given to execute() and returns the reply's lines joined, or "" when it fails.
 */
public class HTTPDataGet extends AsyncTask<String, Void, String>
{
	/** Neither argument is needed for the request. */
	public HTTPDataGet(Context context, String data)
	{
	}

	@Override
	protected String doInBackground(String... params)
	{
		StringBuffer response = new StringBuffer();
		try
		{
			// Only params[0] is used; calling execute() with no argument throws, which the
			// IOException catch does not cover.
			HttpURLConnection con = (HttpURLConnection) new URL(params[0]).openConnection();
			con.setReadTimeout(30000);
			BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
			String inputLine;
			while ((inputLine = in.readLine()) != null) {
				// Lines are joined with no separator, so the reply's line breaks are lost.
				response.append(inputLine);
			}
			in.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// "" covers every I/O failure, including an HTTP error status, which makes
			// getInputStream throw.
			return "";
		}
		return response.toString();
	}
}
