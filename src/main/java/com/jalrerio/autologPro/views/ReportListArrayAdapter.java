/*
 * Binds an array of test result JSON objects to fault list rows, each showing a test name, an
 * outcome line and a result icon. getView reuses recycled rows through a ViewHolder stored in the
 * row tag. It fills each part in its own try block, so a missing key leaves only that part
 * unfilled.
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

public class ReportListArrayAdapter extends ArrayAdapter<JSONObject>
{
    private static final String TAG_TESTNAME = "name";
    private static final String TAG_VALUE= "value";
    private static final String TAG_OUTCOME= "outcome";
    private static final String TAG_RESULT = "result";
    private LayoutInflater mLayoutInflater;
    /**
     * Codes matched against each item's "result": 1 shows a tick, 2 a cross and 3 a question mark.
     */
    public static int TEST_STATUS_TICK = 1;
    public static int TEST_STATUS_CROSS = 2;
    public static int TEST_STATUS_UNTESTED = 3;
    private JSONObject[] listItems;

    /**
     * Caches a row's three child views so a recycled row needs no findViewById.
     */
    static class ViewHolder {
    	TextView txtTestName;
    	TextView txtTestOutcome;
        ImageView btnTestResult;
    }

    public ReportListArrayAdapter(Context context, JSONObject[] listItems)
    {
        super(context, R.layout.fault_list, listItems);
        this.listItems = listItems;
        mLayoutInflater = LayoutInflater.from(context);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View vi = convertView;
        ViewHolder holder;
        if (vi == null) {
            vi = mLayoutInflater.inflate(R.layout.fault_list,parent, false);
            holder = new ViewHolder();
            holder.txtTestName = (TextView) vi.findViewById(R.id.testName);
            holder.txtTestOutcome = (TextView) vi.findViewById(R.id.testOutcome);
            holder.btnTestResult = (ImageView) vi.findViewById(R.id.testResult);
            vi.setTag(holder);
        } else { // view already defined, retrieve view holder
            holder = (ViewHolder) vi.getTag();
        }
        try {
            // The outcome line joins "outcome" and "value" with " = ", so outcome "Voltage" with
            // value "12.6" gives "Voltage = 12.6". If either key is missing, the text a recycled
            // row already had stays.
            if (listItems[position].getString(TAG_OUTCOME)!= null) {
                String outcome = listItems[position].getString(TAG_OUTCOME);
                String outcomeText = outcome + " = " + listItems[position].getString(TAG_VALUE);
                holder.txtTestOutcome.setText(outcomeText);
            }
        }
        catch (JSONException e1) {
            e1.printStackTrace();
        }

        try {
            // This is a separate try so a row missing its outcome still gets its name.
            if (listItems[position].getString(TAG_TESTNAME)!= null) {
                String testName = listItems[position].getString(TAG_TESTNAME);
                holder.txtTestName.setText(testName);
            }
        }
        catch (JSONException e1) {
            e1.printStackTrace();
        }

        try {
			// Results outside 1 to 3, or none, show no icon, as on a new row; only failures are
			// clickable.
			holder.btnTestResult.setImageDrawable(null);
			holder.btnTestResult.setClickable(false);
			// If "result" cannot be read as a number, getInt throws and the icon stays cleared as
			// set above.
			if(listItems[position].has(TAG_RESULT)){
				//success
				if (listItems[position].getInt(TAG_RESULT) == TEST_STATUS_TICK) {
					holder.btnTestResult.setImageResource(R.drawable.tick_32x32);
					holder.btnTestResult.setClickable(false);
				};
				//fail
				if (listItems[position].getInt(TAG_RESULT) == TEST_STATUS_CROSS) {
					holder.btnTestResult.setImageResource(R.drawable.cross_32x32);
					holder.btnTestResult.setClickable(true);
				};
				//untested
				if (listItems[position].getInt(TAG_RESULT) == TEST_STATUS_UNTESTED) {
					holder.btnTestResult.setImageResource(R.drawable.question_32x32);
					holder.btnTestResult.setClickable(false);
				};
			};
		} catch (JSONException e) {
			e.printStackTrace();
		}

        // The stripes are the reverse of the diagnostic summary list: even positions get #ecf5e9
        // and odd ones #ffffff. The colour is set every time because a recycled row keeps its old
        // one.
        if(position %2 == 1)
        {
        	vi.setBackgroundColor(Color.parseColor("#ffffff"));
        }else
        {
        	vi.setBackgroundColor(Color.parseColor("#ecf5e9"));
        }
        return vi;
    }
}
