/*
 * Binds an array of diagnostic test JSON objects to list rows, one row per item, each showing a
 * test name and a result icon. getView inflates a row only when no recycled view is passed in, and
 * keeps that row's child views in a ViewHolder stored as the row's tag. It then fills the name,
 * the icon and an alternating background from the item at that position.
 */
package com.jalrerio.autologPro.views;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrerio.autologPro.R;

import org.json.JSONException;
import org.json.JSONObject;

public class DiagListArrayAdapter extends ArrayAdapter<JSONObject> {
	/**
	 * Holds a row's name and icon views, so a recycled row is refilled without another
	 * findViewById lookup.
	 */
	static class ViewHolder {
		TextView txtTestName;
		ImageView btnTestResult;
	}

	private static final String TAG_TESTNAME = "name";
	private static final String TAG_RESULT = "result";
	private LayoutInflater mLayoutInflater;
	/**
	 * Codes compared with each item's "result" integer: 1 shows a tick, 2 a cross and 3 a question
	 * mark.
	 */
	public static int TEST_STATUS_TICK = 1;
	public static int TEST_STATUS_CROSS = 2;
	public static int TEST_STATUS_UNTESTED = 3;
	/**
	 * The same array given to the superclass; getView reads items from it directly by position.
	 */
	private JSONObject[] listItems;

	public DiagListArrayAdapter(Context context, JSONObject[] listItems) {
		super(context, R.layout.diag_summary_list_row_view, listItems);
		this.listItems = listItems;
		mLayoutInflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		DiagListArrayAdapter.ViewHolder holder;
		if (vi == null) {
			vi = mLayoutInflater.inflate(R.layout.diag_summary_list_row_view,
					parent, false);
			holder = new DiagListArrayAdapter.ViewHolder();
			holder.txtTestName = (TextView) vi.findViewById(R.id.summaryTestName);
			holder.btnTestResult = (ImageView) vi
					.findViewById(R.id.summaryTestResult);
			vi.setTag(holder);
		} else { // view already defined, retrieve view holder
			holder = (DiagListArrayAdapter.ViewHolder) vi.getTag();
		}
		try {
			if (listItems[position].getString(TAG_TESTNAME) != null) {
				String testName = listItems[position].getString(TAG_TESTNAME);
				// For the "MIL Light" test the label is the first comma-separated part of
				// "outcome" instead of the name, so outcome "ON,2" shows "ON"; an outcome with no
				// comma is shown whole.
				if(testName.equals("MIL Light")){
					String[] outcomeParts;
					outcomeParts = listItems[position].getString("outcome").split(",");
					holder.txtTestName.setText(outcomeParts[0]);
				}else{
					holder.txtTestName.setText(testName);
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		try {
			// A result outside 1 to 3, or none, shows no icon, as on a new row.
			holder.btnTestResult.setImageDrawable(null);
			holder.btnTestResult.setClickable(false);
			// If "result" cannot be read as a number, getInt throws and the icon stays cleared as
			// set above.
			if (listItems[position].has(TAG_RESULT)) {
				// success
				if (listItems[position].getInt(TAG_RESULT) == TEST_STATUS_TICK) {
					holder.btnTestResult.setImageResource(R.drawable.tick_32x32);
					holder.btnTestResult.setClickable(false);
				}
				;
				// fail
				if (listItems[position].getInt(TAG_RESULT) == TEST_STATUS_CROSS) {
					holder.btnTestResult
							.setImageResource(R.drawable.cross_32x32);
					// Only a failed test's icon is made clickable.
					holder.btnTestResult.setClickable(true);
				}
				;
				// untested
				if (listItems[position].getInt(TAG_RESULT) == TEST_STATUS_UNTESTED) {
					holder.btnTestResult
							.setImageResource(R.drawable.question_32x32);
					holder.btnTestResult.setClickable(false);
				}
				;
			};
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Odd positions get #ecf5e9 and even ones #ffffff. The colour is set on every call because
		// a recycled row keeps its last one.
		if (position % 2 == 1) {
			vi.setBackgroundColor(Color.parseColor("#ecf5e9"));
		} else {
			vi.setBackgroundColor(Color.parseColor("#ffffff"));
		}
		return vi;
	}
}
