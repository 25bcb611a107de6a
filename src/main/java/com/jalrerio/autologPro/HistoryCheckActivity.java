/*
 * Lets the user pick a vehicle by year, make, model and variant plus a registration, then shows
 * its history check. The result comes either from a copy stored in the local garage database or
 * from a request handed to VehiclePreCheck. The make, model and variant spinners form a cascade,
 * and each listener writes the package-level selection fields that GetHistoryDataTask later joins
 * into its query. A stored result swaps HpiCheckFormView for HpiCheckResultsView, tracked by
 * isInHistoryCheck, which both back paths read to return to the form before starting the two-press
 * exit.
 */
package com.jalrerio.autologPro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrerio.autologPro.db.GarageManager;
import com.jalrerio.autologPro.utils.User;
import com.jalrerio.autologPro.views.DialogUtility;
import com.jalrerio.autologPro.views.HpiCheckFormView;
import com.jalrerio.autologPro.views.HpiCheckResultsData;
import com.jalrerio.autologPro.views.HpiCheckResultsView;
import com.jalrerio.autologPro.views.modelArray;
import com.jalrerio.autologPro.ws.VehiclePreCheck;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class HistoryCheckActivity extends BaseActivity {
	 
	/**
	 * Registration with every space removed; overwritten on each check click and again inside the
	 * background task, and sent as the last query field.
	 */
	protected String regNumber;
	/**
	 * Local store queried for a previously saved check of the registration before any remote
	 * lookup is started.
	 */
	protected GarageManager garage;
	protected EditText regNumberView;
	private ImageView btnBack;
	private Activity mActivity;
	private DialogUtility mDialogUtility;
	/**
	 * Static, so the time of the last back press is shared by every instance of this screen and
	 * survives recreation of the activity within the same process.
	 */
	private static long back_pressed;
	private TextView tvCredits;
	private ArrayList<String> dataVar;
	 private EditText _thisText,_editText;
	/**
	 * True while a check is running or its results are shown; both back handlers read it to choose
	 * between returning to the form and the exit sequence.
	 */
	private boolean isInHistoryCheck = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        
		super.onCreate(savedInstanceState);
        
		setContentView(R.layout.activity_history_check);
		 
		// Placeholder model list until a make is chosen; only index 0 is filled, and the make
		// listener replaces the whole array.
		modelStringArray = new String[100];
		
		modelStringArray[0] = "Model";
		
    	String[][] emptyVariants = new String[][] { {""} };
		 
	  mActivity 	 				= this; 
	  mDialogUtility 				= new DialogUtility();
	  Typeface regPlateFont 		= Typeface.createFromAsset(mActivity.getAssets(), "fonts/RegPlate.ttf");
	 
	  garage = new GarageManager(mActivity); 
	
	  regNumberView = (EditText) findViewById(R.id.carReg);
    
	  regNumberView.setTypeface(regPlateFont);
	  
	  tvCredits = (TextView)findViewById(R.id.txtCredits);
	  // The credit text is set only here, at creation, so it does not refresh while the screen
	  // stays open.
	  int mCredit = User.getInstance(mActivity).getCreditsAvailable();
	  tvCredits.setText(getString(R.string.you_currently_have) + Integer.toString(mCredit) + getString(R.string.credits_avail));
	  
	  btnBack = (ImageView)findViewById(R.id.btnBack);
	  ImageView btnHealth = (ImageView)findViewById(R.id.btnHealth);
	  ImageView btnGarage = (ImageView)findViewById(R.id.btnGarage);
	  ImageView btnMore = (ImageView)findViewById(R.id.btnMore);
	 	  
		// Each navigation button starts the target screen, applies the slide animation and
		// finishes this one, so these screens replace each other rather than stacking.
		btnHealth.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent i = new Intent(HistoryCheckActivity.this, HealthCheckActivity.class);
	                    startActivity(i);
	                    doPageTransitionAnimationRighttoLeft();
	                    finish();
					}
				});
		
		btnGarage.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(HistoryCheckActivity.this, MyGarageActivity.class);
           	    startActivity(i);
           	    doPageTransitionAnimationRighttoLeft();
           	    finish();
			}
		});
		
		btnMore.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(HistoryCheckActivity.this, MoreActivity.class);
               	   startActivity(i);
               	   doPageTransitionAnimationRighttoLeft();
               	   finish();
			}
		});
		
		ArrayList<String> years = new ArrayList<String>();
		
		int thisYear = Calendar.getInstance().get(Calendar.YEAR);
		
		// Years run from 2000 through the current year inclusive, in ascending order, so the list
		// holds thisYear − 1999 entries.
		for(int i=2000; i<=thisYear; i++){
			years.add(Integer.toString(i));
		} 
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, years);
		//Find the spinner in the view.
		final Spinner spinYear = (Spinner) findViewById(R.id.yearSpinner);
		spinYear.setAdapter(adapter); // this will set list of values to spinner  
			
		Spinner spinnerMake = (Spinner) findViewById(R.id.makedd);
		ArrayAdapter<String> spinnerMakeArrayAdapter = new ArrayAdapter<String>
		        (this, android.R.layout.simple_spinner_dropdown_item, getResources().getStringArray(R.array.Make));
		spinnerMake.setAdapter(spinnerMakeArrayAdapter);
		
		final Spinner spinnerModel = (Spinner) findViewById(R.id.modeldd);
		final Spinner spinnerVariant = (Spinner) findViewById(R.id.variantdd);
				
		//ADD listener
		spinnerMake.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
        	 
	  	    @Override
		    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	  	    	
	  	    	// Choosing a make reloads the model list for it and disables the variant spinner
	  	    	// until a model is picked.
	  	    	makeString = parent.getItemAtPosition(pos).toString();
	  	    	
	  	    	modelStringArray = modelArray.models(HistoryCheckActivity.this,makeString);
	  	    	
	  	    	ArrayAdapter<String> spinnerModelArrayAdapter = new ArrayAdapter<String>
		  	    (HistoryCheckActivity.this, android.R.layout.simple_spinner_dropdown_item, modelStringArray);
               
	  	    	spinnerModel.setAdapter(spinnerModelArrayAdapter);
			      
	  	    	spinnerVariant.setEnabled(false);
	  	    	
		      }

	  	    @Override
	  	    public void onNothingSelected(AdapterView<?> arg0) {
	  	    }
	         });
         
	     	spinYear.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            
       	    @Override

   	    	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
   	    	
   	    		// Picking a year toggles the soft keyboard when the input method is active, then
   	    		// stores the year used both for the variants lookup and as the first query field.
   	    		InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(
				   		      Activity.INPUT_METHOD_SERVICE);
		   
				if (imm.isActive()) {
					imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
				}
			
   	    		modelYear = spinYear.getSelectedItem().toString();
   	    		
   	    	}
   	    	 
   	    	@Override
   	    	public void onNothingSelected(AdapterView<?> arg0) {
   	    	}
           });
   	     	
   	     	spinnerModel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                
          	    @Override

      	    	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
      	    	
      	    		// Each model choice triggers a fresh variants lookup whose result is XML; the
      	    		// text of its item elements, in document order, becomes the variant entries.
      	    		modelString = parent.getItemAtPosition(pos).toString();
      	    		
      	    		if(!makeString.isEmpty() && !modelString.isEmpty()){
      	    			
      	    			String variantsXml = modelArray.variants(HistoryCheckActivity.this, makeString, modelString, modelYear).toString();
      	    			
      	    			ArrayList<String> myArr=new ArrayList<String>();
      	    			ArrayList<String> xmlList = new ArrayList<String>();
      	    			
      	    			// Any parse failure is swallowed. The spinner then gets whatever items
      	    			// were collected before the failure, possibly none, and is still enabled.
      	    			try { 
      	    				
      	    				DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
      	    				
      	    	            StringReader sr = new StringReader(variantsXml);
      	    	            
      	    	            InputSource is = new InputSource(sr);
      	    	            
      	    	            Document doc = db.parse(is);
      	    	            
      	    	            NodeList response = doc.getElementsByTagName("report");
      	    	            
      	    	            NodeList nl = doc.getElementsByTagName("item");
      	    	            
      	    	            if (nl != null   && nl.getLength() > 0) {
      	    	                
      	    	            	xmlList.clear();
      	    	            	      	    	                
      	    	                int len = nl.getLength();
      	    	                
      	    	                 for(int i = 0; i<len ; i++) {
      	    	                 
      	    	                 	Node node = nl.item(i);
      	    	                 	xmlList.add(node.getTextContent());
      	    	                }
      	    	                 
      	    	            }

      	    	           } catch (Throwable t) {
      	    	               // whatever. Just keep what we can
      	    	          }
      	    			
      	    			
      	    			spinnerVariant.setEnabled(true);
      	    			
      	    			ArrayAdapter<String> spinnerVariantArrayAdapter = new ArrayAdapter<String>
          		  	    (HistoryCheckActivity.this, android.R.layout.simple_spinner_dropdown_item, xmlList);
                      
      	    			spinnerVariant.setAdapter(spinnerVariantArrayAdapter);
        	    		
      	    			
      	    		}else{
      	    			// With no make or model the variant is cleared, so the check button's
      	    			// variant length test fails.
      	    			variantString = "";
      	    			
      	    		}
      	    					      	    		
      	    	}
      	    	 
      	    	@Override
      	    	public void onNothingSelected(AdapterView<?> arg0) {
      	    		
      	    	}
              });
   	     	
   	     	spinnerVariant.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
                
         	    @Override

     	    	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
     	    	
     	    		// The variant is stored only when both make and model are set; otherwise the
     	    		// spinner is disabled and variantString keeps its previous value.
     	    		if(!makeString.isEmpty() && !modelString.isEmpty()){
     	    			spinnerVariant.setEnabled(true);
     	    			variantString = parent.getItemAtPosition(pos).toString();
     	    		
     	    		}else{
     	    			spinnerVariant.setEnabled(false);
     	    		}
     	    		
     	    	}

     	    	@Override
     	    	public void onNothingSelected(AdapterView<?> arg0) {
     	    	}
             });
		
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The header back arrow mirrors the hardware back key: from the results it returns
				// to the form, otherwise it runs the same two-press exit sequence.
				if(!isInHistoryCheck){
					
					// Worked timing: a press at 10,000 ms stores that time. A second press at
					// 11,500 ms gives 12,000 > 11,500 and opens the exit dialog. A press at 12,500
					// ms only shows the toast again and restarts the window. On first use
					// back_pressed is 0, so the toast is shown.
					if (back_pressed + 2000 > System.currentTimeMillis()) {
						mDialogUtility.appExitDialog(mActivity);
						
					}else {
						Toast.makeText(getBaseContext(),mActivity.getString(R.string.app_exit_msg),
						Toast.LENGTH_SHORT).show();
						
						back_pressed = System.currentTimeMillis();
					}
														
				}else{
								
					HpiCheckFormView 	  form    = (HpiCheckFormView)findViewById(R.id.hpiCheckForm);
		            HpiCheckResultsView   results	 = (HpiCheckResultsView)findViewById(R.id.hpiCheckResults);
					
					form.setVisibility(View.VISIBLE);
					results.setVisibility(View.GONE);
					isInHistoryCheck = false;
				}
				
			}
		});	
		
 		Button btnVehicleCheck = (Button)findViewById(R.id.btnVehicleCheck);
 		
 		btnVehicleCheck.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {

				// replace strips every space, so 'AB 12' becomes 'AB12'; trim still matters for
				// tabs or line breaks at the ends.
				regNumber = regNumberView.getText().toString().trim().replace(" ", "");
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(regNumberView.getWindowToken(), 0);
				// A check needs at least two registration characters and a variant longer than two
				// characters. variantString stays null until a variant is picked or a model change
				// clears it.
				if(regNumber.length() >= 2 && variantString != null && variantString.length() > 2){
					
					// The flag is set before the lookup finishes, so a back press during it makes
					// the form visible again and clears the flag.
					isInHistoryCheck = true;
					  // HealthCheckActivity reads this static registration, so it is set here and
					  // again when a stored result is shown.
					  HealthCheckActivity.regCar = regNumber;
					  
					  GetHistoryDataTask myAsyncTask = new GetHistoryDataTask();
					
					  myAsyncTask.execute();						
					
				}else{
					
					Toast.makeText(getApplicationContext(), getString(R.string.please_enter_valid_reg), Toast.LENGTH_LONG).show();
					
				}
				
			}
		});
        
		// GetHistoryDataTask replaces this listener when a stored result is shown, and its version
		// opens the health check without the slide animation.
		Button btnHealthCheck = (Button)findViewById(R.id.btnGotoHealthCheck);
        
        btnHealthCheck.setOnClickListener(new View.OnClickListener() {
			
        	
			@Override
			public void onClick(View v) {
				Intent i = new Intent(HistoryCheckActivity.this, HealthCheckActivity.class);
				
                startActivity(i);
                doPageTransitionAnimationRighttoLeft();
    	        finish();
				
			}
		});

	}
	
	@Override
	public void onResume(){
		super.onResume();
		
	    // Checked on every resume, so returning to this screen without a connection shows the
	    // network dialog again.
	    if(!isNetworkAvailable())
			 mDialogUtility.dataNetworkDialog(mActivity); 
		
	} 
	
	/**
	 * Must run right after startActivity or finish, because overridePendingTransition applies to
	 * the transition just requested. At rotations 90 and 270 the system default animation is kept.
	 */
	private void doPageTransitionAnimationRighttoLeft() {
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		// to check for the rotation to determine which type of animation to do.
		if(display.getRotation() == Surface.ROTATION_0 || display.getRotation() == Surface.ROTATION_180) {
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
	}
	
	/**
	 * Returns true if any entry typed WIFI or MOBILE is connected. The User flags follow the last
	 * connected entry met in the array, so with both connected the later one decides which flag is
	 * true. With none connected the flags are left unchanged.
	 */
	private boolean isNetworkAvailable(){
		
	    boolean 			haveConnectedWifi = false;
	    boolean 			haveConnectedMobile = false;
	    ConnectivityManager cm 		= (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo[] 		netInfo = cm.getAllNetworkInfo();
	    
	    for (NetworkInfo ni : netInfo){
	    	 
	    	if (ni.getTypeName().equalsIgnoreCase("WIFI"))
	    		if (ni.isConnected()){
	                haveConnectedWifi = true;
	                User.getInstance(this).setHaveConnectedMobile(false);
          		    User.getInstance(this).setHaveConnectedWifi(true);
	     		}
	    	if (ni.getTypeName().equalsIgnoreCase("MOBILE"))
	    		if (ni.isConnected()){
	                haveConnectedMobile = true;
	                User.getInstance(this).setHaveConnectedMobile(true);
         		    User.getInstance(this).setHaveConnectedWifi(false);
	     	 	}
	    }//end of for loop
	    return haveConnectedWifi || haveConnectedMobile;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Repeat count 0 ignores the auto-repeat of a held key. On the results view the key is
	    // consumed. Otherwise the toast or exit dialog is shown and the key is consumed too, so the
	    // superclass does not close the screen on the first press.
	    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

	    	if(isInHistoryCheck){
				
				HpiCheckFormView 	  form    = (HpiCheckFormView)findViewById(R.id.hpiCheckForm);
	            HpiCheckResultsView   results	 = (HpiCheckResultsView)findViewById(R.id.hpiCheckResults);
				
				form.setVisibility(View.VISIBLE);
				results.setVisibility(View.GONE);
				isInHistoryCheck = false;
				
				return true;
			}
	    	
	    	if (back_pressed + 2000 > System.currentTimeMillis()) {
				mDialogUtility.appExitDialog(mActivity);
				
			}else {
				Toast.makeText(getBaseContext(),mActivity.getString(R.string.app_exit_msg),
				Toast.LENGTH_SHORT).show();
				
				back_pressed = System.currentTimeMillis();
			}
	    	return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
//	Inner Class to determine which page we need to go to depending on the response 
	private class GetHistoryDataTask extends AsyncTask<Void, Void, JSONObject> {
		
		/**
		 * Stays empty unless a stored check exists for the registration, in which case it holds
		 * the saved JSON.
		 */
		private JSONObject result = new JSONObject();
		/**
		 * Set only in the background step; onPostExecute uses it to choose between showing the
		 * stored result and starting VehiclePreCheck.
		 */
		private boolean mHistoryExist = false;

		@Override
		protected JSONObject doInBackground(Void... parms) {
			
			regNumber = regNumberView.getText().toString().trim().replace(" ", "");
			
			// Runs off the UI thread, and only the local database is queried here; this task
			// itself makes no network request.
			if (garage.hasHpiCheck(regNumber)) {
              
				mHistoryExist = true;
                result = garage.getHpiCheck(regNumber);
             
			} 
			
			return result;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			
			if(!mHistoryExist){
			
				// Joins year, make, model, variant and registration with commas in that order, for
				// example 'year,make,model,variant,AB12'.
				String query = modelYear + "," + makeString + "," + modelString + "," + variantString + "," + regNumber;
				
		        // VehiclePreCheck receives this activity and handles the remote result;
		        // isInHistoryCheck is already true at this point.
		        new VehiclePreCheck(HistoryCheckActivity.this).execute(query);
			
			}else{
				
				HealthCheckActivity.regCar = regNumber;
				
				HpiCheckFormView 	  form    = (HpiCheckFormView)findViewById(R.id.hpiCheckForm);
	            HpiCheckResultsView   results	 = (HpiCheckResultsView)findViewById(R.id.hpiCheckResults);
	            HpiCheckResultsData   data 	 = new HpiCheckResultsData(HistoryCheckActivity.this); // For Results Data
	            
	            // A JSONException from load is only printed, and the results view is still shown
	            // with whatever data was loaded.
	            data.setData(result);
	            try {
					data.load();
				} catch (JSONException e) {
					e.printStackTrace();
				}
	            
	            form.setVisibility(View.GONE);
				results.setVisibility(View.VISIBLE);

				Button btnHealthCheck = (Button)findViewById(R.id.btnGotoHealthCheck);
				
				btnHealthCheck.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
					
						Activity activity = (Activity)v.getContext();
				        Intent i = new Intent(activity, HealthCheckActivity.class);
				        activity.startActivity(i);
				        activity.finish();
	
					}
				});
				
			}

		}
	}
	
	ProgressDialog progress;
	 
	 /**
	  * Selection state written by the spinner listeners and read by the check button and
	  * GetHistoryDataTask; each starts as null.
	  */
	 String modelString;
	 String makeString;
	 String variantString;
	 String modelYear;
	 Object variantStringArray;
	 String[] modelStringArray;
	 
		private String GetGOmainData(String make, String model){
			
			String result = "";
			return result;
			
		}

}
