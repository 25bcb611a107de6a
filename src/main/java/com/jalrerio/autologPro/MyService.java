package com.jalrerio.autologPro;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Messenger;
import com.jalrerio.autologPro.commands.control.ClearDtcObdCommand;
import com.jalrerio.autologPro.commands.control.DtcNumberObdCommand;
import com.jalrerio.autologPro.commands.control.PtcNumberObdCommand;
import com.jalrerio.autologPro.commands.control.TimingAdvanceObdCommand;
import com.jalrerio.autologPro.commands.engine.DistSinceClearedObdCommand;
import com.jalrerio.autologPro.commands.engine.EGRErrorObdCommand;
import com.jalrerio.autologPro.commands.engine.EGRSensorObdCommand;
import com.jalrerio.autologPro.commands.engine.EngineLoadObdCommand;
import com.jalrerio.autologPro.commands.engine.EngineRPMObdCommand;
import com.jalrerio.autologPro.commands.engine.MapSensorObdCommand;
import com.jalrerio.autologPro.commands.engine.MassAirFlowObdCommand;
import com.jalrerio.autologPro.commands.engine.TimeSinceClearedObdCommand;
import com.jalrerio.autologPro.commands.fuel.FindFuelTypeObdCommand;
import com.jalrerio.autologPro.commands.fuel.FuelStatusObdCommand;
import com.jalrerio.autologPro.commands.fuel.FuelTrimObdCommand;
import com.jalrerio.autologPro.commands.temperature.AmbientAirTemperatureObdCommand;
import com.jalrerio.autologPro.commands.temperature.BatteryVoltage;
import com.jalrerio.autologPro.commands.temperature.EngineCoolantTemperatureObdCommand;
import com.jalrerio.autologPro.db.GarageManager;
import com.jalrerio.autologPro.obd.enums.FuelTrim;
import com.jalrerio.autologPro.obd.reader.io.ObdCommandJob;
import com.jalrerio.autologPro.reports.DiagnosticTestList;
import com.jalrerio.autologPro.utils.HistoryCheckData;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyService extends Service {
	/**
	 * These statics are shared by every instance and survive a service restart inside the same
	 * process.
	 */
	private static int REDUCE = 1;
	public static boolean BT_CONNECTED = false;
	static long CHECK_TIME;
	static long START_TIME;
	private static int ERROR_COUNT = 0;
	/**
	 * A single Messenger is created per service instance, so every bound client shares one binder
	 * and one handler.
	 */
	private final Messenger mMessenger = new Messenger(new IncomingMessageHandler()); // Target we publish for clients to send messages to IncomingHandlers.
	public Context mContext = null;
	private BluetoothDevice _dev = null;
	private final Object lock = new Object();
	private final static String TAG = "MyService";

	/** Result flags */
	static int diag_errors = 0;
	public static boolean _firsttime = true;

	private final static String TAG_RESULT = "result";
	private final static String TAG_EMAIL = "email";
	private final static String TAG_TESTNAME = "name";
	private final static String TAG_OUTCOME = "outcome";
	private final static String TAG_ADDITIONAL_INFO = "additional_info";
	private final static String TAG_VALUE = "value";
	private final static String TAG_DIAG_RESULT = "result";

	/** Activity "states" */
	public static final int MESSAGE_TYPE_REGISTER_ACTIVITY = 1;
	public static final int MESSAGE_TYPE_UNREGISTER_ACTIVITY = 2;
	public static final int MESSAGE_TYPE_STRING = 3;
	public static final int MESSAGE_TYPE_DATA_STRING = 4;
	public static final int MESSAGE_TYPE_INTEGER = 5;
	public static final int MESSAGE_TYPE_REPORT = 6;
	public static final int MESSAGE_TYPE_Object = 7;
	public static final int MESSAGE_TYPE_PROGRESS_BAR = 8;
	public static final int MESSAGE_TYPE_ALERT_POPUP = 9;
	public static final int MESSAGE_TYPE_ALERT_RESPONSE_OK = 10;
	public static final int MESSAGE_TYPE_TEST_STATUS = 11;
	public static final int MESSAGE_TYPE_ALIVE_STATUS = 12;
	public static final int MESSAGE_TYPE_AUDIO = 13;
	public static final int MESSAGE_TYPE_STOP_TESTING = 14;
	public static final int MESSAGE_CLEAR_CODES = 15;
	public static final int MESSAGE_TYPE_ALERT_RESP = 16;
	public static final int MESSAGE_TYPE_ALERT_RESPONSE_NOT_OK = 17;
	public static final int MESSAGE_TYPE_BT_ACTIVE = 18;
	public static final int MESSAGE_TYPE_BY_NOTACTIVE = 19;

	/**
	 * These are the Bluetooth device names matched as OBD adapters.
	 */
	private final static String BTNAME = "iOBD2";
	private final static String BTNAME2 = "AUTOLOG";
	/**
	 * These protocol mode ids run from 1 to MODE_COUNT, with no gaps.
	 */
	private final static int CAN_STD_500K_MODE = 1;
	private final static int CAN_EXT_500K_MODE = 2;
	private final static int CAN_STD_250K_MODE = 3;
	private final static int CAN_EXT_250K_MODE = 4;
	private final static int VPW_MODE = 5;
	private final static int PWM_MODE = 6;
	private final static int ISO_MODE = 7;
	private final static int KWP_ADDR_MODE = 8;
	private final static int KWP_PLUSE_MODE = 9;
	private final static int MODE_COUNT = 9;
	private static BluetoothSocket btSocket;
	public static boolean connectionstatus = false;

	/**
	 * This is the standard Bluetooth Serial Port Profile UUID, which RFCOMM serial adapters listen
	 * on.
	 */
	private static final UUID XT_UUID_SECURE = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private boolean mIsBound;
	protected static final Object Object = null;

	public MyService() {
		super();
	}

	/** Registered client messengers. */
	private List<Messenger> mClients = new ArrayList<>();
	/** Flag indicating that the service is running. */
	private AtomicBoolean _isRunning = new AtomicBoolean(false);
	/** OBD command job queue. */
	private BlockingQueue<ObdCommandJob> _queue = new LinkedBlockingQueue<>();
	/** Flag indicating that the queue is waiting for a job to enter the queue. */
	private AtomicBoolean _isQueueRunning = new AtomicBoolean(false);
	/** Internal job counter. */
	private Long _queueCounter = 0L;
	/** Garage details */
	private GarageManager garage = null;
	private HistoryCheckData mHistoryData = null;

	private String regCar;
	private String fuel;
	private String vin;
	private String engine_size;
	private String make;
	private String model;

	private boolean _restartBT = false;

	/**
	 * This is a shared singleton list of diagnostic tests, not a per-service copy.
	 */
	private DiagnosticTestList diaginst = DiagnosticTestList.getInstance();
	/**
	 * Per-test results are collected in eachDiagTestResult. The index below tracks the next slot.
	 */
	final JSONObject diagResult = new JSONObject();
	JSONArray eachDiagTestResult = new JSONArray();

	/** OBD command jobs. */
	final ObdCommandJob mJobAirTemp = new ObdCommandJob(
			new AmbientAirTemperatureObdCommand());
	final ObdCommandJob mJobRPM = new ObdCommandJob(new EngineRPMObdCommand());
	final ObdCommandJob mJobMap = new ObdCommandJob(new MapSensorObdCommand());
	final ObdCommandJob mJobMAF = new ObdCommandJob(new MassAirFlowObdCommand());

	final ObdCommandJob mJobLtFt1 = new ObdCommandJob(new FuelTrimObdCommand(
			FuelTrim.LONG_TERM_BANK_1));
	final ObdCommandJob mJobLtFt2 = new ObdCommandJob(new FuelTrimObdCommand(
			FuelTrim.LONG_TERM_BANK_2));

	final ObdCommandJob mJobStFt2 = new ObdCommandJob(new FuelTrimObdCommand(
			FuelTrim.SHORT_TERM_BANK_2));
	final ObdCommandJob mJobstFt1 = new ObdCommandJob(new FuelTrimObdCommand(
			FuelTrim.SHORT_TERM_BANK_1));

	final ObdCommandJob mJobEngLoad = new ObdCommandJob(
			new EngineLoadObdCommand());

	final ObdCommandJob mJobEngCoolant = new ObdCommandJob(
			new EngineCoolantTemperatureObdCommand());
	final ObdCommandJob mJobDTCNum = new ObdCommandJob(
			new DtcNumberObdCommand());
	final ObdCommandJob mJobPTCNum = new ObdCommandJob(
			new PtcNumberObdCommand());
	final ObdCommandJob mJobEGR = new ObdCommandJob(new EGRSensorObdCommand());
	final ObdCommandJob mJobEGRE = new ObdCommandJob(new EGRErrorObdCommand());
	final ObdCommandJob mJobDTCClear = new ObdCommandJob(
			new ClearDtcObdCommand());
	final ObdCommandJob mJobTimeSince = new ObdCommandJob(
			new TimeSinceClearedObdCommand());
	final ObdCommandJob mJobDistSince = new ObdCommandJob(
			new DistSinceClearedObdCommand());
	final ObdCommandJob mJobBattV = new ObdCommandJob(new BatteryVoltage());

	final ObdCommandJob mJobFuelType = new ObdCommandJob(
			new FindFuelTypeObdCommand());
	final ObdCommandJob mJobFuelStatus = new ObdCommandJob(
			new FuelStatusObdCommand());
	final ObdCommandJob mJobIgnitionTiming = new ObdCommandJob(
			new TimingAdvanceObdCommand());
	/**
	 * This job is a second, separate coolant temperature job with its own command instance,
	 * distinct from mJobEngCoolant.
	 */
	final ObdCommandJob mJobEngCoolantTemp = new ObdCommandJob(
			new EngineCoolantTemperatureObdCommand());

	private int time = 500;

	/**
	 * These are the link run and stop states, all bits set or cleared.
	 */
	final int LINK_RUN = 0xff;
	final int LINK_STOP = 0x00;

	/**
	 * The pause between diagnostic test steps is in milliseconds.
	 */
	private final int testSleep = 1600;
	private int eachDiagTestResultIndex = 0;

	final int NO_BLUETOOTH_ID = 0;
	final int BLUETOOTH_DISABLED = 1;
	final int NO_GPS_ID = 2;
	final int START_LIVE_DATA = 3;
	final int STOP_LIVE_DATA = 4;
	final int SETTINGS = 5;
	final int EXIT_APP = 7;
	final int COMMAND_ACTIVITY = 6;
	final int TABLE_ROW_MARGIN = 7;
	final int NO_ORIENTATION_SENSOR = 8;
	final int CLEAR_CODES = 9;

	// Tidy test results
	final int test_start = 0;
	final int Battery_static = 1;
	final int Alternator_idle = 2;
	final int Alternator_rpm = 3;
	final int Engine_temp = 4;
	final int Battery_recovery = 7;
	final int Check_dtc_test = 5;
	final int Check_ptc = 6;

	final int End_test = 8;
	final int stall = 9;

	/**
	 * These are the outcome codes stored for each tidy test: pass, fail or not tested.
	 */
	final int pass = 1;
	final int fail = 2;
	final int notest = 3;

	private final int TEMPERATURE_ICON = 0;
	int bitResult = 0;

	int DIAG_NUMBER = 3;
	int DIAG_STATUS = 0;
	int LOOP_CNT = 0;
	int DTC_NUM_CODES = 0;
	int PTC_NUM_CODES = 0;
	int MSG_RESP = 0;
	int repeat = 0;
	int DIAG_ROUTINE = 0;
	int QUEUED_DATA = 0;
	int idle_status = 0;
	int whichMsg = 99;
	int whichIcon = 0;
	int msgLive = 1;
	int comms_errors = 0;
	int sample = 0;
	int test_routine = 999999;

	float BATTERY_RECOVERY_CHARGE_START = 0;
	float BATTERY_RECOVERY_CHARGE_STOP = 0;
	float BATTERY_CRANKING_VOLTAGE = 0;
	float BATTERY_STATIC_CHARGE_START = 0;
	float BATTERY_STATIC_CHARGE_STOP = 0;

	// reUsed
	float BATTERY_HIGH = 0;
	/**
	 * The low battery mark starts at 12. It is lowered as lower readings arrive, while the high
	 * mark starts at 0 and is raised.
	 */
	float BATTERY_LOW = 12;
	float BATTERY_NORM = 0;

	float BATTERY_NORM_1 = 0;

	// Results from testing
	String BATTERY_STATIC_CHARGE;
	float[][] BATTERY_RECOVERY_VOLTAGE;
	String BATTERY_RECOVERY;
	String ALTERNATOR_IDLE_EFFICIENCY;
	String ALTERNATOR_RPM_EFFICIENCY;
	String ALTERNATOR_EFFICIENCY;

	// Used temporarily
	float PEAK_IDLE = 0;
	float LOW_IDLE = 0;
	float IDLE_SPEED = 0;
	float ALTERNATOR_IDLE = 0;
	float ALTERNATOR_MED_RPM = 0;
	float AVERAGE_IDLE = 0;
	float ENGINE_TEMP_MAX = 0;

	// EGR + MAF temporary
	int MAF_RUN = 1;
	int MAF_error_rpm = 0;
	int MAF_error_idle = 0;
	String MAF_ERROR_VALUE_RPM = "";
	String MAF_ERROR_RPM = "";
	String MAF_ERROR_VALUE_IDLE = "";
	String MAF_ERROR_IDLE = "";
	int IDLE_FLUCTION_COUNT = 0;
	int testResultInt = 0;
	/**
	 * This holds up to 300 samples. The sample index must stay below 300.
	 */
	float SAMPLE_TEMP[] = new float[300];

	/** Sensors temporary */
	private float map = -1;
	private int speed = 1;
	private int timingValue = 0;
	private double maf = -1;
	private double fuelstatus = 0;
	private float ltft = 0;
	private float ltft2 = 0;
	private float ltft2s = 0;
	private float ltfts = 0;

	private float egr = 0;
	private String egrs = "";
	private float egre = 0;
	private String egres = "";

	// Latest readings
	int engTemp;
	int rpmval;
	float battVal;
	/**
	 * These texts stay as they are unless the EGR test at that speed actually runs.
	 */
	private String EGR_ERROR_RPM = "EGR test @ 1200+ RPM not run";
	private String EGR_ERROR_IDLE = "EGR test @ idle not run";
	private int ft_error_rpm;
	private int ft_error_idle;
	private String FT_ERROR_RPM = "";
	private String FT_ERROR_IDLE = "";
	private String EGR_ERROR_VALUE_RPM = "";
	private String EGR_ERROR_VALUE_IDLE = "";
	private int egr_error_rpm;
	private int egr_error_idle;
	private boolean EGR_REPORT_COM = false;
	int EGR_RUN = 0;
	int FUEL_RUN = 0;
	private int mafRun = 0;

	String ENGINE_TEMP_STATUS;
	int[] TEMP_ARRAY;
	public int idleco = 0;
	int DTC_TIMER_COUNT = 0;
	int PTC_TIMER_COUNT = 0;
	protected int progress = 0;
	public int progressValue = 0;

	float DIST_SINCE_CODE_CLEARED = 0;
	float TIME_SINCE_CLEARED_CODE = 0;
	/**
	 * The first readings start at -40. That is the lowest value the standard OBD temperature
	 * formula can return, with a raw byte of 0 minus 40.
	 */
	float FIRST_AIR_TEMP_READING = -40;
	float FIRST_COOL_TEMP_READING = -40;

	String VEHICLE_IDENTIFICATION_NUMBER;

	// Results Sheet
	String VIN = null;
	String VEH_MM = null;
	String CLOSED_LOOP = null;
	String FUEL_TRIM = null;

	String ENGINE_TEMP = null;
	String IDLE_STABILITY = null;
	String IDLE_AIR_FLOW = null;
	String IGN_TIMING = null;
	String LIMP_HOME = null;
	String OBD_CODES = null;
	String ACTUAL_CODES = "";
	String PENDING_CODES = "";
	String PERM_CODES = "";

	String DTC_HELP_TXT = null;
	String DTC_DESC_TXT = null;
	/**
	 * Each of these description arrays holds at most 60 codes of its kind.
	 */
	String[] DTC_FULL_DESC = new String[60];
	String[] PER_FULL_DESC = new String[60];
	String[] PEN_FULL_DESC = new String[60];

	/**
	 * This fixed buffer holds up to 5000 result lines.
	 */
	String[] testResult = new String[5000];
	private String IDLE_SPEED_STATEMENT = "";

	private String sltft1 = "";
	private String sltft2 = "";
	private String sltft2s = "";
	private String sltft1s = "";
	private String fueltype = null;
	private String mafs = "";
	private String loads = "";
	private String maps = "";

	protected boolean running = false;
	protected boolean isRunning = false;
	protected boolean isJobFinished = true;

	protected boolean mBT_connected = false;
	protected boolean testStarted = false;
	public boolean isFinished = true;

	boolean mServiceConnected = false;

	protected boolean mOkResponse = false;
	protected boolean waitForResponse = true;

	boolean TEST_COMPLETE = false;
	boolean TESTS_COMPLETED = false;
	boolean CONINUE_TESTS = false;
	boolean status = false;
	boolean DIAG_ON = false;
	boolean dresponse = false;
	boolean suppdiag[] = new boolean[10];
	boolean IN_TEST = false;

	// Clear DTC
	boolean CHECK_DTC = false;
	boolean BATT_CHECK = false;
	boolean clearCode = false;

	boolean active = false;

	boolean block = false;
	boolean beepint[] = new boolean[20];

	boolean free = true;
	boolean mainStatus = false;

	boolean runTest = false;

	boolean RPMHOLD = false;
	boolean sp_set = false;

	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// register receiver that gets BluetoothDevice upon connection
		IntentFilter btCon = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
		IntentFilter filter2 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
		IntentFilter filter3 = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		registerReceiver(mReceiver, btCon);
		registerReceiver(mReceiver, filter2);
		registerReceiver(mReceiver, filter3);

		// mContext is only set here. Anything that uses it, such as the GarageManager in
		// onStartCommand, depends on onCreate having run first.
		mContext = this;
		isRunning = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isRunning = false;
		connectionstatus = false;
	}

	 /**
	  * Receives the ACL connect, disconnect-requested and disconnected broadcasts registered in
	  * onCreate, and keeps the shared BT_CONNECTED flag in step with them.
	  */
	 private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		 @Override
		 public void onReceive(Context context, Intent intent) {
		        String action = intent.getAction();
		        BluetoothDevice btdevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

		 		// Devices found by discovery are not handled here
		 		if (!BluetoothDevice.ACTION_FOUND.equals(action)) {
		 			// Discovery finishing is counted the same as a new ACL link. Both set the
		 			// static flag that other classes read, and both tell bound clients the link is
		 			// active.
		 			if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action) || BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
		 				BT_CONNECTED = true;
		 				sendBTactiveMsg();
		 			} else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
		 				BT_CONNECTED = false;
		 				sendBTnotActiveMsg();
		 			} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
		 				BT_CONNECTED = false;
		 				sendBTnotActiveMsg();
		 			}
		 		}

		 		// This runs after every broadcast, not only after a disconnect. Whenever the flag
		 		// ends up false, the internal service is started again and clients get another
		 		// not-active message. A disconnect therefore sends that message twice.
		 		if (!BT_CONNECTED) {
		 			startInternalService();
		 			sendBTnotActiveMsg();
	 			}

		 	}
	 };

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		isBTConnected();

		if (intent == null) {
			stopService();
		} else {
			// The registration is read from a static field of the activity. That activity must set
			// it before it starts this service, or the garage lookup runs with whatever value was
			// there before.
			regCar = HealthCheckActivity.regCar;

			garage = new GarageManager(mContext);
			JSONObject result = null;
			try {
				// The stored vehicle history for this registration supplies the fuel, VIN ending,
				// make and model that are read below.
				result = garage.getHpiCheck(regCar);
				mHistoryData = new HistoryCheckData(result);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			fuel = mHistoryData.getFuel();
			vin = mHistoryData.getVin_ending();
			// The engine size is a fixed value here. It is not taken from the history record.
			engine_size = "1.6";
			make = mHistoryData.getMake();
			model = mHistoryData.getModel();
			startInternalService();
		}

		// With START_STICKY, the system may recreate the service after it is killed. That
		// redelivery arrives with a null intent, which the branch above handles.
		return START_STICKY;
	}
}
