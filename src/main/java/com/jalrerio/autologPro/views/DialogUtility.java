/*
 * Builds alert dialogs from one shared builder that sets the message and turns the title into a
 * bold green HTML heading. Each public method adds its own buttons and shows the dialog at once.
 * None of them returns the dialog, so a caller cannot dismiss it later. The Activity passed in is
 * the dialog's context, so each method has to run on the UI thread while that screen is still
 * alive.
 */
package com.jalrerio.autologPro.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.text.Html;

import com.jalrerio.autologPro.R;

/**
 * Dialogs shared by several screens, with the app's green heading.
 */
public class DialogUtility {

	private AlertDialog.Builder builder(Activity activity, String title, String msg) {
		AlertDialog.Builder adb = new AlertDialog.Builder(activity);
		// Html.fromHtml turns this into styled title text; the message stays plain text.
		String mHeading = "<p><b><FONT COLOR='#3a961c'>" + title + "</FONT></b></p>";
		adb.setTitle(Html.fromHtml(mHeading));
		adb.setMessage(msg);
		return adb;
	}

	/**
	 * Asks whether to leave the app; OK finishes the given (root) screen.
	 */
	public void appExitDialog(final Activity activity) {
		AlertDialog.Builder adb = builder(activity, "Exit AutoLOG", "Do you want to close AutoLOG?");
		adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// This finishes only the activity passed in, so the app closes only when that
				// activity is the last screen.
				activity.finish();
			}
		});
		// A null listener means the button only dismisses the dialog.
		adb.setNegativeButton(activity.getString(R.string.cancel), null);
		adb.show();
	}

	/**
	 * Says there is no data connection and offers the wireless settings.
	 */
	public void dataNetworkDialog(final Activity activity) {
		AlertDialog.Builder adb = builder(activity, "No data connection",
				"AutoLOG needs mobile data or Wi-Fi. Please turn one of them on.");
		adb.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Opens the system wireless settings on top of the app; the dialog dismisses and
				// the app's screen stays underneath.
				activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
			}
		});
		adb.setNegativeButton("OK", null);
		adb.show();
	}

	/**
	 * One OK button that only dismisses the dialog; IsServerAlive uses it for its server error.
	 */
	public void displayDialog(Activity activity, String title, String msg) {
		AlertDialog.Builder adb = builder(activity, title, msg);
		adb.setPositiveButton("OK", null);
		adb.show();
	}
}
