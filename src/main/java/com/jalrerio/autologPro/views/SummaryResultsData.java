/*
 * Fills a vehicle summary screen from two JSON records stored per registration number: a history
 * record with vehicle details and a diagnostic record holding a list of tests. The constructor
 * binds a GarageManager to the activity, and setData must run with a registration number before
 * load, because load reads both records that setData fetches. load finds its views in the
 * activity's current layout and writes the history fields into text views, mostly through
 * HistoryCheckData. It then turns the "diagnostic_tests" array into an array of JSONObject rows
 * for DiagListArrayAdapter and hands the ListView to ScrollHelper.
 */
package com.jalrerio.autologPro.views;

import android.app.Activity;
import android.util.Log;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrerio.autologPro.R;
import com.jalrerio.autologPro.db.GarageManager;
import com.jalrerio.autologPro.utils.HistoryCheckData;
import com.jalrerio.autologPro.utils.HistoryCheckFields;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SummaryResultsData 
{
	protected Activity activity;
	
	protected JSONObject mDiagData;
	
	protected JSONObject mHistoryData;
	
	private GarageManager garage;
	
    public static int TEST_STATUS_TICK = 1;
    
    public static int TEST_STATUS_CROSS = 2;
    
    public static int TEST_STATUS_UNTESTED = 3;
    
    private static final String TAG_NAME = "name";
    
    private static final String TAG_OUTCOME = "outcome";

	private static final String TAG_VALUE = "value";
	
	private static final String TAG_RESULT = "result";
	
    /**
     * Rows of the diagnostic list, built by load from the "diagnostic_tests" array and passed to
     * the adapter.
     */
    private JSONObject[] listItems;
    
    public SummaryResultsData(Activity activity)
    {
    	this.activity = activity;
    	
    	garage = new GarageManager(this.activity);
    }
    
    /**
     * load dereferences both fields, so it must be called after this method.
     */
    public void setData(String regNum)
    {
    	mDiagData = garage.getDiagnosticCheck(regNum);
    	    	
    	mHistoryData = garage.getHpiCheck(regNum);
    }
    
    public void clean()
    {
    	
    }
    
    public void load()
    {
    	// Views are looked up by id in the activity's content view, so load only works once a
    	// layout containing these ids has been set.
    	ImageView carBadge = (ImageView) activity.findViewById(R.id.carBadgec);

		TextView carDetails = (TextView) activity.findViewById(R.id.carDetailsc);
		
		TextView tvMake		=(TextView) activity.findViewById(R.id.txtHS03Make);
		TextView tvModel	=(TextView) activity.findViewById(R.id.txtHS03Model);
		TextView tvModelVariant=(TextView) activity.findViewById(R.id.txtHS03ModelVariantName);
		TextView tvRegNumber=(TextView) activity.findViewById(R.id.txtHS03RegNumber);
		TextView tvFuel		=(TextView) activity.findViewById(R.id.txtHS03Fuel);
		TextView tvBody		=(TextView) activity.findViewById(R.id.txtHS03Body);
		TextView tvBodyClass=(TextView) activity.findViewById(R.id.txtHS03BodyClass);
		TextView tvDoorCount=(TextView) activity.findViewById(R.id.txtHS03DoorCount);
		TextView tvSeatCount=(TextView) activity.findViewById(R.id.txtHS03SeatCount);
		TextView tvBhpCount	=(TextView) activity.findViewById(R.id.txtHS03BhpCount);
		TextView tvCo2		=(TextView) activity.findViewById(R.id.txtHS03Co2);
		TextView tvGearBoxType=(TextView)activity.findViewById(R.id.txtHS03GearBoxType);
		TextView tvUrbanColdMpg=(TextView)activity.findViewById(R.id.txtHS03UrbanColdMpg);
		TextView tvExtraUrbanMpg =(TextView)activity.findViewById(R.id.txtHS03ExtraUrbanMpg);
		TextView tvCombinedMpg	  =(TextView) activity.findViewById(R.id.txtHS03Combined);
		TextView tvMaxSpeed	      =(TextView) activity.findViewById(R.id.txtHS03MaxSpeed);
		TextView tvAccMph	      =(TextView) activity.findViewById(R.id.txtHS03AccMph);
					
			//Loading HS03
		try {
				// The key holds an int used as a drawable resource id; without it the ImageView
				// keeps its current image.
				if(mHistoryData.has("badge_img_file"))
					carBadge.setImageResource(mHistoryData.getInt("badge_img_file"));
				
				// getString throws JSONException when any of these keys is missing, which skips
				// every later history field in this block, while the diagnostic list below still
				// loads.
				carDetails.setText(mHistoryData.getString(HistoryCheckFields.VEHICLE_REG) + "\n" 
								   + mHistoryData.getString(HistoryCheckFields.MAKE) + "\n" 
								   + mHistoryData.getString(HistoryCheckFields.MODEL_VARIANT));
				
				HistoryCheckData historyData = new HistoryCheckData(mHistoryData);
				
				tvMake.setText(historyData.getMake());
				
				tvModel.setText(historyData.getModel());
				
				tvRegNumber.setText(mHistoryData.getString(HistoryCheckFields.VEHICLE_REG));
                
                tvModelVariant.setText(historyData.getModel_variant_name());
                
                // Exact text match: a fuel value of "HEAVY OIL" is shown as " Diesel" with a
                // leading space, and any other value is shown as stored.
                if (historyData.getFuel().contentEquals("HEAVY OIL"))
                	tvFuel.setText(" Diesel");
                else if (historyData.getFuel().contentEquals("HEAVY OIL"))
                	tvFuel.setText(" Petrol");
                else
                	tvFuel.setText(historyData.getFuel());
                
                tvBody.setText(historyData.getBody());
                	                   
                tvBodyClass.setText(historyData.getBody_class());
                
                tvDoorCount.setText(historyData.getDoor_count());
                
                tvSeatCount.setText(historyData.getSeat_count());	
                
                if (historyData.getPrev_colours().equals("0")){
				}

                tvBhpCount.setText(historyData.getBhp_count());
                	                   
                tvCo2.setText(historyData.getCo2());
                
                tvGearBoxType.setText(historyData.getGearbox_type());
                
                tvUrbanColdMpg.setText(historyData.getUrban_cold_mpg());
                
                tvExtraUrbanMpg.setText(historyData.getExtra_urban_mpg());
                
                tvCombinedMpg.setText(historyData.getCombined_mpg());
                
                tvMaxSpeed.setText(historyData.getMax_speed_mph());
                
                tvAccMph.setText(historyData.getAcceleration_mph());
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
					
			//Loading Diag test
						
		try {
		
			JSONArray jsonListArray = null;
			// Serializing and reparsing gives a separate JSONArray, so rows handed to the adapter
			// are distinct objects from those in mDiagData.
			String jsonStringlist = mDiagData.getJSONArray("diagnostic_tests").toString();
			jsonListArray = new JSONArray(jsonStringlist);
			
			listItems = convertJsonArray(jsonListArray);
		
			Log.e("MyGarage-031","getting diag test data");
		}
		catch(JSONException e)
		{
			Log.e("Error-031","diag test data Error.....");
			e.printStackTrace();
		}		
				
		final ListView lv = (ListView) activity.findViewById(R.id.DiagList);
		
        // If a JSONException was caught above, listItems keeps whatever an earlier load left
        // there, or null on the first call.
        DiagListArrayAdapter adapter = new DiagListArrayAdapter(activity,listItems);
			   
        lv.setAdapter(adapter);	 
        
        // Runs after setAdapter, so the list already holds its rows when it is passed to
        // ScrollHelper.
        ScrollHelper.getListViewSize(lv,0);
    }
    
    /**
     * Copies each element into an array of the same length; an element that is not a JSON object
     * leaves its slot null and is logged, so [{...}, 5, {...}] becomes [obj, null, obj].
     */
    private JSONObject[] convertJsonArray(JSONArray json) {
        JSONObject[] jsons = new JSONObject[json.length()];
        for (int i = 0; i < json.length(); i++) {
            try {
                jsons[i] = json.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Log.d("D", json.toString());
        return jsons;
    }
}
