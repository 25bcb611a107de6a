/*
 * Shows the user's saved vehicles, read from GarageManager, as a list, and lets the user open one
 * car's detail panel, delete its reports or view one of its reports. Each report is loaded by an
 * AsyncTask, which either shows one of the report views or opens ReportListActivity. Two flags
 * track how deep the screen is: mListViewClosed is set while the detail panel replaces the list,
 * and mAllViewClosed while a report view is shown. Both the back icon and the back key use them to
 * step back one level. The first list load also starts a background upload of unsynced diagnostic
 * reports, whose outcome is posted as toasts through a main-thread Handler.
 */
package com.jalrerio.autologPro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrerio.autologPro.db.GarageManager;
import com.jalrerio.autologPro.utils.Constants;
import com.jalrerio.autologPro.utils.HistoryCheckFields;
import com.jalrerio.autologPro.utils.User;
import com.jalrerio.autologPro.views.DiagnosticCheckReportView;
import com.jalrerio.autologPro.views.DiagnosticCheckResultsData;
import com.jalrerio.autologPro.views.DialogUtility;
import com.jalrerio.autologPro.views.GarageItemView;
import com.jalrerio.autologPro.views.GarageListArrayAdapter;
import com.jalrerio.autologPro.views.HistoryCheckReportView;
import com.jalrerio.autologPro.views.HpiCheckResultsData;
import com.jalrerio.autologPro.views.SummaryReportView;
import com.jalrerio.autologPro.views.SummaryResultsData;
import com.jalrerio.autologPro.views.VehicleCheckReportView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class MyGarageActivity extends Activity {

	/**
	 * Set when a tapped car's detail panel replaces the list. Cleared by closeItemView and by
	 * GarageListUpdateTask, so the next back press from the detail panel returns to the list.
	 */
	private boolean mListViewClosed = false;
	/**
	 * Set while a report view is showing. It is tested before mListViewClosed, so back steps from
	 * report to detail panel, then to list, then out to HistoryCheckActivity.
	 */
	private boolean mAllViewClosed = false;


	
    // Private Variables Declaration
    private TextView carName;
    private ImageView carBadge;
    private EditText carRegText;
    private ImageView btnDelete;
    
    private ImageView btnHistory;
    private ImageView btnHealth;
    private ImageView btnMore;
    private ImageView btnBack;

    private Button historyButton;
    private Button diagnosticButton;
    private Button vehicleButton;
    private Button summaryButton;
    private Activity mActivity;
    
    private Handler mIncomingHandler;
    private DialogUtility mDialogUtility;
    private GarageManager garage;
    
    // Protected Variables Declaration
    protected AdapterView.OnItemClickListener listViewClickListener = null;
    /**
     * Cars from the last garage load, indexed by position. Both list tasks assign it at the end of
     * onPostExecute, so it becomes null when the load returns null.
     */
    protected JSONObject[] currentCars = null;
    protected ListView listView = null;
    protected GarageItemView itemView = null;
    /**
     * Index into currentCars of the car last tapped. All button listeners and task callbacks read
     * this field when they run, not a captured copy, so they act on whichever car is currently
     * selected.
     */
    private int position = 0;
	
    
    // Report Layouts
    private HistoryCheckReportView mHistoryCheckReportView;
    private DiagnosticCheckReportView mDiagnosticCheckReportView;
    private VehicleCheckReportView mVehicleCheckReportView;
    private SummaryReportView mSummaryReportView;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	mActivity = this;
    	mDialogUtility = new DialogUtility();
    	// The Handler is created here on the main thread, so it is bound to that thread's looper.
    	// Messages sent from the sync thread therefore run IncomingHandlerCallback on the UI
    	// thread, where toasts may be shown.
    	mIncomingHandler = new Handler(new IncomingHandlerCallback());
        setContentView(R.layout.activity_my_garage);
        listView = (ListView) findViewById(R.id.garageList);
        itemView = (GarageItemView) findViewById(R.id.garageItem);
        garage = new GarageManager(this);
        
        mHistoryCheckReportView = (HistoryCheckReportView) findViewById(R.id.historyView);
        mDiagnosticCheckReportView = (DiagnosticCheckReportView) findViewById(R.id.diagnosticView);
        mVehicleCheckReportView = (VehicleCheckReportView) findViewById(R.id.vehicleView);
        mSummaryReportView = (SummaryReportView) findViewById(R.id.summaryView);
        
        carName = (TextView) findViewById(R.id.vehicleNameListItem);
        carBadge = (ImageView) findViewById(R.id.carBadgeItemList);
        carRegText = (EditText) findViewById(R.id.carRegItemList);
        btnDelete = (ImageView) findViewById(R.id.btnDelete);
        historyButton = (Button) findViewById(R.id.btnViewHistory);
        diagnosticButton = (Button) findViewById(R.id.btnViewDiag);
        vehicleButton = (Button) findViewById(R.id.btnViewVehicle);
        summaryButton = (Button) findViewById(R.id.btnViewSummary);
        
        btnHistory = (ImageView) findViewById(R.id.btnHistory);
        btnHealth = (ImageView) findViewById(R.id.btnHealth);
        btnMore = (ImageView) findViewById(R.id.btnMore);
        btnBack = (ImageView) findViewById(R.id.btnBack);
        
        // Mirrors onBackPressed exactly, so the icon and the hardware back key step back the same
        // way.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if(mAllViewClosed) {
            		closeAllViews();
            	} else if(mListViewClosed) {
            		closeItemView();
            	} else {
            		backToHistoryCheck();
            	}
            }
        });
        
        // Each navigation icon starts another screen and then calls finish(), so this activity
        // does not stay on the back stack.
        btnHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MyGarageActivity.this, HistoryCheckActivity.class);
                startActivity(i);
                doPageTransitionAnimationLefttoRight();
                finish();
            }
        });
        
        btnHealth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MyGarageActivity.this, HealthCheckActivity.class);
                startActivity(i);
                doPageTransitionAnimationLefttoRight();
                finish();
            }
        });
        
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(MyGarageActivity.this, MoreActivity.class);
                startActivity(i);
                doPageTransitionAnimationRighttoLeft();
                finish();
            }
        });
        
        // Built here, but only attached to the list once a garage load returns a non-null array.
        listViewClickListener = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// Derives the row index from the clicked view rather than using pos. For example,
				// tapping the third visible row of an unscrolled list gives 2.
				position = listView.getPositionForView(view);
				mListViewClosed = true;
				
				String carRegNum = "";
				String carModel = "";
				String carMake = "";
				// The three reads run in order make, model, reg. A missing field throws and leaves
				// itself and every later string empty. For example, a car without MODEL shows its
				// make with an empty model and an empty registration.
				try {
					carMake = currentCars[position].getString(HistoryCheckFields.MAKE);
					carModel = currentCars[position].getString(HistoryCheckFields.MODEL);
					carRegNum = currentCars[position].getString("vehicle_reg");
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
				try {
					listView.setVisibility(View.GONE);
					itemView.setVisibility(View.VISIBLE);
					// Builds the title as make, a spaced dash, then model; make "A" and model "B"
					// give "A - B".
					carName.setText(carMake + " - " + carModel);
					
					// badge_img_file is passed straight to setImageResource, so it must hold a
					// drawable resource id. Without it, the previous badge image stays on screen.
					if(currentCars[position].has("badge_img_file")){
						carBadge.setImageResource(currentCars[position].getInt("badge_img_file"));
					}
					carRegText.setText(carRegNum);
					// The registration box is display-only here.
					carRegText.setEnabled(false);
					// Tags carry the registration, but the listeners below read it again from
					// currentCars[position] when clicked.
					historyButton.setTag(carRegNum);
					diagnosticButton.setTag(carRegNum);
					vehicleButton.setTag(carRegNum);
					summaryButton.setTag(carRegNum);
					// All button listeners are replaced on every tap, so each button has only one
					// handler, bound to the current selection.
					btnDelete = (ImageView) findViewById(R.id.btnDelete);
					btnDelete.setOnClickListener(new View.OnClickListener() {
					    @Override
					    public void onClick(View v) {
					    	// Defaults to 0 when the registration cannot be read, which selects
					    	// the not-synced heading below.
					    	int mSyncBit = 0;
							String mHeading;
					    	try {
								mSyncBit=garage.getHealthSyncBit(currentCars[position].getString("vehicle_reg"));
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
							AlertDialog.Builder adb = new AlertDialog.Builder(MyGarageActivity.this);
							// A sync bit of 0 selects report_delete_not_sync_header; any other
							// value selects report_delete_header. Both are wrapped in the same
							// green bold HTML and rendered with Html.fromHtml.
							if(mSyncBit == 0){
								mHeading = "<p><b><FONT COLOR='#3a961c'>"+mActivity.getString(R.string.report_delete_not_sync_header)+"</FONT></b></p>";
								adb.setTitle(Html.fromHtml(mHeading));
							}else{
								mHeading = "<p><b><FONT COLOR='#3a961c'>"+mActivity.getString(R.string.report_delete_header)+"</FONT></b></p>";
								adb.setTitle(Html.fromHtml(mHeading));
							}
					        adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					            @Override
					            public void onClick(DialogInterface dialog, int whichButton) {
					            	try {
										// After the reports are deleted, GarageListUpdateTask
										// reloads the list and resets every view and flag. If the
										// garage comes back null, it leaves for
										// HistoryCheckActivity instead.
										garage.deleteVehicleReports(currentCars[position].getString("vehicle_reg"));
									} catch (JSONException e) {
										e.printStackTrace();
									}
					            	new GarageListUpdateTask().execute();
					            }
					        });
					        adb.setNegativeButton("Cancel", null);
					        adb.show();
					    }
					});
					
					historyButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								// The history report has no pre-check; HistoryCheckTask itself
								// shows the not-available dialog when the lookup returns null.
								new HistoryCheckTask().execute(currentCars[position].getString("vehicle_reg"));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});

					diagnosticButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								// Diagnostics, vehicle and summary buttons are all gated on
								// hasDiagnosticsCheck. Without one, the registration is stored in
								// the static HealthCheckActivity.regCar before the prompt whose Ok
								// button opens that activity.
								if (garage.hasDiagnosticsCheck(currentCars[position].getString("vehicle_reg"))) {
									new DiagnosticViewTask().execute(currentCars[position].getString("vehicle_reg"));
								} else {
									
									try {
										HealthCheckActivity.regCar = currentCars[position].getString("vehicle_reg");
									} catch (JSONException e) {
										e.printStackTrace();
									}
									diagReportNotAvailable();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
						}
					});

					vehicleButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								// The vehicle report is gated on the diagnostic check, not on the
								// HPI check it later loads.
								if (garage.hasDiagnosticsCheck(currentCars[position].getString("vehicle_reg"))) {
									new VehicleCheckTask().execute(currentCars[position].getString("vehicle_reg"));	
								} else {
									try {
										HealthCheckActivity.regCar = currentCars[position].getString("vehicle_reg");
									} catch (JSONException e) {
										e.printStackTrace();
									}
									diagReportNotAvailable();
								}		
							} catch (JSONException e) {
								e.printStackTrace();
							}							
							
						}
					});

					summaryButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								if (garage.hasDiagnosticsCheck(currentCars[position].getString("vehicle_reg"))) {
									new SummaryViewTask().execute(currentCars[position].getString("vehicle_reg"));
								} else {
									try {
										HealthCheckActivity.regCar = currentCars[position].getString("vehicle_reg");
									} catch (JSONException e) {
										e.printStackTrace();
									}
									diagReportNotAvailable();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}							
						}
					});
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}
		};
		// Initial load. Unlike GarageListUpdateTask, this task does not reset views or leave on a
		// null result, and it starts syncReport.
		new GarageListCheckTask().execute();
    }
    
    @Override
	public void onResume()
	{	
		super.onResume();
		// Runs on every resume, not just the first. The network dialog appears each time neither
		// Wi-Fi nor mobile data is connected.
		if (!isNetworkAvailable()) {
        	 mDialogUtility.dataNetworkDialog(mActivity);
        }
	}
    
    @Override
	public void onDestroy() {
    	super.onDestroy();	
	}
    
    /**
     * The slide animation is applied only at rotations 0 and 180. At 90 or 270 the default
     * transition is used.
     */
    private void doPageTransitionAnimationLefttoRight() {
		// Get the screen rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display.getRotation() == Surface.ROTATION_0 || display.getRotation() == Surface.ROTATION_180) {
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}

	private void doPageTransitionAnimationRighttoLeft() {
		// Get the screen rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display.getRotation() == Surface.ROTATION_0 || display.getRotation() == Surface.ROTATION_180) {
			overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
	}
    
    /**
     * Steps back from a report view to the detail panel. mListViewClosed is left true, so the next
     * back press closes the detail panel rather than the activity.
     */
    private void closeAllViews() {
    	itemView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        mHistoryCheckReportView.setVisibility(View.GONE);
        mDiagnosticCheckReportView.setVisibility(View.GONE);
        mVehicleCheckReportView.setVisibility(View.GONE);
        mSummaryReportView.setVisibility(View.GONE);
        mAllViewClosed = false;
    }
    
    /**
     * Returns to the list from either the detail panel or a report, clearing both flags so the
     * next back press leaves the screen.
     */
    private void closeItemView() {
        listView.setVisibility(View.VISIBLE);
        itemView.setVisibility(View.GONE);
        mHistoryCheckReportView.setVisibility(View.GONE);
        mDiagnosticCheckReportView.setVisibility(View.GONE);
        mVehicleCheckReportView.setVisibility(View.GONE);
        mSummaryReportView.setVisibility(View.GONE);
        mListViewClosed = false;
        mAllViewClosed = false;
    }
    
    private void backToHistoryCheck() {
    	Intent i = new Intent(MyGarageActivity.this, HistoryCheckActivity.class);
        startActivity(i);
        doPageTransitionAnimationLefttoRight();
        finish();
    }
    
    /**
     * super is never called, so the default finish never happens. The last step replaces this
     * screen with HistoryCheckActivity instead.
     */
    @Override
    public void onBackPressed() { 
    	if(mAllViewClosed) {
    		closeAllViews();
    	} else if(mListViewClosed) {
    		closeItemView();
    	} else {
    		backToHistoryCheck();
    	}
    }
    
    /**
     * Ok leaves for HealthCheckActivity and finishes this screen; Cancel only dismisses the
     * dialog. The message is rendered as HTML.
     */
    private void diagReportNotAvailable(){
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        String mHeading = "<p><b><FONT COLOR='#3a961c'>"+mActivity.getString(R.string.diag_report_not_found_header)+"</FONT></b></p>";
        adb.setTitle(Html.fromHtml(mHeading));
        adb.setMessage(Html.fromHtml(mActivity.getString(R.string.diag_report_not_found_msg)));
        adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            	Intent i = new Intent(MyGarageActivity.this, HealthCheckActivity.class);
                startActivity(i);
                doPageTransitionAnimationRighttoLeft();
                finish();
            }
        });
        adb.setNegativeButton("Cancel", null);
        adb.show();
    }
    
    private void historyReportNotAvailable(){
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        String mHeading = "<p><b><FONT COLOR='#3a961c'>"+mActivity.getString(R.string.history_report_not_found_header)+"</FONT></b></p>";
        adb.setTitle(Html.fromHtml(mHeading));

        // Unlike the diagnostic prompt, this message is set as plain text, not through
        // Html.fromHtml.
        adb.setMessage(mActivity.getString(R.string.history_report_not_found_in_mygarage_msg));
        adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            	Intent i = new Intent(MyGarageActivity.this, HistoryCheckActivity.class);
                startActivity(i);
                doPageTransitionAnimationRighttoLeft();
                finish();
            }
        });
        adb.setNegativeButton("Cancel", null);
        adb.show();
    }
    
    /**
     * Scans every network, and each connected Wi-Fi or mobile entry overwrites both User flags.
     * The last connected match in array order therefore wins. For example, connected Wi-Fi
     * followed by connected mobile leaves User with mobile true and Wi-Fi false, and the method
     * returns true.
     */
    private boolean isNetworkAvailable() {
		boolean haveConnectedWifi = false;
	    boolean haveConnectedMobile = false;

	    ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo[] netInfo = cm.getAllNetworkInfo();
	    for (NetworkInfo ni : netInfo) {
	        if (ni.getTypeName().equalsIgnoreCase("WIFI") && ni.isConnected()) {
	               haveConnectedWifi = true;
	               User.getInstance(this).setHaveConnectedMobile(false);
	               User.getInstance(this).setHaveConnectedWifi(true);
	        }
	        if (ni.getTypeName().equalsIgnoreCase("MOBILE") && ni.isConnected()) {
	               haveConnectedMobile = true;
	               User.getInstance(this).setHaveConnectedMobile(true);
	               User.getInstance(this).setHaveConnectedWifi(false);
	        }
	    }
	    return haveConnectedWifi || haveConnectedMobile;
	}
    
    /**
     * Empty messages are dropped. Any other text is sent to the main-thread handler in a Bundle
     * under the key "message".
     */
    private void threadMsg(String msg) {
		if (!msg.equals(null) && !msg.equals("")) {
			Message msgObj = mIncomingHandler.obtainMessage();
			Bundle b = new Bundle();
			b.putString("message", msg);
			msgObj.setData(b);
			mIncomingHandler.sendMessage(msgObj);
		}
	}
    /**
	 *	handler used here is to callback events to main thread
	 */
	private class IncomingHandlerCallback implements Handler.Callback {
		@Override
		public boolean handleMessage(Message msg) {
			// A present message is shown with the prefix "Sending Data: "; a missing key shows
			// server_did_not_respond. Returning true marks the message handled.
			String aResponse = msg.getData().getString("message");
			if ((null != aResponse)) {				
				Toast.makeText(getBaseContext(), "Sending Data: " + aResponse,
						Toast.LENGTH_SHORT).show(); 
			} else {
				Toast.makeText(getBaseContext(), getString(R.string.server_did_not_respond),
						Toast.LENGTH_SHORT).show();
			}
			return true;
		}
	}
	
	/**
	 *	Uploads the diagnostic reports that are not yet synced, on a background thread
	 */
    
    private void syncReport() {
		Thread background = new Thread(new Runnable() {
			public void run() {
				// Built once per sync. The username and password are URI-encoded into the u and p
				// query parameters after the REPORT_SYNC_URL part.
				String serviceUrl = Constants.BASE_URL + "?"+ Constants.REPORT_SYNC_URL + "&u=" + Uri.encode(User.getInstance(MyGarageActivity.this).getUsername()) + "&p=" + Uri.encode(User.getInstance(MyGarageActivity.this).getPassword());
				// The database read runs on this worker thread, not the UI thread. A null result
				// skips the upload entirely.
				JSONObject[] reports = garage.getDiagnosticReportsToSync();
				if(reports != null){
					// Each report is posted on its own connection. An exception only toasts and
					// logs that report, and the loop continues with the next one.
					for(JSONObject report:reports){
						try {
							URL url = new URL(serviceUrl);
							HttpURLConnection con = (HttpURLConnection) url.openConnection();
							con.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
							con.setRequestProperty("charset", "utf-8");
							con.setReadTimeout(30000);
							con.setDoOutput(true);
				            DataOutputStream wr = new DataOutputStream(con.getOutputStream());
				            // The request body is the report's JSON text.
				            wr.writeBytes(report.toString());
				            wr.flush();
				            wr.close();
				                 
				            BufferedReader in = new BufferedReader(
				                new InputStreamReader(con.getInputStream()));
				            String inputLine;
				            StringBuffer response = new StringBuffer();
				                 
				            // The response body is read fully, but only the HTTP status message
				            // decides the outcome.
				            while ((inputLine = in.readLine()) != null) {
				                response.append(inputLine);
				            }
				            in.close();
				           
				            // A report is marked synced only when the response message equals
				            // "OK"; any other reply leaves it for a later sync. The "Uploaded"
				            // toast below is sent whether or not it matched.
				            if(con.getResponseMessage().contentEquals("OK")){
				            	garage.sync(report.getString("vehicle_reg"));
				            }	            
				            con.disconnect();
				            threadMsg("Uploaded Garage Data to Server");  
						} catch (MalformedURLException e) {
							threadMsg("Malformed URL ");
							e.printStackTrace();
						} catch (IOException e) {
							threadMsg("Unable to connect to  server ");
							e.printStackTrace();
						} catch (JSONException e) {
							threadMsg("Json String error while storing in DB ");
							e.printStackTrace();
						}
					}
				}	
			}				
			
		});

		// Start thread
		background.start();
	}
    
     /**
      * Loads the stored diagnostic check for a registration, adds the selected car's make, model
      * and badge, and shows it in the summary view. A null result shows the diagnostic-not-found
      * prompt instead.
      */
     private class SummaryViewTask extends AsyncTask<String, Void, JSONObject> {
    	private final ProgressDialog dialog = new ProgressDialog(MyGarageActivity.this);

    	@Override
    	protected void onPreExecute() {

    		this.dialog.setMessage(getString(R.string.ret_summary));
    		this.dialog.show();
    	}

    	@Override
    	protected JSONObject doInBackground(final String... params) {
    		return garage.getDiagnosticCheck(params[0]);
    	}
    	
		@Override
    	protected void onPostExecute(final JSONObject result) {
			// Dismissed only if still showing, so a dialog already closed by the user causes no
			// extra call.
			if (this.dialog.isShowing())
				this.dialog.dismiss();
			if (result != null) {
				try {
					// Copies identity fields from the selected car into the report JSON before it
					// is passed to DiagnosticCheckResultsData. A badge is added only when the car
					// has one.
					result.put(HistoryCheckFields.MAKE, currentCars[position].get(HistoryCheckFields.MAKE));
					result.put(HistoryCheckFields.MODEL, currentCars[position].get(HistoryCheckFields.MODEL));
					if(currentCars[position].has("badge_img_file")){
						result.put("badge_img_file", currentCars[position].get("badge_img_file"));
					}

				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				final DiagnosticCheckResultsData resultReport = new DiagnosticCheckResultsData(MyGarageActivity.this);
				resultReport.setData(result);
				// Tapping the summary opens ReportListActivity with the full diagnostic_tests list
				// and isFaultCode false. The model extra uses MODEL_VARIANT, not MODEL.
				resultReport.setSumClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						 
						Intent intent = new Intent(MyGarageActivity.this, ReportListActivity.class);
						
						try {
							intent.putExtra("list", result.getJSONArray("diagnostic_tests").toString());
							intent.putExtra("list_title", "Diagnostic Tests");
							intent.putExtra("isFaultCode", false);
							intent.putExtra("isFromHealthCheck", false);
							intent.putExtra("regNo", currentCars[position].getString(HistoryCheckFields.VEHICLE_REG));
							intent.putExtra("make", currentCars[position].getString(HistoryCheckFields.MAKE));
							intent.putExtra("model", currentCars[position].getString(HistoryCheckFields.MODEL_VARIANT));
							startActivity(intent);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				
				try {
					// The fault-code listener is attached only when faultcodesnum is above 0. It
					// passes the same diagnostic_tests list with isFaultCode true. A missing count
					// throws, skipping the listener, but the report still loads below.
					if (result.getInt("faultcodesnum") > 0) {
						
						resultReport.setFaultCodeClickListener(new View.OnClickListener() {
							@Override
							public void onClick(final View arg0) {
								Intent intent = new Intent(MyGarageActivity.this, ReportListActivity.class);
								
								try {
									intent.putExtra("list", result.getJSONArray("diagnostic_tests").toString());
									intent.putExtra("list_title", "Fault codes");
									intent.putExtra("isFaultCode", true);
									intent.putExtra("isFromHealthCheck", false);
									intent.putExtra("regNo", currentCars[position].getString(HistoryCheckFields.VEHICLE_REG));
									intent.putExtra("make", currentCars[position].getString(HistoryCheckFields.MAKE));
									intent.putExtra("model", currentCars[position].getString(HistoryCheckFields.MODEL_VARIANT));
									startActivity(intent);
								} catch (JSONException e) {
									e.printStackTrace();
								}

							}
						});
					}
				}  catch (JSONException e) {
					e.printStackTrace();
				}
				// After loading, the list and detail panel are hidden and mAllViewClosed is set,
				// so back returns to the detail panel.
				resultReport.load();
				listView.setVisibility(View.GONE);
				itemView.setVisibility(View.GONE);
				mSummaryReportView.setVisibility(View.VISIBLE);
				mAllViewClosed = true;	
			} else {
				diagReportNotAvailable();
			}
    	}
    }
     
    
    
    /**
     * Fetches the HPI check and hands the registration to SummaryResultsData in the background. It
     * then shows the vehicle report view whatever the HPI result is. The report object is created
     * with the task, on the thread that calls new, which here is a click handler on the UI thread.
     */
    private class VehicleCheckTask extends AsyncTask<String, Void, JSONObject> {
    	private final ProgressDialog dialog = new ProgressDialog(MyGarageActivity.this);
    	SummaryResultsData vehicleCheckReport = new SummaryResultsData(MyGarageActivity.this);

    	@Override
    	protected void onPreExecute() {

    		this.dialog.setMessage(getString(R.string.retrieving_diags));
    		this.dialog.show();
    	}

    	@Override
    	protected JSONObject doInBackground(final String... params) {
    		JSONObject result = garage.getHpiCheck(params[0]);
    		vehicleCheckReport.setData(params[0]);
    		return result;
    	}
    	
		@Override
    	protected void onPostExecute(final JSONObject result) {
			if (this.dialog.isShowing())
				this.dialog.dismiss();
				// No null test here, unlike the other report tasks; the vehicle view is always
				// shown and mAllViewClosed set.
				vehicleCheckReport.load();  
				listView.setVisibility(View.GONE);
				itemView.setVisibility(View.GONE);
				mVehicleCheckReportView.setVisibility(View.VISIBLE);
				mAllViewClosed = true;
    	}
    }

    /**
     * Instead of a report view, a found diagnostic check opens ReportListActivity directly. The
     * badge is read with optInt, which gives 0 when the car has none. A null result records the
     * registration and shows the diagnostic-not-found prompt.
     */
    private class DiagnosticViewTask extends AsyncTask<String, Void, JSONObject> {
    	private final ProgressDialog dialog = new ProgressDialog(MyGarageActivity.this);

    	@Override
    	protected void onPreExecute() {

    		this.dialog.setMessage(getString(R.string.retrieving_diags));
    		this.dialog.show();
    	}

    	@Override
    	protected JSONObject doInBackground(final String... params) {
    		return garage.getDiagnosticCheck(params[0]);
    	}
    	
		@Override
    	protected void onPostExecute(final JSONObject result) {
			if (this.dialog.isShowing())
				this.dialog.dismiss();
			if (result != null) {
				Intent intent = new Intent(MyGarageActivity.this, ReportListActivity.class);
				
				try {
					intent.putExtra("list", result.getJSONArray("diagnostic_tests").toString());
					intent.putExtra("list_title", "Diagnostic tests");
					intent.putExtra("isFaultCode", false);
					intent.putExtra("isFromHealthCheck", false);
					intent.putExtra("regNo", currentCars[position].getString(HistoryCheckFields.VEHICLE_REG));
					intent.putExtra("make", currentCars[position].getString(HistoryCheckFields.MAKE));
					intent.putExtra("model", currentCars[position].getString(HistoryCheckFields.MODEL_VARIANT));
					intent.putExtra("carBedge", currentCars[position].optInt("badge_img_file"));
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				try {
					HealthCheckActivity.regCar = currentCars[position].getString("vehicle_reg");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				diagReportNotAvailable();
			}
    	}
    }
    
    /**
     * Loads the HPI check and renders it in the history view. A null result shows the
     * history-not-found prompt, whose Ok opens HistoryCheckActivity.
     */
    private class HistoryCheckTask extends AsyncTask<String, Void, JSONObject> {
    	private final ProgressDialog dialog = new ProgressDialog(MyGarageActivity.this);

    	@Override
    	protected void onPreExecute() {

    		this.dialog.setMessage(getString(R.string.retrieving_diags));
    		this.dialog.show();
    	}

    	@Override
    	protected JSONObject doInBackground(final String... params) {
    		return garage.getHpiCheck(params[0]);
    	}
    	
		@Override
    	protected void onPostExecute(final JSONObject result) {
			if (this.dialog.isShowing())
				this.dialog.dismiss();
			if (result != null) {
				
				final HpiCheckResultsData resultReport = new HpiCheckResultsData(MyGarageActivity.this);
				resultReport.setData(result);
				try {
					// A load failure is only logged; the history view is still shown with whatever
					// was filled in.
					resultReport.load();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				listView.setVisibility(View.GONE);
				itemView.setVisibility(View.GONE);
				mHistoryCheckReportView.setVisibility(View.VISIBLE);
				mAllViewClosed = true;
				
			} else {
				historyReportNotAvailable();
			}
    	}
    }
    
    
    
   
    /**
     * Reloads the garage after a delete. On success it restores list mode: every other view is
     * hidden and both flags cleared. A null garage leaves for HistoryCheckActivity and finishes.
     */
    private class GarageListUpdateTask extends AsyncTask<Void, Void, JSONObject[]> {
    	private final ProgressDialog dialog = new ProgressDialog(MyGarageActivity.this);

    	@Override
    	protected void onPreExecute() {

    		this.dialog.setMessage(getString(R.string.loading_please_wait_2));
    		this.dialog.show();
    	}

    	@Override
    	protected JSONObject[] doInBackground(final Void... v) {
    		return garage.getGarage();
    	}
    	
		@Override
    	protected void onPostExecute(final JSONObject[] cars) {
			if (this.dialog.isShowing())
				this.dialog.dismiss();
			if (cars != null) {
				listView.setAdapter(new GarageListArrayAdapter(MyGarageActivity.this, cars));
				listView.setOnItemClickListener(listViewClickListener);
				listView.setVisibility(View.VISIBLE);
				itemView.setVisibility(View.GONE);
				mHistoryCheckReportView.setVisibility(View.GONE);
				mDiagnosticCheckReportView.setVisibility(View.GONE);
				mVehicleCheckReportView.setVisibility(View.GONE);
				mSummaryReportView.setVisibility(View.GONE);
				mListViewClosed = false;
				mAllViewClosed = false;
			} else{
				Intent i = new Intent(MyGarageActivity.this, HistoryCheckActivity.class);
	            startActivity(i);
	            doPageTransitionAnimationRighttoLeft();
	            finish();
			}
			// Assigned after either branch, so currentCars always matches the last load, including
			// null.
			currentCars = cars;
    	}
    }
    
    /**
     * First garage load on create. It only sets the adapter and listener and starts syncing; the
     * layout's initial visibility is left as it is.
     */
    private class GarageListCheckTask extends AsyncTask<Void, Void, JSONObject[]> {
    	private final ProgressDialog dialog = new ProgressDialog(MyGarageActivity.this);

    	@Override
    	protected void onPreExecute() {

    		this.dialog.setMessage(getString(R.string.loading_please_wait_2));
    		this.dialog.show();
    	}

    	@Override
    	protected JSONObject[] doInBackground(final Void... v) {
    		return garage.getGarage();
    	}
    	
		@Override
    	protected void onPostExecute(final JSONObject[] cars) {
			if (this.dialog.isShowing())
				this.dialog.dismiss();
			if (cars != null) {
				listView.setAdapter(new GarageListArrayAdapter(MyGarageActivity.this, cars));
				listView.setOnItemClickListener(listViewClickListener);
				// Sync starts only after a non-null garage load, so it never runs when the list is
				// null.
				syncReport();
			}
			currentCars = cars;
    	}
    }
    
}
