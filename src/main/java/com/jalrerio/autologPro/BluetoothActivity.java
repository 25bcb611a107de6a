package com.jalrerio.autologPro;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.Html;

import com.jalrerio.autologPro.utils.User;

/**
 * Finds the paired AutoLOG dongle (a bonded device named as MyService.connectToDevice expects),
 * keeps its address for the health check service and finishes. With none paired it says so
 * and offers the Bluetooth settings; on return it looks again.
 */
public class BluetoothActivity extends Activity {

	private AlertDialog pairDialog;
	private boolean permissionAsked = false;

	@Override
	public void onResume() {
		super.onResume();

		// Android 12+ lists paired devices only with this permission; the answer brings us back here
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !permissionAsked
				&& checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
			// Set before asking, so a refused or pending request is not asked again on every
			// resume; the permission dialog itself pauses and resumes this activity.
			permissionAsked = true;
			requestPermissions(new String[] { Manifest.permission.BLUETOOTH_CONNECT }, 1);
		}

		// Looked up on every resume, so coming back from the Bluetooth settings or from the
		// permission answer searches again.
		String address = findDongle();
		if (address != null) {
			User user = User.getInstance(this);
			user.setBluetoothAddress(address);
			user.save();
			finish();
		} else if (pairDialog == null || !pairDialog.isShowing()) {
			showPairDialog();
		}
	}

	/**
	 * Address of the first bonded device whose name contains "iOBD2" or "AUTOLOG"; null without an
	 * adapter, a match or the permission.
	 */
	private String findDongle() {
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (btAdapter == null)
			return null;
		try {
			for (BluetoothDevice device : btAdapter.getBondedDevices()) {
				String name = device.getName();
				// Substring match, so any device name carrying either marker counts; a device with
				// no known name is skipped.
				if (name != null && (name.contains("iOBD2") || name.contains("AUTOLOG")))
					return device.getAddress();
			}
		} catch (SecurityException e) {
			// no Bluetooth permission: same as no dongle
			e.printStackTrace();
		}
		return null;
	}

	private void showPairDialog() {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		String mHeading = "<p><b><FONT COLOR='#3a961c'>AutoLOG dongle</FONT></b></p>";
		adb.setTitle(Html.fromHtml(mHeading));
		adb.setMessage(getString(R.string.please_pair_bt));
		adb.setPositiveButton("Bluetooth settings", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
			}
		});
		adb.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				finish();
			}
		});
		adb.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		// Kept for the isShowing check in onResume.
		pairDialog = adb.show();
	}
}
