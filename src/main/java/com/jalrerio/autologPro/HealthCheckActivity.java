/*
 * Runs a vehicle health check screen in three steps: the user enters a registration and looks the
 * vehicle up, then the Step 2 button starts and binds MyService, which drives the test and reports
 * back through Messenger messages. onCreate wires the buttons, reloads any stored history check
 * for the remembered registration and seeds the progress bar; onServiceConnected then registers
 * this activity's reply Messenger with the service. IncomingMessageHandler turns each message type
 * into text, icon, gauge, progress, beep or dialog updates, and the dialogs send the user's
 * answers back through the send helpers. A report message unbinds and stops the service, after
 * which the stored diagnostic result for regCar is loaded off the main thread and handed to
 * ReportListActivity. The running flag, read by the header buttons and the back key, decides
 * whether leaving goes straight to another screen or through the exit dialog that stops the test.
 */
package com.jalrerio.autologPro;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.Html;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrerio.autologPro.commands.control.DtcNumberObdCommand;
import com.jalrerio.autologPro.db.GarageManager;
import com.jalrerio.autologPro.utils.Audio;
import com.jalrerio.autologPro.utils.Constants;
import com.jalrerio.autologPro.utils.HistoryCheckData;
import com.jalrerio.autologPro.utils.HistoryCheckFields;
import com.jalrerio.autologPro.views.DiagnosticCheckResultsData;
import com.jalrerio.autologPro.views.HealthCheckFormView;
import com.jalrerio.autologPro.views.HealthCheckReportView;
import com.jalrerio.autologPro.views.HealthCheckResultsView;
import com.jalrerio.autologPro.views.HealthCheckStep1View;
import com.jalrerio.autologPro.views.HealthCheckStep2View;
import com.jalrerio.autologPro.views.HealthCheckStep3View;
import com.jalrerio.autologPro.views.Speedometer;
import com.jalrerio.autologPro.ws.GetOBDPort;
import com.jalrerio.autologPro.ws.VehicleCheckForDiagnostics;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import draronex.com.Commbox;
import draronex.com.DataArray;
import draronex.com.Frame;
import draronex.protocol.ISO;

@SuppressWarnings("deprecation")
@SuppressLint({ "ShowToast", "DefaultLocale" })
public class HealthCheckActivity extends Activity implements ServiceConnection {
	
	// Initialisation
    private static HealthCheckActivity mActivity;
    // The activity is its own ServiceConnection; the same reference is passed to bindService and
    // unbindService, so it must stay set until unbinding is done, and onDestroy clears it only
    // afterwards.
    private ServiceConnection  mServiceConnection = this;
    // Built during construction on the main thread, so the handler uses the main looper and its
    // callbacks can update views directly; it is put in replyTo so the service knows where to send
    // its messages.
    private final Messenger mMessenger= new Messenger(new IncomingMessageHandler());
    private static final String TAG = "HEALTHCHECK";
	// Set as soon as bindService is called; doUnbindService checks it so unregistering and
	// unbinding happen once per bind.
	private boolean mIsBound;
    // Non-null only between onServiceConnected and onServiceDisconnected; every send helper skips
    // silently while it is null, for example before the Step 2 button has been pressed.
    private Messenger mServiceMessenger = null;
    // Starts as an empty object so has() and optInt() calls work when no stored check exists;
    // replaced in onCreate when the garage holds one for regCar.
    protected  JSONObject hpiResult = new JSONObject(); // Stored history check details for the current car
    private Typeface regPlateFont;
	
	// Process messages sent from OBD Service
	int whichMsg = 99;
	// Resource id shown in statusIcon; starts at 0 and keeps its previous value when queueTests
	// hits a case that does not set it.
	int whichIcon = 0;
	int msgLive = 1;
	protected int progress = 0;
	// running is true from the Step 2 button until the test ends or is stopped; while it is true
	// the header buttons and the back key open exitDialog instead of leaving.
	protected boolean running = false, mBT_connected = false;
	protected boolean testStarted = false;	
	boolean mServiceConnected=false;
    boolean runTest =false;
    boolean RPMHOLD = false;
    public static GarageManager garage;
    protected static final Object Object = null;

	// Initialise Buttons
	public static Button btnVehicleCheck, btnStep1Continue, btnStep2Continue;
	public static Button btnFindOBD;
	public static ImageView btnHistory, btnGarage, btnMore,btnBack, statusIcon,resultStatus,imageStep1,imageStep2,imageStep3, mBTimage;
	
	public static ProgressBar healthCheckProgressBar, mRoundProgressBar;
	public static TextView mStep2carDetails,mStep3carDetails, mInstructionBox, mDataBox, progressText, healthCheckResultsHeader, mHCReportHeader;
	public static Speedometer rpmView;
	public static EditText regNumberView;
	
	// Initialise Views
	public static HealthCheckFormView checkFormView;
	public static HealthCheckReportView reportView;
	public static HealthCheckResultsView checkResultsView;
	public static HealthCheckStep1View step1View;
	public static HealthCheckStep2View step2View;
	public static HealthCheckStep3View step3View;
	public static HistoryCheckData mHistoryCheckData;
	public static DiagnosticCheckResultsData resultReport;
	
	// mRound Icons
	public static ImageView mHCReportCarImage;
	public static int BATTERY_ICON = R.drawable.battery_icon;
	public static int ALTERNATOR_ICON = R.drawable.alternator_icon;
	public static int TEMPERATURE_ICON = R.drawable.temperature_icon;
	public static int GENERAL_FAULT_ICON = R.drawable.general_fault_icon;
	public static int GENERAL_WARNING_ICON = R.drawable.general_warning_icon;
	public static int GENERAL_DIAG = R.drawable.healthcheck_icon_dn;
	public static int PASS_ICON = R.drawable.result_check;
	public static int FAIL_ICON = R.drawable.result_cross;
	public static int NOT_TESTED_ICON = R.drawable.result_question;
	static public int progressValue = 0;
	// Static, so the registration outlives this screen and prefills the field in the next
	// onCreate; it is stored upper-cased with spaces removed.
	public static String regCar ="";
	// One flag per slot, set the first time queueTests sees the matching message; only slots 0, 2,
	// 5 and 6 are written here.
	static boolean[] beepint = new boolean[20];
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_health_check);
		mActivity = this;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 
		// Reset because the field is static and would otherwise carry the previous run's
		// percentage into this one.
		progressValue = 0;

		// Initialise custom Views
		checkFormView = (HealthCheckFormView)findViewById(R.id.healthCheckForm);
		checkResultsView = (HealthCheckResultsView)findViewById(R.id.healthCheckResults);
		reportView = (HealthCheckReportView)findViewById(R.id.healthCheckReport);
		step1View = (HealthCheckStep1View)findViewById(R.id.healthCheckStep1);
		step2View = (HealthCheckStep2View)findViewById(R.id.healthCheckStep2);
		step3View = (HealthCheckStep3View)findViewById(R.id.healthCheckStep3);

		// Initiate buttons
		btnVehicleCheck = (Button)findViewById(R.id.btnVehicleCheck2);
		btnFindOBD = (Button)findViewById(R.id.btnFindOBD);

		btnStep1Continue =  (Button)findViewById(R.id.btnHealthCheckStep1Continue);
		btnStep2Continue =  (Button)findViewById(R.id.btnHealthCheckStep2Continue);
		btnHistory = (ImageView)findViewById(R.id.btnHistory);
		btnGarage = (ImageView)findViewById(R.id.btnGarage);
		btnMore = (ImageView)findViewById(R.id.btnMore);
		btnBack = (ImageView)findViewById(R.id.btnBack);
		statusIcon = (ImageView)findViewById(R.id.statusIcon);
		
		// Initiate other view elements
		healthCheckProgressBar = (ProgressBar)findViewById(R.id.healthCheckProgressBar);
		mRoundProgressBar = (ProgressBar)findViewById(R.id.progress3); 
		mInstructionBox = (TextView)findViewById(R.id.instructionBox);
		mDataBox = (TextView)findViewById(R.id.dataBox);
		progressText = (TextView)findViewById(R.id.progressText);
		rpmView=(Speedometer)findViewById(R.id.rpmView);
		healthCheckResultsHeader=(TextView)findViewById(R.id.healthCheckResultsHeader);
		mBTimage = (ImageView)findViewById(R.id.bluetoothIcon);
		imageStep2=(ImageView)findViewById(R.id.step2CarBadge);
		imageStep3=(ImageView)findViewById(R.id.step3CarBadge);
		mStep2carDetails=(TextView)findViewById(R.id.step2CarDetails);
		mStep3carDetails=(TextView)findViewById(R.id.step3CarDetails);
		resultStatus = (ImageView)findViewById(R.id.resultStatus);
		resultStatus.setVisibility(View.GONE);
		mHistoryCheckData = new HistoryCheckData();
		resultReport = new DiagnosticCheckResultsData(this);
		mHCReportHeader = (TextView)findViewById(R.id.healthCheckReportHeader);
		
		regPlateFont = Typeface.createFromAsset(getAssets(),  "fonts/RegPlate.ttf");
	    mDataBox.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
	 
		regNumberView = (EditText)findViewById(R.id.carReg);
	    regNumberView.setTypeface(regPlateFont);
	    regNumberView.setText(regCar);

	    garage = new GarageManager(this);
		try{
			// Only loads when a registration is remembered and the garage reports a stored check
			// for it; a JSONException leaves hpiResult and mHistoryCheckData as they were.
			if(!regCar.isEmpty() && garage.hasHpiCheck(regCar)){
				hpiResult= garage.getHpiCheck(regCar);
				 mHistoryCheckData = new HistoryCheckData(hpiResult);
			}
		}catch (JSONException e) {
			e.printStackTrace();
		}

		// badge_img_file holds a drawable resource id used for both step badges; the step 2 text
		// is registration, make and model variant on three lines.
		if(hpiResult.has("badge_img_file")) {
			try {
				imageStep2.setImageResource(hpiResult.getInt("badge_img_file"));
			    imageStep3.setImageResource(hpiResult.getInt("badge_img_file"));
			    mStep2carDetails.setText(hpiResult.getString(HistoryCheckFields.VEHICLE_REG) + "\n" +
						hpiResult.getString(HistoryCheckFields.MAKE)+ "\n" +
			    		hpiResult.getString(HistoryCheckFields.MODEL_VARIANT));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		if(Constants.screen == 1) {
			healthCheckResultsHeader.setVisibility(View.GONE);
		}
		
	    // Worked through: progressValue goes from 0 to 2 here, then updateProgressBar adds its
	    // argument (also 2), so the bar opens at 4%.
	    progressValue += 2;
	    updateProgressBar(progressValue);
	    
	    // The four header buttons share one rule: while running they only open exitDialog;
	    // otherwise they start the target screen, apply a slide animation and finish this one.
	    btnHistory.setOnClickListener(new View.OnClickListener() {
			public void onClick(View mView) {
				if (running) {
					exitDialog();
				}
				else {
					Intent i = new Intent(HealthCheckActivity.this, HistoryCheckActivity.class);
					startActivity(i);
					doPageTransitionAnimationLefttoRight();
					finish();
				}
			}
		});

		btnGarage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View mView) {
				if (running) {
					exitDialog();
				}
				else {
					Intent i = new Intent(HealthCheckActivity.this, MyGarageActivity.class);
					startActivity(i);
					doPageTransitionAnimationRighttoLeft();
					finish();
				}
			}
		});

		btnMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View mView) {
				if (running) {
					exitDialog();
				}
				else {
					Intent i = new Intent(HealthCheckActivity.this, MoreActivity.class);
					startActivity(i);
					doPageTransitionAnimationRighttoLeft();
					finish();
				}
			}
		});

		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View mView) {
				if (running) {
					exitDialog();
				}
				else {
					Intent i = new Intent(HealthCheckActivity.this, HistoryCheckActivity.class);
					startActivity(i);
					doPageTransitionAnimationLefttoRight();
					finish();
				}
			}
		});

		btnFindOBD.setOnClickListener(new View.OnClickListener() {
			public void onClick(View mView) {
				
				// Spaces are stripped before the length check, so " a b " becomes "ab" and passes
				// with length 2.
				String regNumber = regNumberView.getText().toString().trim().replace(" ", "");

				InputMethodManager imm = (InputMethodManager)getSystemService(
						      Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(regNumberView.getWindowToken(), 0);
						if(regNumber.length() >= 2) {
							new GetOBDPort(HealthCheckActivity.this).execute(regNumber);
						}else {
							Toast.makeText(HealthCheckActivity.this,
									getString(R.string.please_enter_valid_reg), Toast.LENGTH_LONG).show();
						}
			}
		});

		btnVehicleCheck.setOnClickListener(new View.OnClickListener() {
			public void onClick(View mView) {

				// Here the length check and the lookup use the raw text, spaces included; only
				// regCar is normalised, so " ab 12 " is sent as typed and stored as "AB12".
				String regNumber = regNumberView.getText().toString();

				InputMethodManager imm = (InputMethodManager)getSystemService(
						      Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(regNumberView.getWindowToken(), 0);
						if(regNumber.length() >= 2) {
							VehicleCheckForDiagnostics check = new VehicleCheckForDiagnostics(HealthCheckActivity.this);
							check.setProgressBar(healthCheckProgressBar);
							check.setProgressValue(progressValue);
							check.execute(regNumber);
							regCar=regNumber.trim().toUpperCase(Locale.UK).replaceAll(" ", "");
						}else {
							Toast.makeText(HealthCheckActivity.this,
									getString(R.string.please_enter_valid_reg), Toast.LENGTH_LONG).show();
						}
			}
		});

		btnStep1Continue.setOnClickListener(new View.OnClickListener() {
			public void onClick(View mView) {
				// Moving from Step 1 to Step 2 adds progress twice: with progressValue at 4, += 2
				// gives 6 and updateProgressBar(6) then gives 12%.
				step1View.setVisibility(View.GONE);
				step2View.setVisibility(View.VISIBLE);
				progressValue += 2;
				updateProgressBar(progressValue);	
			}
		});
		
		btnStep2Continue.setOnClickListener(new View.OnClickListener() {
			public void onClick(View mView) {
				step2View.setVisibility(View.GONE);
				step3View.setVisibility(View.VISIBLE);
				
				// Starting before binding makes it a started service, so it keeps running after
				// unbind until doStopService; running and testStarted are set at once, before
				// onServiceConnected arrives.
				doStartService();
				doBindService();	
				running = true; 
				testStarted = true;
			}
		});				
	}
	
	public void onServiceConnected(ComponentName className, IBinder service) {
		// This is called when the connection with the service has been established. We communicate
		// with the service through a Messenger wrapping the raw binder.
		mServiceMessenger = new Messenger(service);
		// Set again here because onServiceDisconnected clears it.
		running = true;

		try {
			// Register this client with the service
			Message msg = Message.obtain(null, MyService.MESSAGE_TYPE_REGISTER_ACTIVITY);
			// replyTo tells the service which Messenger to answer; IncomingMessageHandler receives
			// whatever it sends there.
			msg.replyTo = mMessenger;
			mServiceMessenger.send(msg);
		} catch (RemoteException e) {
			// In this case the service has crashed before we could even do anything with it
		}
	}	
	
	public void onServiceDisconnected(ComponentName className) {
		// This is called when the connection with the service has been unexpectedly disconnected -- that is, its process crashed.
		mServiceMessenger = null;
		// Clearing running means the back key and header buttons leave at once instead of asking
		// to stop the test.
		running = false;
	}
	
	@Override
	public void onDestroy() {
		// Teardown only runs while running is true; the report and stop-testing messages unbind,
		// stop the service and clear running themselves, so this branch is skipped after them.
		if(running == true) {
			doUnbindService();
			doStopService();
			mServiceMessenger = null;
			running = false;
			mServiceConnection = null;
		}
		
		super.onDestroy();
	}
	
	private void doStartService() {
		startService(new Intent(this, MyService.class));
	}

	private void doBindService() {
		bindService(new Intent(this, MyService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
		// Set without looking at bindService's result; doUnbindService decides from this flag
		// alone whether to unregister and unbind.
		mIsBound = true;
	}

	private void doUnbindService() {

		// Guarded by mIsBound so a second call after the report or stop message does nothing; the
		// unregister message goes out before unbinding, and unbindService must receive the same
		// connection object that was passed to bindService.
		if (mIsBound) {
			// If we have received the service, and hence registered with it, then now is the time to unregister.
			if (mServiceMessenger != null) {
				try {
					Message msg = Message.obtain(null, MyService.MESSAGE_TYPE_UNREGISTER_ACTIVITY);
					msg.replyTo = mMessenger;
					mServiceMessenger.send(msg);
				} catch (RemoteException e) {
					// There is nothing special we need to do if the service has crashed.
				}
			}

			// Detach our existing connection.
			unbindService(mServiceConnection);
			mIsBound = false;
		}
	}

	private void doStopService() {
		stopService(new Intent(this, MyService.class));
	}
	
	private void requestClearCodes() {
		// Built on mActivity, the most recently created instance; the message puts the count from
		// DtcNumberObdCommand.codeNumG between two localised strings.
		AlertDialog.Builder adb = new AlertDialog.Builder(mActivity);
		String mHeading = "<p><b><FONT COLOR='#3a961c'>" +
				getString(R.string.clear_fault_codes_) + "</FONT></b></p>";

		adb.setTitle(Html.fromHtml(mHeading));
		adb.setMessage(getString(R.string.would_you_like_to_clear_the_following_) +
				DtcNumberObdCommand.codeNumG + getString(R.string._codes_));

		adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// OK calls codesclear on a freshly constructed MyService object, not through the
				// bound Messenger; Cancel does nothing.
				MyService ms = new MyService();
				ms.codesclear(); }
		});

		adb.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});

		adb.show();
	}
	
	// Answers an OK or YES button with MESSAGE_TYPE_ALERT_RESPONSE_OK and the text under key
	// "data"; nothing is sent while unbound.
	private void sendAlertResponseOKMessageToService(String text) {
		if (mServiceMessenger != null) {
			Message msg = Message.obtain(null, MyService.MESSAGE_TYPE_ALERT_RESPONSE_OK);
			Bundle b = new Bundle();
			b.putString("data", text);
			msg.setData(b);
			try {
				mServiceMessenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	// Same shape as the OK reply but with MESSAGE_TYPE_ALERT_RESPONSE_NOT_OK, used by the NO
	// button.
	private void sendAlertResponseNotOKMessageToService(String text) {
		if (mServiceMessenger != null) {
			Message msg = Message.obtain(null, MyService.MESSAGE_TYPE_ALERT_RESPONSE_NOT_OK);
			Bundle b = new Bundle();
			b.putString("data", text);
			msg.setData(b);
			try {
				mServiceMessenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
private boolean sendAlertResponseMessageToService(String text) {
		boolean response = false;
		
		if (mServiceMessenger != null) {
			Message msg = Message.obtain(null, MyService.MESSAGE_TYPE_ALERT_RESPONSE_OK);
			Bundle b = new Bundle();
			b.putString("data", text);
			msg.setData(b);
			try {
				mServiceMessenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		
		return response;
	}
	
	// Carries an empty Bundle; exitDialog sends it before unbinding, because a null
	// mServiceMessenger would drop it.
	private void sendStopServiceMessageToService() {
		if (mServiceMessenger != null) {
			Message msg = Message.obtain(null, MyService.MESSAGE_TYPE_STOP_TESTING);
			Bundle b = new Bundle();
			msg.setData(b);
			try {
				mServiceMessenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	// Replies to the service's MESSAGE_TYPE_ALIVE_STATUS message with "OK" under key "str1".
	private void sendAliveResponseMessageToService() {
		if (mServiceMessenger != null) {
			Message msg = Message.obtain(null, MyService.MESSAGE_TYPE_ALIVE_STATUS);
			Bundle b = new Bundle();
			b.putString("str1", "OK");
			msg.setData(b);
			try {
				mServiceMessenger.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}		
	
	// Dispatches on msg.what; text payloads arrive under "str1" in the data bundle and numeric
	// ones in arg1.
	@SuppressLint("HandlerLeak") private class IncomingMessageHandler extends Handler // Handler of incoming messages from service
	{
		@Override
		public void handleMessage(Message msg)
		{
			String localMsg;
			
			switch (msg.what)
			{
			case MyService.MESSAGE_TYPE_STRING: // Show instruction text
				localMsg = msg.getData().getString("str1");
				mInstructionBox.setText(localMsg);
				break;

			case MyService.MESSAGE_TYPE_DATA_STRING: // Show data text
				localMsg = msg.getData().getString("str1");
				mDataBox.setText(localMsg);
				break;

			case MyService.MESSAGE_TYPE_INTEGER: // Get the instructions to display and apply them
				// Switches out the currently shown instructions with a new set
				whichMsg = msg.arg1;
				try {
					queueTests();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				break;
				
			case MyService.MESSAGE_CLEAR_CODES: 			// Request clear codes
				requestClearCodes();
				break;
				
			case MyService.MESSAGE_TYPE_ALERT_RESP: // Yes/No dialog, answer is sent back to the service
				localMsg = msg.getData().getString("str1");
				genericDialogPopupResp(localMsg);
				break;
				
			case MyService.MESSAGE_TYPE_ALERT_POPUP: // Dialog that must be okayed
				localMsg = msg.getData().getString("str1");
				genericDialogPopup(localMsg);
				break;
				
			case MyService.MESSAGE_TYPE_PROGRESS_BAR: // Add message to progress bar
				updateProgressBar(msg.arg1);
				break;
			
			case MyService.MESSAGE_TYPE_Object: // Show speedometer or data value
				handleObjectMessage(msg);
				break;
				
			case MyService.MESSAGE_TYPE_REPORT: // Test finished, report is ready
				// The service is unbound and stopped before the report dialog appears, and running
				// is cleared so leaving no longer asks to stop a test.
				doUnbindService();
				doStopService();
				running = false;
				handleReportMessage(msg);
				break;
				
			case MyService.MESSAGE_TYPE_ALIVE_STATUS: // Answer the service's alive check
				sendAliveResponseMessageToService();
				break;
				
			case MyService.MESSAGE_TYPE_TEST_STATUS: // Show the result status icon
				updateResultStatus(msg.arg1); 
				break;

			case MyService.MESSAGE_TYPE_AUDIO: // Beep
				// 0 plays the default beep; any other value is passed to Audio as the beep type.
				int beepType = msg.arg1;
				if (beepType == 0)
					Audio.makeBeep();
				else
					Audio.makeBeep(beepType);
				break;
				
			case MyService.MESSAGE_TYPE_STOP_TESTING: // Service stopped, return to the history check screen
				doUnbindService();
				doStopService();
				
				running = false;
				
				Intent i = new Intent(HealthCheckActivity.this, HistoryCheckActivity.class);
				startActivity(i);
				doPageTransitionAnimationRighttoLeft();
				finish();
				break;
				
			case MyService.MESSAGE_TYPE_BT_ACTIVE: // Turn on BT image
				mBTimage.setVisibility(View.VISIBLE);
				break;
				
			case MyService.MESSAGE_TYPE_BT_NOTACTIVE: // Turn off the BT image
				mBTimage.setVisibility(View.GONE);
				break;
			// Unknown message types go to Handler's default handling, which ignores them.
			default:
				super.handleMessage(msg);
			}
		}
	}	

	public static void selectmRound(boolean state) {	
	}
	
	
	// Reads "message" and an optional "isRpm" from the data bundle; a missing isRpm counts as
	// false.
	private void handleObjectMessage(Message msg) {
        String message = msg.getData().getString("message");
        boolean isRpm = msg.getData().getBoolean("isRpm", false);

        if(Constants.screen == 1) {
			healthCheckResultsHeader.setVisibility(View.GONE);
        }
        

        if (isRpm) {
            mDataBox.setVisibility(View.GONE);
            statusIcon.setVisibility(View.GONE);
            // The coloured range is added again on every RPM message.
            rpmView.addColoredRange(600, 4500, 4);
            rpmView.setVisibility(View.VISIBLE);
            resultStatus.setVisibility(View.GONE);
            mRoundProgressBar.setVisibility(View.GONE);
            // For "850 RPM" the suffix is removed and 850.0 goes to the gauge; text that is not
            // numeric after the removal makes parseDouble throw NumberFormatException.
            double rpm = Double.parseDouble(message.replace(" RPM", ""));
            rpmView.setSpeed(rpm, true);
        }else {
            rpmView.setVisibility(View.GONE);
            mDataBox.setVisibility(View.VISIBLE);
            statusIcon.setVisibility(View.VISIBLE);
        	mDataBox.setText(message);
        }
	}	
	
	// Adds the argument to progressValue rather than setting it, and clamps at 100; from 96 a call
	// with 10 gives 106, stored and shown as 100%, and later calls keep it there.
	private void updateProgressBar(int valuetoupdate){

		String progText;

		if(progressValue<=100){
			progressValue+=valuetoupdate;

			if(progressValue>=100) {
				progressValue=100;
			}
			healthCheckProgressBar.setProgress(progressValue);
			progText = Integer.toString(progressValue) + "%";
			progressText.setText(progText);
		} 
	}
	
	// 0 hides the result icon and shows the spinner; 1 shows pass, 2 fail, and 3 or any other
	// nonzero value the not-tested icon, because mIcon starts as NOT_TESTED_ICON.
	private void updateResultStatus(int mResultStatus) {
		
		int mIcon = NOT_TESTED_ICON;
		
		if (mResultStatus == 0) {
			resultStatus.setVisibility(View.GONE);
			mRoundProgressBar.setVisibility(View.VISIBLE);
		}
		else {
			switch (mResultStatus) {
			case 1:
				mIcon = PASS_ICON;
				break;
			case 2:
				mIcon = FAIL_ICON;
				break;
			case 3:
				mIcon = NOT_TESTED_ICON;
				break;
			}
			
			mRoundProgressBar.setVisibility(View.GONE);
			resultStatus.setImageResource(mIcon);
			resultStatus.setVisibility(View.VISIBLE);
		}
		
	}
	
	private void handleReportMessage(Message msg) {
		
		// Adding 100 to any value up to 100 clamps to 100, so the bar always finishes full.
		updateProgressBar(100);

		reportReadyDialog();
	}
	
	// Maps whichMsg to the icon for statusIcon; cases 1 and 7 only set their beepint flag, so the
	// icon from the previous message stays.
	private void queueTests() throws InterruptedException {

		// Determine priority of test by number received
		switch (whichMsg) {
		case 1: // Battery Instructions
			if(beepint[0] == false){
				beepint[0] = true;
			}	
			break;
		case 2: // Alternator Instructions		
			whichIcon = ALTERNATOR_ICON;
			break;
		case 3: // Alternator Instructions		
			if(beepint[2] == false){
				beepint[2] = true;
			}
			whichIcon = ALTERNATOR_ICON;
			break;
		case 4: // Fault code failure
			whichIcon = GENERAL_FAULT_ICON;
			break;
		case 5: // Fault code warning
			whichIcon = GENERAL_WARNING_ICON;
			break;
		case 6:
			if (MyService.diag_errors > 0) whichIcon = GENERAL_WARNING_ICON; else whichIcon = GENERAL_WARNING_ICON;
			break;
		case 7:
			if(beepint[5] == false){
				beepint[5] = true;
			}
			break;
		case 8:
			if(beepint[6] == false){
				beepint[6] = true;
			}
			whichIcon = GENERAL_WARNING_ICON;
			break;
		case 9: // Engine speed
			rpmView.setVisibility(View.GONE);
			// Runs on the handler's main thread, so this pause holds the UI for 100 ms after the
			// gauge is hidden.
			Thread.sleep(100);
			whichIcon = TEMPERATURE_ICON;
			break;
			
		case 12: // Diagnostics ended
			whichIcon = GENERAL_DIAG;
			break;
		}

		// Runs for every number, including unmatched ones such as 10 or 11, which show the last
		// icon again.
		statusIcon.setImageResource(whichIcon);
		
		if (runTest && (whichMsg != 0 || msgLive != 0)) {	
			if (whichMsg == 1 && msgLive == 0) {
				RPMHOLD = true;
				msgLive =1;
			}
			else if (whichMsg == 2 && msgLive == 0) {
				msgLive =1;
			}
			else if (whichMsg == 3 && msgLive == 0) {
				msgLive =1;
			}

			else if (whichMsg == 4 && msgLive == 0) {
				msgLive =1;
			}
		}
	}
	
	/**********************************************************************
	 * Function: doPageTransitionAnimationLefttoRight
	 * 
	 * Parameters: N/A
	 * 
	 * Return value: N/A
	 * 
	 * Description: This method performs the animation for page transition
	 * from left to right
	 **********************************************************************/
	private void doPageTransitionAnimationLefttoRight() {
		
		// The slide is applied only in natural or upside-down rotation; at 90 or 270 degrees the
		// system default transition is used. It must follow startActivity or finish to take
		// effect.
		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if ((display.getRotation() == Surface.ROTATION_0) || (display.getRotation() == Surface.ROTATION_180)) {
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
		}
	}
	
	/**********************************************************************
	 * Function: doPageTransitionAnimationRighttoLeft
	 * 
	 * Parameters: N/A
	 * 
	 * Return value: N/A
	 * 
	 * Description: This method performs the animation for page transition
	 * from right to left
	 **********************************************************************/
	private void doPageTransitionAnimationRighttoLeft() {
		
		// Same rotation rule, with the opposite pair of slide animations.
		final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if ((display.getRotation() == Surface.ROTATION_0) || (display.getRotation() == Surface.ROTATION_180)) {
            overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
		}
	}
	
	private void exitDialog() {
		
		AlertDialog.Builder adb = new AlertDialog.Builder(this); 
		String mHeading = "<p><b><FONT COLOR='#3a961c'>" +
				mActivity.getString(R.string.diag_exit_header) + "</FONT></b></p>";
   		adb.setTitle(Html.fromHtml(mHeading));
   		adb.setPositiveButton("Ok", new DialogInterface.OnClickListener() { 
   			public void onClick(DialogInterface dialog, int whichButton) { 
   				Toast.makeText(getBaseContext(), mActivity.getString(R.string.diag_exit_msg_03), Toast.LENGTH_SHORT).show();
				// Order matters: endTestRoutine runs and the stop message goes out while still
				// bound, the box is shut down on a worker thread, and only then is the service
				// unbound and stopped and this screen replaced.
				MyService ms = new MyService(); 
				ms.endTestRoutine();
				sendStopServiceMessageToService();
				running = false;
				// The box is told to quit off the main thread: quitSystem waits six seconds.
				new Thread() {
					public void run() {
						try {
							quitSystem();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}.start();
				doUnbindService();
				doStopService();
				Intent i = new Intent(HealthCheckActivity.this, HistoryCheckActivity.class);
				startActivity(i);
				doPageTransitionAnimationRighttoLeft();
				finish();
   				} 
   			}); 

   		// Cancel has no listener; the dialog just closes and the test continues.
   		adb.setNegativeButton("Cancel", null); 
   		adb.show(); 
	}

	private static void quitSystem() throws InterruptedException {
		    // Selects the ISO protocol on Commbox, sends one frame, pauses, then resets the
		    // current protocol to null.
		    Commbox.initCurrentProtocol(new ISO()); 
		    Commbox.sendReceive(2301, new DataArray("0x82"), new Frame());
		    Thread.sleep(6000L);
		    Commbox.initCurrentProtocol(null);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Repeat events are ignored so holding back opens only one dialog; the event is consumed
	    // in both branches, so the default finish never runs.
	    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (running) {
				exitDialog();
				// The toast appears at once, alongside the dialog.
				Toast.makeText(getBaseContext(), mActivity.getString(R.string.diag_exit_msg_02), Toast.LENGTH_SHORT).show();
			}
			else {
				Intent i = new Intent(HealthCheckActivity.this, HistoryCheckActivity.class);
				startActivity(i);
				doPageTransitionAnimationLefttoRight();
				finish();
			}
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
	
	private void reportReadyDialog() {

		AlertDialog.Builder adb = new AlertDialog.Builder(this); 
		String mHeading = "<p><b><FONT COLOR='#3a961c'>" +
				mActivity.getString(R.string.diag_report_header) + " </FONT></b></p>";
   		adb.setTitle(Html.fromHtml(mHeading));
   		adb.setMessage(mActivity.getString(R.string.diag_report_msg));
   		// OK is the only button; it starts displayHCReport.
   		adb.setPositiveButton("OK", new DialogInterface.OnClickListener() { 
   			public void onClick(DialogInterface dialog, int whichButton) { 
   				displayHCReport();
   				} 
   			}); 
   		adb.show(); 
	}

	/**
	 * Pop-up dialog.  ideal for when user prompt is needed
	 **/
	@SuppressLint("InflateParams") private void genericDialogPopup(String str) {
		// Single-button notice: only OK sends a reply, and dismissing it with the back key closes
		// it without sending anything.
		AlertDialog.Builder adb = new AlertDialog.Builder(this);

		LayoutInflater inflater = (LayoutInflater) getApplicationContext()
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.health_check_generic_dialog_popup,
				null);

		TextView txt = (TextView) view
				.findViewById(R.id.healthCheckDialogPopup);
		txt.setText(str);

		adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
				sendAlertResponseOKMessageToService("OK");
			}
		});

		adb.setView(view);
		adb.show();
	}

	@SuppressLint("InflateParams") private void genericDialogPopupResp(String str) {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);

		LayoutInflater inflater = (LayoutInflater) getApplicationContext()
				.getSystemService(LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.fault_code_popup, null);

		TextView txt = (TextView) view.findViewById(R.id.faultcodepopup);
		txt.setText(str);

		// YES sends MESSAGE_TYPE_ALERT_RESPONSE_OK with "OK"; NO sends the NOT_OK type with
		// "CANCEL".
		adb.setPositiveButton("YES", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
				sendAlertResponseOKMessageToService("OK");
			}
		});
		
		adb.setNegativeButton("NO", new DialogInterface.OnClickListener() { 
   			public void onClick(DialogInterface dialog, int whichButton) { 
				sendAlertResponseNotOKMessageToService("CANCEL");
   				} 
   			}); 

		adb.setView(view);
		adb.show();
	}	

	private void displayHCReport() {
		// regCar is read now, so the report matches the registration last checked on this screen.
		new DiagnosticViewTask().execute(regCar);
	}

	// Reads the stored diagnostic result off the main thread, then fills the header and opens the
	// report list on the main thread.
	private class DiagnosticViewTask extends AsyncTask<String, Void, JSONObject> {
		protected JSONObject doInBackground(String... params) {

			return garage.getDiagnosticCheck(params[0]);
		}

		protected void onPostExecute(JSONObject result) {

			mHCReportHeader.setText(getString(R.string.vehicle_details));
			mStep2carDetails.setText(regCar + "\n" +
					mHistoryCheckData.getMake()+ "\n" +
					mHistoryCheckData.getModel());

			try {
				Intent intent = new Intent(HealthCheckActivity.this,
						ReportListActivity.class);
				// Only the "diagnostic_tests" array is passed, as a string; if it is missing, the
				// JSONException is logged and this screen stays open.
				intent.putExtra("list", result.getJSONArray("diagnostic_tests")
						.toString());
				intent.putExtra("list_title", "Diagnostic tests");
				intent.putExtra("isFaultCode", false);
				intent.putExtra("isFromHealthCheck", true);
				intent.putExtra("regNo", regCar);
				intent.putExtra("make", mHistoryCheckData.getMake());
				intent.putExtra("model", mHistoryCheckData.getModel());
				// optInt gives 0 when no badge is stored.
				intent.putExtra("carBedge",hpiResult.optInt("badge_img_file"));
				checkResultsView.setVisibility(View.GONE);
				reportView.setVisibility(View.GONE);
				checkFormView.setVisibility(View.GONE);
				startActivity(intent);
				// finish follows startActivity so this screen is not left in the back stack behind
				// the report.
				finish();

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}		
}
