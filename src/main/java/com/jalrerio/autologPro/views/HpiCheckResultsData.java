/*
 * Writes a vehicle history check record into a details screen. setData stores the JSON object, and
 * load, which must follow it, finds each view in the activity and fills it. Some values come
 * straight from the JSON and the rest through a HistoryCheckData wrapper around the same object.
 * load passes any JSONException on to the caller, so a missing key stops filling at that point.
 */
package com.jalrerio.autologPro.views;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrerio.autologPro.R;
import com.jalrerio.autologPro.utils.HistoryCheckData;
import com.jalrerio.autologPro.utils.HistoryCheckFields;

import org.json.JSONException;
import org.json.JSONObject;

public class HpiCheckResultsData
{

    protected Activity activity;
    protected JSONObject data;
   

    public HpiCheckResultsData(Activity activity) {
        this.activity = activity;
    }

    public void setData(JSONObject data) {
        this.data = data;
    }

    /**
     * Throws JSONException when a required key, such as the registration or model variant, is
     * missing. Views filled before that point keep their values.
     */
    public void load() throws JSONException {

        ImageView carBadge = (ImageView)activity.findViewById(R.id.carBadge);
        TextView carDetails = (TextView)activity.findViewById(R.id.carDetails);

        TextView tvMake = (TextView)activity.findViewById(R.id.txtHSMake);
        TextView tvModel = (TextView)activity.findViewById(R.id.txtHSModel);
        TextView tvModelVariant = (TextView)activity.findViewById(R.id.txtHSModelVariantName);
        TextView tvRegNumber = (TextView)activity.findViewById(R.id.txtHSRegNumber);
        TextView tvFuel = (TextView)activity.findViewById(R.id.txtHSFuel);
        TextView tvBody = (TextView)activity.findViewById(R.id.txtHSBody);
        TextView tvBodyClass = (TextView)activity.findViewById(R.id.txtHSBodyClass);
        TextView tvDoorCount = (TextView)activity.findViewById(R.id.txtHSDoorCount);
        TextView tvEngineSize = (TextView)activity.findViewById(R.id.txtHSEngineSize);
        TextView tvCC = (TextView)activity.findViewById(R.id.txtHSCC);
        TextView tvBhpCount = (TextView)activity.findViewById(R.id.txtHSBhpCount);
        TextView tvCo2 = (TextView)activity.findViewById(R.id.txtHSCo2);
        TextView tvGearBoxType = (TextView)activity.findViewById(R.id.txtHSGearBoxType);
        TextView tvUrbanColdMpg = (TextView)activity.findViewById(R.id.txtHSUrbanColdMpg);
        TextView tvExtraUrbanMpg = (TextView)activity.findViewById(R.id.txtHSExtraUrbanMpg);
        TextView tvCombinedMpg = (TextView)activity.findViewById(R.id.txtHSCombined);
        TextView tvMaxSpeed = (TextView)activity.findViewById(R.id.txtHSMaxSpeed);
        TextView tvAccMph = (TextView)activity.findViewById(R.id.txtHSAccMph);
            
        // Wraps the same record; the detail text views below read its getters rather than the JSON
        // directly.
        HistoryCheckData historyData = new HistoryCheckData(data);

        if (data.has("badge_img_file")){
            // badge_img_file holds a drawable resource id; without it the badge stays unchanged.
            carBadge.setImageResource(data.getInt("badge_img_file"));
        }

        String make ="";
        // A record without a "MAKE" key shows the app's n_a string in the summary instead.
        if(data.has("MAKE")){
            make = data.getString(HistoryCheckFields.MAKE);
        }else{
            make =activity.getString(R.string.n_a);
        }

        // A three-line summary: registration, make, then model variant.
        carDetails.setText(data.getString(HistoryCheckFields.VEHICLE_REG) + "\n"
                + make + "\n"
                + data.getString(HistoryCheckFields.MODEL_VARIANT));

        tvMake.setText(historyData.getMake());
        tvModel.setText(historyData.getModel());
        tvRegNumber.setText(historyData.getVehicleReg());
        tvModelVariant.setText(historyData.getModel_variant_name());
        // A fuel value of "HEAVY OIL" is shown as " Diesel"; any other value is shown as the
        // record gives it.
        if (historyData.getFuel().contentEquals("HEAVY OIL")){
            tvFuel.setText(" Diesel");
        }else if (historyData.getFuel().contentEquals("HEAVY OIL")){
            tvFuel.setText(" Petrol");
        }else{
            tvFuel.setText(historyData.getFuel());
        }
        tvBody.setText(historyData.getBody());
        tvBodyClass.setText(historyData.getBody_class());
        tvDoorCount.setText(historyData.getDoor_count());
        
        if(historyData.getPrev_colours().equals("0") || !historyData.getLast_colour_date().contains("0001")){
        }
        // The remaining fields are copied one for one from the wrapper's getters into their text
        // views.
        tvEngineSize.setText(historyData.getEngine_size());
        tvCC.setText(historyData.getCc());
        tvBhpCount.setText(historyData.getBhp_count());
        tvCo2.setText(historyData.getCo2());
        tvGearBoxType.setText(historyData.getGearbox_type());
        tvUrbanColdMpg.setText(historyData.getUrban_cold_mpg());
        tvExtraUrbanMpg.setText(historyData.getExtra_urban_mpg());
        tvCombinedMpg.setText(historyData.getCombined_mpg());
        tvMaxSpeed.setText(historyData.getMax_speed_mph());
        tvAccMph.setText(historyData.getAcceleration_mph());
    }
}
