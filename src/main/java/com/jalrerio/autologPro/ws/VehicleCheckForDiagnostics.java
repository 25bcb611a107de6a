package com.jalrerio.autologPro.ws;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Html;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrerio.autologPro.BluetoothActivity;
import com.jalrerio.autologPro.R;
import com.jalrerio.autologPro.ReportListActivity;
import com.jalrerio.autologPro.db.GarageManager;
import com.jalrerio.autologPro.utils.HistoryCheckData;
import com.jalrerio.autologPro.utils.HistoryCheckFields;
import com.jalrerio.autologPro.views.HealthCheckFormView;
import com.jalrerio.autologPro.views.HealthCheckReportView;
import com.jalrerio.autologPro.views.HealthCheckResultsView;
import com.jalrerio.autologPro.views.HealthCheckStep1View;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Looks up a saved history check and diagnostics check for a registration, then switches the
 * health check screens. The constructor shows a blocking progress dialog at once, so the caller
 * should call execute() right after constructing.
 */
public class VehicleCheckForDiagnostics extends AsyncTask<String, Void, JSONObject> {

	private static final String TAG = "PRE_DIAG_CHECK";
	protected Activity activity = null;
	protected ProgressDialog progress;
	protected GarageManager garage;
	protected String regNumber;

	protected JSONObject mHistoryResult = new JSONObject();
	protected JSONObject mDiagResult = new JSONObject();
	protected HistoryCheckData mHistoryData = null;
	protected boolean mHistoryExist = false;
	protected boolean mDiagDataExist = false;

	public VehicleCheckForDiagnostics(Activity activity) {
		this.activity = activity;

		garage = new GarageManager(activity);
		// The dialog is shown here in the constructor, on the calling thread, not in onPreExecute.
		start();
	}

	/**
	 * Open a progress dialog
	 */
	protected void start() {
		progress = new ProgressDialog(activity);
		progress.setMessage("Processing diagnostics check. Please wait...");
		progress.setCanceledOnTouchOutside(false);
		// Not cancelable, so the dialog stays until onPostExecute dismisses it.
		progress.setCancelable(false);
		progress.show();
	}

	protected ProgressBar healthCheckProgressBar;

	/**
	 * Get reference to the original progress bar
	 * 
	 * @param healthCheckProgressBar
	 */
	public void setProgressBar(ProgressBar healthCheckProgressBar) {
		this.healthCheckProgressBar = healthCheckProgressBar;
	}

	/**
	 * Holds the current progress bar value; onPostExecute adds 2 to it when a history check
	 * exists.
	 */
	public int progressValue;

	/**
	 * Set the current progress bar value.
	 * 
	 * @param v
	 *            The value to set the progress to.
	 */
	public void setProgressValue(int v) {
		this.progressValue = v;
	}

	/*
	 * Returns the diagnostics check saved in the local garage for the given
	 * registration (an empty one if none is saved), with registration, make,
	 * model and badge taken from the saved history check. Returns an empty
	 * object if no history check exists.
	 * 
	 * @String[0] - registration number
	 */
	@Override
	protected JSONObject doInBackground(String... params) {

		/***** Start search in previous history checks *****/
		regNumber = params[0].trim().toUpperCase(Locale.UK).replaceAll(" ", "");

		if (garage.hasHpiCheck(regNumber)) {
			mHistoryExist = true;
			mHistoryResult = garage.getHpiCheck(regNumber);
			// Diagnostics data is read only when a history check also exists, so mDiagDataExist
			// implies mHistoryExist.
			if (garage.hasDiagnosticsCheck(regNumber)) {
				mDiagDataExist = true;
				mDiagResult = garage.getDiagnosticCheck(regNumber);
			}
			try {
				mHistoryData = new HistoryCheckData(mHistoryResult);
				// Registration, make and model come from the history check, which onPostExecute
				// later reads back from the result.
				mDiagResult.put("vehicle_reg", regNumber);
				mDiagResult.put("MAKE", mHistoryData.getMake());
				mDiagResult.put("MODEL", mHistoryData.getModel());
				mDiagResult.put("badge_img_file", mHistoryResult.getString("badge_img_file"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// When no history check is saved, this is the empty object from the field initialiser.
		return mDiagResult;
	}

	@Override
	protected void onPostExecute(final JSONObject result) {

		progress.hide();
		progress.dismiss();

		// With a saved diagnostics check the history branch below waits for this dialog: OK runs it.
		if (mDiagDataExist) {
			final AlertDialog.Builder adb = new AlertDialog.Builder(activity);
			String mHeading = "<p><b><FONT COLOR='#3a961c'>" + activity.getString(R.string.history_delete) + "</FONT></b></p>";

			adb.setTitle(Html.fromHtml(mHeading));
			adb.setMessage(activity.getString(R.string.history_delete_msg));
			adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					mDiagDataExist = false;
					onPostExecute(result);
				}
			});

			// The report list is opened from the negative button; the positive button goes on to a
			// new health check.
			adb.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

					HealthCheckFormView healthCheckForm = (HealthCheckFormView) activity
							.findViewById(R.id.healthCheckForm);
					healthCheckForm.setVisibility(View.VISIBLE);

					HealthCheckResultsView healthCheckResults = (HealthCheckResultsView) activity
							.findViewById(R.id.healthCheckResults);
					healthCheckResults.setVisibility(View.GONE);

					HealthCheckReportView healthCheckReport = (HealthCheckReportView) activity
							.findViewById(R.id.healthCheckReport);
					healthCheckReport.setVisibility(View.GONE);

					TextView reportHeader = (TextView) activity.findViewById(R.id.healthCheckResultsHeader);
					reportHeader.setVisibility(View.GONE);

					RelativeLayout reportHeaderDetail = (RelativeLayout) activity
							.findViewById(R.id.healthCheckResultsHeaderDetails);
					reportHeaderDetail.setVisibility(View.GONE);

					HealthCheckStep1View healthCheckStep1View = (HealthCheckStep1View) activity
							.findViewById(R.id.healthCheckStep1);
					healthCheckStep1View.setVisibility(View.GONE);

					ProgressBar progressBar = (ProgressBar) activity.findViewById(R.id.healthCheckProgressBar);
					progressBar.setVisibility(View.GONE);

					try {
						Intent intent = new Intent(activity, ReportListActivity.class);
						// mHistoryData is set when a history check exists, which this dialog implies.
						intent.putExtra("list", mDiagResult.getJSONArray("diagnostic_tests").toString());
						intent.putExtra("list_title", "Diagnostic Tests");
						intent.putExtra("isFaultCode", false);
						intent.putExtra("isFromHealthCheck", true);
						intent.putExtra("regNo", regNumber);

						intent.putExtra("make", mHistoryData.getMake());
						intent.putExtra("model", mHistoryData.getModel());

						activity.startActivity(intent);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});

			adb.show();
		}

		if (mHistoryExist && !mDiagDataExist) {

			HealthCheckFormView checkForm = (HealthCheckFormView) activity.findViewById(R.id.healthCheckForm);
			HealthCheckResultsView checkResults = (HealthCheckResultsView) activity.findViewById(R.id.healthCheckResults);

			checkForm.setVisibility(View.GONE);
			checkResults.setVisibility(View.VISIBLE);

			progressValue = progressValue + 2;
			// healthCheckProgressBar must have been set through setProgressBar before the task
			// finishes.
			healthCheckProgressBar.setProgress(progressValue);

			TextView carDetails = (TextView) activity.findViewById(R.id.step2CarDetails);
			try {
				// The keys are read from the result, which doInBackground fills from the history
				// check.
				carDetails.setText(result.getString("vehicle_reg") + "\n" + result.getString(HistoryCheckFields.MAKE)
						+ "\n" + result.getString(HistoryCheckFields.MODEL));
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Intent intent = new Intent(activity, BluetoothActivity.class);
			activity.startActivity(intent);

		} else if (!mHistoryExist && !mDiagDataExist) {

			AlertDialog.Builder adb = new AlertDialog.Builder(activity);

			adb.setTitle(Html.fromHtml(activity.getString(R.string.history_report_not_found_header)));
			adb.setMessage(activity.getString(R.string.history_report_not_found_in_diag_check_msg));
			adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});

			adb.show();

		}
	}
}
