/*
 * Runs a scripted vehicle health check. It links to a paired Bluetooth OBD dongle, finds a
 * protocol the car answers on, then runs VIN, temperature, battery, alternator, sensor, fuel trim,
 * idle and fault code tests on a worker thread. Most readings go through addJobToQueue, which
 * drains the queue on the calling thread, so the field updateJobState fills holds the new value
 * when the call returns. Progress, prompts and readings go to registered client Messengers, and
 * popup answers come back as flags the worker thread spins on. Tests append JSON results that
 * generateHCReport saves, and most per-run state sits in fields resetVars clears, so call order
 * matters.
 */
package com.jalrerio.autologPro;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.widget.Toast;
import com.jalrerio.autologPro.commands.SpeedObdCommand;
import com.jalrerio.autologPro.commands.control.ClearDtcObdCommand;
import com.jalrerio.autologPro.commands.control.DtcNumberObdCommand;
import com.jalrerio.autologPro.commands.control.PtcNumberObdCommand;
import com.jalrerio.autologPro.commands.control.TimingAdvanceObdCommand;
import com.jalrerio.autologPro.commands.control.TroubleCodesObdCommand;
import com.jalrerio.autologPro.commands.control.VinObdCommand;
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
import com.jalrerio.autologPro.obd.enums.AvailableCommandNames;
import com.jalrerio.autologPro.obd.enums.FuelTrim;
import com.jalrerio.autologPro.obd.reader.dtc.DTCList_DataType_STD;
import com.jalrerio.autologPro.obd.reader.io.ObdCommandJob;
import com.jalrerio.autologPro.obd.reader.io.ObdCommandJob.ObdCommandJobState;
import com.jalrerio.autologPro.reports.DTCFaultCodeList;
import com.jalrerio.autologPro.reports.DiagnosticTestList;
import com.jalrerio.autologPro.utils.Audio;
import com.jalrerio.autologPro.utils.Constants;
import com.jalrerio.autologPro.utils.HistoryCheckData;
import com.jalrerio.autologPro.utils.User;
import com.jalrerio.autologPro.utils.Utils;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import draronex.com.Commbox;
import draronex.com.CommboxControl;
import draronex.com.DataArray;
import draronex.com.Device;
import draronex.com.Frame;
import draronex.protocol.CANEXT;
import draronex.protocol.CANSTD;
import draronex.protocol.ISO;
import draronex.protocol.KWP;
import draronex.protocol.PWM;
import draronex.protocol.VPW;
import draronex.socket.ManagerBlueTooth;

// Service that runs the vehicle diagnostic tests over the Bluetooth OBD dongle.
/**
 * OBD Service Main class
 *
 */
public class MyService extends Service {
	/**
	 * Divisor for the loop bounds 105, 40 and 95 in recovery and tempSensorCheck. The test thread
	 * sets it to 3 on the ISO protocol, which makes 105 / REDUCE 35 passes. It is static and
	 * nothing in this class sets it back to 1, so the value carries over to later runs in the same
	 * process.
	 */
	private static int REDUCE = 1;
	/**
	 * Written by mReceiver from the ACL broadcasts. stopService closes the dongle link through
	 * ManagerBlueTooth only while this is true, and then clears it.
	 */
	public static boolean BT_CONNECTED = false;
	static long CHECK_TIME;
	static long START_TIME;
	private static int ERROR_COUNT = 0;
	private final Messenger mMessenger = new Messenger(new IncomingMessageHandler()); // Target we publish for clients to send messages to IncomingHandlers.
	public Context mContext = null;
	/**
	 * Remote device for the address stored in User. startInternalService starts the connect thread
	 * only when this is non-null after the lookup.
	 */
	private BluetoothDevice _dev = null;
	/**
	 * Monitor that alternaterRPM holds for its whole run at raised engine speed.
	 */
	private final Object lock = new Object();
	private final static String TAG = "MyService";

	/** Result flags */
	static int diag_errors = 0;
	/**
	 * Static, so the dongle firmware download in initOBDProtocol happens once per process. It is
	 * cleared only after a download that does not return -1; a failed download leaves it true, and
	 * the next connect tries again.
	 */
	public static boolean _firsttime = true;

	/**
	 * Keys of each object that storeTestResult appends. TAG_RESULT and TAG_DIAG_RESULT share the
	 * string "result".
	 */
	private final static String TAG_RESULT = "result";
	private final static String TAG_EMAIL = "email";
	private final static String TAG_TESTNAME = "name";
	private final static String TAG_OUTCOME = "outcome";
	private final static String TAG_ADDITIONAL_INFO = "additional_info";
	private final static String TAG_VALUE = "value";
	private final static String TAG_DIAG_RESULT = "result";

	/** Activity "states" */
	public static final int MESSAGE_TYPE_REGISTER_ACTIVITY = 1;
	/**
	 * Message.what codes shared with clients. IncomingMessageHandler acts on REGISTER, UNREGISTER,
	 * STRING, ALIVE_STATUS and the two ALERT_RESPONSE codes. It ignores INTEGER and STOP_TESTING.
	 * The remaining codes are only sent from the service to clients.
	 */
	public static final int MESSAGE_TYPE_UNREGISTER_ACTIVITY = 2;
	public static final int MESSAGE_TYPE_STRING = 3;
	public static final int MESSAGE_TYPE_DATA_STRING = 4;
	public static final int MESSAGE_TYPE_INTEGER = 5;
	public static final int MESSAGE_TYPE_REPORT = 6;
	public static final int MESSAGE_TYPE_Object = 7;
	public static final int MESSAGE_TYPE_PROGRESS_BAR = 8;
	public static final int MESSAGE_TYPE_ALERT_POPUP = 9;
	/**
	 * A client sends this to acknowledge a popup. It sets mOkResponse true and waitForResponse
	 * false, which ends the busy waits on the test thread.
	 */
	public static final int MESSAGE_TYPE_ALERT_RESPONSE_OK = 10;
	public static final int MESSAGE_TYPE_TEST_STATUS = 11;
	public static final int MESSAGE_TYPE_ALIVE_STATUS = 12;
	public static final int MESSAGE_TYPE_AUDIO = 13;
	public static final int MESSAGE_TYPE_STOP_TESTING = 14;
	public static final int MESSAGE_CLEAR_CODES = 15;
	/**
	 * Popup that expects a yes or no answer. RequestClearCodes waits for ALERT_RESPONSE_OK or
	 * ALERT_RESPONSE_NOT_OK after sending it.
	 */
	public static final int MESSAGE_TYPE_ALERT_RESP = 16;
	public static final int MESSAGE_TYPE_ALERT_RESPONSE_NOT_OK = 17;
	public static final int MESSAGE_TYPE_BT_ACTIVE = 18;
	public static final int MESSAGE_TYPE_BT_NOTACTIVE = 19;

	/**
	 * connectToDevice uses the first bonded device whose name contains BTNAME, checked before
	 * BTNAME2 for each device.
	 */
	private final static String BTNAME = "iOBD2";
	private final static String BTNAME2 = "AUTOLOG";
	/**
	 * Scan modes that enterSystemScan tries in order. setCurrentProtocol maps each mode to a
	 * protocol object and stores the same number in Constants.OBDProto. Later code therefore reads
	 * OBDProto <= 4 as a CAN mode, 7 as ISO and 8 or more as a KWP mode.
	 */
	private final static int CAN_STD_500K_MODE = 1;
	private final static int CAN_EXT_500K_MODE = 2;
	private final static int CAN_STD_250K_MODE = 3;
	private final static int CAN_EXT_250K_MODE = 4;
	private final static int VPW_MODE = 5;
	private final static int PWM_MODE = 6;
	private final static int ISO_MODE = 7;
	private final static int KWP_ADDR_MODE = 8;
	private final static int KWP_PULSE_MODE = 9;
	/**
	 * Highest mode number. enterSystemScan wraps around after trying it.
	 */
	private final static int MODE_COUNT = 9;
	/**
	 * Static socket opened by connectToDevice and also handed to ManagerBlueTooth; executeQueue
	 * reads answers through ManagerBlueTooth's copy. initOBDProtocol connects again when this is
	 * null or reports itself not connected.
	 */
	private static BluetoothSocket btSocket;
	/**
	 * executeQueue runs jobs only while this is true. It is set by the connect thread, by a client
	 * registering and by isBTConnected. stopService and onDestroy clear it.
	 */
	public static boolean connectionstatus = false;

	/**
	 * Service record UUID used to open the RFCOMM socket for both dongle names.
	 */
	private static final UUID XT_UUID_SECURE = UUID
			.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private boolean mIsBound;
	protected static final Object Object = null;

	public MyService() {
		super();
	}

	/** Registered client messengers. */
	private List<Messenger> mClients = new CopyOnWriteArrayList<>();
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
	/**
	 * Vehicle history loaded in onStartCommand. It supplies the fuel type, the VIN ending used to
	 * mask the VIN, and the make and model for the report.
	 */
	private HistoryCheckData mHistoryData = null;

	/**
	 * Registration copied from HealthCheckActivity.regCar. It keys both the history lookup and the
	 * saved report.
	 */
	private String regCar;
	private String fuel;
	private String vin;
	/**
	 * MassAir treats a value of two characters or fewer as 1.6 litres and divides longer values by
	 * 1000; onStartCommand sets it to "1600".
	 */
	private String engine_size;
	private String make;
	private String model;

	private boolean _restartBT = false;

	/**
	 * Shared test list. Some tests add a pass or fail flag here in addition to their JSON result.
	 */
	private DiagnosticTestList diaginst = DiagnosticTestList.getInstance();
	final JSONObject diagResult = new JSONObject();
	/**
	 * Results from storeTestResult, in call order. generateHCReport saves this array as
	 * diagnostic_tests.
	 */
	JSONArray eachDiagTestResult = new JSONArray();

	/** OBD command jobs. */
	final ObdCommandJob mJobAirTemp = new ObdCommandJob(
			new AmbientAirTemperatureObdCommand());
	/**
	 * Each job object is reused for every read of its kind. addJobToQueue resets its state to NEW,
	 * and updateJobState copies the result into the matching field, such as rpmval for this job.
	 */
	final ObdCommandJob mJobRPM = new ObdCommandJob(new EngineRPMObdCommand());
	final ObdCommandJob mJobMap = new ObdCommandJob(new MapSensorObdCommand());
	final ObdCommandJob mJobMAF = new ObdCommandJob(new MassAirFlowObdCommand());

	final ObdCommandJob mJobLtFt1 = new ObdCommandJob(new FuelTrimObdCommand(
			FuelTrim.LONG_TERM_BANK_1));
	final ObdCommandJob mJobLtFt2 = new ObdCommandJob(new FuelTrimObdCommand(
			FuelTrim.LONG_TERM_BANK_2));

	final ObdCommandJob mJobStFt2 = new ObdCommandJob(new FuelTrimObdCommand(
			FuelTrim.SHORT_TERM_BANK_2));
	final ObdCommandJob mJobStFt1 = new ObdCommandJob(new FuelTrimObdCommand(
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
	 * mJobEngCoolant and this job wrap the same command type; both results reach the coolant
	 * branch of updateJobState.
	 */
	final ObdCommandJob mJobEngCoolantTemp = new ObdCommandJob(
			new EngineCoolantTemperatureObdCommand());

	/**
	 * Delay in ms at the start of staticBatt2, alternaterRPM, engine and recovery.
	 */
	private int time = 500;

	/**
	 * Passed to commslinkOBD, which forwards the value to CommboxControl.controlCommLink as a
	 * short.
	 */
	final int LINK_RUN = 0xff;
	final int LINK_STOP = 0x00;

	/**
	 * Pause in ms after most tests. EngTemp and AirTemp also wait this long, so each temperature
	 * read takes at least 1.6 s.
	 */
	private final int testSleep = 1600;
	/**
	 * Counts storeTestResult calls, including calls whose JSON put fails.
	 */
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
	 * Result codes used by storeTestResult and sendTestStatusMessageToActivity: 1 pass, 2 fail, 3
	 * not supported or inconclusive. The tests write them as literals, and send status 0 to clear
	 * the display.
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
	/**
	 * Set to 4 while a routine runs. endTestRoutine and recovery set it to 8, and generateHCReport
	 * saves the report only at 8.
	 */
	int DIAG_ROUTINE = 0;
	int QUEUED_DATA = 0;
	int idle_status = 0;
	/**
	 * Index of a canned status text sent to the client with sendIntMessageToActivity; 99 is the
	 * reset value.
	 */
	int whichMsg = 99;
	int whichIcon = 0;
	int msgLive = 1;
	int comms_errors = 0;
	int sample = 0;
	int test_routine = 999999;

	/**
	 * alternaterRPM fails any reading below this value from its second pass on. resetVars sets it
	 * to 0.
	 */
	float BATTERY_RECOVERY_CHARGE_START = 0;
	float BATTERY_RECOVERY_CHARGE_STOP = 0;
	float BATTERY_CRANKING_VOLTAGE = 0;
	/**
	 * Highest engine-off voltage from the first five staticBatt1 samples, in volts. staticBatt2
	 * overwrites it on its pass with repeat 1.
	 */
	float BATTERY_STATIC_CHARGE_START = 0;
	float BATTERY_STATIC_CHARGE_STOP = 0;

	// reUsed
	float BATTERY_HIGH = 0;
	/**
	 * BATTERY_LOW starts at 12, so any lower reading replaces it. BATTERY_HIGH starts at 0, so the
	 * first reading above 1 V replaces it. Both are tracked in staticBatt2.
	 */
	float BATTERY_LOW = 12;
	float BATTERY_NORM = 0;

	/**
	 * Last engine-off voltage seen in staticBatt1. staticBatt2 raises BATTERY_NORM to this value
	 * when its own reading is lower.
	 */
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
	/**
	 * Running average used by idleCheck. Each new sample is averaged with the current value, so
	 * recent samples weigh most.
	 */
	float IDLE_SPEED = 0;
	float ALTERNATOR_IDLE = 0;
	float ALTERNATOR_MED_RPM = 0;
	float AVERAGE_IDLE = 0;
	float ENGINE_TEMP_MAX = 0;

	// EGR + MAF temporary
	int MAF_RUN = 1;
	/**
	 * MAF verdict codes for the two records: 1 pass, 2 fail, 3 not supported.
	 */
	int MAF_error_rpm = 0;
	int MAF_error_idle = 0;
	String MAF_ERROR_VALUE_RPM = "";
	String MAF_ERROR_RPM = "";
	String MAF_ERROR_VALUE_IDLE = "";
	String MAF_ERROR_IDLE = "";
	int IDLE_FLUCTION_COUNT = 0;
	/**
	 * Next free index in testResult. Battery and alternator tests also increment it without
	 * writing an entry. resetVars does not reset it.
	 */
	int testResultInt = 0;
	float SAMPLE_TEMP[] = new float[300];

	/** Sensors temporary */
	private float map = -1;
	private int speed = 1;
	private int timingValue = 0;
	/**
	 * Grams per second from the last MAF job; MassAir treats -1 as no reading. resetVars sets it
	 * to 1, not -1.
	 */
	private double maf = -1;
	private double fuelstatus = 0;
	/**
	 * Bank 1 and bank 2 trims from updateJobState. ltfts and ltft2s receive the short-term bank 1
	 * and bank 2 values.
	 */
	private float ltft = 0;
	private float ltft2 = 0;
	private float ltft2s = 0;
	private float ltfts = 0;

	/**
	 * Latest EGR reading and EGR error percentage from updateJobState. egrTest reads them right
	 * after each job.
	 */
	private float egr = 0;
	private String egrs = "";
	private float egre = 0;
	private String egres = "";

	// Latest readings
	int engTemp;
	/**
	 * Last good RPM. updateJobState skips a -1 result, so a failed read leaves the old value.
	 * engTemp and battVal hold the reading times 100; for example 12.6 V is stored as 1260.
	 */
	int rpmval;
	float battVal;
	/**
	 * Defaults until egrTest records a verdict. resetVars reloads them from string resources.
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
	/**
	 * Set once egrTest has stored both EGR records. Later calls then compute verdicts but store
	 * nothing.
	 */
	private boolean EGR_REPORT_COM = false;
	/**
	 * Set to 1 after a high-RPM EGR verdict and to 2 after an idle one.
	 */
	int EGR_RUN = 0;
	// 0 = high rpm fuel trim not checked yet, 1 = high rpm checked, 2 = idle checked
	int FUEL_RUN = 0;
	private int mafRun = 0;

	String ENGINE_TEMP_STATUS;
	int[] TEMP_ARRAY;
	public int idleco = 0;
	int DTC_TIMER_COUNT = 0;
	int PTC_TIMER_COUNT = 0;
	protected int progress = 0;
	public int progressValue = 0;

	/**
	 * Values returned by DistSince and TimeSince, kept by the test thread.
	 */
	float DIST_SINCE_CODE_CLEARED = 0;
	float TIME_SINCE_CLEARED_CODE = 0;
	/**
	 * -40 until the test thread stores the second of two initial reads. EngTemp and AirTemp also
	 * treat -40 as a missing reading and retry.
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
	/**
	 * Current codes followed by pending codes, separated by semicolons, built by dtcCheck.
	 */
	String ACTUAL_CODES = "";
	String PENDING_CODES = "";
	String PERM_CODES = "";

	String DTC_HELP_TXT = null;
	String DTC_DESC_TXT = null;
	/**
	 * Description and help text for each code, indexed like the lists in dtcCheck. Each array has
	 * 60 slots.
	 */
	String[] DTC_FULL_DESC = new String[60];
	String[] PER_FULL_DESC = new String[60];
	String[] PEN_FULL_DESC = new String[60];

	/**
	 * Text entries of the form two-digit check number, status text, ";" and the Utils.bitResult
	 * value. recovery and tempSensorCheck write them at testResultInt.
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
	/**
	 * Volatile because onDestroy clears it on the main thread while the test thread reads it in
	 * addJobToQueue.
	 */
	protected volatile boolean isRunning = false;
	/**
	 * executeQueue spins while this is false before it takes the next job.
	 */
	protected boolean isJobFinished = true;

	protected boolean mBT_connected = false;
	protected boolean testStarted = false;
	public boolean isFinished = true;

	boolean mServiceConnected = false;

	/**
	 * Written by IncomingMessageHandler on the main thread and polled in busy loops on the test
	 * thread, hence volatile.
	 */
	protected volatile boolean mOkResponse = false;
	protected volatile boolean waitForResponse = true;

	boolean TEST_COMPLETE = false;
	boolean TESTS_COMPLETED = false;
	boolean CONINUE_TESTS = false;
	boolean status = false;
	boolean DIAG_ON = false;
	boolean dresponse = false;
	/**
	 * Index 0 means battery voltage testing is supported, index 1 means a MAF sensor is. resetVars
	 * sets both true; BattSupport and MassAir then narrow them, and later tests branch on them.
	 */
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

	/**
	 * Clients bind to get this Messenger, then register with MESSAGE_TYPE_REGISTER_ACTIVITY to
	 * receive updates.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}

	/**
	 * The three ACL filters feed mReceiver, which tracks BT_CONNECTED and reconnects when the link
	 * drops. isRunning must be true before any job is queued, because addJobToQueue throws
	 * otherwise.
	 */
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

		mContext = this;
		isRunning = true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		isRunning = false;
		connectionstatus = false;
		mOkResponse = true; waitForResponse = false; // ends the test thread's waits; addJobToQueue then ends the run
		// Matches the three registrations made in onCreate.
		unregisterReceiver(mReceiver);
	}

	 private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		 // Any action that leaves BT_CONNECTED false calls startInternalService again. That starts
		 // a fresh connect thread and, through it, a fresh test thread.
		 @Override
		 public void onReceive(Context context, Intent intent) {
		        String action = intent.getAction();
		        BluetoothDevice btdevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

		 		// Devices found by discovery are not handled here
		 		if (!BluetoothDevice.ACTION_FOUND.equals(action)) {
		 			// The filters registered in onCreate deliver only the three ACL actions. A
		 			// connect sets the flag; either disconnect action clears it.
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

		 		// Reached on every delivered broadcast, so a disconnect both notifies clients and
		 		// starts a new connection attempt.
		 		if (!BT_CONNECTED) {
		 			startInternalService();
		 			sendBTnotActiveMsg();
	 			}

		 	}
	 };

	/**
	 * A null intent, as delivered when the system restarts a sticky service, stops the service.
	 * Otherwise a history record for the registration must exist. Without one, a toast is shown,
	 * the service stops, and START_NOT_STICKY keeps the system from recreating it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// Only refreshes connectionstatus; the return value is not used here.
		isBTConnected();

		if (intent == null) {
			stopService();
		} else {
			// Read from a static field of the activity, so the activity must set it before
			// starting the service.
			regCar = HealthCheckActivity.regCar;

			garage = new GarageManager(mContext);
			JSONObject result = null;
			try {
				result = garage.getHpiCheck(regCar);
				// A missing record is turned into a JSONException so it follows the same
				// toast-and-stop path as a parse failure.
				if (result == null) throw new JSONException("no vehicle history for " + regCar);
				mHistoryData = new HistoryCheckData(result);
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(this, R.string.history_report_not_found_in_diag_check_msg, Toast.LENGTH_LONG).show();
				stopService();
				return START_NOT_STICKY;
			}

			fuel = mHistoryData.getFuel();
			vin = mHistoryData.getVin_ending();
			// The engine size is a fixed value here, in cc. It is not taken from the history record.
			engine_size = "1600";
			make = mHistoryData.getMake();
			model = mHistoryData.getModel();
			startInternalService();
		}

		return START_STICKY;
	}

    /**
     * Returns the per-run state to its starting values. It runs from stopService and at the start
     * of every ECU scan in enterSystemScan. It also clears static strings in Constants and the
     * static DistSince and TimeSince values that DistSince() and TimeSince() read after their
     * jobs. Fields outside this list keep their values across runs, among them MAF_RUN,
     * testResultInt, eachDiagTestResult, the MAF result strings and Constants.egrstoredvalus.
     */
    private void resetVars() {
        waitForResponse = true;
        // getString needs the service context, so this cannot run before onCreate.
        EGR_ERROR_RPM = getString(R.string.egr_test_1200_rpm_not_run);
        egr_error_rpm = 0;
        egr_error_idle = 0;
        mafRun = 0;
        EGR_ERROR_IDLE = getString(R.string.egr_test_idle_not_run);
        FT_ERROR_RPM = "";
        ft_error_rpm = 0;
        ft_error_idle = 0;
        FT_ERROR_IDLE = "";
        DIST_SINCE_CODE_CLEARED = 0;
        TIME_SINCE_CLEARED_CODE = 0;
        FIRST_AIR_TEMP_READING = -40;
        FIRST_COOL_TEMP_READING = -40;
        EGR_ERROR_VALUE_RPM = "";
        EGR_ERROR_VALUE_IDLE = "";
        EGR_REPORT_COM = false;
        Constants.distancesincedata = "";
        // -1 is the value DistSince() and TimeSince() report as none recorded.
        DistSinceClearedObdCommand.DistSince = -1;
        TimeSinceClearedObdCommand.TimeSince = -1;
        Constants.timesincedata = "";
        Constants.fueltrimvalues = "";
        Constants.fuelstatusstring = "";
        Constants.milpids = "";
        Constants.initialtempvalues = "";
        Constants.PID_SEARCH_STRING = "";
        Constants.respdtc = "";
        Constants.timesincedata = "";
        Constants.mafvalues = "";
        Constants.mapvalues = "";
        IDLE_SPEED_STATEMENT = "";
        sltft1 = "";
        sltft2 = "";
        sltft2s = "";
        sltft1s = "";
        ltft2s = 0;
        ltfts = 0;
        fueltype = null;
        mafs = "";
        loads = "";
        // Both support flags start true; BattSupport and MassAir clear them when the car gives no
        // usable reading.
        suppdiag[0] = true;
        suppdiag[1] = true;
        IN_TEST = false;
        CHECK_DTC = false;
        BATT_CHECK = false;
        clearCode = false;
        active = false;
        block = false;
        free = true;
        mainStatus = false;
        runTest = false;
        RPMHOLD = false;
        sp_set = false;
        ALTERNATOR_EFFICIENCY = "";
        ALTERNATOR_IDLE_EFFICIENCY = "";
        ALTERNATOR_RPM_EFFICIENCY = "";
        VEHICLE_IDENTIFICATION_NUMBER = "";
        BATTERY_STATIC_CHARGE = "";
        BATTERY_RECOVERY = "";
        ENGINE_TEMP_STATUS = "";
        VEH_MM = null;
        CLOSED_LOOP = null;
        ENGINE_TEMP = null;
        IDLE_STABILITY = null;
        IDLE_AIR_FLOW = null;
        FUEL_TRIM = null;
        IGN_TIMING = null;
        LIMP_HOME = null;
        OBD_CODES = null;
        ACTUAL_CODES = "";
        PENDING_CODES = "";
        PERM_CODES = "";
        DTC_HELP_TXT = null;
        DTC_DESC_TXT = null;
        battVal = 0;
        map = 0;
        rpmval = 0;
        engTemp = 0;
        speed = 1;
        timingValue = 0;
        // With maf at 1, MassAir uses 1 rather than the command's static value unless a MAF job
        // overwrites the field first.
        maf = 1;
        fuelstatus = 0;
        ltft = 0;
        ltft2 = 0;
        egr = 0;
        egrs = "";
        egre = 0;
        egres = "";
        EGR_RUN = 0;
        FUEL_RUN = 0;
        idleco = 0;
        DTC_TIMER_COUNT = 0;
        PTC_TIMER_COUNT = 0;
        progress = 0;
        progressValue = 0;
        DIAG_NUMBER = 3;
        DIAG_STATUS = 0;
        LOOP_CNT = 0;
        DTC_NUM_CODES = 0;
        PTC_NUM_CODES = 0;
        MSG_RESP = 0;
        repeat = 0;
        DIAG_ROUTINE = 0;
        QUEUED_DATA = 0;
        idle_status = 0;
        whichMsg = 99;
        whichIcon = 0;
        diag_errors = 0;
        msgLive = 1;
        comms_errors = 0;
        sample = 0;
        START_TIME = 0;
        CHECK_TIME = 0;
        BATTERY_RECOVERY_CHARGE_START = 0;
        BATTERY_RECOVERY_CHARGE_STOP = 0;
        BATTERY_CRANKING_VOLTAGE = 0;
        BATTERY_STATIC_CHARGE_START = 0;
        BATTERY_STATIC_CHARGE_STOP = 0;
        BATTERY_HIGH = 0;
        BATTERY_LOW = 12;
        BATTERY_NORM = 0;
        BATTERY_NORM_1 = 0;
        PEAK_IDLE = 0;
        LOW_IDLE = 0;
        IDLE_SPEED = 0;
        ALTERNATOR_IDLE = 0;
        ALTERNATOR_MED_RPM = 0;
        AVERAGE_IDLE = 0;
        ENGINE_TEMP_MAX = 0;
        IDLE_FLUCTION_COUNT = 0;
    }

    /**
     * Looks up the dongle address saved in User and starts startOBDThread, which connects and then
     * starts the test thread. If the lookup throws, the service is stopped and a toast is shown.
     * When no device is known, the system Bluetooth settings open instead.
     */
    private void startInternalService() {
        String remoteDevice = User.getInstance(mContext).getBluetoothAddress();
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        try {
            _dev = btAdapter.getRemoteDevice(remoteDevice);
        } catch (Exception e) {
            stopService();
            Toast.makeText(this, R.string.error_communicating_with_your_autolog_dongle, Toast.LENGTH_SHORT).show();
        }
        if (_dev != null) {
            btAdapter.cancelDiscovery();
            new startOBDThread().start();
        } else {
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
            startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    /*
     * Send an int value back to activity that has started the service.
     */
    private void sendIntMessageToActivity(int intvaluetosend) {
        // mClients is a CopyOnWriteArrayList, so removing a client inside the loop does not
        // disturb the iteration. A failed send drops that client and stops the whole service. The
        // value travels in arg1.
        for (Messenger messenger : mClients) {
            if (messenger != null) {
                try {
                    Message msg = Message.obtain(null, MESSAGE_TYPE_INTEGER, intvaluetosend, 0);
                    messenger.send(msg);
                } catch (RemoteException e) {
                    mClients.remove(messenger);
                    stopService();
                }
            }
        }
    }

    /**
     * The text goes into the Bundle under "str1". Unlike the int senders, a failed send stops the
     * service but leaves the client in the list.
     */
    private void sendTextMessageToActivity(String text) {
        for (Messenger messenger : mClients) {
            if (messenger != null) {
                Bundle b = new Bundle();
                b.putCharSequence("str1", text);
                Message msg = Message.obtain(null, MESSAGE_TYPE_STRING);
                msg.setData(b);
                try {
                    messenger.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    stopService();
                }
            }
        }
    }

    /**
     * Same as sendTextMessageToActivity but tagged MESSAGE_TYPE_DATA_STRING. The tests send
     * readings this way, and send "" before most steps to blank the previous reading.
     */
    private void sendDataTextMessageToActivity(String text) {
        for (Messenger messenger : mClients) {
            if (messenger != null) {
                Bundle b = new Bundle();
                b.putCharSequence("str1", text);
                Message msg = Message.obtain(null, MESSAGE_TYPE_DATA_STRING);
                msg.setData(b);
                try {
                    messenger.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    stopService();
                }
            }
        }
    }

    /**
     * Sends the caller's Message unchanged to each client. Callers put the text under "message",
     * and optionally an "isRpm" flag, in its Bundle.
     */
    private void sendObjMessageToActivity(Message mesg) {
        for (Messenger messenger : mClients) {
            if (messenger != null) {
                try {
                    messenger.send(mesg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    stopService();
                }
            }
        }
    }

    /*
     * Send an int value back to activity that has started the service.
     */
    private void sendProgressIntervalToActivity(int intvaluetosend) {
        // One progress step per call in arg1. The tests pass 1, except MAP, which passes its
        // result code.
        for (Messenger messenger : mClients) {
            if (messenger != null) {
                try {
                    Message msg = Message.obtain(null, MESSAGE_TYPE_PROGRESS_BAR, intvaluetosend, 0);
                    messenger.send(msg);
                } catch (RemoteException e) {
                    mClients.remove(messenger);
                    stopService();
                }
            }
        }
    }
    /*
     * Send a text message back to the activity identifying that service has stopped
     */
    private void sendServiceStoppedMessageToActivity() {
        // Tells clients that testing stopped, with "stopped" under "str1". A STOP_TESTING message
        // from a client is ignored by IncomingMessageHandler.
        for (Messenger messenger : mClients) {
            if (messenger != null) {
                Bundle b = new Bundle();
                b.putCharSequence("str1", "stopped");
                Message msg = Message.obtain(null, MESSAGE_TYPE_STOP_TESTING);
                msg.setData(b);
                try {
                    messenger.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    stopService();
                }
            }
        }
    }
    /*
     * Send an Alert Popup back to activity that has started the service.
     */
    private void sendAlertPopupMessageToActivity(String text) {
        // Shows a popup on the client. Callers clear mOkResponse first and then spin until
        // MESSAGE_TYPE_ALERT_RESPONSE_OK sets it, so a popup that is never acknowledged holds the
        // test thread.
        for (Messenger messenger : mClients) {
            if (messenger != null) {
                Bundle b = new Bundle();
                b.putCharSequence("str1", text);
                Message msg = Message.obtain(null, MESSAGE_TYPE_ALERT_POPUP);
                msg.setData(b);
                try {
                    messenger.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    stopService();
                }
            }
        }
    }
    /*
     * Send an Alert Popup back to activity that has started the service.
     */
    private void sendAlertPopupMessageToActivityResp(String text) {
        // Popup that asks for a choice. RequestClearCodes spins on waitForResponse and then reads
        // mOkResponse for the answer.
        for (Messenger messenger : mClients) {
            if (messenger != null) {
                Bundle b = new Bundle();
                b.putCharSequence("str1", text);
                Message msg = Message.obtain(null, MESSAGE_TYPE_ALERT_RESP);
                msg.setData(b);
                try {
                    messenger.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    stopService();
                }
            }
        }
    }

    /*
     * Send an int value back to activity that has started the service.
    */
    private void sendTestStatusMessageToActivity(int intvaluetosend) {
        // Status codes: 0 clears the display, 1 pass, 2 fail, 3 not supported or needs attention.
        // A failed send drops the client and stops the service.
        for (Messenger messenger : mClients) {
            if (messenger != null) {
                try {
                    Message msg = Message.obtain(null, MESSAGE_TYPE_TEST_STATUS, intvaluetosend, 0);
                    messenger.send(msg);
                } catch (RemoteException e) {
                    mClients.remove(messenger);
                    stopService();
                }
            }
        }
    }

    /**
     * Bluetooth state notices from mReceiver. A failed send is only logged; the client stays
     * registered and the service keeps running.
     */
    private void sendBTactiveMsg() {
        for (Messenger messenger : mClients) {
            if (messenger != null) {
                Bundle b = new Bundle();
                Message msg = Message.obtain(null, MESSAGE_TYPE_BT_ACTIVE);
                msg.setData(b);
                try {
                    messenger.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    private void sendBTnotActiveMsg() {
        for (Messenger messenger : mClients) {
            if (messenger != null) {
                Bundle b = new Bundle();
                Message msg = Message.obtain(null, MESSAGE_TYPE_BT_NOTACTIVE);
                msg.setData(b);
                try {
                    messenger.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Notice with an empty Bundle; a failed send is only logged.
     */
    private void sendClearCodesToActivity() {
        for (Messenger messenger : mClients) {
            if (messenger != null) {
                Bundle b = new Bundle();
                Message msg = Message.obtain(null, MESSAGE_CLEAR_CODES);
                msg.setData(b);
                try {
                    messenger.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reply to a client that registers. An incoming ALIVE_STATUS carrying anything other than "OK"
     * makes IncomingMessageHandler stop the service.
     */
    private void sendAliveStatusMessageToActivity(String aliveStatus) {
        for (Messenger messenger : mClients) {
            if (messenger != null) {
                Bundle b = new Bundle();
                b.putCharSequence("str1", aliveStatus);
                Message msg = Message.obtain(null, MESSAGE_TYPE_ALIVE_STATUS);
                msg.setData(b);
                try {
                    messenger.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                    stopService();
                }
            }
        }
    }

    /**
     * Appends one object with name, value, outcome, result code and additional info to
     * eachDiagTestResult. The report saves the array as is, so storing the same test name twice
     * gives two entries.
     */
    private void storeTestResult(String name, String value, String outcome, int result, String additional_info) {
        JSONObject ob = new JSONObject();
        this.eachDiagTestResultIndex++;
        try {
            ob.put(TAG_TESTNAME, name);
            ob.put(TAG_VALUE, value);
            ob.put(TAG_OUTCOME, outcome);
            ob.put(TAG_RESULT, result);
            ob.put(TAG_ADDITIONAL_INFO, additional_info);
            this.eachDiagTestResult.put(ob);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The value travels in arg1; the tests send 1000.
     */
    private void sendAudioMessageToActivity(int intvaluetosend) {
        for (Messenger messenger : mClients) {
            if (messenger != null) {
                try {
                    Message msg = Message.obtain(null, MESSAGE_TYPE_AUDIO, intvaluetosend, 0);
                    messenger.send(msg);
                } catch (RemoteException e) {
                    mClients.remove(messenger);
                    stopService();
                }
            }
        }
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Sets connectionstatus true when ManagerBlueTooth holds a socket, but never sets it false.
     */
    public boolean isBTConnected() {
        if (ManagerBlueTooth.getBTsocket() != null)
            connectionstatus = true;
        return connectionstatus;
    }

    /**
     * Closes the dongle link while BT_CONNECTED, empties the job queue, clears the link flags,
     * resets the per-run fields and stops the service. The test thread keeps going until its next
     * addJobToQueue after onDestroy has cleared isRunning.
     */
    public void stopService() {
        try {
            if (BT_CONNECTED)
                ManagerBlueTooth.closeBT();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        try {
            // removeAll with the queue itself as argument empties it.
            _queue.removeAll(_queue);
            _isQueueRunning.set(false);
            BT_CONNECTED = false;
            connectionstatus = false;
        } catch (Exception e) {
            // Do Nothing
        }
        resetVars();
        stopSelf();
    }

    /**
     * This method iterates over the queue and executes every submitted command.
     */
    private void executeQueue() {
        // Runs on the thread that called addJobToQueue and drains the queue one job at a time, so
        // each job's field is updated before the call returns. While connectionstatus is false
        // nothing runs; the job stays queued and callers read the field's previous value. A job
        // whose state is no longer NEW when taken is skipped, which happens when the same job
        // object was queued twice.
        _isQueueRunning.set(true);
        ObdCommandJob job = null;
        if (!_queue.isEmpty() && connectionstatus) {
            do {
                if (connectionstatus)
                    if (!connectionstatus)
                        continue;
                // Spins until the previous job has finished. On this single calling thread the
                // flag is already true here.
                while (!isJobFinished) {
                }
                job = null;
                try {
                    job = _queue.take();
                    if (job.getState().equals(ObdCommandJobState.NEW)) {
                        isJobFinished = false;
                        job.setState(ObdCommandJobState.RUNNING);
                        // The command reads its answer through the socket's input stream.
                        // updateJobState runs only after the command returns without an exception.
                        job.getCommand().run(ManagerBlueTooth.getBTsocket().getInputStream(), job.getCommand().getResult());
                        if (job != null) {
                            job.setState(ObdCommandJobState.FINISHED);
                            isJobFinished = true;
                            updateJobState(job);
                        }
                    }
                } catch (Exception e) {
                    // A failed job leaves its field unchanged, so callers see the value from the
                    // previous successful read.
                    job.setState(ObdCommandJobState.EXECUTION_ERROR);
                    isJobFinished = true;
                }
            }
            while (!_queue.isEmpty() && connectionstatus);
        }
        _isQueueRunning.set(false);
    }

    /**
     * This method queues jobs.
     *
     * @param job
     *            the job to queue.
     */
    private void addJobToQueue(ObdCommandJob job) {
        // Throwing here is how the test thread learns that the service has stopped. The exception
        // unwinds to the Throwable catch in MyOBDTestOperation.run.
        if (!isRunning) throw new IllegalStateException("service stopped"); // a user exit ends the test thread here
        // Job objects are reused, so each run starts from NEW; executeQueue skips jobs that are
        // not NEW.
        job.setState(ObdCommandJobState.NEW);
        _queue.add(job);
        // If a queue run is already in progress on another thread, this job is left for that run
        // instead of being run here.
        if (!_isQueueRunning.get())
            executeQueue();
    }

	/**
	 * Copies a finished job's formatted result into the field the tests read, chosen by command
	 * name; fuel trims are matched through FuelTrim.getBank. A result that does not parse throws
	 * back into executeQueue, which marks the job EXECUTION_ERROR and leaves the field unchanged.
	 * Coolant and battery values are stored times 100; for example "12.6" becomes 1260.0, and the
	 * tests divide by 100.
	 */
	private void updateJobState(ObdCommandJob job) {
		String cmdName = job.getCommand().getName();
		String cmdResult = job.getCommand().getFormattedResult();
		if (AvailableCommandNames.ENGINE_RPM.getValue().equals(cmdName)) {
			// A -1 result means no reading, and rpmval keeps its last value.
			if (Integer.parseInt(cmdResult) != -1) rpmval = Integer.parseInt(cmdResult);
		} else if (AvailableCommandNames.SPEED.getValue().equals(cmdName)) {
			speed = ((SpeedObdCommand)job.getCommand()).getMetricSpeed();
		} else if (AvailableCommandNames.FUEL_STATUS.getValue().equals(cmdName)) {
			fuelstatus = Double.parseDouble(cmdResult);
		} else if (AvailableCommandNames.FUEL_TYPE.getValue().equals(cmdName)) {
			fueltype = cmdResult;
		} else if (AvailableCommandNames.MAF.getValue().equals(cmdName)) {
			maf = ((MassAirFlowObdCommand)job.getCommand()).getMAF();
			mafs = cmdResult;
		} else if (AvailableCommandNames.MAP.getValue().equals(cmdName)) {
			map = ((MapSensorObdCommand)job.getCommand()).getMAP();
			maps = cmdResult;
		} else if (AvailableCommandNames.EGR.getValue().equals(cmdName)) {
			egr = ((EGRSensorObdCommand)job.getCommand()).getEGR();
			egrs = cmdResult;
		} else if (AvailableCommandNames.EGRE.getValue().equals(cmdName)) {
			egre = ((EGRErrorObdCommand)job.getCommand()).getEGRE();
			egres = cmdResult;
		} else if (FuelTrim.LONG_TERM_BANK_1.getBank().equals(cmdName)) {
			ltft = ((FuelTrimObdCommand)job.getCommand()).getValue();
			sltft1 = cmdResult;
		} else if (FuelTrim.LONG_TERM_BANK_2.getBank().equals(cmdName)) {
			ltft2 = ((FuelTrimObdCommand)job.getCommand()).getValue();
			sltft2 = cmdResult;
		} else if (FuelTrim.SHORT_TERM_BANK_1.getBank().equals(cmdName)) {
			ltfts = ((FuelTrimObdCommand)job.getCommand()).getValue();
			sltft1s = cmdResult;
		} else if (FuelTrim.SHORT_TERM_BANK_2.getBank().equals(cmdName)) {
			ltft2s = ((FuelTrimObdCommand)job.getCommand()).getValue();
			sltft2s = cmdResult;
		} else if (AvailableCommandNames.EQUIV_RATIO.getValue().equals(cmdName)) {
			// no state is kept for the equivalence ratio
		} else if (AvailableCommandNames.DTC_NUMBER.getValue().equals(cmdName)) {
			cmdResult = job.getCommand().getFormattedResult();
		} else if (AvailableCommandNames.DTC_VALUE.getValue().equals(cmdName)) {
			cmdResult = job.getCommand().getFormattedResult();
		} else if (AvailableCommandNames.TIME_CODE.getValue().equals(cmdName)) {
			// These results are only parsed, which fails the job if they are not numeric. The
			// tests read TimeSinceClearedObdCommand.TimeSince and
			// DistSinceClearedObdCommand.DistSince directly.
			float secs = Integer.parseInt(cmdResult);
		} else if (AvailableCommandNames.DIST_CODE.getValue().equals(cmdName)) {
			float dist = Integer.parseInt(cmdResult);
		} else if (AvailableCommandNames.TIMING_ADVANCE.getValue().equals(cmdName)) {
			timingValue = Integer.parseInt(cmdResult);
		}
		if (AvailableCommandNames.ENGINE_COOLANT_TEMP.getValue().equals(cmdName)) {
			engTemp = Integer.parseInt(cmdResult)*100;
		} else if (AvailableCommandNames.BATTERY_VOLTAGE.getValue().equals(cmdName)) {
			battVal = Float.parseFloat(cmdResult)*100;
				// sp_set marks a fresh battery reading. The battery and alternator loops clear it
				// at the end of each pass.
				sp_set = true;

		} else if (AvailableCommandNames.ENGINE_LOAD.getValue().equals(cmdName)) {
			loads = cmdResult;
		}
		
	}
	
	/**
	 * Streams RPM readings to the client for about two seconds. Each outer pass makes loop reads
	 * and then grows loop by one, so passes make 1, 2, 3 and more reads until the deadline. Any
	 * exception ends it, including the one addJobToQueue throws after the service stops.
	 */
	private void streamRpm(){
		long end = System.nanoTime()+2000000000L;
		int loop = 1;
		while(true){
			try {
				for (int i = 0; i < loop; i++) {
					addJobToQueue(mJobRPM);
					String msg = Integer.toString(rpmval) + getString(R.string._rpm);
					Bundle d = new Bundle();
					Message msgObj = Message.obtain(null, MESSAGE_TYPE_Object, d);
					d.putString("message", msg);
					d.putBoolean("isRpm", true);
					msgObj.setData(d);
					sendObjMessageToActivity(msgObj);
				   }
				loop = loop + 1;
				if (System.nanoTime() >= end) {
							break;
				}
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}
	}
	/**
	 * Returns true as soon as the first probe gives 1 (data). Any other result (0 no data, -1
	 * failure) triggers up to two re-entries, each followed by a probe. A probe result of 1 marks
	 * the link live, and setting i to 10 ends the retry loop.
	 */
	private boolean checkOBDlive() throws InterruptedException{
		boolean status = false;
		DataArray link = new DataArray("0x01,0x0C");
		Frame frame = new Frame();
		int ret;
		// KWP modes (OBDProto 8 and 9) send the probe with a different first argument; the numbers
		// are passed through as given.
		if(Constants.OBDProto >= 8){
			ret = Commbox.sendReceive(3583, new DataArray("0x01,0x00"), frame);
		}else{
			ret = Commbox.sendReceive(2303, new DataArray("0x01,0x00"), frame);
		}
		if(ret!=1){
			for (int i = 0; i < 2; i++) {
			// Re-enters the system on the current protocol before each new probe.
			enterSystemOnce(mContext,Constants.OBDProto);
			if(Constants.OBDProto >= 8){
				ret = Commbox.sendReceive(3583, new DataArray("0x01,0x00"), frame);
			}else{
				ret = Commbox.sendReceive(2303, new DataArray("0x01,0x00"), frame);
			}
			if(ret==1){
				CommboxControl.keepCommLink(3583, 800, link);
				status = true;
				i = 10;
			}
			// busy-wait for about five seconds
			long end = System.nanoTime() + 5000000000L;
			// This wait follows every retry probe, the successful one included, because i = 10
			// ends the for loop only after the wait. A recovered link therefore costs at least
			// five seconds, during which the thread spins rather than sleeps.
			int loop = 1;
			while (true) {
				for (int j = 0; j < loop; j++) {
				}
				loop = loop + 1;
				if (System.nanoTime() >= end) {

					 break;
				}
			 }
			}
		}else{
			CommboxControl.keepCommLink(3583, 800, link);
			status = true;
		}
	return status;
	}
	/**
	 * Sends the current RPM to the client with the given isRpm flag, skipping -1, then pauses 100
	 * ms. Any error while sending is swallowed.
	 */
	private void callRPM(boolean value) throws InterruptedException{
	try {
	 if (rpmval != -1) {
		 String msg = Integer.toString(rpmval) + getString(R.string._rpm);
			Bundle d = new Bundle();
			Message msgObj = Message.obtain(null, MESSAGE_TYPE_Object, d);
			d.putString("message", msg);
			d.putBoolean("isRpm", value);
			msgObj.setData(d);
			sendObjMessageToActivity(msgObj);
				
	 }
		} catch (Exception e) {
		}
		Thread.sleep(100);
	}
	/**
	 * DIAG_ROUTINE 8 together with IN_TEST false is the condition generateHCReport needs before it
	 * saves the report, so this must run before RequestClearCodes.
	 */
	void endTestRoutine() {
			this.DIAG_ROUTINE = 8;
			this.IN_TEST = false;
	}
	/**
	 * Queues the time and the distance since codes were cleared; the results land in the commands'
	 * static fields.
	 */
	private void initialData() {
			addJobToQueue(mJobTimeSince);
			addJobToQueue(mJobDistSince);
	}
	/**
	 * Fixed reading groups. Each queues its jobs in order, so the matching fields are fresh when
	 * it returns. This group reads RPM and battery voltage.
	 */
	private void queueData01() {
			addJobToQueue(mJobRPM);
			addJobToQueue(mJobBattV);
	}	
	/**
	 * Reads the MAF when suppdiag[1] says it is supported, and the MAP otherwise, never both.
	 */
	private void queueData02() {
			addJobToQueue(mJobIgnitionTiming);
			addJobToQueue(mJobRPM);
			addJobToQueue(mJobBattV);
			addJobToQueue(mJobAirTemp);
			addJobToQueue(mJobEngCoolant);
			if (this.suppdiag[1]) {
				addJobToQueue(mJobMAF);
			}
			if (!this.suppdiag[1]) {
				addJobToQueue(mJobMap);
			}
			addJobToQueue(mJobDistSince);
	}
	/**
	 * Broad snapshot taken at the start of alternaterRPM, covering both air sensors, fuel type and
	 * status, both long-term trims and timing.
	 */
	private void queueData03() {
			addJobToQueue(mJobRPM);
			addJobToQueue(mJobBattV);
			addJobToQueue(mJobEngCoolant);
			addJobToQueue(mJobEngLoad);
			addJobToQueue(mJobMAF);
			addJobToQueue(mJobMap);
			addJobToQueue(mJobFuelType);
			addJobToQueue(mJobFuelStatus);
			addJobToQueue(mJobLtFt1);
			addJobToQueue(mJobLtFt2);
			addJobToQueue(mJobIgnitionTiming);
	}
	private void queueData04() {
			addJobToQueue(mJobRPM);
			addJobToQueue(mJobAirTemp);
			addJobToQueue(mJobEngCoolant);
			addJobToQueue(mJobBattV);
			addJobToQueue(mJobEngLoad);
	}
	private void queueData05() {
			addJobToQueue(mJobRPM);
	}
	/**
	 * Per-pass reading for engine(): RPM plus whichever air sensor is supported.
	 */
	private void queueData06() {
			addJobToQueue(mJobRPM);
			if (this.suppdiag[1]) {
				addJobToQueue(mJobMAF);
			}else {
				addJobToQueue(mJobMap);
			}
	}
	/**
	 * EGR, EGR error and both long-term trims, used by ignitionCheck.
	 */
	private void queueData07() {
			addJobToQueue(mJobEGR);
			addJobToQueue(mJobEGRE);
			addJobToQueue(mJobLtFt1);
			addJobToQueue(mJobLtFt2);
	}
	
	/**
	 * Clears the stored codes on the car, then builds and saves the report.
	 */
	public void codesclear() {
		addJobToQueue(mJobDTCClear);
		generateHCReport();
	}
	private short readinessSysID() throws InterruptedException {
			// Builds a two-bit mask from two requests sent straight through Commbox, bypassing the
			// job queue. Bit 0 is set when the first reply's first byte is 65, bit 1 when the
			// second's is. If either request returns -1 the result stays 255. For example, two
			// successful replies that both start with 65 give 3.
			short s = 255;
			Frame receiveFrame = new Frame();
			short SystemID = 0;
			int i = Commbox.sendReceive(6145, new DataArray("0x01,0x01"), receiveFrame);
			if (i == -1) {
		}else {
			if (i == 1) {
			        DataArray receiveData = receiveFrame.get(0);
			        int j = receiveData.get(0);
			        if (j == 65) {
		          		SystemID = (short)(SystemID | 0x1);
		          	
			        }
			}	
			i = Commbox.sendReceive(6145, new DataArray("0x01,0x41"), receiveFrame);
			if (i == -1) {
		}else {
			if (i == 1) {
			        DataArray receiveData = receiveFrame.get(0);
			        int j = receiveData.get(0);
			        if (j == 65) {
		          		SystemID = (short)(SystemID | 0x2);
			        }
			}
			s = SystemID;
		}
		}
		return s;
		}
	/**
	 * Sets the dongle link state to LINK_RUN or LINK_STOP and then reports a pass to the client,
	 * even after an interrupted call that has first reported a fail. It then waits testSleep.
	 */
	private void commslinkOBD(int linkState) throws InterruptedException{
		   sendDataTextMessageToActivity("");
			try {
				CommboxControl.controlCommLink((short)linkState);
			} catch (InterruptedException e) {
				e.printStackTrace();
				sendTestStatusMessageToActivity(2);
			}
			sendTestStatusMessageToActivity(1);
			Thread.sleep(testSleep);
	}

	/**
	 * Engine-off battery test, followed by the start-the-engine prompt. It keeps the highest of
	 * five readings as the start voltage. It then takes 21 readings (about 11 above protocol 4,
	 * where repeat steps twice per pass) to show the voltage and record the stop value. The start
	 * voltage becomes a charge percentage and a banded message. The method then blocks until the
	 * engine reaches 100 RPM and passes its verdict to staticBatt2.
	 */
	private void staticBatt1() throws InterruptedException, UnsupportedEncodingException {
		final String testname = getString(R.string.battery_test);
		String testvalue = "";
		String testoutcome = getString(R.string.battery_testing_passed);
		String testadditionalinf = getString(R.string.during_testing_the_battery_was_ok_);
		boolean holdup_engine = false;

		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		whichMsg = 0;
		sendIntMessageToActivity(whichMsg);

		if (Constants.dev) {
			System.out.println("Running Battery tests....");
		}

		try {
			repeat = 0;
			int incP = 0;
			if (suppdiag[0]) {
				for (int bl = 0; bl < 5; bl++) {
					addJobToQueue(mJobBattV);
					// Any reading above 1 V, or any reading below 20 V once a start value exists,
					// keeps the maximum. A reading of 1 V or less before that sets the start value
					// directly. For example, readings of 12.41, 12.45 and 12.43 V leave 12.45 V.
					if (battVal / 100 > 1
							|| (battVal / 100 < 20 && BATTERY_STATIC_CHARGE_START > 0)) {
						// keep the highest reading as the starting charge
						if (BATTERY_STATIC_CHARGE_START < battVal / 100) {
							BATTERY_STATIC_CHARGE_START = battVal / 100;
						}
					} else {
						BATTERY_STATIC_CHARGE_START = battVal / 100;
					}
				}
			}
			incP = 0;
			for (repeat = 0; repeat <= 20; repeat++) {
				// battVal is read from the adapter on every pass (1280 is 12.80 V after the /100
				// scaling).
				addJobToQueue(mJobBattV);
				incP++;
				String fullBufferOutput;
				String toserver;

				// One progress step every fourth pass.
				if (incP == 4) {
					sendProgressIntervalToActivity(1);
					incP = 0;
				}

				// Canned message 10 during passes 6 to 9 and message 11 during passes 15 to 19.
				if (repeat > 5 && repeat < 10) {
					whichMsg = 10;
					sendIntMessageToActivity(whichMsg);

				} else if (repeat >= 15 && repeat < 20) {
					whichMsg = 11;
					sendIntMessageToActivity(whichMsg);

				}

				// The stop value is overwritten on each pass from 17 on, so it ends as the last
				// reading.
				if (repeat >= 17) {
					BATTERY_STATIC_CHARGE_STOP = battVal / 100;
				}

				if (Constants.dev) {
					fullBufferOutput = "Test: ";
					// When Constants.dev is set, the raw BatteryVoltage.buffervs entries are
					// appended, comma-separated.
					for (int tt = 0; tt < BatteryVoltage.buffervs.length(); tt++) {
						fullBufferOutput = fullBufferOutput
								+ BatteryVoltage.buffervs.get(tt);
						fullBufferOutput = fullBufferOutput + ",";
					}
					toserver = getString(R.string.battery_voltage)
							+ Float.toString(battVal / 100) 
							+ getString(R.string.space_v_space)+ fullBufferOutput;
				} else {
					toserver = getString(R.string.battery_voltage)
							+ Float.toString(battVal / 100) 
							+ getString(R.string.space_v_space);
				}
				Bundle d1 = new Bundle();
				Message m = Message.obtain(null, MESSAGE_TYPE_Object, d1);
				d1.putString("message", toserver);
				m.setData(d1);
				sendObjMessageToActivity(m);
				float adjBatV = battVal / 100;
				if (Constants.dev) System.out.println("Voltage = " + Float.toString(adjBatV));

				sendDataTextMessageToActivity(getString(R.string.battery_voltage)+ Float.toString(adjBatV) 
							+ getString(R.string.v));

				if (adjBatV > 1 && repeat >= 17) {
					float BATTERY_DECAY;
					double BATTERY_DECAY2;
					BATTERY_DECAY = BATTERY_STATIC_CHARGE_START
							- BATTERY_STATIC_CHARGE_STOP;
					BATTERY_DECAY2 = ((BATTERY_STATIC_CHARGE_START - BATTERY_STATIC_CHARGE_STOP)/BATTERY_STATIC_CHARGE_START)*100;
				}
				// Overwritten on every pass, leaving the last reading for staticBatt2.
				BATTERY_NORM_1 = adjBatV;
				// Above protocol 4, repeat advances twice per pass.
				if (Constants.OBDProto > 4)
					repeat++;
				sp_set = false;

			}

		} catch (Exception e) {
		}

		if (suppdiag[0]) {

			// Turns the start voltage into a percentage. At 12.6 V or more the level is 100. From
			// 11.70 V, the shortfall from 12.6 V (less up to 0.5 V allowed for air below 16 C) is
			// scaled at 110 points per volt; 0.5 V is credited, EXPECT_LVL 10 is added, and the
			// result is capped at 100. Example: 11.70 V at 20 C gives 12.6 - 12.2 = 0.4, so 100 -
			// 44 + 10 = 66%. Below 11.70 V the level stays 0. The 0 * (12.11 - ...) term adds
			// nothing.
			double BATTERY_CHARGE_LVL = 0, EXPECT_LVL = 10, ENG_ADJUST = 0, TEMP_ADJUST = 0;
			// A start value outside 1 to 20 V produces no band, so the value and outcome passed to
			// staticBatt2 keep their defaults.
			if (BATTERY_STATIC_CHARGE_START >= 1 && BATTERY_STATIC_CHARGE_START < 20) {
				if (BATTERY_STATIC_CHARGE_START >= 11.70) {
					if (BATTERY_STATIC_CHARGE_START>= 12.6) {
						BATTERY_CHARGE_LVL = 100;
					} else {
						TEMP_ADJUST = 16 - FIRST_AIR_TEMP_READING;
						if (TEMP_ADJUST < 0) TEMP_ADJUST = 0;
						if (TEMP_ADJUST > 0.5) TEMP_ADJUST = 0.5;
						BATTERY_CHARGE_LVL = 100 - ((12.6 - TEMP_ADJUST - (BATTERY_STATIC_CHARGE_START + (0.5 - (0 * (12.11 - BATTERY_STATIC_CHARGE_START))))) * 110);
						BATTERY_CHARGE_LVL = BATTERY_CHARGE_LVL + EXPECT_LVL + ENG_ADJUST;
					}
					if (BATTERY_CHARGE_LVL > 100) {
						BATTERY_CHARGE_LVL = 100;
					}
				}
				// Bands are split at 85, 75, 65, 50, 40, 30 and 20 percent. Levels above 50 report
				// status 1. The 85, 75 and 50 bands add a pass to diaginst; the 65 band does not.
				// Levels of 50 or less report status 2 and add two to diag_errors, or one at 20 or
				// below. Example: 66% falls in the 65 to 75 band.
				if (BATTERY_CHARGE_LVL >= 85) {
					BATTERY_STATIC_CHARGE = getString(R.string.the_battery_charge_level_is_good_at_)
							+ String.format("%.2f",BATTERY_CHARGE_LVL)+ "%";
					testResultInt++;
					testvalue = String.format("%.2f", BATTERY_CHARGE_LVL) + "%";
					testoutcome = BATTERY_STATIC_CHARGE;
					sendTestStatusMessageToActivity(1);
					sendDataTextMessageToActivity(getString(R.string.battery_charge_level_good));
					diaginst.addTest(getString(R.string.battery_test), 1);
				} else if (BATTERY_CHARGE_LVL <= 85
						&& BATTERY_CHARGE_LVL > 75) {
					BATTERY_STATIC_CHARGE = getString(R.string.the_battery_charge_is_ok_at_)
							+ String.format("%.2f",BATTERY_CHARGE_LVL)
							+ getString(R.string._a_drive_should_bring_the_level_back_up);
					testResultInt++;
					sendTestStatusMessageToActivity(1);
					sendDataTextMessageToActivity(BATTERY_STATIC_CHARGE);
					testvalue = String.format("%.2f", BATTERY_CHARGE_LVL)+ "%";
					testoutcome = BATTERY_STATIC_CHARGE;
					sendTestStatusMessageToActivity(1);
					diaginst.addTest(getString(R.string.battery_test), 1);
				} else if (BATTERY_CHARGE_LVL <= 75
						&& BATTERY_CHARGE_LVL > 65) {
					BATTERY_STATIC_CHARGE = getString(R.string.batt_charge_low)
							+ String.format("%.2f", BATTERY_CHARGE_LVL) + getString(R.string.long_drive);
					testResultInt++;
					sendTestStatusMessageToActivity(1);
					sendDataTextMessageToActivity(BATTERY_STATIC_CHARGE);
					testvalue = String.format("%.2f", BATTERY_CHARGE_LVL) + "%";
					testoutcome = BATTERY_STATIC_CHARGE;
					sendTestStatusMessageToActivity(1);
				} else if (BATTERY_CHARGE_LVL <= 65
						&& BATTERY_CHARGE_LVL > 50) {
					BATTERY_STATIC_CHARGE = getString(R.string.quite_low)
							+ String.format("%.2f", BATTERY_CHARGE_LVL) + getString(R.string.do_with_charge);
					testResultInt++;
					sendTestStatusMessageToActivity(1);
					sendDataTextMessageToActivity(BATTERY_STATIC_CHARGE);
					testvalue = String.format("%.2f", BATTERY_CHARGE_LVL) + "%";
					testoutcome = BATTERY_STATIC_CHARGE;
					diaginst.addTest(getString(R.string.battery_test), 1);
				} else if (BATTERY_CHARGE_LVL <= 50
						&& BATTERY_CHARGE_LVL > 40) {
					BATTERY_STATIC_CHARGE = getString(R.string.is_low)
							+ String.format("%.2f", BATTERY_CHARGE_LVL) 
							+ getString(R.string.needs_charging);
					testResultInt++;
					sendTestStatusMessageToActivity(2);
					sendDataTextMessageToActivity(BATTERY_STATIC_CHARGE);
					diag_errors++;
					testvalue = String.format("%.2f", BATTERY_CHARGE_LVL) + "%";
					testoutcome = BATTERY_STATIC_CHARGE;
					diag_errors++;
				} else if (BATTERY_CHARGE_LVL <= 40
						&& BATTERY_CHARGE_LVL > 30) {
					BATTERY_STATIC_CHARGE = getString(R.string.batt_is_low)
							+ String.format("%.2f", BATTERY_CHARGE_LVL) 
							+ getString(R.string.charge_retest);
					testResultInt++;
					sendTestStatusMessageToActivity(2);
					sendDataTextMessageToActivity(BATTERY_STATIC_CHARGE);
					diag_errors++;
					testvalue = String.format("%.2f", BATTERY_CHARGE_LVL) + "%";
					testoutcome = BATTERY_STATIC_CHARGE;
					diag_errors++;
				} else if (BATTERY_CHARGE_LVL <= 30
						&& BATTERY_CHARGE_LVL > 20) {
					BATTERY_STATIC_CHARGE = getString(R.string.batt_is_lower)
							+ String.format("%.2f", BATTERY_CHARGE_LVL) 
							+ getString(R.string.check_batt_connection);
					testResultInt++;
					sendTestStatusMessageToActivity(2);
					sendDataTextMessageToActivity(BATTERY_STATIC_CHARGE);
					diag_errors++;
					testvalue = String.format("%.2f", BATTERY_CHARGE_LVL) + "%";
					testoutcome = BATTERY_STATIC_CHARGE;
					diag_errors++;
				} else if (BATTERY_CHARGE_LVL <= 20) {
					BATTERY_STATIC_CHARGE = getString(R.string.not_holding_charge)
							+ String.format("%.2f", BATTERY_CHARGE_LVL)
							+ getString(R.string.draining_battery);
					testResultInt++;
					sendTestStatusMessageToActivity(2);
					sendDataTextMessageToActivity(BATTERY_STATIC_CHARGE);
					diag_errors++;
					testvalue = String.format("%.2f", BATTERY_CHARGE_LVL)+ "%";
					testoutcome = BATTERY_STATIC_CHARGE;
				}
			}
			if (Constants.dev) {
				System.out.println("Static Battery Test.....[DONE]");
			}
		}
		CHECK_DTC = true;
		int testresult = 1;
		
		// The thread waits on the user's acknowledgement; afterwards up to two RPM reads follow,
		// with a link check if rpmval is -1.
		addJobToQueue(mJobRPM);
		sendTestStatusMessageToActivity(0);
		sendTextMessageToActivity(getString(R.string.check_battery_with_engine_running));
		mOkResponse = false;
			
	   	if (rpmval < 60) {
					
			sendAlertPopupMessageToActivity(getString(R.string.please_start_the_engine));
			while (!mOkResponse) {}
		
			addJobToQueue(mJobRPM);
			
			if (rpmval == -1) {
				addJobToQueue(mJobRPM);
				if (rpmval == -1) {
					checkOBDlive();
				}
			}
		}

	   	// There is no attempt limit. The thread loops until the engine reads 100 RPM or more, or
	   	// until addJobToQueue throws after the service stops.
	   	if (rpmval < 100) {
			do {
				// Check to see if user started the engine to continue
				addJobToQueue(mJobRPM);
				if (rpmval == -1) {
					checkOBDlive();
				}
			} while (rpmval < 100);

		}
	          
		staticBatt2(testvalue, testresult, testoutcome, testadditionalinf);
	}

	/**
	 * Battery check with the engine started, which takes the final battery verdict. Each of 10
	 * passes (5 above protocol 4) probes the link and reads RPM and voltage twice. It tracks
	 * BATTERY_NORM from the early passes plus BATTERY_LOW and BATTERY_HIGH. The verdict compares
	 * BATTERY_NORM with 11.6 V and BATTERY_LOW with 10.2 V, and the single battery result is
	 * stored here.
	 */
	public void staticBatt2(String testvalue, int testresult, String testoutcome, String testadditionalinf) {
		final String testname = getString(R.string.battery_test);
		whichMsg = 1;
		sendIntMessageToActivity(whichMsg);

		if (Constants.dev) {
			System.out.println("Running Battery tests....");
		}

		try {
			float adjBatV = 0;
			Thread.sleep(time);

			if (suppdiag[0]) {
				int incP = 0;
				for (repeat = 0; repeat < 10; repeat++) {
					// The probe runs on every pass. When it has to re-enter the system, each
					// attempt adds a five-second wait.
					checkOBDlive();
					queueData01();
					incP++;
					String fullBufferOutput;
					String toserver;

					if (incP == 3) {
						sendProgressIntervalToActivity(1);
						incP = 0;
					}
					whichMsg = 1;
					sendIntMessageToActivity(whichMsg);

					// Above protocol 4, repeat takes only even values, so neither this nor the
					// stop assignment runs and the values from staticBatt1 remain.
					if (repeat == 1) {
						BATTERY_STATIC_CHARGE_START = battVal / 100;
					}

					if (repeat >= 9) {
						BATTERY_STATIC_CHARGE_STOP = battVal / 100;
					}
					for (int run = 0; run < 1; run++) {
						queueData01();

						if (Constants.dev) {
							fullBufferOutput = "Test: ";
							for (int tt = 0; tt < BatteryVoltage.buffervs.length(); tt++) {
								fullBufferOutput = fullBufferOutput+ (int) BatteryVoltage.buffervs.get(tt);
								fullBufferOutput = fullBufferOutput + ",";
							}
							toserver = getString(R.string.battery_voltage_2)
									+ Float.toString(battVal / 100) 
									+ getString(R.string.space_v_space) + fullBufferOutput;
						} else {
							toserver = getString(R.string.battery_voltage_2)
									+ Float.toString(battVal / 100) 
									+ getString(R.string.space_v_space);
						}

						// Shows adjBatV before this pass updates it, so the first pass shows 0.0
						// and later passes show the previous pass's value.
						sendDataTextMessageToActivity(Float.toString(adjBatV) + getString(R.string.v));

						String cc = Integer.toString(repeat);

						Bundle b = new Bundle();
						Message msg = Message.obtain(null, MESSAGE_TYPE_Object, b);
						b.putString("message", cc);
						msg.setData(b);
						sendObjMessageToActivity(msg);

						Bundle d = new Bundle();
						msg = Message.obtain(null, MESSAGE_TYPE_Object, d);
						d.putString("message", toserver);
						msg.setData(d);
						sendObjMessageToActivity(msg);

						// The scaled reading feeds BATTERY_NORM, BATTERY_LOW and BATTERY_HIGH,
						// which the thresholds below are compared against.
						adjBatV = battVal / 100;
						if (Constants.dev) System.out.println("Voltage = "+ Float.toString(adjBatV));

						if (adjBatV > 1) {

							// BATTERY_NORM ends as the last reading above 1 V from passes 0 to 2.
							if (adjBatV != 0 && repeat <= 2) {
								BATTERY_NORM = adjBatV;
							}
							// BATTERY_LOW starts at 12, so it takes every reading below that.
							if (adjBatV < BATTERY_LOW) {
								BATTERY_LOW = adjBatV;
							}
							if (adjBatV > BATTERY_HIGH) {
								BATTERY_HIGH = adjBatV;
							}

						}

					}
					// Example: a NORM of 11.5 V with a last engine-off reading of 12.4 V becomes
					// 12.4 V, which then passes the 11.6 V check.
					if (BATTERY_NORM < BATTERY_NORM_1) {
						BATTERY_NORM = BATTERY_NORM_1;
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					

					if (Constants.OBDProto > 4) {
						repeat++;
					}
					sp_set = false;

				}
			}
		} catch (Exception e) {
		}

		int checkbit = 0;
	
		// HIGH and LOW do not affect checkbit. Only a BATTERY_NORM at or below 11.6 V marks a
		// fault; unsupported battery testing gives 3.
		if (suppdiag[0]) {
			if (BATTERY_HIGH >= 16.2) {
			}
			if (BATTERY_LOW <= 10.2) {}
			
			if (BATTERY_NORM <= 11.6) {
				checkbit = 2;

			} else {
				checkbit = 1;
			}

		} else {
			checkbit = 3;
		}

		if (Constants.dev) {
			System.out.println("Static Battery Test.....[DONE]");
		}

		// Every checkbit branch replaces the value and outcome passed in from staticBatt1, so that
		// verdict only reaches the client messages and diaginst.
		if (checkbit == 1) {
			testResultInt++;
			testresult = 1;
			testvalue = "100%";
			testoutcome = "Battery test passed";
		} else if (checkbit == 2) {
			diag_errors++;
			diaginst.addTest("Static check [" + Float.toString(BATTERY_HIGH)+ "],[" + Float.toString(BATTERY_NORM) + "],["+ Float.toString(BATTERY_LOW) + "]", checkbit);
			testResultInt++;
			if (BATTERY_HIGH >= 15.6) {
				testResultInt++;
				diag_errors++;
				String s = String.format("%.2f", BATTERY_HIGH) + getString(R.string.v);
				String lsh = getString(R.string.battery_high);
			}
			if (BATTERY_NORM <= 11.6) {
				// An exact 8 V is treated as an inconclusive reading, testresult 3, and not as a low
				// battery.
				if (BATTERY_NORM == 8) {
					testResultInt++;
					diag_errors++;
					testresult = 3;
					testvalue = String.format("%.2f", BATTERY_NORM)+ getString(R.string.v);
					testoutcome = getString(R.string.battery_inconclusive);
				} else {
					testresult = 2;
					diag_errors++;
					diag_errors++;
					testvalue = String.format("%.2f", BATTERY_NORM)+ getString(R.string.v);
					testoutcome = getString(R.string.batt_lower_than_expect);
					testadditionalinf = getString(R.string.check_battery)+ getString(R.string.if_new_check_drain);
					testResultInt++;  
				}
			} else {
				testresult = 1;
				testvalue = String.format("%.2f", BATTERY_NORM) + getString(R.string.v);
				testoutcome = getString(R.string.battery_looks_ok);
				testResultInt++;
			}
			// A low reading between 0 and 10.2 V overrides the verdict above with a failure.
			if (BATTERY_LOW < 10.2 && BATTERY_LOW > 0) {
				testresult = 2;
				diag_errors++;
				testvalue = String.format("%.2f", BATTERY_LOW)+ getString(R.string.v);
				testoutcome = getString(R.string.battery_failed_low_voltage);
				testadditionalinf = getString(R.string.battery_too_loww);
				testResultInt++;
			}
			
		} else if (checkbit == 3) {
			testresult = 3;
			testvalue = getString(R.string.n_a);
			testoutcome = getString(R.string.batt2_not_supported);
			testResultInt++;
		}
		// The battery test's only stored record.
		storeTestResult(testname, testvalue, testoutcome, testresult,	testadditionalinf);
		CHECK_DTC = true;
	}

/**
 * Alternator test at idle, then the idle EGR test, then a prompt to raise the engine above 1200
 * RPM before alternaterRPM. Ten passes read RPM, voltage and RPM again. Each voltage above 1 V
 * with RPM above 1 is placed in a band, and the last judged pass decides checkbit: 1 pass, 2 fail,
 * 0 nothing judged. The verdict is not stored here; alternaterRPM receives it, runs its own loop
 * only when it is a pass, and stores one alternator result either way.
 */
public void alternaterIdle() throws InterruptedException{

        int runt;
        String testName = "Alternator";
        String testValue = "";
        String testOutcome = "";
        String testAdditionalInfo = getString(R.string.a_good_alternator_will_provide_a_good_strong_voltage);
        int testResult = 1;
        int incP;
        int rp = 0;

        float adjBatV = 0f;
        boolean noAltrError = true;
        int checkbit = 0;
        //ALTERNATOR - Idle
        float aveIdle = 0f;

        // runs a single pass
        for (boolean startState = true; startState; startState = false) {
            whichMsg = 2;
            sendIntMessageToActivity(whichMsg);
            if (Constants.dev)
                System.out.println("Alternator idle....");

            try {

                noAltrError = true;

                repeat = 0;

                String alternatorLoop = getString(R.string.alternator_idle_test);
				String msg = "";

                incP = 0;
                for (repeat = 0; repeat < 10 ; repeat++) {

                    incP++;
                    if (incP == 3){
                        sendProgressIntervalToActivity(1);
                        incP = 0;
                    }

                    //RUN RPM
                    addJobToQueue(mJobRPM);

                    //RUN BATTERY VOLTAGE
                    addJobToQueue(mJobBattV);

                    whichMsg = 2;
                    sendIntMessageToActivity(whichMsg);

                    for (runt = 0; runt < 1; runt++) {

                        //RUN RPM
                        addJobToQueue(mJobRPM);

                        msg = "";

                        // aveIdle starts at 0, so readings from 600 to 1099 RPM are averaged in
                        // only after a reading of 1100 or more has set it.
                        if (rpmval < 1100 && rpmval >= 600) {
                            if (aveIdle > 0) {
                                aveIdle = (aveIdle + rpmval) / 2;
                            }
                        } else if (rpmval >= 1100) {
                            aveIdle = rpmval;

                            Bundle d = new Bundle();
                            Message msgObj2 = Message.obtain(null, MESSAGE_TYPE_Object, d);
                            msg = getString(R.string.idle_is_too_high_) + rpmval;
                            d.putString("message", msg);
                            msgObj2.setData(d);
                            sendObjMessageToActivity(msgObj2);
                        }

                        if (rpmval > 1) {

                            adjBatV = battVal / 100;
                            if (adjBatV > 1) {
                                if (Constants.dev) {
                                    msg = getString(R.string.alternator_voltage_) + Float.toString(battVal / 100) + getString(R.string._v_fuel_trim_) + sltft1;
                                    Bundle d = new Bundle();
                                    Message msgObj2 = Message.obtain(null, MESSAGE_TYPE_Object, d);
                                    d.putString("message", msg);
                                    msgObj2.setData(d);
                                    sendObjMessageToActivity(msgObj2);

                                } else {
                                    msg = getString(R.string.alternator_voltage_) + Float.toString(battVal / 100) + getString(R.string._v);
                                    Bundle d = new Bundle();
                                    Message msgObj2 = Message.obtain(null, MESSAGE_TYPE_Object, d);
                                    d.putString("message", msg);
                                    msgObj2.setData(d);
                                    // When Constants.dev is not set, the voltage is sent only
                                    // above 8 V. The message built next is sent regardless, so
                                    // outside 1200 to 1500 RPM the voltage text goes out a second
                                    // time.
                                    if ((battVal / 100) > 8)
                                        sendObjMessageToActivity(msgObj2);
                                }

                                if (rpmval > 1200 && rpmval < 1500)
                                    msg = getString(R.string.idle_to_high_) + rpmval;

                                Bundle d = new Bundle();
                                Message msgObj2 = Message.obtain(null, MESSAGE_TYPE_Object, d);
                                d.putString("message", msg);
                                msgObj2.setData(d);
                                sendObjMessageToActivity(msgObj2);


                                if (Constants.dev)
                                    System.out.println("Thread ALTIDLE Voltage = " + Float.toString(adjBatV));

                                // The two lowest voltage bands are judged on the last four passes
                                // only; an earlier reading at or below 12.8 V leaves the previous
                                // verdict and checkbit unchanged.
                                if (adjBatV <= 12.6 && repeat > 5) {
                                    ALTERNATOR_IDLE_EFFICIENCY = getString(R.string.the_alternator_is_not_charging_the_car);
                                    checkbit = 2;
                                    diag_errors += 1;
                                    noAltrError = false;
                                } else if (adjBatV > 12.6 && adjBatV <= 12.8 && repeat > 5) {
                                    ALTERNATOR_IDLE_EFFICIENCY = getString(R.string.the_alternator_does_not_seem_to_be_charging_or_the_charge_voltage_is_very_low_at) + adjBatV + getString(R.string._volts_please_check_the_fan_belt_and_alternator);
                                    checkbit = 2;
                                    diag_errors += 1;
                                    noAltrError = false;
                                } else if (adjBatV > 12.8 && adjBatV <= 13) {
                                    ALTERNATOR_IDLE_EFFICIENCY = getString(R.string.the_alternator_output_at_idle_is_a_little_low_only_) + adjBatV + getString(R.string._volts);
                                    checkbit = 2;
                                    noAltrError = false;
                                } else if (adjBatV > 13 && adjBatV <= 13.2) {
                                    ALTERNATOR_IDLE_EFFICIENCY = getString(R.string.the_alternator_output_at_idle_is_adequate);
                                    checkbit = 1;
                                    noAltrError = false;
                                } else if (adjBatV > 13.2 && adjBatV <= 13.4) {
                                    ALTERNATOR_IDLE_EFFICIENCY = getString(R.string.the_alternator_output_at_idle_is_ok);
                                    checkbit = 1;
                                    noAltrError = false;
                                } else if (adjBatV > 13.4 && adjBatV <= 13.8) {
                                    ALTERNATOR_IDLE_EFFICIENCY = getString(R.string.the_alternator_output_at_idle_is_good);
                                    checkbit = 1;
                                    noAltrError = true;
                                } else if (adjBatV > 13.8 && adjBatV <= 14.2) {
                                    ALTERNATOR_IDLE_EFFICIENCY = getString(R.string.the_alternator_output_at_idle_is_as_expected);
                                    checkbit = 1;
                                    noAltrError = true;
                                } else if (adjBatV > 14.2 && adjBatV <= 15.8) {
                                    ALTERNATOR_IDLE_EFFICIENCY = getString(R.string.the_alternator_output_at_idle_is_very_strong_) + String.valueOf(adjBatV) + getString(R.string.v);
                                    checkbit = 1;
                                    noAltrError = true;
                                } else if (adjBatV > 15.8 && adjBatV <= 16) {
                                    ALTERNATOR_IDLE_EFFICIENCY = getString(R.string.the_alternator_output_at_idle_is_quite_high_) + String.valueOf(adjBatV) + getString(R.string.v);
                                    checkbit = 2;
                                    diag_errors += 1;
                                    noAltrError = true;
                                } else if (adjBatV > 16 && adjBatV <= 16.4) {
                                    ALTERNATOR_IDLE_EFFICIENCY = getString(R.string.the_alternator_output_is_peaking_over_16v_) + adjBatV + getString(R.string._v);
                                    checkbit = 2;
                                    diag_errors += 1;
                                    noAltrError = true;
                                } else if (adjBatV > 16.4) {
                                    ALTERNATOR_IDLE_EFFICIENCY = getString(R.string.the_alternator_output_is_over_16_4v_and_) + adjBatV + getString(R.string._v);
                                    checkbit = 2;
                                    diag_errors += 1;
                                    noAltrError = true;
                                }
                            }
                        }
                    }


                    // cntRpm resets every pass. A raced engine is polled up to 30 times until it
                    // drops to 1100 RPM or less.
                    int cntRpm = 0;
                    if (rpmval > 1100) {
                        if (cntRpm < 30) {
                            //must ensure the engine returns to 1000 before testing again if the engine was raced
                            do {

                                sendTextMessageToActivity(getString(R.string.waiting_for_the_engine_to_idle_below_1000_rpm));

                                addJobToQueue(mJobRPM);
                                String tMsg1;
                                tMsg1 = rpmval + getString(R.string._rpm);
                                sendDataTextMessageToActivity(tMsg1);


                                cntRpm += 1;

                            } while (rpmval > 1100 && cntRpm < 30);
                        }
                    }

                    sp_set = false;
                }

			}catch (Exception e) {}


            if (Constants.dev)
                System.out.println("ALternator Idle.....[DONE]");

            // Only the last judged pass counts. For example, 12.5 V on pass 6 followed by 13.9 V
            // on pass 9 ends with checkbit 1, although pass 6 already added to diag_errors.
            if(checkbit==2){
                testResult = 2;
                diag_errors += 1;
                testValue = String.format("%.2f", adjBatV) + getString(R.string.v);
                testOutcome = getString(R.string.the_alternator_did_not_pass_the_idle_tests_);
                testAdditionalInfo = ALTERNATOR_IDLE_EFFICIENCY;
                testResultInt=testResultInt+1;
                diag_errors+=1;


            }else if(checkbit==1){
                testResult = 1;
                testValue = String.format("%.2f", adjBatV) + getString(R.string.v);
                testOutcome = getString(R.string.alternator_idle_test_passed);
                testAdditionalInfo = ALTERNATOR_IDLE_EFFICIENCY;


            }else{
                // no pass read the engine running, so no voltage was judged
                testResult = 3;
                testValue = getString(R.string.n_a);
                testOutcome = getString(R.string.not_reading_engine_rpm);
            }

        }


    //EGR
    sendDataTextMessageToActivity("");
    // The idle EGR test in this path runs right after the idle alternator passes.
    sendTextMessageToActivity(getString(R.string.rechecking_egr_idle));
    checkOBDlive();

    addJobToQueue(mJobRPM);
    // egrTest judges with the RPM read just before the call.
    egrTest(rpmval, 1);


        Thread.sleep(testSleep);
        //reset test status
        sendTestStatusMessageToActivity(0);
        //******************************END EGR ********************//


        //CHECK ALT VOLTAGE AT 1200
        sendTextMessageToActivity(getString(R.string.checking_alt_1200));


        //CALL FOR INCREASE RPM UNTIL 1200
        callRPM(true);

        //ALERT SOUND
        sendAudioMessageToActivity(1000);

        Thread.sleep(testSleep);
        //DISPLAY RPM
        sendTextMessageToActivity(getString(R.string.please_increase_engine_rpm_above_1200_and_hold_until_instructed_otherwise_));

        String msg = "";
        // Up to 90 reads until the engine passes 1200 RPM. alternaterRPM runs afterwards whether
        // or not it did.
        for (rp = 0; rp < 90; rp++) {
            msg = "";
            //RUN RPM
            addJobToQueue(mJobRPM);
            msg = Integer.toString(rpmval) + getString(R.string._rpm);

            if (rpmval > 1200) {
                break;
            }

            Bundle d = new Bundle();
            Message msgObj2 = Message.obtain(null, MESSAGE_TYPE_Object, d);
            d.putString("message", msg);
            d.putBoolean("isRpm", true);
            msgObj2.setData(d);
            sendObjMessageToActivity(msgObj2);

            if (rpmval == -1) {
                checkOBDlive();
                addJobToQueue(mJobRPM);

            }
            if (rpmval > 1200) {
                break;
            }
        }


        alternaterRPM(testName,testValue,testResult,testOutcome,testAdditionalInfo);
        CHECK_DTC = true;



    }

/**
 * Samples RPM 30 times to judge idle speed and idle stability, and stores both results. IDLE_SPEED
 * averages each previous sample into itself; for example, from 0, samples of 800 give 400, 600 and
 * 700. A sample more than 30 RPM from that average adds to IDLE_FLUCTION_COUNT. Idle speed passes
 * between 600 and 1000 RPM, and above 1000 only when the coolant reads below 40 C.
 */
public void idleCheck() throws InterruptedException {

    boolean bCt;
    int idleStabilityResult;
    int tempRPM;
    int wcnt;
    int rpmval_view;
    String testAdditionalInfo = getString(R.string.a_health_engine_should_idle);
    String testAdditionalInfo2 = getString(R.string.a_health_engine_should_idle);
    String IDLE_SPEED_STRING = "";
    int idleSpeedResult;

    // A reading of 0 or less is retried once, so the first sample is more likely to be a running
    // value.
    addJobToQueue(mJobRPM);

    rpmval_view = rpmval;

    //ensure RPM is above Zero
    tempRPM = rpmval;
    if (tempRPM <= 0){
        addJobToQueue(mJobRPM);
        tempRPM = rpmval;

    }


    idleSpeedResult = 3;

    bCt = true;
    for (wcnt = 0; wcnt < 30; wcnt++) {
        addJobToQueue(mJobRPM);



        if(rpmval<10)
            addJobToQueue(mJobRPM);



        if (bCt) {
            sendProgressIntervalToActivity(1);
            bCt = false;
        } else {
            bCt = true;
        }




        // A zero sample resets the average to 0 once it is above 100; otherwise the previous
        // sample is averaged in.
        if(tempRPM ==0 && IDLE_SPEED>100){
            IDLE_SPEED = tempRPM;
        }else{
            IDLE_SPEED = (IDLE_SPEED + tempRPM) / 2;
        }



        tempRPM = rpmval;
        //ensure RPM is above Zero
        if (tempRPM <= 0){
            addJobToQueue(mJobRPM);
            tempRPM = rpmval;

        }

        if (rpmval > 10) {
            rpmval_view = rpmval;
        }

        String tMsg1;
        tMsg1 = rpmval_view + getString(R.string._rpm);
        sendDataTextMessageToActivity(tMsg1);




        // Samples of 100 RPM or less are left out of the peak, low and fluctuation tracking.
        if (tempRPM > 100) {

            if (IDLE_SPEED > tempRPM) {
                PEAK_IDLE = tempRPM;
            } else if (IDLE_SPEED < tempRPM) {
                LOW_IDLE = tempRPM;
            }
            if (PEAK_IDLE >= 1000 || LOW_IDLE > 600) {
            }
            /**
             *if tempRPM differs from IDLE_SPEED by more than 30 a counter is incremented
             */
            if (tempRPM < IDLE_SPEED - 30) {
                IDLE_FLUCTION_COUNT++;
            } else if (tempRPM > IDLE_SPEED + 30) {
                IDLE_FLUCTION_COUNT++;
            }
        }

    }


    // IDLE_FLUCTION_COUNT is a field that resetVars clears before each run (at the ECU scan);
    // with 30 samples, 6 or more out-of-band readings first marks the idle as uneven.
    if (IDLE_FLUCTION_COUNT >= 6 && IDLE_FLUCTION_COUNT < 10) {
        IDLE_SPEED_STATEMENT = getString(R.string.idle_was_slightly_erratic_a_nice_long_run_or_a_service_would_probably_rectify);
        idleStabilityResult = 3;
        testAdditionalInfo = getString(R.string.their_are_a_lot_of_reasons_for_a_fluctuating_idle);

    } else if (IDLE_FLUCTION_COUNT >= 10 && IDLE_FLUCTION_COUNT < 14) {
        IDLE_SPEED_STATEMENT = getString(R.string.idle_uneven);
        idleStabilityResult = 3;
        testAdditionalInfo = getString(R.string.their_are_a_lot_of_reasons_for_a_fluctuating_idle);


    } else if (IDLE_FLUCTION_COUNT >= 14 && IDLE_FLUCTION_COUNT < 18) {
        IDLE_SPEED_STATEMENT = getString(R.string.idle_quite_uneven);
        idleStabilityResult = 3;
        testAdditionalInfo = getString(R.string.their_are_a_lot_of_reasons_for_a_fluctuating_idle);

    } else if (IDLE_FLUCTION_COUNT >= 18 && IDLE_FLUCTION_COUNT < 25) {
        IDLE_SPEED_STATEMENT = getString(R.string.idle_erratic);
        idleStabilityResult = 2;
        testAdditionalInfo = getString(R.string.their_are_a_lot_of_reasons_for_a_fluctuating_idle);

    } else if (IDLE_FLUCTION_COUNT >= 25) {
        IDLE_SPEED_STATEMENT = getString(R.string.idle_too_erratic);
        idleStabilityResult = 2;
        testAdditionalInfo = getString(R.string.their_are_a_lot_of_reasons_for_a_fluctuating_idle);

    } else {
        IDLE_SPEED_STATEMENT = getString(R.string.smooth_idle);
        idleStabilityResult = 1;
    }
    //Idle Speed Assignment
    if (IDLE_SPEED < 1000 && IDLE_SPEED > 600) {
        IDLE_SPEED_STRING = getString(R.string.idle_speed_correct);
        idleSpeedResult = 1;
    } else if (IDLE_SPEED > 1000) {


        // Reading the coolant here adds at least 1.6 s.
        if (EngTemp() < 40.0f) {
            IDLE_SPEED_STRING = getString(R.string.engine_cold) + (Math.round(IDLE_SPEED)) + " RPM.";
            idleSpeedResult = 1;
            testAdditionalInfo = getString(R.string.this_is_normal_operation_for_a_cold_engine);

        } else {
            IDLE_SPEED_STRING = getString(R.string.idle_speed_high) + (Math.round(IDLE_SPEED)) + getString(R.string.idle_should_be_below);
            idleSpeedResult = 2;
            testAdditionalInfo = getString(R.string.the_engine_was_warm_enough_to_idle_less_than_measured);
        }

    } else if (IDLE_SPEED < 600) {
        IDLE_SPEED_STRING = getString(R.string.idle_speed_too_low) + (Math.round(IDLE_SPEED)) + getString(R.string.idle_speed_should_be_above);
        idleSpeedResult = 2;
        testAdditionalInfo = getString(R.string.it_is_unusual_for_an_engine_to_idle_below_600_rpm);
    }

    // The status sent is the stability result; the speed result only goes into its stored record.
    sendTestStatusMessageToActivity(idleStabilityResult);
    Thread.sleep(testSleep);
    // The speed record carries testAdditionalInfo, which holds the stability text unless a speed
    // branch replaced it. The stability record below always gets the generic text.
    storeTestResult(getString(R.string.idle_speed), (Math.round(IDLE_SPEED)) + getString(R.string._rpm), IDLE_SPEED_STRING, idleSpeedResult, testAdditionalInfo);

    storeTestResult(getString(R.string.idle_stability), (IDLE_FLUCTION_COUNT) + getString(R.string.step_change), IDLE_SPEED_STATEMENT, idleStabilityResult, testAdditionalInfo2);
}

	/**
	 * Alternator test at raised RPM, run while holding lock. The loop runs only when the idle
	 * result passed in is 1. It makes 20 passes of RPM reads, two per pass. The first reading at
	 * 1200 RPM or more also runs the high-RPM fuel trim and MAF checks. From pass 18 the high-RPM
	 * EGR test runs and the user is asked to let the engine idle. Voltages are banded and the last
	 * band wins. One alternator record is stored either way.
	 */
	public void alternaterRPM(String testName, String testValue, int testResult, String testOutcome, String testAdditionalInfo) {
		// test Alternator charging..
		// Engine and RPM needs to be running to test this.
		int checkbit = 1;
		queueData03();
		synchronized (lock) {
			// This running is a local that shadows the field; the body runs once.
			for (boolean running = true; running;) {
				running = false;
				whichMsg = 3;
				sendIntMessageToActivity(whichMsg);
				if (Constants.dev)System.out.println("Alternator RPM Test....");
				try {
					repeat = 0;
					DIAG_ROUTINE = 4;
					Boolean isAltRun = true;
					Boolean flushed = true;							
					Thread.sleep(time);  // delay
					boolean stegr = false;
					int incP = 0;  // progress counter initialized
					if(testResult == 1){
						for (repeat = 0; repeat < 20; repeat++) {
							incP++;
							if(incP==3){
								sendProgressIntervalToActivity(1);
								incP=0;
							} 						
							addJobToQueue(mJobRPM);		
							for(int runt=0;runt<2;runt++){
								addJobToQueue(mJobRPM);		
								// stegr limits the fuel trim, MAF and callRPM steps to the first
								// reading at 1200 RPM or more.
								if (rpmval >= 1200 && !stegr) { 
									rpmFuelTrim(rpmval);
									MassAir(rpmval, 2);
									whichMsg = 3;
									sendIntMessageToActivity(whichMsg);
									stegr = true;								
									callRPM(true);
								}
								// runegr is local to each inner pass, so egrTest can run once per
								// inner pass on passes 18 and 19. Only the first test 2 call of
								// the run stores EGR records. The wait for idle polls up to 50
								// times, every 100 ms, until RPM drops below 1000.
								if(repeat>=18){
									boolean runegr = false;
									for(int rpcnt=0;(rpmval >= 1000 && rpcnt<50);rpcnt++){
										sendDataTextMessageToActivity(""); 																
										if(!runegr){
											egrTest(rpmval,2);
											runegr = true;							
										}
										addJobToQueue(mJobRPM);
										if(rpmval < 1000){
											break;
										} else {
											whichMsg = 8;
											sendTextMessageToActivity(getString(R.string.please_let_the_engine_idle_again));
											sendDataTextMessageToActivity(Float.toString(rpmval) );
											sendIntMessageToActivity(whichMsg);
											String msg = Integer.toString(rpmval) + getString(R.string._rpm);
											Bundle d = new Bundle();
											Message msgObj = Message.obtain(null, MESSAGE_TYPE_Object, d);
											d.putString("message", msg);
											sendObjMessageToActivity(msgObj);						
										}								
										if(rpmval<1000){
											break;
										}
										Thread.sleep(100);									
									}
								} else if(repeat<18) {
									whichMsg = 3;
									sendIntMessageToActivity(whichMsg);					
								}								
								if(rpmval<10){
									addJobToQueue(mJobRPM);
								}	
								String msg = Integer.toString(rpmval) + getString(R.string._rpm);
								Bundle d = new Bundle();
								Message msgObj = Message.obtain(null, MESSAGE_TYPE_Object, d);
								d.putString("message", msg);
								if(repeat<18){
									d.putBoolean("isRpm", true);
								} else {
									d.putBoolean("isRpm", false);								
								}
								msgObj.setData(d);
								sendObjMessageToActivity(msgObj);					
								float adjBatV = (battVal/100);
								if (Constants.dev)System.out.println("Thread ALTRPM = " + Float.toString(adjBatV) + " RPM Val = " + rpmval);
								// The first band compares with BATTERY_RECOVERY_CHARGE_START from
								// the second pass on. 12.8 to 13.0 V fails from pass 6, and 13.0
								// to 13.2 V from pass 11. Above 13.2 V up to 15.8 V passes, and
								// higher voltages fail. A reading that matches no band, such as
								// 12.9 V on pass 3, leaves the previous verdict.
								if (adjBatV < BATTERY_RECOVERY_CHARGE_START && repeat > 1) {
									testOutcome = getString(R.string.alt_not_charging);
									checkbit = 2;
									testResult = checkbit;
									diag_errors++;
									isAltRun = false;
								} else if (adjBatV > 12.8 && adjBatV <= 13.0 && repeat > 5) {										
									double dis_per = Math.abs(((12.8-adjBatV)*100));										
									testOutcome = getString(R.string.alt_output_low);
									checkbit = 2;
									testResult = checkbit;
									diag_errors++;
									isAltRun = false;											
								} else if (adjBatV > 13.0 && adjBatV <= 13.2	&& repeat > 10) {
									double dis_per = Math.abs(((13.2-adjBatV)*100)+25);										
									testOutcome = getString(R.string.alt_output) + adjBatV	+ getString(R.string.quite_low_but_charging);
									checkbit = 2;
									testResult = checkbit;
									diag_errors++;
									isAltRun = true;
								} else if (adjBatV > 13.2 && adjBatV <= 14.8) {										
									double dis_per = Math.abs(((13.2-adjBatV)*100)+50);										
									testOutcome = getString(R.string.the_alternator_is_charging_ok);
									checkbit = 1;										
									testResult = checkbit;
									isAltRun = true;
								} else if (adjBatV > 14.8 && adjBatV <= 15.8) {
									double dis_per = Math.abs(((14.8-adjBatV)*100)+75);										
									testOutcome = getString(R.string.good_strong_output_from_the_alternator);
									checkbit = 1;										
									testResult = checkbit;
									isAltRun = true;
								} else if (adjBatV > 15.8 && adjBatV <= 16.0) {
									double dis_per = Math.abs(((14.8-adjBatV)*100)+75);										
									testOutcome = getString(R.string.alt_output_high)+ adjBatV + getString(R.string.alt_check_after_drive);
									checkbit = 2;										
									testResult = checkbit;
									diag_errors++;
									isAltRun = true;
								} else if(adjBatV > 16.0 && adjBatV <= 16.4) {
									testOutcome = getString(R.string.the_alternator_output_is_peaking_over_16v_which_is_very_high_this_should_really_be_checked_we_recorded_) + adjBatV+ getString(R.string._volts);
									checkbit = 2;
									testResult = checkbit;
									diag_errors++;
									isAltRun = true;
								} else if(adjBatV > 16.4) {
									testOutcome = getString(R.string.the_alternator_output_is_over_15_80v) + adjBatV+ getString(R.string._volts);
									checkbit = 2;
									testResult = checkbit;
									diag_errors++;
									isAltRun = true;
								}
							}
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}		
						}										
						sp_set = false;
					}	   
				} catch (Exception e) {
					// a failed or interrupted test still reports its result below
				}  
				if (Constants.dev)System.out.println("Alternator RPM Test.....[DONE]");
				// diaginst receives the last band's checkbit, which stays 1 when the loop did not
				// run.
				diaginst.addTest(getString(R.string.alt_rpm_test), checkbit);
				sendAudioMessageToActivity(1000);
				Bundle d = new Bundle();
				Message msgObj = Message.obtain(null, MESSAGE_TYPE_Object, d);
				d.putBoolean("isRpm", false);
				msgObj.setData(d);
				sendObjMessageToActivity(msgObj);
				CHECK_DTC = true;
				// When the loop did not run, the idle values passed in are stored unchanged.
				storeTestResult(testName, testValue, testOutcome, testResult, testAdditionalInfo);
				sendTextMessageToActivity(getString(R.string.please_let_the_engine_idle_again));		  
			}	
		}
	}	

	/**
	 * High-RPM phase used when battery testing is unsupported. It prompts for 1200 RPM, and on the
	 * first reading above that runs the high-RPM EGR, MAF and fuel trim checks once each. It then
	 * waits for the engine to return to idle. The ten passes, fewer on ISO where repeat steps
	 * twice, keep sending RPM to the client.
	 */
	public void setRPM() throws InterruptedException {
		boolean egrTested = false;
		boolean maftest = false;
		boolean ftTest = false;		
		whichMsg = 3;
		sendIntMessageToActivity(whichMsg);
		if (Constants.dev)System.out.println("Set RPM Test....");
		repeat = 0;
		DIAG_ROUTINE = 4;
		Boolean isRPMRun = true;
		Boolean flushed = true;	
		int incP = 0;  // progress counter initialized
		boolean domessage = false;
		for (repeat = 0; repeat < 10; repeat++) {
			sendProgressIntervalToActivity(1);
			if(Constants.OBDProto == ISO_MODE){
				repeat++;
			}
			incP++;
			if(incP==10){
				sendProgressIntervalToActivity(1);
				incP=0;
			} 						
			addJobToQueue(mJobRPM);		
			if(this.rpmval<=0){
				addJobToQueue(mJobRPM);											
			}
			// Runs once, on one of the first two passes: up to 90 reads, stopping as soon as RPM
			// exceeds 1200.
			if(repeat<=1 && !domessage){
				for(int rpmcnt=0;rpmcnt<90;rpmcnt++){		
					addJobToQueue(mJobRPM);	
					domessage = true;
					if(this.rpmval<=0){
						checkOBDlive();
						addJobToQueue(mJobRPM);						
						// After a failed read, rpmval is taken straight from the command's static
						// _rpm.
						this.rpmval = EngineRPMObdCommand._rpm;											
					}
					sendTextMessageToActivity(getString(R.string.please_increase_engine_rpm_above_1200_and_hold_until_instructed_otherwise_));
					String msg = Integer.toString(rpmval) + getString(R.string._rpm);
					Bundle d = new Bundle();
					Message msgObj = Message.obtain(null, MESSAGE_TYPE_Object, d);
					d.putString("message", msg);
					d.putBoolean("isRpm", true);						
					msgObj.setData(d);
					sendObjMessageToActivity(msgObj);
					if(rpmcnt>=89){
						sendTextMessageToActivity(getString(R.string.engine_speed_needs_to_be_above_1200));											
					}
					if(this.rpmval<=1200){
					} else {
						break;
					}
				}
			}
			if(this.rpmval>1200 && repeat<=1){
				addJobToQueue(mJobRPM);	
				if(this.rpmval<=0){
					checkOBDlive();
					addJobToQueue(mJobRPM);
				}
				whichMsg = 8;
				sendDataTextMessageToActivity(Integer.toString(rpmval)+getString(R.string._rpm));
				sendIntMessageToActivity(whichMsg);
				String msg = Integer.toString(rpmval) + getString(R.string._rpm);
				Bundle d = new Bundle();
				Message msgObj = Message.obtain(null, MESSAGE_TYPE_Object, d);
				d.putString("message", msg);
				d.putBoolean("isRpm", true);
				msgObj.setData(d);
				sendObjMessageToActivity(msgObj);
				if (!egrTested) {   
					sendTextMessageToActivity(getString(R.string.checking_egr_rpm_1200_));
					sendDataTextMessageToActivity(""); 
					egrTest(rpmval,2);
					egrTested = true;
					// Setting repeat to 3 makes the idle wait below run in this same pass and
					// skips the remaining early passes.
					repeat=3;
				}	
				if(!maftest){
					sendTextMessageToActivity(getString(R.string.restest_MAF_at_RPM));
					sendDataTextMessageToActivity(""); 
					MassAir(rpmval,2);
					maftest = true;
				}							
				sendTextMessageToActivity(getString(R.string.checking_fuel_trim_rpm_1200_));
				sendDataTextMessageToActivity(""); 
				if (!ftTest){
					try {rpmFuelTrim(rpmval);
						ftTest = true;
					} 						
					catch (Exception e){e.getStackTrace();}
				}				
			}
			if(repeat>=3){	
				boolean isBeep = true;
				int rpcnt = 0;
				// rpcnt is 0 here, so only the RPM decides whether to wait. The wait beeps once,
				// then polls every 50 ms until RPM falls below 1050 or 88 reads have passed.
				if(rpmval >= 1000 && rpcnt<88){
					do{
						if(isBeep){
							Audio.makeBeep();
							isBeep = false;
						}									
						addJobToQueue(mJobRPM);	
						if(this.rpmval<=0){
							checkOBDlive();
							addJobToQueue(mJobRPM);
						}
						whichMsg = 8;
						sendTextMessageToActivity(getString(R.string.please_let_the_engine_idle_again));
						sendDataTextMessageToActivity(Integer.toString(rpmval)+getString(R.string._rpm));
						sendIntMessageToActivity(whichMsg);
						String msg = Integer.toString(rpmval) + getString(R.string._rpm);
						Bundle d = new Bundle();
						Message msgObj = Message.obtain(null, MESSAGE_TYPE_Object, d);
						d.putString("message", msg);
						if(rpmval>1100){
						}
						d.putBoolean("isRpm", false);
						msgObj.setData(d);
						sendObjMessageToActivity(msgObj);
						Thread.sleep(50);
						rpcnt++;
					} while (rpmval>=1050 && rpcnt<88);
				}
			}
			String msg = Integer.toString(rpmval) + getString(R.string._rpm);
			Bundle d = new Bundle();
			Message msgObj = Message.obtain(null, MESSAGE_TYPE_Object, d);
			d.putString("message", msg);
			if(repeat<8){
				d.putBoolean("isRpm", true);
			} else {
				d.putBoolean("isRpm", false);
			}
			msgObj.setData(d);
			sendObjMessageToActivity(msgObj);					
			float adjBatV = (battVal/100);
			if (Constants.dev)System.out.println("Thread ALTRPM = " + Float.toString(adjBatV) + " RPM Val = " + rpmval);
			
			sp_set = false;
		}
		CHECK_DTC = true;
		sendTextMessageToActivity(getString(R.string.please_let_the_engine_idle_again));
	}  	

	/**
	 * Emissions pass. Ten passes (about five on ISO) read RPM and the supported air sensor,
	 * estimate CO2 from the air flow and fuel type, and show estimates in a plausible range. Above
	 * 1200 RPM, a coolant reading above 60 C only shows the RPM, while a cooler engine gets an
	 * estimate. co2o and mafo track the peak estimate and an average flow. The method ends with
	 * tempSensorCheck(1).
	 */
	public void engine() throws InterruptedException {		 
		int tempCO = 0;
		double co2o = 0d;	  
		double mafo = 0d;
		boolean tempWait = false;
		if (Constants.dev)System.out.println("Engine Tests....");
		whichMsg = 1;
		sendIntMessageToActivity(whichMsg);						
		if (rpmval < 1) {
			addJobToQueue(mJobRPM);
			if(rpmval==-1){
				checkOBDlive();
			}
			Thread.sleep(100);
			whichMsg = 1;
			sendIntMessageToActivity(whichMsg);
		}
		repeat = 1;
		DIAG_ROUTINE = 4;
		String msg = null;
		Boolean isEngOK = true;
		QUEUED_DATA = 6;
		whichMsg = 8;
		sendIntMessageToActivity(whichMsg);
		Thread.sleep(time);
		whichMsg = 8;
		sendIntMessageToActivity(whichMsg);
		int hidilcnt = 0;
		float f = this.engTemp;
		float tempeng = 0f;
		int incP = 0;  // progress counter initialized
		for (repeat = 0; repeat < 10; repeat++) {
			addJobToQueue(mJobRPM);					
			if(rpmval<1){
				checkOBDlive();
			}
			if(Constants.OBDProto == ISO_MODE){
				repeat++;
			}
			incP++;
			if(incP==2){
				sendProgressIntervalToActivity(1);
				incP=0;
			} 					
			// Canned messages 7, 12 and 4 by pass number; tempWait stays false, so they always
			// apply.
			if(repeat>5 && repeat<8 && !tempWait){
				whichMsg = 7;
				sendIntMessageToActivity(whichMsg);
			}
			if(repeat>8 && repeat<10 && !tempWait){
				whichMsg = 12;
				sendIntMessageToActivity(whichMsg);						
			}
			if(repeat>7 && !tempWait){
				whichMsg = 4;
				sendIntMessageToActivity(whichMsg);						
			}	
			boolean isRpmMsg = false;
			for(int runt=0;runt<1;runt++){	
				queueData06();
				if(rpmval > 1200){
					// Reading the coolant here adds at least 1.6 s per pass.
					tempeng = EngTemp();								
					if(tempeng>60){
						isRpmMsg = true;
						msg = Integer.toString(rpmval) + getString(R.string._rpm);
					} else {
						if(suppdiag[1]){	
							// estimate CO2 from the mass air flow and the fuel type
							int i = (engTemp/100);
							// This branch matches any fuel type containing PETROL; the branches
							// below need an exact match.
							if(this.fueltype!=null && this.fueltype.contains("PETROL")){
								// 6760 / (710.7 * (1 / maf)) equals maf * 6760 / 710.7, about 9.51
								// per g/s, so 10 g/s gives 95. Other fuels use 7440 and a factor
								// of 1.9 here, so 10 g/s gives 198. The lph and co2permile values
								// do not feed tempCO.
								double lph = 255.86408661366/(3600*maf/100);
								double co2permile = (6760F/lph);
								tempCO = (int) (6760F/(710.7*(1/maf)));
							} else {
								double lph = 254.12351459587998/(3600*maf/100);
								double co2permile = (7440/lph);
								tempCO = (int) (7440/(710.7*(1/maf))*1.9);
							}
							isRpmMsg = false;
							sendTextMessageToActivity(getString(R.string.co2_calculation));
							if(tempCO>10 && tempCO<200 ){											
								sendDataTextMessageToActivity("CO2 "+Math.round(tempCO)+ " g");
							}
							if(co2o<tempCO){
								co2o = tempCO;
							}
							if(mafo>0){
								mafo = (mafo+this.maf)/2;
							} else {
								mafo = maf;
							}
						}
					}
				} else if(rpmval<1200 && repeat<20 && suppdiag[1]){
					// Below 1200 RPM, other fuels use a factor of 1.65 instead of 1.9; for
					// example, 10 g/s gives 172.
					int i = (engTemp/100);
					if(this.fueltype!=null && this.fueltype.equals("PETROL")){
						double lph = 255.86408661366/(3600*maf/100);
						double co2permile = (6760F/lph);
						tempCO = (int) (6760F/(710.7*(1/maf)));
					} else {
						double lph = 254.12351459587998/(3600*maf/100);
						double co2permile = (7440/lph);
						tempCO = (int) (7440/(710.7*(1/maf))*1.65);
					}
					isRpmMsg = false;
					sendTextMessageToActivity(getString(R.string.co2_calculation));
					if(tempCO>40 ){											
						sendDataTextMessageToActivity(getString(R.string.co2_space)+tempCO + getString(R.string.space_g));
					}
					if(co2o<tempCO){
						co2o = tempCO;
					}
					if(mafo>0){
						mafo = (mafo+this.maf)/2;
					} else {
						mafo = maf;
					}
				} else if(rpmval<1200 && repeat<20 && !suppdiag[1] && this.map>1){
					// no MAF support: estimate the air flow from manifold pressure, RPM and intake temperature
					float MAP = this.map;
					// Estimates flow as rpm times MAP, over half the intake temperature in whole
					// degrees, per second, times 0.8 and 20 * 3.484484002886697 (about 69.69).
					// Example: 800 RPM, 30 kPa and 20 C give 24000 / 10 / 60 * 0.8 * 69.69, about
					// 2230. AirTemp adds another 1.6 s.
					int tempTemp = (int)AirTemp();
					double MAF = (((this.rpmval*MAP)/(tempTemp/2))/60F)*0.8*(20*3.484484002886697);
					if(this.fueltype!=null && this.fueltype.equals("PETROL")){
						double lph = 255.86408661366/(3600*MAF/100);
						double co2permile = (6760F/lph);
						tempCO = (int) (6760F/(710.7*(1/MAF)));
					} else {
						double lph = 254.12351459587998/(3600*MAF/100);
						double co2permile = (7440/lph);
						tempCO = (int) (7440/(710.7*(1/MAF))*1.65);
					}
					isRpmMsg = false;
					sendTextMessageToActivity(getString(R.string.co2_calculation));
					if(tempCO>40 && tempCO<200){ 											
						sendDataTextMessageToActivity(getString(R.string.co2_space)+Math.round(tempCO)+ getString(R.string.space_g));
					}
					if(co2o<tempCO){
						co2o = tempCO;
					}
					if(mafo>0){
						mafo = (mafo+MAF)/2;
					} else {
						mafo = MAF;
					}
				}	
				if(isRpmMsg){
					isRpmMsg = false;
					Bundle d = new Bundle();
					Message msgObj = Message.obtain(null, MESSAGE_TYPE_Object, d);
					d.putString("message", msg);
					msgObj.setData(d);	
					sendObjMessageToActivity(msgObj);
				} else {
					// Only estimates between 50 and 200 reach the client as an object message.
					if(tempCO>50 && tempCO<200){
						Bundle d = new Bundle();
						Message msgObj = Message.obtain(null, MESSAGE_TYPE_Object, d);
						msg = "CO2 "+Integer.toString(Math.round(tempCO))+ getString(R.string.space_g);
						d.putString("message", msg);
						msgObj.setData(d);	
						sendObjMessageToActivity(msgObj);
					}
				}
				// When battery tests were skipped, a fast idle of 1100 RPM or more gets ten
				// labelled readings, once per call. Readings below 50 C are labelled as a cold
				// fast idle.
				if(!suppdiag[0] && rpmval>=1100 && hidilcnt==0){
					for(int hidle=0;hidle<10;hidle++){
						addJobToQueue(mJobRPM);	
						float lEt = EngTemp();
						if((int)lEt<50){
							msg = Integer.toString(rpmval)+getString(R.string._rpm_cold_engine_fast_idle)+" "+lEt+" C";
							Bundle d = new Bundle();
							Message msgObj = Message.obtain(null, MESSAGE_TYPE_Object, d);
							d.putString("message", msg);
							sendObjMessageToActivity(msgObj);										
						} else {
							msg = Integer.toString(rpmval)+getString(R.string._rpm_high_);
							Bundle d = new Bundle();
							Message msgObj = Message.obtain(null, MESSAGE_TYPE_Object, d);
							d.putString("message", msg);
							sendObjMessageToActivity(msgObj);	
						}
					}
					hidilcnt++;										
				}
				whichMsg = 4;
				sendIntMessageToActivity(whichMsg);						
			}
		}
		// Ends with the coolant band check, which writes into testResult.
		tempSensorCheck(1);
		if (Constants.dev)System.out.println("Engine Tests.....[DONE]");
		CHECK_DTC = true;
	}

	/**
	 * Polls the coolant up to 40 times until it reaches 60 C, with each EngTemp call taking at
	 * least 1.6 s, and shows a growing row of dots. It reports a pass either way.
	 */
	private void WaitEngTemp() throws InterruptedException{
		int checkedtemp = -40, lCnt = 0, minwait = 40;
		sendDataTextMessageToActivity("");
		whichIcon = 0;
		sendTestStatusMessageToActivity(0);
		sendTextMessageToActivity(getString(R.string.waiting_for_the_engine_to_warm_up_to_slightly_this_may_take_a_minute_or_two));
		String dot = ".";
		String ndot = "";
		// poll the engine temperature until it reaches 60 C or the attempts run out
		while (lCnt<minwait && checkedtemp < 60) {
			checkedtemp = EngTemp();
			lCnt++;
			ndot = ndot + dot;
			sendDataTextMessageToActivity(checkedtemp +" C\n"+ndot);						
		}
		if(lCnt >= minwait && checkedtemp < 60){
			sendTextMessageToActivity(getString(R.string.the_engine_engine_has_warmed_enough_to_continue));
			sendDataTextMessageToActivity(checkedtemp + " C"+ndot);						
		} else {
			sendTextMessageToActivity(getString(R.string.the_engine_has_reached_normal_operating_temperature));
			sendDataTextMessageToActivity(checkedtemp + " C"+ndot);
		}
		sendTestStatusMessageToActivity(1);
		Thread.sleep(testSleep);
	}		

	/**
	 * Judges the coolant sensor from the start-of-run readings, the current readings and the
	 * elapsed whole minutes. A start below -10 C with air more than 20 C warmer fails. Above 45 C
	 * now, only heat matters: above 98 C gives result 3. At 45 C or less, an unchanged reading
	 * fails after more than 2 minutes, or within 2 minutes when above 30 C. Example: 15 C at start
	 * and 15 C after 3 minutes fails as unchanged. A pass records the absolute change.
	 */
	private void checkChangingTemp(double _engtemp,double _airtemp, float _timemins ) throws InterruptedException
	{
		String testName=getString(R.string.eng_temp_sense);
		String testValue="";
		String testOutcome="";
		String testAdditionalInfo=getString(R.string.the_engine_temperature_sensor_text);
		int testResult=1;
		whichIcon = 0;
		// AirTemp and EngTemp each take at least 1.6 s and send status 1 before this test reports
		// its own status.
		double _airtempnow=AirTemp();
		double _engtempnow=EngTemp();
		
		
		sendProgressIntervalToActivity(1);
		sendTestStatusMessageToActivity(0);
				
		// check actual faulty temperature
		if (_engtemp<-10 && _airtemp>( 20+_engtemp))
			{
			sendTextMessageToActivity(getString(R.string.the_engine_temperature_sensor_may_be_faulty_));
			sendDataTextMessageToActivity(_engtemp+" C");
			testResult=2;
			diag_errors++;
			testValue=Math.round((_engtempnow-_engtemp))+getString(R.string._c_)+_timemins+getString(R.string._minutes);
			testOutcome=getString(R.string.the_engine_temperature_is_reading_to_low_in_comparison_to_the_air_temperature_);
			testAdditionalInfo=getString(R.string.a_faulty_temperature_sensor_will_stop_the_engine_running_efficiently);
			
			}
		
		// above 45 only check for a high engine temperature
		if (_engtempnow>45)
		{	
			// Above 98 C the result is 3, with the stronger text above 102 C.
			if (_engtempnow>98)
				
			{
				testResult=3;
				testValue=Math.round((_engtempnow-_engtemp))+getString(R.string._c_)+_timemins+getString(R.string._mins);
				if (_engtempnow>102)
				{
					testOutcome=getString(R.string.please_check_the_engine_temperature_is_very_high_);
				}
				else
				{
				 testOutcome=getString(R.string.please_check_the_engine_temperature_its_reading_slightly_high_);
				}
				testAdditionalInfo=getString(R.string.a_higher_than_normal_engine_temperature_is_usually_down_to_a_faulty_thermostat);
			}
			else
			{
			testResult=1;
			}
		}
		else
		{
				// the engine is at 45 or less, so it is still cool
			if (_timemins>2)
			{
				// more than 2 mins so one would of expected the engine temp to rise - unless a faulty thermostat
				
				// is engine temp not changing as it did before?
				if (Math.abs(_engtempnow-_engtemp)==0.0f)
				{
					if (Math.abs(_engtempnow-_engtemp)==0.0f)
				{
					testResult=2;
					diag_errors++;
					testValue=Math.round((_engtempnow-_engtemp))+getString(R.string._c_)+_timemins+getString(R.string._mins);
					testOutcome=getString(R.string.the_engine_temperature_has_not_changed_over_the_past_)+_timemins+getString(R.string._minutes_the_temperature_sensor_is_likely_to_be_faulty_);
					testAdditionalInfo=getString(R.string.a_faulty_temperature_sensor_will_stop_the_engine_running_efficiently);
				}
					
				if (_airtemp>_airtempnow || _engtempnow>_airtemp)
				{
					// all trying to see if it was a warm day now compared to the last t ime the test was ran
				}
				else
				{
					if (_engtempnow<_airtemp)
					{
						testResult=2;
						diag_errors++;
						testValue=Math.round(_engtempnow-_engtemp)+getString(R.string._c_)+_timemins+getString(R.string._mins);
						testOutcome=getString(R.string.the_engine_does_not_seem_to_be_warming_up);
						testAdditionalInfo=getString(R.string.a_faulty_temperature_sensor_or_stuck_open_thermostat_)+getString(R.string.will_stop_the_engine_running_efficiently_by_over_fueling_this_also_causes_premature_wear_on_engine_components_this_needs_to_be_checked_);
					}
					
				}
				}
				
			}
			else // 2 minutes or less
			{
				// abs .0 = 0 degrees difference
				if (Math.abs(_engtempnow-_engtemp)!=0.0f)
				{
					if (_engtemp==_engtempnow)
					{
						testResult=2;
						String wordTemp=getString(R.string._the_temperature_may_need_to_be_checked_);
						diag_errors++;
						testValue=Math.round((_engtempnow-_engtemp))+getString(R.string._c_)+_timemins+getString(R.string._mins);
						testOutcome=getString(R.string.the_engine_temperature_has_not_changed_over_the_past_)+_timemins+wordTemp;
						testAdditionalInfo=getString(R.string.a_faulty_temperature_sensor_will_stop_the_engine_running_efficiently);
					}
				}
				else
				{
					// 0 degrees difference - only a fault if the engine is already above 30
					if ((_engtemp-_engtempnow)==0.0f )
					{

						if (_engtempnow>30)	
						{
							testResult=2;
							diag_errors++;
							testValue=Math.round((_engtempnow-_engtemp))+getString(R.string._c_)+_timemins+getString(R.string._mins);
							testOutcome=getString(R.string.the_engine_temperature_has_not_changed_over_the_past_)+_timemins+getString(R.string._minutes_the_temperature_sensor_is_likely_to_be_faulty_);
							testAdditionalInfo=getString(R.string.a_faulty_temperature_sensor_will_stop_the_engine_running_efficiently);
						}
					}
					
				}

				// Within 2 minutes, an engine colder than the starting air fails when that
				// starting air is no warmer than the air now.
				if (_airtemp>_airtempnow || _engtempnow>_airtemp)
				{
					// all trying to see if it was a warm day now compared to the last t ime the test was ran
					// also if the engine temp reads above the air temp - its obviously been started . .or something has happened
					// so just leave it
				}
				else
				{
					if (_engtempnow<_airtemp)
					{
						testResult=2;
						diag_errors++;
						testValue=Math.round((_engtemp-_engtempnow))+getString(R.string._c_)+_timemins+getString(R.string._mins);
						testOutcome=getString(R.string.the_engine_does_not_seem_to_be_warming_up_this_is_likely_to_be_a_faulty_engine_temperature_sensor_);
						testAdditionalInfo=getString(R.string.a_faulty_temperature_sensor_will_stop_the_engine_running_efficiently);
					}
				}
			}
			}
			

		

		// no fault found: record a pass
		if (testResult==1)
		{
			testResult=1;
			testValue=Math.abs(Math.round((_engtempnow-_engtemp)))+getString(R.string._c_)+_timemins+getString(R.string._minutes);
			testOutcome=getString(R.string.the_engine_temperature_sensor_seems_to_be_working_ok_);
			testAdditionalInfo=getString(R.string.its_important_that_the_temperature_sensor_for_the_engine_works_correctly);
		}

		diaginst.addTest("VIN Check", testResult);
		storeTestResult(testName,testValue,testOutcome,testResult,testAdditionalInfo);
		sendTestStatusMessageToActivity(testResult);
		Thread.sleep(testSleep);

		sendProgressIntervalToActivity(1);
	}	
	/**
	 * Reads long- and short-term trim for both banks, and stores at most one high-RPM and one idle
	 * verdict per run, tracked by FUEL_RUN. Each trim is read from the command's static tempTrim
	 * after its job, and any validResult of 1 marks trims as reported. With no valid trim, the
	 * first call stores N/A for both. Otherwise a call above 1200 RPM while FUEL_RUN is 0 judges
	 * at speed, and the next call judges at idle. A call at idle while FUEL_RUN is 0 goes straight
	 * to the idle verdict.
	 */
	private void rpmFuelTrim(int rpm) throws InterruptedException
	
	{
		boolean validStatus=false;
		
		float fueltrimlong1=0.0f;
		float fueltrimlong2=0.0f;

		String testName=getString(R.string.fuel_trim);
		String testValue="";
		String testAdditionalInfo=getString(R.string.fuel_trim_reporting_shows_how_much_work_the_engine_ecu_has_to_do);
		int li=0;
		String msg2 = Integer.toString(rpmval)+getString(R.string._rpm);
		
		Bundle d = new Bundle();	 
	Message msgObj2 = Message.obtain(null, MESSAGE_TYPE_Object, d);

		// li stays 0, so the block runs once.
		do { 
			try { 
				sendProgressIntervalToActivity(1);
						addJobToQueue(mJobLtFt1);
						// Only the long-term values resp1 and resp3 are judged; the short-term
						// ones are only shown.
						float resp1 = fueltrimlong1 = FuelTrimObdCommand.tempTrim;
						// While FUEL_RUN is 0, the RPM is refreshed between reads so the decision
						// below sees a current value. msg2 still holds the RPM from the start of
						// the call.
						if (FUEL_RUN==0)
						{
							addJobToQueue(mJobRPM);
							rpmval=EngineRPMObdCommand._rpm;
							 msgObj2 = Message.obtain(null, MESSAGE_TYPE_Object, d);			
							d.putString("message",msg2);
							d.putBoolean("isRpm", true);
							msgObj2.setData(d);
							 sendObjMessageToActivity(msgObj2);
						}
						
						if (FuelTrimObdCommand.validResult==1)
								{
							validStatus=true;
								}
							
							addJobToQueue(mJobStFt1);
							float resp2 = FuelTrimObdCommand.tempTrim;
							if (FUEL_RUN==0)
							{
								addJobToQueue(mJobRPM);
								rpmval=EngineRPMObdCommand._rpm;
								 msgObj2 = Message.obtain(null, MESSAGE_TYPE_Object, d);					
								d.putString("message",msg2);
								d.putBoolean("isRpm", true);
								msgObj2.setData(d);
								 sendObjMessageToActivity(msgObj2);
							}
							
							if (FuelTrimObdCommand.validResult==1)
									{
								validStatus=true;
									}

							
							addJobToQueue(mJobLtFt2);
							float resp3 = fueltrimlong2 = FuelTrimObdCommand.tempTrim;
							if (FUEL_RUN==0)
							{
								addJobToQueue(mJobRPM);
								rpmval=EngineRPMObdCommand._rpm;
								 msgObj2 = Message.obtain(null, MESSAGE_TYPE_Object, d);					
								d.putString("message",msg2);
								d.putBoolean("isRpm", true);
								msgObj2.setData(d);
								 sendObjMessageToActivity(msgObj2);
							}
							
							if (FuelTrimObdCommand.validResult==1)
									{
								validStatus=true;
									}

							addJobToQueue(mJobStFt2);
							float resp4 = FuelTrimObdCommand.tempTrim;
							if (FUEL_RUN==0)
							{
								addJobToQueue(mJobRPM);					
								rpmval=EngineRPMObdCommand._rpm;
								 msgObj2 = Message.obtain(null, MESSAGE_TYPE_Object, d);					
								d.putString("message",msg2);
								d.putBoolean("isRpm", true);
								msgObj2.setData(d);
								 sendObjMessageToActivity(msgObj2);
							}
							
							if (FuelTrimObdCommand.validResult==1)
									{
								validStatus=true;
									}

							if (validStatus | FuelTrimObdCommand.validResult==1)
								{
								validStatus=true;
								}
							
							// After the first verdict, trims are shown only when some read was
							// valid.
							if (FUEL_RUN!=0)
							{
							d.putBoolean("isRpm", false);
							msgObj2.setData(d);
							sendObjMessageToActivity(msgObj2);
							
							String trimValues = getString(R.string.trim_values)+ resp1 + "," + resp2
									+ "," + resp3 + "," + resp4;
							
							 if (validStatus==true)
						{
							 sendDataTextMessageToActivity(trimValues);
						}
					} // end fuel run

						String trimValues = getString(R.string.trim_values)+ resp1 + "," + resp2
					+ "," + resp3 + "," + resp4;


	
			} catch (Exception e) {
				e.getStackTrace();
			} 
		} while (li > 0);

try{

	// if valid status false - assume fuel trim not reported, and store that once

if (validStatus==false && FUEL_RUN != 2)
	{
sendTextMessageToActivity(getString(R.string.fuel_trim_reporting_is_not_support_on_this_vehicle));
		sendTestStatusMessageToActivity(3);
		storeTestResult(getString(R.string.fuel_trim_1200_rpm),getString(R.string.n_a),getString(R.string.fuel_trim_is_not_reported_at_rpm_on_this_vehicle),3,getString(R.string.fuel_trim_not_reported));
		storeTestResult(getString(R.string.fuel_trim_idle),getString(R.string.n_a),getString(R.string.fuel_trim_not_reported_at_idle),3,getString(R.string.fuel_trim_not_reported_additional));
		FUEL_RUN=2;

	}
else
{
		// check rpm due to chance we can do straight away
		if (rpmval > 1200 && FUEL_RUN == 0) {
			// The decision uses the field rpmval, not the rpm argument. At speed, bank 1 is judged
			// first: 10% or more is rich, -15% or less is lean. Bank 2 is checked only when bank 1
			// is in range. For example, bank 1 at 12% fails as rich without looking at bank 2.
			FUEL_RUN = 1;

				// check long term fuel trim bank 1
				if (fueltrimlong1 >= 10f) {
					diag_errors++;
					testResultInt++;
					sendTextMessageToActivity(getString(R.string.fuel_trim_highrpm_rich));
					sendTestStatusMessageToActivity(2);
					ft_error_rpm = 2;
					testName = getString(R.string.fuel_trim_1200_rpm);
					testValue = fueltrimlong1 + "%";
					FT_ERROR_RPM = getString(R.string.fuel_trim_highrpm_rich_additional);
				} else if (fueltrimlong1 <= -15f) {
					diag_errors++;
					testResultInt++;
					sendTextMessageToActivity(getString(R.string.fule_trim_rpm_10percent_lean));
					sendTestStatusMessageToActivity(2);
					ft_error_rpm = 2;
					testName = getString(R.string.fuel_trim_1200_rpm);
					testValue = fueltrimlong1 + "%";
					FT_ERROR_RPM = getString(R.string.long_term_fuel_trim_low);

				} else {

					// check long term fuel trim bank 2
					if (fueltrimlong2 >= 10f) {
						diag_errors++;
						testResultInt++;
						sendTextMessageToActivity(getString(R.string.fuel_trim_rpm_10percent_high));
						sendTestStatusMessageToActivity(2);
						ft_error_rpm = 2;
						testName = getString(R.string.fuel_trim_1200_rpm);
						testValue = fueltrimlong2 + "%";
						FT_ERROR_RPM = getString(R.string.lng_term_fuel_trim_high);
					} else if (fueltrimlong2 <= -15f) {
						diag_errors++;
						testResultInt++;
						sendTextMessageToActivity(getString(R.string.fuel_trim_long_term_greater10percent));
						sendTestStatusMessageToActivity(2);
						ft_error_rpm = 2;
						testName = getString(R.string.fuel_trim_1200_rpm);
						testValue = fueltrimlong2 + "%";
						FT_ERROR_RPM = getString(R.string.fuel_trim_low_trying_to_adjust);
					} else
					{
						testResultInt++;
						sendTextMessageToActivity(getString(R.string.trim_high_rpm_ok));
						sendTestStatusMessageToActivity(1);
						ft_error_rpm = 1;
						testName = getString(R.string.fuel_trim_1200_rpm);
						testValue = getString(R.string.space_passed);
						FT_ERROR_RPM = getString(R.string.long_term_fuel_trim_high_rpm_good);
					}

				} // high rpm done, idle is checked on a later run
				storeTestResult(getString(R.string.fuel_trim_1200_rpm), testValue,
						FT_ERROR_RPM, ft_error_rpm, testAdditionalInfo);
		

		} else {

			// if we have already done high rpm . . check the idle
			if (FUEL_RUN != 2) {
				// At idle the limits swap: 15% or more is rich, -10% or less is lean. So 12%
				// passes here but fails at speed. Once FUEL_RUN is 2, later calls only read and
				// display.
				FUEL_RUN = 2;
				if (fueltrimlong1 >= 15f) {
					diag_errors++;
					testResultInt++;
					sendTextMessageToActivity(getString(R.string.fuel_trim_idle_rich));
					sendTestStatusMessageToActivity(2);
					ft_error_idle = 2;
					testName = getString(R.string.fuel_trim_at_idle);
					testValue = fueltrimlong1 + "%";
					FT_ERROR_IDLE = getString(R.string.fuel_trim_idle_high_error);
				}

				else if (fueltrimlong1 <= -10f) {
					diag_errors++;
					testResultInt++;
					sendTextMessageToActivity(getString(R.string.fuel_trim_idle_lean));
					sendTestStatusMessageToActivity(2);
					ft_error_idle = 2;
					testName = getString(R.string.fuel_trim_at_idle);
					testValue = fueltrimlong1 + "%";
					FT_ERROR_IDLE = getString(R.string.fuel_trim_idle_lean_error);

				} else { // from fuel trim long
				if (fueltrimlong2 >= 15f) {
					diag_errors++;
					testResultInt++;
					sendTextMessageToActivity(getString(R.string.fuel_trim_idle_rich_msg));
					sendTestStatusMessageToActivity(2);
					ft_error_idle = 2;
					testName = getString(R.string.fuel_trim_at_idle);
					testValue = fueltrimlong2 + "%";
					FT_ERROR_IDLE = getString(R.string.fuel_trim_idle_error);
				}

				else if (fueltrimlong2 <= -10f) {
					diag_errors++;
					testResultInt++;
					sendTextMessageToActivity(getString(R.string.fuel_trim_idle_lean_10percent));
					sendTestStatusMessageToActivity(2);
					ft_error_idle = 2;
					testName = getString(R.string.fuel_trim_at_idle);
					testValue = fueltrimlong2 + "%";
					FT_ERROR_IDLE = getString(R.string.fuel_trim_idle_low_error);

				} else
				{
					sendTextMessageToActivity(getString(R.string.fuel_trim_idle_ok));
					sendTestStatusMessageToActivity(1);
					ft_error_idle = 1;
					testName = getString(R.string.fuel_trim_at_idle);
					testValue = getString(R.string.space_passed);
					FT_ERROR_IDLE = getString(R.string.fuel_trim_idle_ok_error);
				}

				}


				// Only reached after FUEL_RUN was set to 2 just above, so this branch never runs;
				// the high-rpm result is stored where it is checked.
				if (FUEL_RUN == 1) {	
			
				storeTestResult(getString(R.string.fuel_trim_1200_rpm), testValue,
						FT_ERROR_RPM, ft_error_rpm, testAdditionalInfo);
				if (validStatus==false)
				{
				FUEL_RUN = 2;
				}
				
				}
				// The idle record is stored here, and the client's RPM display flag is cleared.
				if (FUEL_RUN == 2) {
					storeTestResult(getString(R.string.fuel_trim_at_idle), testValue,
							FT_ERROR_IDLE, ft_error_idle, testAdditionalInfo);
						d.putBoolean("isRpm", false);
						msgObj2.setData(d);
						sendObjMessageToActivity(msgObj2);
				}

			} // fuel run 2 

		}
	}
	}

 catch (Exception e) {
		e.getStackTrace();
	}
	sendProgressIntervalToActivity(1);
		
	Thread.sleep(testSleep);
	}

    /**
     * In this file only the ordinal of ENG_CHECK is used, as the "04" prefix of testResult
     * entries.
     */
    private enum mCheckCodes {
        VIN_CHECK,
        FAULT_CODE,
        BATT_CHECK,
        ALT_CHECK,
        ENG_CHECK,
        IGN_CHECK,
        IDLE_CHECK,
        FUEL_CHECK,
        EMMI_CHECK
    }

    ;

    /**
     * Samples EGR and EGR error 10 times (5 above protocol 4), logs them in
     * Constants.egrstoredvalus, and judges the largest error size below 99 together with the
     * coolant temperature. The rpmval parameter shadows the field, so message choice and verdict
     * use the RPM passed in, not the live readings shown to the client. test 2 at 1000 RPM or more
     * sets the high-RPM verdict; test 1 below 1200 sets the idle one. Both are stored once, on the
     * first test 2 call.
     */
    public void egrTest(int rpmval, int test) throws InterruptedException {
        float resp_a;
        float resp_b = 0;
        float resp_b_max = 0;
        float resp_b_avg = 0;

        int etemp;
        getString(R.string.egr_test);
        String testAdditionalInfo = getString(R.string.egr_additional_generic);
        int adjust = 0;
        // Newer OBD protocols get a shorter sampling loop
        if (Constants.OBDProto > 4) {
            adjust = 5;
        }


        this.sendProgressIntervalToActivity(1);
        String counterDot = ".";


        Constants.egrstoredvalus += "Test: " + test + ", ";

        for (int gei = 0; gei < 10 - adjust; gei++) {
            this.addJobToQueue(mJobRPM);
            // The displayed RPM comes from the command's static _rpm, not from the parameter.
            int rpmval2 = EngineRPMObdCommand._rpm;
            String msg2 = Integer.toString(rpmval2) + getString(R.string._rpm);
            Bundle d = new Bundle();
            Message msgObj2 = Message.obtain(null, MESSAGE_TYPE_Object, d);
            d.putString("message", msg2);
            d.putBoolean("isRpm", true);
            msgObj2.setData(d);
            this.sendObjMessageToActivity(msgObj2);
            counterDot += ".";
            this.addJobToQueue(mJobEGR);
            this.addJobToQueue(mJobEGRE);
            resp_a = egr;
            resp_b = egre;


            Constants.egrstoredvalus += "EGR: " + egr + ", " + "EGRE: " + egre + ", ";

            if (rpmval > 1200) {

                this.sendTextMessageToActivity(getString(R.string.checking_egr) + counterDot);
            } else {
                this.sendTextMessageToActivity(getString(R.string.recheck_egr_idle) + counterDot);
            }

            this.sendDataTextMessageToActivity(getString(R.string.egr_value_space) + resp_a + getString(R.string.comma_space_error) + resp_b + "%");
            // Errors of 99 or more in size are left out. For example, readings of 20, -40 and 120
            // give a maximum of 40. resp_b_avg only sums at speed.
            if (rpmval >= 1200 && Math.abs(egre) < 99) {
                this.addJobToQueue(mJobEGRE);
                resp_b = egre;
                // The max keeps the size of the error, so a -40 reading counts as 40.
                if (Math.abs(resp_b) > resp_b_max)
                    resp_b_max = Math.abs(resp_b);
                resp_b_avg += resp_b;
            }
            if (rpmval < 1200 && Math.abs(egre) < 99) {
                this.addJobToQueue(mJobEGRE);
                resp_b = egre;
                if (Math.abs(resp_b) > resp_b_max)
                    resp_b_max = Math.abs(resp_b);
            }
        }

        etemp = EngTemp();
        if (rpmval >= 1000 && test == 2) {
            EGR_RUN = 1;
            // At speed, a maximum over 50% with coolant above 50 C fails. 35% or more below 50 C
            // is shown as a fail but recorded as 1 with a failed value text. Anything else,
            // including exactly 50 C, passes. The fail message shows the last error; the stored
            // value shows the maximum.
            if (resp_b_max > 50 && etemp > 50) {
                EGR_ERROR_RPM = getString(R.string.egr_rpm_high) + resp_b + "%";
                getString(R.string.egr_test_1200);
                this.egr_error_rpm = 2;
                this.sendTextMessageToActivity(getString(R.string.egr_rpm_high_30percent));
                this.sendTestStatusMessageToActivity(2);
                diag_errors += 1;
                EGR_ERROR_VALUE_RPM = String.format("%.2f", resp_b_max) + "%";
                EGR_ERROR_RPM += "";
                testAdditionalInfo += getString(R.string.egr_rpm_high_30percent_additional);
            } else if (etemp < 50 && resp_b_max >= 35) {
                EGR_ERROR_RPM = getString(R.string.egr_errors_cold);
                getString(R.string.egr_test_1200);
                this.sendTextMessageToActivity(getString(R.string.egr_no_significant_errors));
                this.sendTestStatusMessageToActivity(2);
                this.egr_error_rpm = 1;
                EGR_ERROR_VALUE_RPM = getString(R.string.space_failed);
                getString(R.string.egr_cold_retest);
            } else {
                getString(R.string.egr_test_1200);
                EGR_ERROR_RPM = getString(R.string.egr_no_significant_errors);
                this.egr_error_rpm = 1;
                this.sendTextMessageToActivity(getString(R.string.egr_no_significant_errors));
                this.sendTestStatusMessageToActivity(1);

                EGR_ERROR_VALUE_RPM = getString(R.string.space_passed);
                getString(R.string.egr_no_concern);
            }

        } else if (rpmval < 1200 && test == 1) {

            EGR_RUN = 2;
            // At idle, a maximum over 30% fails when the coolant is above 35 C, so the cold branch
            // only catches 35 C or less. For example, 40% at 45 C fails.
            if (resp_b_max > 30 && etemp > 35) {
                EGR_ERROR_IDLE = getString(R.string.egr_high_than_expected) + resp_b_max + "%";
                getString(R.string.egr_test_idle);
                this.egr_error_idle = 2;
                testResultInt += 1;
                this.sendTextMessageToActivity(getString(R.string.egr_idle_high_30percent));
                this.sendTestStatusMessageToActivity(2);
                diag_errors += 1;
                EGR_ERROR_VALUE_IDLE = String.format("%.2f", resp_b_max) + "%";
                EGR_ERROR_IDLE += "";
                testAdditionalInfo += getString(R.string.egr_errors_heavy_additional);
            } else if (resp_b_max > 30 && etemp <= 50) {
                getString(R.string.egr_test_idle);
                this.sendTextMessageToActivity(getString(R.string.egr_errors_cold_rested));
                this.sendTestStatusMessageToActivity(2);
                this.egr_error_idle = 1;
                EGR_ERROR_VALUE_IDLE = getString(R.string.space_failed);
                EGR_ERROR_IDLE = getString(R.string.egr_cold_retest);
            } else {
                getString(R.string.egr_test_idle);
                this.sendTextMessageToActivity(getString(R.string.egr_no_sign_errors));
                this.sendTestStatusMessageToActivity(1);
                this.egr_error_idle = 1;
                EGR_ERROR_VALUE_IDLE = getString(R.string.space_passed);
                EGR_ERROR_IDLE = getString(R.string.egr_no_concern);
            }
        }

        // Both EGR results are stored once, after the high RPM run
        if (test == 2 && !EGR_REPORT_COM) {
            // An idle run made after this point still updates the idle fields but is not stored.
            this.EGR_REPORT_COM = true;
            this.storeTestResult(getString(R.string.egr_idle), EGR_ERROR_VALUE_IDLE, EGR_ERROR_IDLE, this.egr_error_idle, testAdditionalInfo);
            this.storeTestResult(getString(R.string.egr_high_rpm), EGR_ERROR_VALUE_RPM, EGR_ERROR_RPM, this.egr_error_rpm, testAdditionalInfo);
        }
        this.sendProgressIntervalToActivity(1);
        Bundle d = new Bundle();
        Message msgObj2 = Message.obtain(null, MESSAGE_TYPE_Object, d);
        d.putBoolean("isRpm", false);
        msgObj2.setData(d);
        this.sendObjMessageToActivity(msgObj2);


        Thread.sleep(testSleep);
    }

    /**
     * Coolant warm-up watch. After a link check and tempSensorCheck(2), it reads the coolant 105 /
     * REDUCE times (35 on ISO). It flags a sensor that reads below its value before the loop or
     * stays cold, and an engine above 102 C. Results go into testResult as text entries, not into
     * eachDiagTestResult. It ends by setting DIAG_ROUTINE to 8 and clearing IN_TEST, as
     * endTestRoutine does.
     */
    public void recovery() throws InterruptedException {

        boolean startState = true;
        this.sendProgressIntervalToActivity(1);
        int checkbit = 1;

        try {
            Thread.sleep(200);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }

        checkOBDlive();

        tempSensorCheck(2);

        while (startState) {
            whichMsg = 5;
            this.sendIntMessageToActivity(whichMsg);
            if (Constants.dev) {
                System.out.println("Battery Recovery....");
            }
            try {
                repeat = 0;
                DIAG_ROUTINE = 4;
                int temptemp;
                int lowTemp = 0;

                queueData01();
                Thread.sleep(time);

                whichMsg = 5;
                this.sendIntMessageToActivity(whichMsg);

                // engTemp / 100 is integer division back to whole degrees; for example, 8550 gives
                // 85.
                if ((engTemp / 100 < FIRST_COOL_TEMP_READING)) {
                    ENGINE_TEMP_STATUS = "The engine temp sensor is faulty";
                    checkbit = 2;
                    testResult[testResultInt] = String.format("%02d", mCheckCodes.ENG_CHECK.ordinal()) + ENGINE_TEMP_STATUS + ";" + Integer.toString(Utils.bitResult(checkbit));
                    testResultInt += 1;

                }

                if ((engTemp > FIRST_COOL_TEMP_READING + 5)) {
                }
                temptemp = engTemp;

                if (repeat < (105 / REDUCE)) {
                    do {
                        this.sendTextMessageToActivity("Running recovery tests....");
                        // Canned message 6 after 40 / REDUCE passes, 5 before.
                        if (repeat > (40 / REDUCE)) {
                            whichMsg = 6;
                            this.sendIntMessageToActivity(whichMsg);
                        } else {
                            whichMsg = 5;
                            this.sendIntMessageToActivity(whichMsg);
                        }


                        for (int runt = 0; runt < 1; runt += 1) {


                            String msg = Integer.toString(repeat);
                            Bundle d = new Bundle();
                            Message msgObj = Message.obtain(null, MESSAGE_TYPE_Object, d);
                            d.putString("message", msg);
                            msgObj.setData(d);
                            this.sendObjMessageToActivity(msgObj);

                            // engTemp is read again every pass (it holds degrees times 100);
                            // temptemp keeps the reading from before the loop.
                            addJobToQueue(mJobEngCoolant);
                            if (engTemp < temptemp && engTemp / 100 < 80) {
                                ENGINE_TEMP_STATUS = getString(R.string.eng_slow_to_temp);
                                checkbit = 2;


                            }
                            if (engTemp / 100 < lowTemp && engTemp / 100 == FIRST_COOL_TEMP_READING) {
                                ENGINE_TEMP_STATUS = getString(R.string.temp_sensor_fault);
                                checkbit = 2;
                            }
                            if (engTemp / 100 > 102 && engTemp / 100 < 160) {


                                ENGINE_TEMP_STATUS = getString(R.string.engine_extremely_hot);
                                checkbit = 2;
                            }
                            else if (engTemp / 100 > 98 && engTemp / 100 < 102) {
                                ENGINE_TEMP_STATUS = getString(R.string.engine_hot);
                            }
                            else if (engTemp / 100 < 50 && FIRST_COOL_TEMP_READING < 50) {
                                ENGINE_TEMP_STATUS = getString(R.string.eng_temp_sense_maybe_faulty);
                                checkbit = 2;
                            }
                        }

                        if (repeat == ((95 / REDUCE)) && engTemp > FIRST_COOL_TEMP_READING + 5 && engTemp == -1) {
                            ENGINE_TEMP_STATUS = getString(R.string.eng_temp_sense_is_faulty);
                        }
                        repeat++;

                    } while (repeat < (105 / REDUCE));
                }


            } catch (Exception e) {
            }
            if (Constants.dev) {
                System.out.println("Battery Recovery.....[DONE]");
            }

            // Both branches write the same entry; only the diag_errors increment differs.
            if (checkbit == 2) {
                testResult[testResultInt] = String.format("%02d", mCheckCodes.ENG_CHECK.ordinal()) + ENGINE_TEMP_STATUS + ";" + Integer.toString(Utils.bitResult(checkbit));
                testResultInt += 1;
                diag_errors += 1;

            } else {
                testResult[testResultInt] = String.format("%02d", mCheckCodes.ENG_CHECK.ordinal()) + ENGINE_TEMP_STATUS + ";" + Integer.toString(Utils.bitResult(checkbit));
                testResultInt += 1;
            }
            CHECK_DTC = true;
            startState = false;
            DIAG_ROUTINE = 8;

            IN_TEST = false;
            whichMsg = 99;
            this.sendIntMessageToActivity(whichMsg);
            this.sendProgressIntervalToActivity(1);
        }

    }


    /**
     * Classifies the current coolant reading into testResult. Each call appends two entries, or
     * three when repeat equals 95 / REDUCE. test 2 adds warm-up checks against the first coolant
     * reading. Bands on engTemp / 100: above 102 and below 160 extremely hot, above 98 and below
     * 102 hot, 80 to 98 fine with checkbit 1, -20 or less reading low. For example, 9000 gives 90
     * and a pass. Exactly 102 matches neither hot band.
     */
    private void tempSensorCheck(int test) {

        int checkbit_temp = 0;
        if (test == 2) {
            if ((engTemp / 100 < FIRST_COOL_TEMP_READING + 2.0) && (engTemp / 100 < 80
            )) {
                ENGINE_TEMP_STATUS = getString(R.string.eng_slow_to_temp_reach);
                checkbit_temp = 2;
                diag_errors += 1;
            }

            if (engTemp / 100 < 0 && engTemp / 100 == FIRST_COOL_TEMP_READING) {
                ENGINE_TEMP_STATUS = getString(R.string.eng_temp_sense_is_faulty);
                checkbit_temp = 2;
                diag_errors += 1;
            }


        }

        if ((engTemp / 100 < FIRST_COOL_TEMP_READING)) {
            ENGINE_TEMP_STATUS = getString(R.string.eng_temp_sense_is_faulty);

        }

        if ((engTemp / 100 > 102 && engTemp / 100 < 160)) {
            ENGINE_TEMP_STATUS = getString(R.string.engine_extremely_hot);
            checkbit_temp = 2;
            diag_errors += 1;
        } else if (engTemp / 100 > 98 && engTemp / 100 < 102) {
            ENGINE_TEMP_STATUS = getString(R.string.engine_hot);
            checkbit_temp = 2;
            diag_errors += 1;
        }
        else if (engTemp / 100 < 50 && FIRST_COOL_TEMP_READING
                == engTemp) {
            ENGINE_TEMP_STATUS = getString(R.string.eng_temp_Sense_looks_faulty);

            checkbit_temp = 2;
            diag_errors += 1;
        } else if (engTemp / 100 >= 80 && engTemp / 100 <= 98) {
            ENGINE_TEMP_STATUS = getString(R.string.eng_temp_sense_fine);
            checkbit_temp = 1;
        } else if (engTemp / 100 <= -20) {
            checkbit_temp = 2;
            diag_errors += 1;
            ENGINE_TEMP_STATUS = getString(R.string.eng_temp_sense_rading_low);
        } else if (engTemp / 100 >= 140 && engTemp / 100 < 300) {
            checkbit_temp = 2;
            diag_errors += 1;
            ENGINE_TEMP_STATUS = getString(R.string.eng_temp_sense_reading_high);
        }
        // Each failing check has already added to diag_errors.
        if (checkbit_temp == 2) {

            testResult[testResultInt] = String.format("%02d", mCheckCodes.ENG_CHECK.ordinal()) + ENGINE_TEMP_STATUS + ";" + Integer.toString(Utils.bitResult(checkbit_temp));
            testResultInt += 1;
        } else {
            testResult[testResultInt] = String.format("%02d", mCheckCodes.ENG_CHECK.ordinal()) + getString(R.string.eng_temp_test) + ";" + Integer.toString(Utils.bitResult(checkbit_temp));
            testResultInt += 1;
        }

        // This entry is appended on every call, after the one above.
        testResult[testResultInt] = String.format("%02d", mCheckCodes.ENG_CHECK.ordinal()) + ENGINE_TEMP_STATUS + ";" + Integer.toString(Utils.bitResult(checkbit_temp));
        testResultInt += 1;


        // repeat is the shared counter left by the last loop that ran. When it equals 31 on ISO,
        // or 95 otherwise, a third entry is written with checkbit 2.
        if (repeat == (95 / REDUCE)) {
            if (engTemp / 100 < FIRST_COOL_TEMP_READING + 5 || engTemp == -1) {

                ENGINE_TEMP_STATUS = getString(R.string.eng_temp_sense_could_be_faulty);

            }
            checkbit_temp = 2;
            testResult[testResultInt] = String.format("%02d", mCheckCodes.ENG_CHECK.ordinal()) + ENGINE_TEMP_STATUS + ";" + Integer.toString(Utils.bitResult(checkbit_temp));
            testResultInt += 1;

        }
    }

    /**
     * Reads EGR, EGR error and both long-term trims through queueData07, then pauses. It records
     * no result.
     */
    private void ignitionCheck() throws InterruptedException {
        this.sendDataTextMessageToActivity("");
        this.queueData07();

        Thread.sleep(testSleep);
    }

    /**
     * Reads the VIN from VinObdCommand's static result without queueing a job, retrying once. A
     * VIN read on the first try and longer than 3 characters passes. Otherwise the result is 3 and
     * the client is asked to compare the last digits with the chassis plate.
     */
    private void vinCheck() throws InterruptedException {

        String testName = getString(R.string.vin_check);
        String testOutcome = "";
        String testAdditionalInfo = getString(R.string.vin_additional_generic);
        int testResult = 3;

        this.sendProgressIntervalToActivity(1);

        VEHICLE_IDENTIFICATION_NUMBER = VinObdCommand.getFormattedResult();
        VIN = VEHICLE_IDENTIFICATION_NUMBER;

        // Empty, null or NODATA means no VIN. Whatever the second read returns, this branch
        // reports the masked VIN with result 3.
        if (VIN == null || VIN.isEmpty() || VIN.contentEquals("NODATA")) {

            // Second attempt to read the VIN
            VEHICLE_IDENTIFICATION_NUMBER = VinObdCommand.getFormattedResult();
            VIN = VEHICLE_IDENTIFICATION_NUMBER;

            if (VIN == null || VIN.isEmpty() || VIN.contentEquals("NODATA")) {
                this.testResultInt += 1;

                // Twelve asterisks followed by the VIN ending from the history record.
                VIN = "************" + vin;
                this.sendTestStatusMessageToActivity(0);
                this.sendTextMessageToActivity("Electronic VIN number reading is not support, please check the last 4 digit against the car chassis plate.");
                testOutcome = "Electronic VIN number reading is not support, please check the last 4 digits against the chassis plate.";
                testResult = 3;
                diaginst.addTest(getString(R.string.vin_check), 3);
            } else {
                this.testResultInt += 1;

                VIN = "************" + vin;
                this.sendTestStatusMessageToActivity(0);
                this.sendTextMessageToActivity("Electronic VIN number reading is not support, please check the last 4 digit against the car chassis plate.");
                testOutcome = "Electronic VIN number reading is not support, please check the last 4 digits against the chassis plate.";
                testResult = 3;
                diaginst.addTest(getString(R.string.vin_check), 3);
            }

        } else {
            this.testResultInt += 1;
            // A VIN of 3 characters or fewer leaves the outcome empty and the result at 3.
            if (!VIN.isEmpty() && VIN.length() > 3) {
                this.sendDataTextMessageToActivity("VIN Number: " + VEHICLE_IDENTIFICATION_NUMBER);
                testOutcome = "The vehicle reported VIN ";
                this.sendTestStatusMessageToActivity(1);
                testResult = 1;
                diaginst.addTest(getString(R.string.vin_check), 1);
            }

        }


        Thread.sleep(testSleep);
        // Short VIN values are reported masked
        String tVin = "*****************";
        // A masked VIN with a 4-character ending has 16 characters, so it is stored as is. A VIN
        // shorter than 8 is stored as 17 asterisks.
        if (VIN.length() >= 8) {
            tVin = VIN;
        }
        this.storeTestResult(testName, tVin, testOutcome, testResult, testAdditionalInfo);
        this.sendProgressIntervalToActivity(1);

    }


    private int[] tempChk() {
        // Returns coolant in index 0 and air in index 1, each retried up to twice while -40; index
        // 2 stays 0.
        int[] status = new int[3];

        addJobToQueue(mJobEngCoolantTemp);
        status[0] = EngineCoolantTemperatureObdCommand.EngCoolVal;

        // -40 is treated as a failed reading and retried
        if (EngineCoolantTemperatureObdCommand.EngCoolVal == -40) {
            addJobToQueue(mJobEngCoolantTemp);
            status[0] = EngineCoolantTemperatureObdCommand.EngCoolVal;
        }

        if (EngineCoolantTemperatureObdCommand.EngCoolVal == -40) {
            addJobToQueue(mJobEngCoolantTemp);
            status[0] = EngineCoolantTemperatureObdCommand.EngCoolVal;
        }

        new ObdCommandJob(new AmbientAirTemperatureObdCommand());

        addJobToQueue(mJobAirTemp);
        status[1] = AmbientAirTemperatureObdCommand.ambAirTemp;

        if (AmbientAirTemperatureObdCommand.ambAirTemp == -40) {

            addJobToQueue(mJobAirTemp);
            status[1] = AmbientAirTemperatureObdCommand.ambAirTemp;
        }
        if (AmbientAirTemperatureObdCommand.ambAirTemp == -40) {

            addJobToQueue(mJobAirTemp);
            status[1] = AmbientAirTemperatureObdCommand.ambAirTemp;
        }

        return status;
    }

    private double BattSupport() throws InterruptedException {
        // Decides suppdiag[0] from the last of five voltage reads, each retried once on -1, and
        // from whether the engine is running. Engine off (below 100 RPM) needs more than 8 V and
        // less than 12.98 V; running needs 11 to 14.8 V. Examples: 12.4 V engine off enables
        // battery tests, 13.5 V engine off disables them, 13.9 V running enables them.
        this.sendDataTextMessageToActivity("");
        this.sendProgressIntervalToActivity(1);
        double resp = -1;

        try {
            for (int baT = 0; baT < 5; baT += 1) {

                addJobToQueue(mJobBattV);
                resp = BatteryVoltage._batV;
                if (resp == -1) {
                    addJobToQueue(mJobBattV);
                    resp = BatteryVoltage._batV;
                }
                if (resp > 8) {
                    this.sendDataTextMessageToActivity(Double.toString(Math.round(resp)) + getString(R.string._v));
                }

            }

            addJobToQueue(mJobRPM);
            if (rpmval < 100) {

                if (resp > 8 && resp < 12.98) {
                    suppdiag[0] = true;
                    this.sendTestStatusMessageToActivity(1);
                } else {
                    this.sendTestStatusMessageToActivity(2);
                    suppdiag[0] = false;
                }
            } else {
                this.sendTestStatusMessageToActivity(2);
                this.sendTextMessageToActivity(getString(R.string.the_engine_was_running_so_this_test_will_be_modified_));
                if (resp > 8 && resp < 12.98) {
                    this.sendDataTextMessageToActivity(rpmval + getString(R.string._rpm));
                }
                // Bounds are inclusive: 11.0 V and 14.8 V both count as supported.
                suppdiag[0] = resp < 11 || resp > 14.8 ? false : true;
            }
        } catch (Exception e) {

        }

        this.sendProgressIntervalToActivity(1);
        Thread.sleep(testSleep);
        this.sendProgressIntervalToActivity(1);
        return resp;

    }

    /**
     * Checks the MAF for the given phase, 1 for the first check and 2 at raised RPM, and sets
     * suppdiag[1]. It uses the field maf unless it is -1, then the command's static value. MAF_RUN
     * counts calls and is not reset per run: records are stored on a test 2 call or on the second
     * call overall. Expected flow shown to the client is (litres / 28.317) * (rpm / 2) * 0.85,
     * with rpm / 2 in whole numbers. Example: 1.6 l at 800 RPM gives about 19 g/s.
     */
    private double MassAir(int rpm, int test) {
        double resp = -1;

        String testAdditionalInfo = getString(R.string.the_maf_sensor_is_an_electronic_sensor_that_sends_a_signal);

        // Support is assumed until a reading shows otherwise.
        suppdiag[1] = true;

        sendDataTextMessageToActivity(""); //setting up a message so we don;t display any old message
        sendProgressIntervalToActivity(1);
        addJobToQueue(mJobRPM);

        try {
            addJobToQueue(mJobMAF);
            addJobToQueue(mJobMAF);


            //If the MAF value is not equal to -1 then set resp to it
            if ((int) maf != -1){
                resp = maf;
            } else {
                //Otherwise get the value from command
                resp = MassAirFlowObdCommand.maf;

                if (resp == -1){
                    //If it's still -1 then run MAF again to make sure
                    addJobToQueue(mJobMAF);
                    resp = MassAirFlowObdCommand.maf;
                }
            }

            int disresp = (int) resp;

            //do we support MAF
            if (resp == -1){
                suppdiag[1] = false;
                sendTestStatusMessageToActivity(3);
                MAF_ERROR_VALUE_IDLE = "N/A";
                MAF_ERROR_IDLE = getString(R.string.maf_not_supported);
                MAF_error_idle = 3;
                MAF_ERROR_VALUE_RPM = "N/A";
                MAF_ERROR_RPM = getString(R.string.maf_not_supported);
                MAF_error_rpm = 3;
                testAdditionalInfo = getString(R.string.does_not_support_maf_addditional_info);
            }

            //is RPM low enough MAF hasn't been run
            if ( rpm < 100  && test == 1) {

                // Engine off: 0.1 to under 225 g/s passes, exactly 255 passes, above 255 fails, 0
                // means unsupported. 225 to 254 keeps the pass set here.
                MAF_ERROR_VALUE_IDLE = getString(R.string.passed);
                MAF_ERROR_IDLE = getString(R.string.maf_no_errors);
                MAF_error_idle = 1;
                testAdditionalInfo = getString(R.string.maf_additional_info_generic);

                //Is it in the normal range for a car with the engine off
                if (resp >= 0.1 && (int) resp<225){

                    sendDataTextMessageToActivity(getString(R.string.maf_value) + disresp);

                    sendTestStatusMessageToActivity(1);

                    MAF_ERROR_VALUE_IDLE = getString(R.string.passed_open_bracket) + disresp + " G/s]";
                    MAF_ERROR_IDLE = getString(R.string.maf_values_looked_ok_during_the_test);
                    MAF_error_idle = 1;
                    testAdditionalInfo = getString(R.string.the_standing_value_for_the_maf_sensor_seems_sensible_);

                } else if ((int) resp>=255){
                    if ((int) resp==255){
                        sendDataTextMessageToActivity(getString(R.string.maf_value_space) + disresp);

                        sendTestStatusMessageToActivity(1);

                        MAF_ERROR_VALUE_IDLE = "Passed [" + disresp + " G/s]";
                        MAF_ERROR_IDLE = getString(R.string.maf_values_looked_ok_during_the_test);
                        MAF_error_idle = 1;
                        testAdditionalInfo = getString(R.string.the_standing_value_for_the_maf_sensor_seems_sensible_);
                    } else {
                        //confirmation of fault
                        sendDataTextMessageToActivity(getString(R.string.high_maf_) + disresp);
                        sendTestStatusMessageToActivity(2);
                        MAF_ERROR_VALUE_IDLE = disresp + " G/s";
                        MAF_ERROR_IDLE = getString(R.string.maf_was_to_high_during_test);
                        MAF_error_idle = 2;
                        testAdditionalInfo = getString(R.string.the_mass_air_flow_when_the_engine_is_not_running_);
                    }
                } else if (resp == 0){
                    //we don't support MAF
                    suppdiag[1] = false;
                    sendTestStatusMessageToActivity(3);
                    MAF_ERROR_VALUE_IDLE = "N/A";
                    MAF_ERROR_IDLE = getString(R.string.maf_not_supported);
                    MAF_error_idle = 3;
                    MAF_ERROR_VALUE_RPM = "N/A";
                    MAF_ERROR_RPM = getString(R.string.maf_not_supported);
                    MAF_error_rpm = 3;
                    testAdditionalInfo = getString(R.string.does_not_support_maf_addditional_info);

                }

            } else if (test == 1 && rpm > 500 && resp > 0){
                //check running with Eng calculations

                MAF_ERROR_VALUE_RPM = getString(R.string.passed);
                MAF_ERROR_RPM = getString(R.string.maf_values_looked_ok_during_the_test);
                MAF_error_rpm = 1;
                testAdditionalInfo = getString(R.string.maf_additional_info_generic);
                int calculated_AFM;
                sendTestStatusMessageToActivity(2);
                // With the engine_size of "1600" set in onStartCommand, this branch is taken and
                // shows the expected flow next to the ECU value.
                if ((int) resp > 0 && (engine_size.length() <= 2 || Integer.parseInt(engine_size) > 400)){
                    double eng_size;
                    double VE = 0.85;
                    if ( engine_size.isEmpty() || engine_size.length() <= 2) {
                        eng_size = 1.6;
                    } else {
                        eng_size = Double.parseDouble(engine_size)/1000;
                    }
                    calculated_AFM = (int) ((eng_size/28.317)*(rpm/2)*VE);

                    sendDataTextMessageToActivity("MAF AFM: " + calculated_AFM + "G/s, ECU AFM: " + disresp + " G/s");
                    sendTestStatusMessageToActivity(1);

                }else if (rpm < 1500 && (int) resp > 150){
                    sendDataTextMessageToActivity(getString(R.string.maf_failed) + disresp);
                    MAF_ERROR_VALUE_RPM = disresp + " G/s";
                    MAF_ERROR_RPM = getString(R.string.maf_was_to_high_during_test);
                    MAF_error_rpm = 2;
                    testAdditionalInfo = getString(R.string.maf_lower);
                    sendTestStatusMessageToActivity(2);

                }

                // Below 6 g/s between 300 and 900 RPM fails the idle record.
                if ( (int) resp < 6 && rpm > 300 && rpm < 900){

                    sendDataTextMessageToActivity(getString(R.string.maf_failed_space) + disresp);
                    MAF_ERROR_VALUE_IDLE = disresp + " G/s";
                    MAF_ERROR_IDLE = getString(R.string.maf_rpm_low);
                    MAF_error_idle = 2;
                    testAdditionalInfo = getString(R.string.maf_rppm_low_additional_info);
                    sendTestStatusMessageToActivity(2);

                }

            }


            // At test 2 and 1000 RPM or more: over 255 fails, 10 to under 255 passes, and between
            // 1 and 10 fails. For example, 25 g/s at 2000 RPM passes.
            if (test == 2 && rpm >= 1000){
                int calculated_AFM;
                if ((int) resp > 0){
                    double eng_size;
                    double VE = 0.85;
                    if ( engine_size.isEmpty() || engine_size.length() <= 2) {
                        eng_size = 1.6;
                    } else {
                        eng_size = Double.parseDouble(engine_size)/1000;
                    }
                    calculated_AFM = (int) ((eng_size/28.317)*(rpm/2)*VE);

                    sendDataTextMessageToActivity("MAF AFM: " + calculated_AFM + "G/s, ECU AFM: " + disresp + " G/s");
                    sendTestStatusMessageToActivity(1);

                }
                if ((int) resp != 255 && resp > 255){
                    sendDataTextMessageToActivity(getString(R.string.high_maf_) + disresp);
                    sendTestStatusMessageToActivity(2);
                    MAF_ERROR_VALUE_RPM = disresp + " G/s";
                    MAF_ERROR_RPM = getString(R.string.maf_was_to_high_during_test);
                    MAF_error_rpm = 2;
                    testAdditionalInfo = getString(R.string.the_mass_air_flow_when_the_engine_is_not_running_);
                } else {
                    if (resp >= 10 && resp < 255){
                        sendDataTextMessageToActivity(getString(R.string.maf_value_space) + disresp);
                        sendTestStatusMessageToActivity(1);
                        MAF_ERROR_VALUE_RPM = "Passed [" + disresp + " G/s]";
                        MAF_ERROR_RPM = "The MAF looked good during testing, the values returned look sensible.";
                        MAF_error_rpm = 1;
                        testAdditionalInfo = getString(R.string.the_standing_value_for_the_maf_sensor_seems_sensible_);
                    } else if ( resp < 10 && resp > 1){
                        sendDataTextMessageToActivity(getString(R.string.maf_value_space) + disresp);
                        sendTestStatusMessageToActivity(2);
                        MAF_ERROR_VALUE_RPM = "Failed [" + disresp + " G/s]";
                        MAF_ERROR_RPM = "The Mass Air Flow sensor reported a low figure when the engine was at a higher RPM.";
                        MAF_error_rpm = 2;
                        testAdditionalInfo = "When the Mass Air Flow sensor reports a low figure during a high RPM test, this could indicate either that the Mass Air Flow sensor is fault or that a leak has occured in the induction system of the vehicle.";
                    }
                }


            }

            //only if there is no value has been found for MAF at idle and high RPM have we done the test has this happened
            if (resp <= 0 && rpm > 800 && test == 2){
                suppdiag[1] = false;
                sendTestStatusMessageToActivity(3);
                MAF_ERROR_VALUE_IDLE = "N/A";
                MAF_ERROR_IDLE = getString(R.string.maf_not_supported);
                MAF_error_idle = 3;
                MAF_ERROR_VALUE_RPM = "N/A";
                MAF_ERROR_RPM = getString(R.string.maf_not_supported);
                MAF_error_rpm = 3;
                testAdditionalInfo = getString(R.string.does_not_support_maf_addditional_info);

            }

            // An idle verdict of 3 next to a high-RPM result of 1 or 2 is stored as a
            // not-completed placeholder. A test 2 call stores both records again each time it
            // runs.
            if (MAF_RUN == 2 || test == 2){
                storeTestResult(getString(R.string.maf_high_rpm), MAF_ERROR_VALUE_RPM, MAF_ERROR_RPM, MAF_error_rpm, testAdditionalInfo);
                if (MAF_ERROR_VALUE_IDLE != null && !MAF_ERROR_VALUE_IDLE.isEmpty()){
                    if (MAF_error_rpm <= 2 && MAF_error_idle == 3){
                        storeTestResult(getString(R.string.maf_idle), "IDLE MAF Test not completed", "IDLE MAF Test not completed", 3, "The MAF test at Idle was not run as the we were not able to confirm the lower value, this does not indictae a fault as the MAF has been completed and the result has been report." );
                    } else {
                        storeTestResult(getString(R.string.maf_idle), MAF_ERROR_VALUE_IDLE, MAF_ERROR_IDLE, MAF_error_idle, testAdditionalInfo);
                    }
                } else {
                    storeTestResult(getString(R.string.maf_idle), "IDLE MAF Test not run", "IDLE MAF Test not run", 3, "The MAF test at Idle was not run as the we were not able to confirm the lower value, this does not indictae a fault as the MAF has been completed and the result has been report." );
                }
            }

            //Sleep for 1.6 secs
            Thread.sleep(testSleep);
            sendProgressIntervalToActivity(1);

        } catch (Exception es){
            es.printStackTrace();
        }

        //Store MAF Values
        if (resp > 1){

            double eng_size;
            double VE = 0.85;

            if ( engine_size.isEmpty() || engine_size.length() <= 2) {
                eng_size = 1.6;
            } else {
                eng_size = Double.parseDouble(engine_size)/1000;
            }

            int calculated_AFM = (int) ((eng_size/28.317)*(rpm/2)*VE);

            sendDataTextMessageToActivity("MAF AFM: " + calculated_AFM + "G/s, ECU AFM: " + (int)resp + " G/s");

        } else {
            Constants.mafvalues =  Constants.mafvalues +" [Test: " + test + "], [RPM: " + rpm +"], IGN OFF ECU AFM: " + (int)resp +" G/s, ";
        }

        MAF_RUN++;
        return resp;


    }

    /**
     * Reads the MAP twice and judges it by whether the engine is off (below 100 RPM) or running
     * (above 100). Engine off: 110 kPa or more fails, 0 or less is unsupported, anything between
     * passes. Running: 255 or more fails, above 0 and below 35 fails as low, 0 or less is
     * unsupported, and 35 up to 255 stores nothing. Exactly 100 RPM stores nothing. The result
     * code is sent as both status and progress step.
     */
    private float MAP() throws InterruptedException {
        float resp = -1;

        String testName = getString(R.string.map_test);
        String testAdditionalInfo = getString(R.string.map_additional_generic);
        int testResp = 3;
        sendProgressIntervalToActivity(1);

        try {
            addJobToQueue(mJobMap);
            addJobToQueue(mJobMap);


            //If the map value is not equal to -1 then set resp to it
            if (map != -1.0F){
                resp = map;
            } else {
                //Otherwise get the value from command
                resp = MapSensorObdCommand.map;

                if (resp == -1.0F){
                    //If it's still -1 then run MAP again to make sure
                    addJobToQueue(mJobMap);
                    resp = MapSensorObdCommand.map;
                }
            }

            if (resp != -1.0F){
                testResp = 3;
            }

            if (rpmval < 100){ //testing for Idle

                if (resp >= 110.0F ){ //Is MAP >= 110? then store a High MAP idle test result
                    sendDataTextMessageToActivity(getString(R.string.high_map_value) + (int)resp);

                    storeTestResult(testName, Math.round(resp) +" kPa", getString(R.string.map_too_high), 2, getString(R.string.map_too_high_additional));
                    sendTestStatusMessageToActivity(2);
                    testResp = 2;


                } else if ( resp == 0.0F ) { //Is resp equal to zero? then store that this identifies the sensor isn't supported on this vehicle
                    sendDataTextMessageToActivity(getString(R.string.map_test_not_supported) + (int)resp);
                    storeTestResult(testName, Math.round(resp) +" kPa", getString(R.string.map_sensor_not_supported), 3, getString(R.string.the_map_sensor_tests_are_not_supported_on_this_vehicle_));
                    sendTestStatusMessageToActivity(3);
                    testResp = 3;

                } else if (resp < 0.0F){ //Is resp less than zero? then store that this also identifies the sensor isn't supported on this vehicle
                    sendDataTextMessageToActivity(getString(R.string.map_sensor_not_supported) + (int)resp);

                    storeTestResult(testName, getString(R.string.map_test_not_supported) ,getString(R.string.map_sensor_not_supported) , 3, getString(R.string.the_map_sensor_tests_are_not_supported_on_this_vehicle_));
                    sendTestStatusMessageToActivity(3);
                    testResp = 3;

                } //only valid reading if it is greater than 0 but below 110

                else {
                    sendDataTextMessageToActivity(getString(R.string.map_sensor_looked_ok) + (int)resp);

                    storeTestResult(testName, getString(R.string.passed_open_bracket) + Math.round(resp) +" kPa]", getString(R.string.map_sensor_looked_ok), 1, getString(R.string.the_manifold_absolute_pressure_sensor_data_seemed_correct_at_the_time_of_testing_));
                    sendTestStatusMessageToActivity(1);
                    testResp = 1;
                }
            } else if (rpmval > 100) { //testing for RUN

                //Is MAP >= 255? then report the fault or is the MAP < 35 (then report the fault as well
                if (resp >= 255.0F) {
                    sendDataTextMessageToActivity(getString(R.string.high_map_value) + (int) resp);
                    storeTestResult(testName, Math.round(resp) + " kPa", getString(R.string.map_too_high), 2, getString(R.string.map_too_high_additional));

                    sendTestStatusMessageToActivity(2);
                    testResp = 2;
                } else if (resp > 0.0F && resp < 35.0F) {
                    sendDataTextMessageToActivity(getString(R.string.low_map_value) + (int)resp);
                    storeTestResult(testName, Math.round(resp) + " kPa", getString(R.string.map_too_low), 2, getString(R.string.map_too_low_additional));
                    sendTestStatusMessageToActivity(2);
                    testResp = 2;

                } else if ( resp <= 0.0F ) {
                    sendDataTextMessageToActivity(getString(R.string.map_test_not_supported) + (int)resp);
                    storeTestResult(testName, Math.round(resp) +" kPa", getString(R.string.map_sensor_not_supported), 3, getString(R.string.the_map_sensor_tests_are_not_supported_on_this_vehicle_));
                    sendTestStatusMessageToActivity(3);
                    testResp = 3;

                }

            }
        } catch (Exception es){
            es.printStackTrace();
        }

        // The raw reading is appended to Constants.mapvalues for the report, including -1.
        Constants.mapvalues =  Constants.mapvalues + resp;

        sendTestStatusMessageToActivity(testResp);
        sendProgressIntervalToActivity(testResp);

        Thread.sleep(testSleep);

        return resp;
    }

    /**
     * Reads the fuel system status as an integer string. Only values above 22, and 4, 8 or 16, are
     * reported, and all of them are sent as a failure with status 2. A value above 22 that matches
     * none of the listed codes is stored with an empty description and a result of 0.
     */
    private String statusCheck(){

        String resp = "";
        int fuelStatVal;
        String testName = "System Status Check";
        String testResultString="";
        int testResp=0;

        try {
            addJobToQueue(mJobFuelStatus);
            // Read from the command's static _status after the job. A non-numeric value throws and
            // is caught, and the raw string is still returned for the report.
            resp = FuelStatusObdCommand._status;

            if (!resp.isEmpty()) {

                fuelStatVal = Integer.parseInt(resp);


                if(fuelStatVal>22 || fuelStatVal==4 || fuelStatVal==8 || fuelStatVal==16) {

                    // Each code is matched in two forms, for example 8 and 80 for open loop due to
                    // failure.
                    if (fuelStatVal == 40 || fuelStatVal == 4) {
                        testResultString="Open loop due to engine load OR fuel cut due to deceleration";
                        testResp=3;
                    }
                    if (fuelStatVal == 80 || fuelStatVal == 8) {
                        testResultString="Open loop due to system failure";
                        testResp=2;
                    }
                    if (fuelStatVal == 160 || fuelStatVal == 16) {
                        testResultString="Closed loop, using at least one oxygen sensor but there is a fault in the feedback system";
                        testResp=2;
                    }

                    sendDataTextMessageToActivity("System Status Failure "+resp);
                    storeTestResult(testName, resp, testResultString, testResp, "The system monitoring shows if the engine when running is going into a closed loop monitoring state. This gives an indication if the engine ECU trusts the data from its sensors. /n/nThe primary sensor used in system monitoring is the O2 sensor, which trims fuel depending on the levels of residual oxygen in the exhaust./n/nFailures in system monitorin will result in increased emssions and fuel consumption, leading to long term damage." );
                    sendTestStatusMessageToActivity(2);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return resp;
    }

    /**
     * Reads the ambient air temperature in whole degrees, retrying twice while the command reports
     * -40; the second retry waits 20 ms first. It then shows the value, reports a pass and waits
     * testSleep, so each call takes at least 1.6 s. It returns -40 when all three reads fail.
     */
    private float AirTemp() throws InterruptedException {

        sendProgressIntervalToActivity(1);

        sendDataTextMessageToActivity ("");

        addJobToQueue(mJobAirTemp);
        int resp = AmbientAirTemperatureObdCommand.ambAirTemp;

        if (resp == -40){
            addJobToQueue(mJobAirTemp);
            resp = AmbientAirTemperatureObdCommand.ambAirTemp;
        }

        if (resp == -40){
            Thread.sleep(20);
            addJobToQueue(mJobAirTemp);
            resp = AmbientAirTemperatureObdCommand.ambAirTemp;
        }

        sendDataTextMessageToActivity(resp+" C");
        sendTestStatusMessageToActivity(1);

        Thread.sleep(testSleep);

        sendProgressIntervalToActivity(1);

        return resp;
    }

    /**
     * Same pattern for the coolant, with a 50 ms pause before the last retry. It returns whole
     * degrees, unlike the engTemp field, which holds the value times 100.
     */
    private int EngTemp() throws InterruptedException {

        sendDataTextMessageToActivity ("");

        sendProgressIntervalToActivity(1);

        addJobToQueue(mJobEngCoolant);
        int resp = EngineCoolantTemperatureObdCommand.EngCoolVal;

        if (resp == -40){
            addJobToQueue(mJobEngCoolant);
            resp = EngineCoolantTemperatureObdCommand.EngCoolVal;

        }

        if (resp == -40){
            Thread.sleep(50);
            addJobToQueue(mJobEngCoolant);
            resp = EngineCoolantTemperatureObdCommand.EngCoolVal;
        }

        sendTestStatusMessageToActivity(1);

        sendDataTextMessageToActivity(resp+" C");

        Thread.sleep(testSleep);

        sendProgressIntervalToActivity(1);

        return resp;
    }

    /**
     * -1 and 0 both pass as none cleared. 1 or more gives result 3, with the whole number shown as
     * hours ago. Values between 0 and 1 store nothing.
     */
    private float TimeSince() throws InterruptedException {
        float resp = -1;
        String testAdditionalInfo = getString(R.string.timesince_additional_info);

        sendProgressIntervalToActivity(1);

        sendDataTextMessageToActivity ("");

        try {
            addJobToQueue(mJobTimeSince);

            resp = TimeSinceClearedObdCommand.TimeSince;

            if (resp == -1) {
                sendTestStatusMessageToActivity(1);
                sendDataTextMessageToActivity(getString(R.string.none_recorded));
                storeTestResult(getString(R.string.cleared_codes_time), getString(R.string.none), getString(R.string.none_reported_cleared), 1, testAdditionalInfo);
            } else if (resp == 0) {
                sendTestStatusMessageToActivity(1);
                sendDataTextMessageToActivity(getString(R.string.none_reported_cleared));
                storeTestResult(getString(R.string.cleared_codes_time), getString(R.string.none), getString(R.string.none_reported_cleared), 1, testAdditionalInfo);
            } else if (resp >= 1) {
                sendTextMessageToActivity(getString(R.string.none_reported_cleared));
                sendTestStatusMessageToActivity(1);
                if (resp > 0) {
                    sendTestStatusMessageToActivity(3);

                    int lresp = (int) resp;

                    sendDataTextMessageToActivity(getString(R.string.fault_codes_were_cleared) + Double.toString(resp) + getString(R.string.space_hours_ago));
                    storeTestResult(getString(R.string.cleared_codes_time), Integer.toString(lresp) + getString(R.string.space_hours_ago), getString(R.string.fault_codes_cleared_space) + Integer.toString(lresp) + getString(R.string.cleared_codes_time), 3, testAdditionalInfo);
                } else {
                    sendTestStatusMessageToActivity(1);
                    sendDataTextMessageToActivity(getString(R.string.none_reported_cleared));
                    storeTestResult(getString(R.string.cleared_codes_time), getString(R.string.none), getString(R.string.none_reported_cleared), 1, testAdditionalInfo);
                }
            }
        } catch (Exception e){
        }
        Thread.sleep(testSleep);
        sendProgressIntervalToActivity(1);

        return resp;
    }

    /**
     * Distance since codes were cleared
     */
    private float DistSince() throws InterruptedException {
        // Reads the distance since codes were cleared. -1 and 0 pass as none recorded; 1 or more
        // is converted and stored with result 3.
        sendDataTextMessageToActivity("");
        sendProgressIntervalToActivity(1);

        float resp = 0;
        String testAdditionalInfo = getString(R.string.dist_since_additional_generic);
        addJobToQueue(mJobDistSince);
        resp = DistSinceClearedObdCommand.DistSince;
        if (resp == -1) {
            sendDataTextMessageToActivity(getString(R.string.none_reported));
            sendTestStatusMessageToActivity(1);
            storeTestResult(getString(R.string.dist_codes_time), getString(R.string.none), getString(R.string.none_reported_cleared), 1, testAdditionalInfo);
        } else if (resp == 0) {
            sendDataTextMessageToActivity(getString(R.string.none_reported));
            sendTestStatusMessageToActivity(1);
            storeTestResult(getString(R.string.dist_codes_time), getString(R.string.none), getString(R.string.none_reported_cleared), 1, testAdditionalInfo);
        } else if (resp >= 1) {
            sendTextMessageToActivity(getString(R.string.dist_since_cleared));

            // Scaled by 0.631 and truncated for the miles text; for example, 100 gives 63.
            double inter = resp * 0.631;
            if (inter > 0) {
                int lresp = (int) inter;
                sendTestStatusMessageToActivity(3);
                sendDataTextMessageToActivity(getString(R.string.fault_codes_were_cleared_space) + Integer.toString(lresp) + getString(R.string.space_miles_ago));
                storeTestResult(getString(R.string.dist_codes_time), lresp + getString(R.string.space_miles_ago), getString(R.string.fault_codes_were_cleared_space) + lresp + getString(R.string.space_miles_ago), 3, testAdditionalInfo);
            } else {
                sendDataTextMessageToActivity(getString(R.string.none_recorded));
                sendTestStatusMessageToActivity(1);
                storeTestResult(getString(R.string.dist_codes_time), getString(R.string.none), getString(R.string.none_reported_cleared), 1, testAdditionalInfo);
            }
        }
        Thread.sleep(testSleep);
        sendProgressIntervalToActivity(1);
        return resp;
    }

    /**
     * Check fuel type
     */
    private String FuelType() throws InterruptedException {
        // Falls back to the history record's fuel, with status 2, when the car answers NODATA. A
        // null name is shown as is.
        sendDataTextMessageToActivity("");

        sendProgressIntervalToActivity(1);
        String resp;
        addJobToQueue(mJobFuelType);
        resp = FindFuelTypeObdCommand.getFuelTypeName();
        if (resp != null && resp.equals("NODATA")) {
            sendTestStatusMessageToActivity(2);
            sendTextMessageToActivity("Fuel type reporting not support, using DVLA data " + fuel);
            resp = fuel;
        } else {
            sendTestStatusMessageToActivity(1);
            sendTextMessageToActivity("Fuel type " + resp);
        }

        Thread.sleep(testSleep);
        sendProgressIntervalToActivity(1);
        return resp;
    }

    /**
     * MIL Check
     */
    private int milCheck(boolean checkMil) throws InterruptedException {
        // Clears the shared fault list, reads the code count and compares the command's status
        // text with the mil_is_on_ string resource. The result is stored only when checkMil is
        // true. Returns DtcNumberObdCommand.codeNumG.
        sendDataTextMessageToActivity("");
        sendProgressIntervalToActivity(1);

        DTCFaultCodeList.getInstance().reset();
        addJobToQueue(mJobDTCNum);
        String milStat = DtcNumberObdCommand.res;

        if (milStat.contentEquals(getString(R.string.mil_is_on_))) {
            sendTestStatusMessageToActivity(2);
            sendTextMessageToActivity(getString(R.string.the_mil_light_is_on));
            Thread.sleep(testSleep);
            if (checkMil) {
                storeTestResult(getString(R.string.mil_light), DtcNumberObdCommand.codeNumG + " ", getString(R.string.fault_codes_have_been_stored_), 2, getString(R.string.when_the_mil_light_is_on_the_vehicle_has_stored_fault_codes));
            }
        } else {
            sendTestStatusMessageToActivity(1);
            sendTextMessageToActivity(getString(R.string.the_mil_light_is_off));
            Thread.sleep(testSleep);
            if (checkMil) {
                storeTestResult(getString(R.string.mil_light), getString(R.string.none), getString(R.string.no_fault_codes_have_been_detected), 1, getString(R.string.no_fault_codes_were_stored_on_the_vehicle));
            }
        }

        sendProgressIntervalToActivity(1);
        return DtcNumberObdCommand.codeNumG;
    }

    /**
     * Reads the MIL state and the current and pending codes. Each code goes to DTCFaultCodeList,
     * to the description arrays and to eachDiagTestResult with result 3. It also builds
     * ACTUAL_CODES and PENDING_CODES. Two MIL status texts report a fault; anything else counts as
     * off.
     */
    private int dtcCheck(boolean record) throws InterruptedException {
        sendDataTextMessageToActivity("");

        sendProgressIntervalToActivity(1);


        DTCFaultCodeList.getInstance().reset();
        addJobToQueue(mJobDTCNum);

        String milStat = DtcNumberObdCommand.res;
        if (milStat.contentEquals(getString(R.string.mil_is_on_))) {
            sendTestStatusMessageToActivity(2);
            sendTextMessageToActivity(getString(R.string.the_mil_light_is_on));
            if (record) {
                storeTestResult(getString(R.string.mil_light), DtcNumberObdCommand.codeNumG + "", getString(R.string.the_mil_light_is_on_fault_codes_are_stored_), 2, getString(R.string.when_the_mil_light_is_on_the_vehicle_has_stored_fault_codes));
            }
        } else if (milStat.contentEquals(getString(R.string.mil_maybe_off))) {
            sendTestStatusMessageToActivity(2);
            sendTextMessageToActivity(getString(R.string.the_mil_light_is_on));
            if (record) {
                storeTestResult(getString(R.string.mil_light), DtcNumberObdCommand.codeNumG + "", getString(R.string.the_mil_light_may_not_be_on_but_fault_codes_are_stored_), 2, getString(R.string.the_mil_light_is_not_always_set_when_a_fault_is_detected_or_if_the_fault_is_temporary_these_codes_can_be_still_be_read_and_are_in_the_list_below));
            }
        } else {
            sendTestStatusMessageToActivity(1);
            sendTextMessageToActivity(getString(R.string.the_mil_light_is_off));
            if (record) {
                storeTestResult(getString(R.string.mil_light), "0", getString(R.string.the_mil_light_is_not_set), 1, getString(R.string.no_fault_codes_were_stored_on_the_vehicle));
            }
        }
        int status = 0;
        // A count of 0 still takes this branch, so the code lists are read and status is 1
        // whenever the count is not negative.
        if (DtcNumberObdCommand.codeNumG >= 0) {
            status = 1;

            ArrayList<DTCList_DataType_STD> dtcLists = null;
            TroubleCodesObdCommand troubleCodesCommand = new TroubleCodesObdCommand(DtcNumberObdCommand.codeNumG);
            try {
                dtcLists = troubleCodesCommand.dump();
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            DTCList_DataType_STD currList = null;

            if (dtcLists != null) {
                currList = dtcLists.get(0);
            }

            // List 0 holds the current codes and list 1 the pending ones.
            DTCList_DataType_STD pendList = dtcLists.get(1);
            int cl = currList.getDtcList().size();
            int pl = pendList.getDtcList().size();

            String piddata = "";
            String penddata = "";
            ACTUAL_CODES = "";
            PENDING_CODES = "";

            // The description arrays have 60 slots, so this loop relies on at most 60 codes per
            // list.
            for (int i = 0; i < cl; i++) {
                piddata += currList.getDtcList().get(i).getID();
                DTC_FULL_DESC[i] = currList.getDtcList().get(i).getDescription() + "," + currList.getDtcList().get(i).getHelp();
                DTCFaultCodeList.getInstance().add(currList.getDtcList().get(i).getID() + " - " + currList.getDtcList().get(i).getDescription().replace(currList.getDtcList().get(i).getID() + ",", ""), currList.getDtcList().get(i).getHelp());
                storeTestResult("DTC: " + currList.getDtcList().get(i).getID(), currList.getDtcList().get(i).getID(), currList.getDtcList().get(i).getDescription(), 3, currList.getDtcList().get(i).getHelp());

                if (i < cl - 1) {
                    piddata += ";";
                }
            }
            for (int t = 0; t < pl; t++) {
                if (pendList.getDtcList().get(t).getID() != null) {
                    penddata += pendList.getDtcList().get(t).getID();
                }
                PEN_FULL_DESC[t] = pendList.getDtcList().get(t).getDescription() + "," + pendList.getDtcList().get(t).getHelp();
                DTCFaultCodeList.getInstance().add(pendList.getDtcList().get(t).getID() + " - " + pendList.getDtcList().get(t).getDescription().replace(pendList.getDtcList().get(t).getID() + ",", ""), pendList.getDtcList().get(t).getHelp());
                storeTestResult("PTC: " + pendList.getDtcList().get(t).getID(), pendList.getDtcList().get(t).getID(), pendList.getDtcList().get(t).getDescription(), 3, pendList.getDtcList().get(t).getHelp());
                if (t < pl - 1) {
                    penddata += ";";
                }
            }
            // Example: current codes P0101 and P0300 with pending P0420 give ACTUAL_CODES
            // "P0101;P0300;P0420" and PENDING_CODES "P0420".
            if (piddata.length() > 0) {
                ACTUAL_CODES = piddata;
            }
            if (penddata.length() > 0) {
                if (piddata.length() > 0) {
                    ACTUAL_CODES += ";";
                }
                PENDING_CODES += penddata;
            }
            ACTUAL_CODES += PENDING_CODES;
            if (ACTUAL_CODES.length() > 1) {
                sendTestStatusMessageToActivity(2);
                sendDataTextMessageToActivity(DtcNumberObdCommand.codeNumG + getString(R.string._dtc_s_found));
            } else {
                sendTestStatusMessageToActivity(1);
                sendDataTextMessageToActivity(getString(R.string.no_error_codes_stored));
            }

            Thread.sleep(testSleep);
        } else {
            sendTestStatusMessageToActivity(1);
            sendDataTextMessageToActivity(getString(R.string.no_error_codes_stored));
            Thread.sleep(testSleep);
        }

        sendProgressIntervalToActivity(1);
        return status;
    }

    /**
     * Establishes Bluetooth Connection Paired to Device
     */
    private boolean connectBT(Context context) {
        // Makes up to two connection attempts, 2 s apart, and clears Constants.BTPair after each
        // failed one. If the sleep is interrupted, one more attempt is made after a further 2 s.
        boolean stat = false;
        for (int tBT = 0; tBT < 2; tBT++) {
            try {
                stat = connectToDevice(context);
                if (stat) {
                    return stat;
                }
                Constants.BTPair = false;
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                try {
                    Thread.sleep(2000);
                    stat = connectToDevice(context);
                } catch (InterruptedException e1) {
                    sendTextMessageToActivity(context.getString(R.string.the_bluetooth_failed_to_connect_twice_));
                    e1.printStackTrace();
                }
                e.printStackTrace();
            }
        }
        return stat;
    }

    /**
     * Initialize the connection between Android device and OBD-II
     *
     * @return status whether or not connection was established
     */
    private boolean initOBDProtocol() {
        // Connects Bluetooth if needed, retrying with popups that block until acknowledged. It
        // exits the process if the dongle still cannot be reached. Once per process it downloads
        // the dongle firmware. It then switches the box and scans for a protocol the car answers
        // on. The returned status reflects the Bluetooth connection and the scan.
        boolean status = true;

        if (btSocket == null) {
            status = connectBT(mContext);
        } else if (!btSocket.isConnected()) {
            status = connectBT(mContext);
        }

        if (!status) {
            int msgTry = 0;
            for (int tBT = 0; tBT < 4; tBT++) {
                if (Constants.dev) {
                    System.out.println(R.string.please_pair_bt);
                }
                mOkResponse = false;
                // Only the first retry shows the unplug popup, because msgTry is incremented only
                // inside this block.
                if (msgTry == 0 || msgTry == 3) {
                    sendAlertPopupMessageToActivity(getString(R.string.please_unplug_autolog_dongle_and_reconnect_again));
                    for (; ; ) {
                        if (mOkResponse) {
                            break;
                        }
                    }
                    msgTry += 1;
                    if (msgTry == 3) {
                        mOkResponse = false;
                        sendAlertPopupMessageToActivity(getString(R.string.still_having_problems));
                        for (; ; ) {
                            if (mOkResponse) {
                                break;
                            }
                        }

                    }
                }

                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                status = connectBT(mContext);
                if (status) {
                    break;
                }
            }
            if (!status) {
                mOkResponse = false;
                sendAlertPopupMessageToActivity(getString(R.string.could_not_find_autolog_after_retry));
                for (; ; ) {
                    if (mOkResponse) {
                        break;
                    }
                }
                status = connectBT(mContext);
                if (!status) {
                    mOkResponse = false;
                    sendAlertPopupMessageToActivity(getString(R.string.sorry_no_dongle));
                    for (; ; ) {
                        if (mOkResponse) {
                            break;
                        }
                    }

                    // Ends the whole process once the user acknowledges the final popup.
                    System.exit(0);
                }
            }
        }

        try {
            if (_firsttime) {
                Device.chooseLower(mContext);
                // OBD.txt on external storage holds the device serial written after the first full
                // download. When it exists, only a partial download runs.
                File OBD = new File(Environment.getExternalStorageDirectory(), "OBD.txt");

                int downall;
                if (!OBD.exists()) {
                    Thread.sleep(500);
                    downall = Device.downloadiOBDSoftware();
                    String deviceID = Device.readHandWareSerial();
                    Constants.DEVICE_SERIAL_NUM = deviceID;
                    FileWriter writer = new FileWriter(OBD);
                    writer.append(deviceID);
                    writer.close();
                    if (Constants.dev) {
                        System.out.println(getString(R.string.low_download));
                    }
                    sendTextMessageToActivity(getString(R.string.software_downloading_));
                } else {
                    Thread.sleep(500);
                    String deviceID = Device.readHandWareSerial();
                    Constants.DEVICE_SERIAL_NUM = deviceID;
                    downall = Device.downloadOBDIIPartSoftware();
                    if (Constants.dev) {
                        System.out.println("Lower Downloading...");
                    }
                    sendTextMessageToActivity(getString(R.string.software_downloading_));
                }
                // A failed download returns without clearing _firsttime, so the next call tries
                // again.
                if (downall == -1) {
                    if (Constants.dev) {
                        System.out.println(R.string.software_download_failed);
                    }
                    Thread.sleep(500);
                    Device.downloadOBDIIPartSoftware();
                    if (Constants.dev) {
                        System.out.println("Lower Downloading...");
                    }
                    sendTextMessageToActivity(getString(R.string.trying_software_downloading_));
                    return status;
                }
                _firsttime = false;
                Thread.sleep(500);
            }

            // If the box does not switch, the Bluetooth status is returned without an ECU scan.
            if (!CommboxControl.setBoxToMcu()) {
                if (Constants.dev) {
                    System.out.println("Setting up OBD hardware");
                }
                sendTextMessageToActivity(getString(R.string.setting_up_the_obd_dongle_to_accept_tests_));
                return status;
            }

            Thread.sleep(3000);
            if (Constants.dev) {
                System.out.println("Scanning ECU");
            }
            sendTextMessageToActivity(getString(R.string.scanning_ecu_));
            int scanRet = enterSystemScan(mContext);
            if (scanRet > 0) {
                if (Constants.dev) {
                    System.out.println("Enter System Succ ");
                }
                status = true;
                sendTextMessageToActivity(getString(R.string.connected_successfully_));
            } else {
                if (Constants.dev) {
                    System.out.println(R.string.failed_to_connect_);
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return status;
    }

    /**
     * Keeps trying the protocols in turn until one of them answers
     *
     * @param context Context
     * @return the protocol mode that answered
     * @throws InterruptedException
     */
    private int enterSystemScan(Context context) throws InterruptedException {
        // Cycles through the modes of setCurrentProtocol until enterSystemOnce returns 1,
        // resetting the run state first. After mode 9 fails, mode becomes 1 and is then
        // incremented, so later cycles begin at mode 2. The loop ends only by returning a mode, so
        // it keeps scanning until some protocol answers.
        resetVars();
        int scanRet = 0;
        int mode = 1;
        while (mode <= MODE_COUNT) {
            scanRet = enterSystemOnce(context, mode);
            if (scanRet != 1) {
                if (mode >= MODE_COUNT) {
                    mode = 1;
                }
                mode++;
                continue;
            }
            short diagFilter = 232;
            // CAN protocols get the diagnostic filter
            if (Constants.OBDProto <= 4) {
                Commbox.currentProtocol.setDiagFilter(diagFilter);
            }
            return mode;
        }
        mode = scanRet;
        return mode;
    }

    /**
     * Sets the protocol and tries to enter the system once
     * @param context Context
     * @param mode Protocol mode
     * @return result of entering the system
     * @throws InterruptedException
     */
    private int enterSystemOnce(Context context, int mode) throws InterruptedException {
        // Returns 1 when the car answered; enterSystemScan and checkOBDlive treat any other value
        // as a failure.
        setCurrentProtocol(context, mode);
        return Commbox.getCurrentProtocol().enterSystem();
    }

    /**
     * Sets up the protocol that belongs to the given scan mode
     * @param context Context
     * @param mode Protocol mode
     * @throws InterruptedException
     */
    private void setCurrentProtocol(Context context, int mode) throws InterruptedException {
        // Also sets Constants.OBDProto, which later code uses to pick loop lengths and probe
        // arguments. Above 4 shortens several loops, 7 is ISO, and 8 or more is KWP. The protocol
        // constructor numbers are passed through as given.
        DataArray o_rlink = new DataArray("0x01,0x0C");
        switch (mode) {
            case CAN_STD_500K_MODE:
                Commbox.initCurrentProtocol(new CANSTD(17040146));
                sendTextMessageToActivity(getString(R.string.trying_standard) + "CAN 500k");
                Constants.OBDProto = 1;
                break;
            case CAN_EXT_500K_MODE:
                sendTextMessageToActivity(getString(R.string.trying_extended) + "CAN 500k");
                Commbox.initCurrentProtocol(new CANEXT(17040146));
                Constants.OBDProto = 2;
                break;
            case CAN_STD_250K_MODE:
                sendTextMessageToActivity(getString(R.string.trying_standard) + "CAN 250k");
                Commbox.initCurrentProtocol(new CANSTD(17303314));
                Constants.OBDProto = 3;
                break;
            case CAN_EXT_250K_MODE:
                sendTextMessageToActivity(getString(R.string.trying_extended) + "CAN 250k");
                Commbox.initCurrentProtocol(new CANEXT(17303314));
                Constants.OBDProto = 4;
                break;
            case VPW_MODE:
                sendTextMessageToActivity(getString(R.string.trying) + "J1850 VPW");
                Commbox.initCurrentProtocol(new VPW());
                Constants.OBDProto = 5;
                break;
            case PWM_MODE:
                sendTextMessageToActivity(getString(R.string.trying) + "J1850 PWM");
                Commbox.initCurrentProtocol(new PWM());
                Constants.OBDProto = 6;
                break;
            case ISO_MODE:
                sendTextMessageToActivity(getString(R.string.trying) + "ISO 9141-2");
                Commbox.initCurrentProtocol(new ISO());
                CommboxControl.keepCommLink(0x0800, 0x258, o_rlink);
                Constants.OBDProto = 7;
                break;
            case KWP_ADDR_MODE:
                sendTextMessageToActivity(getString(R.string.trying) + "KWP2K Fast Init");
                Commbox.initCurrentProtocol(new KWP(0x600));
                // busy wait of about five seconds before initialising again
                long end = System.nanoTime() + (5000000000L);
                int loop = 1;
                do {
                    for (int counter = 0; counter <loop; counter++) {
                        continue;
                    }
                    loop++;
                } while(System.nanoTime() < end);
                // The fast-init protocol is created twice, with the busy wait between.
                Commbox.initCurrentProtocol(new KWP(0x600));
                CommboxControl.keepCommLink(0xdff, 0x320, o_rlink);
                Constants.OBDProto = 8;
                break;
            case KWP_PULSE_MODE:
                sendTextMessageToActivity(getString(R.string.trying) + "KWP2K Pulse");
                Commbox.initCurrentProtocol(new KWP(0x700));
                CommboxControl.keepCommLink(0xdff, 0x320, o_rlink);
                Constants.OBDProto = 9;
                break;
        }
    }

    /**
     * Sends an 0x82 request over ISO to end the session, waits six seconds and clears the protocol.
     * @throws InterruptedException
     */
    private static void quitOBDSystem() throws InterruptedException {
        Commbox.initCurrentProtocol(new ISO());
        DataArray datas = new DataArray("0x82");
        Frame frame = new Frame();
        Commbox.sendReceive(0x08fd, datas, frame);
        Thread.sleep(1000 * 6);
        Commbox.initCurrentProtocol(null);
    }

    /**
     * Tries only the first bonded device whose name contains BTNAME or BTNAME2, and returns as
     * soon as that attempt ends; other matching devices are not tried. The socket is registered
     * with ManagerBlueTooth before connect, since executeQueue reads through it. A failed connect
     * closes the socket and clears btSocket.
     */
    public static boolean connectToDevice(Context context) throws InterruptedException {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice bluetoothDevice : pairedDevices) {
                String bluetoothName = bluetoothDevice.getName();
                if (bluetoothName.contains(BTNAME)) {
                    try {
                        btSocket = bluetoothDevice.createRfcommSocketToServiceRecord(XT_UUID_SECURE);
                        ManagerBlueTooth.setBTsocket(btSocket);
                    } catch (IOException e) {
                        btSocket = null;
                        Thread.sleep(2000);
                        return false;
                    }
                    try {
                        btSocket.connect();
                        return true;
                    } catch (IOException e) {
                        try {
                            btSocket.close();
                        } catch (IOException e2) {
                            e2.printStackTrace();
                        }
                        btSocket = null;
                        return false;
                    }
                } else if (bluetoothName.contains(BTNAME2)) {
                    try {
                        btSocket = bluetoothDevice.createRfcommSocketToServiceRecord(XT_UUID_SECURE);
                        ManagerBlueTooth.setBTsocket(btSocket);
                        try {
                            btSocket.connect();
                            return true;
                        } catch (IOException e) {
                            try {
                                btSocket.close();
                            } catch (IOException e2) {
                                e2.printStackTrace();
                            }
                            btSocket = null;
                            return false;
                        }
                    } catch (IOException e) {
                        btSocket = null;
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * When codes were found, asks whether to clear them and spins until the popup is answered.
     * waitForResponse is set true first so that an earlier answer cannot end this wait. The count
     * shown is the larger of DTC_NUM_CODES and codeNumG. The report is generated on every path.
     */
    private void RequestClearCodes() {
        waitForResponse = true;
        if ((DTC_NUM_CODES > 0) || (DtcNumberObdCommand.codeNumG > 0)) {
            int totcodes;
            if (DTC_NUM_CODES > DtcNumberObdCommand.codeNumG) {
                totcodes = DTC_NUM_CODES;
            } else {
                totcodes = DtcNumberObdCommand.codeNumG;
            }

            sendAlertPopupMessageToActivityResp(getString(R.string.during_testing_we_found_space)
                    + totcodes + getString(R.string.fault_codes_logged));

            /**** Loops until user input ****/
            while (waitForResponse) {
                //do nothing
            }


            if (mOkResponse) {
                /**** Clear Fault Codes ****/
                codesclear();
                generateHCReport();
            } else {
                generateHCReport();
            }
        } else {
            generateHCReport();
        }
    }


    /**
     * Marks the run finished and adds this run's DTC_NUM_CODES to the static diag_errors, which
     * resetVars sets back to 0 at the start of each run's ECU scan.
     */
    private void generateHCReport() {
        TESTS_COMPLETED = true;
        running = false;
        diag_errors += DTC_NUM_CODES;

        sendTextMessageToActivity(getString(R.string.all_tests_completed));
        // The report is saved only after endTestRoutine or recovery has set DIAG_ROUTINE to 8 with
        // IN_TEST false; otherwise only the completion text is sent.
        if (DIAG_ROUTINE == 8 && !IN_TEST) {
            try {


                JSONObject report = new JSONObject();
                Date date = new Date();
                long test_id = testId();

                String manufacturer = android.os.Build.MANUFACTURER;
                String phoneDetails = "";
                String phoneModel = android.os.Build.MODEL;
                phoneDetails = manufacturer + ", " + phoneModel;
                report.put("version", Constants.VERSION);
                report.put("OBD Serial Num", Constants.DEVICE_SERIAL_NUM);
                report.put("Phone", phoneDetails);
                report.put("id", test_id);
                report.put("date", date);
                report.put(TAG_EMAIL, User.getInstance(mContext).getEmail());
                report.put("regNumber", regCar);
                report.put("make", make);
                report.put("model", model);
                report.put("fuel", fuel);
                report.put("protocol", Constants.OBDProto);
                report.put("faultcodesnum", DtcNumberObdCommand.codeNumG);
                report.put("intialtemp", Constants.initialtempvalues);
                report.put("fueltrimvalues", Constants.fueltrimvalues);
                report.put("searchstring", Constants.PID_SEARCH_STRING);
                report.put("timesincedata", Constants.timesincedata);
                report.put("distancesince", Constants.distancesincedata);
                report.put("fuelstatus", Constants.fuelstatusstring);
                report.put("milpids", Constants.milpids);
                report.put("mafvalues", Constants.mafvalues);
                report.put("mapvalues", Constants.mapvalues);
                report.put("egrvalues", Constants.egrstoredvalus);
                report.put("dtcresp", Constants.respdtc);
                report.put("SYS_ID", 0);
                report.put("diagnostic_tests", eachDiagTestResult);
                // Saved as a JSON string against the registration through GarageManager.
                garage.addDiagnosticCheck(regCar, report.toString());
            } catch (JSONException e) {

                e.printStackTrace();
            }

            // DTC_ERROR tells the client whether any test error or fault code was found.
            if ((diag_errors > 0) || DtcNumberObdCommand.codeNumG > 0) {
                Bundle d = new Bundle();
                Message msgObj = Message.obtain(null, MESSAGE_TYPE_REPORT, d);
                d.putString("message", "report");
                d.putBoolean("DTC_ERROR", true);
                msgObj.setData(d);
                sendObjMessageToActivity(msgObj);

            } else {
                Bundle d = new Bundle();
                Message msgObj = Message.obtain(null, MESSAGE_TYPE_REPORT, d);
                d.putString("message", "report");
                d.putBoolean("DTC_ERROR", false);
                msgObj.setData(d);
                sendObjMessageToActivity(msgObj);
            }
        }
    }

    /**
     * The remainder lies strictly between -89999999 and 89999999. After adding min and taking the
     * absolute value, the id falls between 0 and 99999998. For example, a remainder of -15000000
     * gives 5000000.
     */
    private long testId() {
        long max = 99999999;
        long min = 10000000;
        Random random = new Random();
        return Math.abs(random.nextLong() % (max - min) + min);
    }



    /**
     * The full test script, run on its own thread. addJobToQueue executes jobs on this thread, and
     * every popup wait spins here. Any Throwable ends the run without a report, including the
     * IllegalStateException addJobToQueue throws after onDestroy.
     */
    private class MyOBDTestOperation extends Thread {

        @Override
        public void run() {
            try {

                //start testing
                long start = System.currentTimeMillis();
                sendTestStatusMessageToActivity(0);
                sendTextMessageToActivity(getString(R.string.requesting_obd_data_service));
                Thread.sleep(800);
                // Puts the dongle link into run state before the first reading.
                commslinkOBD(LINK_RUN);

                //Testing to see if PIDs are returning get rpm.
                sendDataTextMessageToActivity("");
                addJobToQueue(mJobRPM);
                // busy-wait for about one second
                long end = System.nanoTime() + 1000000000L;
                int loop = 1;
                do {
                    for (int i = 0; i < loop; i++) ;
                    loop++;
                } while (System.nanoTime() < end);
                // Taken from the command's static _rpm rather than the field.
                rpmval = EngineRPMObdCommand._rpm;
                // On ISO, REDUCE 3 shortens the recovery and temperature loop bounds to a third.
                if (Constants.OBDProto == ISO_MODE) {
                    REDUCE = 3;
                }

                //get vin number

                sendTextMessageToActivity(getString(R.string.checking_vin_number));
                sendTestStatusMessageToActivity(0);
                Thread.sleep(800);
                if (rpmval == -1) {
                    checkOBDlive();
                }
                vinCheck();
                sendProgressIntervalToActivity(1);

                sendDataTextMessageToActivity("");
                fueltype = fuel;
                if (VIN != null && VIN.length() > 5) {
                    sendTextMessageToActivity(getString(R.string.testing_vehicle_space) + regCar + getString(R.string.space_with_vin_space) + VIN);
                } else {
                    sendTextMessageToActivity(getString(R.string.testing_vehicle_space) + regCar + getString(R.string.space_using_space) + fueltype);
                }
                sendTestStatusMessageToActivity(0);
                Thread.sleep(testSleep);
                sendProgressIntervalToActivity(1);

                sendDataTextMessageToActivity("");
                sendTextMessageToActivity(getString(R.string.checking_initial_engine_temperature));
                sendTestStatusMessageToActivity(0);
                //Checking Intial Coolant Temperature reading
                Thread.sleep(testSleep);
                checkOBDlive();
                EngTemp(); //first reading is discarded
                FIRST_COOL_TEMP_READING = EngTemp();
                // Kept for the report as cool[value],air[value].
                Constants.initialtempvalues = "cool[" + FIRST_COOL_TEMP_READING + "],air[";

                //Checking initial Air Temperature reading
                sendProgressIntervalToActivity(1);
                sendDataTextMessageToActivity("");
                sendTextMessageToActivity(getString(R.string.checking_initial_air_temperature));
                sendTestStatusMessageToActivity(0);
                Thread.sleep(testSleep);
                checkOBDlive();
                AirTemp(); //first reading is discarded
                FIRST_AIR_TEMP_READING = AirTemp();

                Constants.initialtempvalues = Constants.initialtempvalues + FIRST_AIR_TEMP_READING + "]";


                //checking for batt support

                sendProgressIntervalToActivity(1);
                sendDataTextMessageToActivity("");
                sendTextMessageToActivity(getString(R.string.checking_if_battery_and_alternator_testing_is_supported));
                sendTestStatusMessageToActivity(0);
                Thread.sleep(testSleep);
                checkOBDlive();
                // BattSupport sets suppdiag[0], which chooses the battery path or the setRPM path
                // below.
                BattSupport();

                //checking for mass air reading.

                sendProgressIntervalToActivity(1);
                sendDataTextMessageToActivity("");
                sendTestStatusMessageToActivity(0);
                Thread.sleep(testSleep);
                /****** Get RPM******/
                addJobToQueue(mJobRPM);
                sendTextMessageToActivity(getString(R.string.checking_for_a_maf_sensor));
                checkOBDlive();
                // The first MAF check uses the RPM just read; at engine-off speeds it judges the
                // standing value.
                MassAir(rpmval, 1);


                sendDataTextMessageToActivity("");
                sendTextMessageToActivity(getString(R.string.checking_for_a_map_sensor));
                sendTestStatusMessageToActivity(0);
                Thread.sleep(testSleep);
                checkOBDlive();
                MAP();


                // MIL check
                sendProgressIntervalToActivity(1);
                sendDataTextMessageToActivity("");
                sendTextMessageToActivity(getString(R.string.mil_status));
                sendTestStatusMessageToActivity(0);
                Thread.sleep(testSleep);
                checkOBDlive();
                milCheck(false);
                //Time since code last cleared

                sendProgressIntervalToActivity(1);
                sendDataTextMessageToActivity("");
                sendTextMessageToActivity(getString(R.string.requesting_to_see_when_fault_codes_were_last_cleared));
                sendTestStatusMessageToActivity(0);
                Thread.sleep(testSleep);
                checkOBDlive();
                TIME_SINCE_CLEARED_CODE = TimeSince();

                //Distance since code last cleared


                sendProgressIntervalToActivity(1);
                sendDataTextMessageToActivity("");
                sendTextMessageToActivity(getString(R.string.requesting_to_see_how_many_miles_since_fault_codes_were_last_cleared));
                sendTestStatusMessageToActivity(0);
                Thread.sleep(testSleep);
                checkOBDlive();
                DIST_SINCE_CODE_CLEARED = DistSince();

                sendProgressIntervalToActivity(1);
                sendDataTextMessageToActivity("");
                // The battery path runs staticBatt1, which itself waits for the engine to run,
                // then the alternator tests. The other path stores N/A battery and alternator
                // records and uses setRPM for the high-RPM checks.
                if (suppdiag[0]) {
                    //Start checking battery voltage when engine is off

                    sendTestStatusMessageToActivity(0);
                    sendTextMessageToActivity(getString(R.string.checking_battery_with_engine_off));
                    checkOBDlive();
                    staticBatt1();
                    mOkResponse = false;
                    int  restartComms = 0;
                    addJobToQueue(mJobRPM);
                    if (rpmval < 1) {
                        Audio.makeBeep();
                        sendAlertPopupMessageToActivity(getString(R.string.please_start_the_engine));

                        // Spins until the popup is acknowledged.
                        while (!mOkResponse) {
                        }
                        ;

                        Thread.sleep(150);


                        // rpmval is forced to -1, so the loop below runs until a real reading of 1
                        // or more replaces it.
                        rpmval = -1;
                        addJobToQueue(mJobRPM);
                        if (rpmval < 1) {
                            do {
                                addJobToQueue(mJobRPM);
                                boolean obdStat = checkOBDlive();

                                restartComms = restartComms + 1;

                                // Gives up after 14 tries on this path and continues with the
                                // alternator test.
                                if (restartComms >= 14) {
                                    sendTextMessageToActivity(getString(R.string.not_reading_coms_error_msg));
                                    Thread.sleep(2000);
                                    break;
                                }

                                // On the tenth try, if the link answers, the user is prompted
                                // again.
                                if (restartComms == 10) {
                                    if (obdStat) {
                                        Audio.makeBeep();
                                        sendAlertPopupMessageToActivity(getString(R.string.please_start_the_engine) + " !!!");
                                        while (!mOkResponse) {
                                        }
                                    }
                                }

                            } while ((restartComms < 30) && (rpmval < 1));
                        }
                    }
                    commslinkOBD(LINK_RUN);
                    sendTestStatusMessageToActivity(0);
                    sendTextMessageToActivity(getString(R.string.checking_alternator_while_the_car_is_idling));
                    alternaterIdle();

                } else {
                    storeTestResult(getString(R.string.battery_test), getString(R.string.n_a), getString(R.string.battery_testing_is_not_supported_on_this_vehicle), 3, getString(R.string.this_car_does_not_supply_the_battery_voltage_));
                    storeTestResult(getString(R.string.alternator_test), getString(R.string.n_a), getString(R.string.alternator_testing_is_not_supported_on_this_vehicle), 3, getString(R.string.this_car_does_not_supply_battery_voltage_therefore_we_cannot_get_the_data_we_need_to_test_the_alternator_));


                    mOkResponse = false;
                    sendTestStatusMessageToActivity(0);
                    int restartComms = 0;
                    addJobToQueue(mJobRPM);
                    if (rpmval < 1) {
                        Audio.makeBeep();
                        sendAlertPopupMessageToActivity(getString(R.string.please_start_the_engine));
                        while (!mOkResponse) {
                        }

                        rpmval = -1;
                        addJobToQueue(mJobRPM);
                        if (rpmval < 1) {
                            do {
                                addJobToQueue(mJobRPM);
                                boolean obdStat = checkOBDlive();

                                restartComms = restartComms + 1;

                                if (restartComms > 30) {
                                    sendTextMessageToActivity(getString(R.string.not_reading_engine_rpm));
                                    Thread.sleep(2000);
                                    break;
                                }

                                if (restartComms == 10) {
                                    if (obdStat) {
                                        Audio.makeBeep();
                                        sendAlertPopupMessageToActivity(getString(R.string.please_start_the_engine) + " !!!");
                                        while (!mOkResponse) {
                                        }
                                    }
                                }

                            } while ((restartComms < 30) && (rpmval < 1));
                        }
                    }
                    sendDataTextMessageToActivity("");
                    sendTextMessageToActivity(getString(R.string.rechecking_egr_idle));
                    checkOBDlive();
                    addJobToQueue(mJobRPM);
                    egrTest(rpmval, 1);
                    commslinkOBD(LINK_RUN);
                    Audio.makeBeep();
                    sendTextMessageToActivity(getString(R.string.please_increase_engine_rpm_above_1200_rpm));
                    checkOBDlive();
                    setRPM();


                }


                //MAF - recheck with raised engine RPM
                addJobToQueue(mJobRPM);
                // Rechecks the MAF only when it is supported and the engine is still at 1100 RPM
                // or more.
                if ((rpmval >= 1100) && suppdiag[1]) {
                    sendTextMessageToActivity("Rechecking Mass Air Flow Meter");
                    checkOBDlive();
                    MassAir(rpmval, 2);
                    Thread.sleep(testSleep);
                }

                //FUEL TRIM - check with engine sat IDLING

                sendDataTextMessageToActivity("");
                sendTextMessageToActivity("Let the engine idle");
                Thread.sleep(testSleep);

                sendDataTextMessageToActivity("");
                sendTextMessageToActivity(getString(R.string.rechecking_egr_idle));
                checkOBDlive();
                addJobToQueue(mJobRPM);
                // This idle EGR run comes after the high-RPM one, so its verdict is not stored.
                egrTest(rpmval, 1);
                sendDataTextMessageToActivity("");
                sendTextMessageToActivity(getString(R.string.checking_fuel_trim_at_idle));
                sendTestStatusMessageToActivity(0);
                Thread.sleep(testSleep);
                checkOBDlive();
                // FUEL_RUN decides what this call does; after a high-RPM verdict it judges the
                // idle trims.
                rpmFuelTrim(rpmval);
                sendTestStatusMessageToActivity(0);

                //emm check

                sendDataTextMessageToActivity("");
                sendTextMessageToActivity(getString(R.string.performing_further_emmission_tests));
                checkOBDlive();
                engine();

                sendTestStatusMessageToActivity(0);
                sendTextMessageToActivity(getString(R.string.checking_vehicles_idle_control));
                checkOBDlive();
                idleCheck();
                sendTestStatusMessageToActivity(0);
                sendDataTextMessageToActivity(getString(R.string.checking_ignition_system));
                checkOBDlive();
                ignitionCheck();
                sendTestStatusMessageToActivity(0);
                //Checking Temperature Sensors, while engine still idles.
                sendDataTextMessageToActivity("");
                sendTextMessageToActivity(getString(R.string.checking_engine_temperature_sensors));
                sendTestStatusMessageToActivity(0);
                Thread.sleep(testSleep);
                checkOBDlive();
                long end_limit = System.currentTimeMillis();
                long elapsedTimeMillis = end_limit - start;
                float elapsedTimeMin = elapsedTimeMillis / 60000.0F;
                // Elapsed minutes since the run started, rounded to whole minutes.
                checkChangingTemp(FIRST_COOL_TEMP_READING, FIRST_AIR_TEMP_READING, Math.round(elapsedTimeMin));


                // The raw fuel system status string is kept for the report.
                Constants.fuelstatusstring = statusCheck();

                sendTestStatusMessageToActivity(0);
                sendDataTextMessageToActivity(getString(R.string.checking_for_fault_codes_one_last_time));
                checkOBDlive();
                dtcCheck(true);
                Thread.sleep(testSleep);
                sendTestStatusMessageToActivity(0);
                sendDataTextMessageToActivity(getString(R.string.generating_healthcheck_report_please_wait));

                //Generate Report of all tests.

                endTestRoutine();


                // Must follow endTestRoutine so the report is saved.
                RequestClearCodes();


            } catch (Throwable t) {
                // the test run ends silently on any error
            }
        }
    }


    /**
     * Clears the stored codes without generating a report.
     */
    private void clearFaultCodes() {
        addJobToQueue(mJobDTCClear);
    }




    /**
     * Runs on the main thread's Looper and only updates flags and the client list. Replies reach
     * the test thread through the volatile fields it polls.
     */
    private class IncomingMessageHandler extends Handler { // Handler of
        // incoming messages
        // from clients.

        @Override
        public void handleMessage(Message msg) {
            Bundle b;

            switch (msg.what) {
                case MESSAGE_TYPE_REGISTER_ACTIVITY:
                    // Registering also sets connectionstatus, which executeQueue needs before it
                    // runs any job.
                    mClients.add(msg.replyTo);
                    connectionstatus = true;
                    sendAliveStatusMessageToActivity("OK");
                    break;
                case MESSAGE_TYPE_UNREGISTER_ACTIVITY:
                    mClients.remove(msg.replyTo);
                    // Unregistering stops the service, which ends the test run at its next queued
                    // job.
                    stopService();
                    break;
                case MESSAGE_TYPE_STRING:
                    b = msg.getData();
                    if (b != null) {
                        sendTextMessageToActivity(getString(R.string.Hello) + b.getCharSequence(getString(R.string.data)));
                    }
                    break;

                case MESSAGE_TYPE_ALIVE_STATUS:
                    b = msg.getData();
                    // Any status other than "OK" stops the service.
                    String aliveStatus = b.getString("str1");
                    if (!aliveStatus.equals("OK")) {
                        stopService();
                    }
                    break;

                case MESSAGE_TYPE_ALERT_RESPONSE_OK:
                    // Releases the test thread from its popup waits.
                    mOkResponse = true;
                    waitForResponse = false;
                    break;

                case MESSAGE_TYPE_ALERT_RESPONSE_NOT_OK:
                    mOkResponse = false;
                    waitForResponse = false;
                    break;

                case MESSAGE_TYPE_INTEGER:
                case MESSAGE_TYPE_STOP_TESTING:
                    break;
                default:
                    super.handleMessage(msg);
            }
        }

    }

    /**
     * Connects and prepares the dongle off the main thread, then starts the test thread whether or
     * not the connection succeeded. With connectionstatus false, jobs are queued but not run, and
     * the tests read stale fields.
     */
    public class startOBDThread extends Thread {

        @Override
        public void run() {
            connectionstatus = initOBDProtocol();

            if (connectionstatus) {//  Bluetooth device connected
                mBT_connected = true;
            } else {
                mBT_connected = false;
            }

            MyOBDTestOperation t = new MyOBDTestOperation();
            t.start();
        }
    }
}
