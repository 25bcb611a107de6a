/*
 * Binds an array of stored car JSON objects to garage list rows. getView reuses recycled rows
 * through a ViewHolder kept in the row's tag, then shows the car's registration, its make and
 * model joined by " - ", and its badge.
 */
package com.jalrerio.autologPro.views;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrerio.autologPro.R;
import com.jalrerio.autologPro.utils.HistoryCheckFields;

import org.json.JSONException;
import org.json.JSONObject;

public class GarageListArrayAdapter extends ArrayAdapter<JSONObject>
{
    private final Context context;
    private JSONObject[] cars;
    private LayoutInflater mLayoutInflater;
    /**
     * Holds a row's child views so a recycled row is refilled without findViewById.
     */
    static class ViewHolder {
        ImageView carBadge;
        TextView carName;
        EditText carReg;
        Button btnView;
    }

    public GarageListArrayAdapter(Context context, JSONObject[] values)
    {
        super(context, R.layout.garage_list, values);
        this.context = context;
        cars = values;
        mLayoutInflater = LayoutInflater.from(context);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View vi = convertView;
        ViewHolder holder;
        if (vi == null) {
            vi = mLayoutInflater.inflate(R.layout.garage_list,parent, false);
            holder = new ViewHolder();
            holder.carBadge = (ImageView) vi.findViewById(R.id.carBadgeList);
            holder.carName = (TextView) vi.findViewById(R.id.vehicleNameList);
            holder.carReg = (EditText) vi.findViewById(R.id.carRegList);
            holder.btnView = (Button) vi.findViewById(R.id.btnViewList);
            vi.setTag(holder);

        } else { // view already defined, retrieve view holder
            holder = (ViewHolder) vi.getTag();
        }
        try {
            holder.carReg.setText(cars[position].getString("vehicle_reg"));
            // The button is tagged with the registration so a click handler can tell which car the
            // row belongs to.
            holder.btnView.setTag(cars[position].getString("vehicle_reg"));
            holder.carName.setText(cars[position].getString(HistoryCheckFields.MAKE)+ " - "+ cars[position].getString(HistoryCheckFields.MODEL));
            // The registration is shown in an EditText but disabled, so it cannot be edited from
            // the list.
            holder.carReg.setEnabled(false);

            if (cars[position].has("badge_img_file")){
                // badge_img_file is a drawable resource id; when it is absent the badge is not
                // touched.
                holder.carBadge.setImageResource(cars[position].getInt("badge_img_file"));
            }

        }
        catch (JSONException e)
        {
            // A missing field logs an error and stops filling this row; fields set before it keep
            // their values.
            Log.e("MyGarage-ListView","car List error");
            e.printStackTrace();
        }
        return vi;
    }

}
