/*
 * On a background thread, posts the IS_ALIVE form body to the base URL and counts only an HTTP 200
 * reply as alive. Back on the UI thread, a dead server brings up an error dialog on the given
 * activity, unless that activity is finishing.
 */
package com.jalrerio.autologPro.ws;

import android.app.Activity;
import android.os.AsyncTask;

import com.jalrerio.autologPro.R;
import com.jalrerio.autologPro.utils.Constants;
import com.jalrerio.autologPro.views.DialogUtility;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Pings the server and tells the user when it does not answer.
 */
public class IsServerAlive extends AsyncTask<Void, Void, Boolean>
{
	private Activity activity;

	public IsServerAlive(Activity activity)
	{
		this.activity = activity;
	}

	@Override
	protected Boolean doInBackground(Void... n)
	{
		try
		{
			URL obj = new URL(Constants.BASE_URL);
			HttpURLConnection con = (HttpURLConnection) obj.openConnection();
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// Each timeout is 30 s, so a silent server is reported after about a minute at most.
			con.setConnectTimeout(30000);
			con.setReadTimeout(30000);
			con.setDoOutput(true);
			DataOutputStream wr = new DataOutputStream(con.getOutputStream());
			wr.writeBytes(Constants.IS_ALIVE);
			wr.flush();
			wr.close();
			// The call waits here for the reply; any other status, such as 500, counts as not
			// alive.
			int status = con.getResponseCode();
			con.disconnect();
			return status == HttpURLConnection.HTTP_OK;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			// Only IOExceptions are caught, and each one counts as not alive.
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean alive)
	{
		// The isFinishing check keeps the dialog off a screen that is closing.
		if (!alive && !activity.isFinishing())
			new DialogUtility().displayDialog(activity, activity.getString(R.string.server_error_header),
					activity.getString(R.string.server_did_not_respond));
	}
}
