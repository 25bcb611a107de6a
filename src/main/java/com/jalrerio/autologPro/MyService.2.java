package com.jalrerio.autologPro;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.provider.Settings;
import android.widget.Toast;
import com.jalrerio.autologPro.commands.engine.DistSinceClearedObdCommand;
import com.jalrerio.autologPro.commands.engine.TimeSinceClearedObdCommand;
import com.jalrerio.autologPro.obd.reader.io.ObdCommandJob;
import com.jalrerio.autologPro.obd.reader.io.ObdCommandJob.ObdCommandJobState;
import com.jalrerio.autologPro.utils.Constants;
import com.jalrerio.autologPro.utils.User;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import draronex.socket.ManagerBlueTooth;

public class MyService extends Service {
    static long START_TIME = 0;
    static long CHECK_TIME = 0;
    public static boolean connectionstatus = false;
    public static boolean BT_CONNECTED = false;
    private final BroadcastReceiver mReceiver;
    public Context mContext = null;
    static int diag_errors = 0;
    private BluetoothDevice _dev = null;
    String ALTERNATOR_EFFICIENCY;
    String ALTERNATOR_IDLE_EFFICIENCY;
    String ALTERNATOR_RPM_EFFICIENCY;
    String BATTERY_RECOVERY;
    String BATTERY_STATIC_CHARGE;
    String VEHICLE_IDENTIFICATION_NUMBER;
    String ENGINE_TEMP_STATUS;
    float battVal;
    private int egr_error_idle;
    private int egr_error_rpm;
    private int ft_error_idle;
    private int ft_error_rpm;
    private String EGR_ERROR_RPM = "EGR test @ 1200+ RPM not run";
    private String EGR_ERROR_IDLE = "EGR test @ idle not run";
    private String FT_ERROR_RPM = "";
    private String FT_ERROR_IDLE = "";
    private String EGR_ERROR_VALUE_RPM = "";
    private String EGR_ERROR_VALUE_IDLE = "";
    private boolean EGR_REPORT_COM = false;
    private List<Messenger> mClients = new ArrayList<Messenger>(); // Keeps track of all current registered clients
    private BlockingQueue<ObdCommandJob> _queue = new LinkedBlockingQueue<ObdCommandJob>();
    private AtomicBoolean _isQueueRunning = new AtomicBoolean(false);
    int rpmval;
    int engTemp;
    JSONArray eachDiagTestResult = new JSONArray();
    private int eachDiagTestResultIndex = 0;
    int DIAG_NUMBER;
    int DIAG_STATUS;
    int LOOP_CNT;
    int DTC_NUM_CODES;
    int PTC_NUM_CODES;
    int MSG_RESP;
    int repeat;
    int DIAG_ROUTINE;
    int QUEUED_DATA;
    int idle_status;
    int whichMsg;
    int whichIcon;
    int msgLive;
    int comms_errors;
    int sample;
    private int speed;
    private int timingValue;
    private int mafRun;
    private double maf;
    private double fuelstatus;
    private float ltft;
    private float ltft2;
    private float map;
    private float ltft2s;
    private float ltfts;
    private float egr;
    private String egrs;
    private float egre;
    private String egres;
    int EGR_RUN;
    int FUEL_RUN;
    public int idleco;
    float BATTERY_RECOVERY_CHARGE_START;
    float BATTERY_RECOVERY_CHARGE_STOP;
    float BATTERY_CRANKING_VOLTAGE;
    float BATTERY_STATIC_CHARGE_START;
    float BATTERY_STATIC_CHARGE_STOP;
    float BATTERY_HIGH;
    float BATTERY_LOW;
    float BATTERY_NORM;
    float BATTERY_NORM_1;
    float PEAK_IDLE;
    float LOW_IDLE;
    float IDLE_SPEED;
    float ALTERNATOR_IDLE;
    float ALTERNATOR_MED_RPM;
    float AVERAGE_IDLE;
    float ENGINE_TEMP_MAX; // records max engine temp
    int IDLE_FLUCTION_COUNT;
    int DTC_TIMER_COUNT;
    int PTC_TIMER_COUNT;
    protected int progress;
    public int progressValue;
    float DIST_SINCE_CODE_CLEARED;
    float TIME_SINCE_CLEARED_CODE;
    float FIRST_AIR_TEMP_READING;
    float FIRST_COOL_TEMP_READING;
    String VEH_MM;
    String CLOSED_LOOP;
    String ENGINE_TEMP;
    String IDLE_STABILITY;
    String IDLE_AIR_FLOW;
    String FUEL_TRIM;
    String IGN_TIMING;
    String LIMP_HOME;
    String OBD_CODES;
    String ACTUAL_CODES;
    String PENDING_CODES;
    String PERM_CODES;
    String DTC_HELP_TXT;
    String DTC_DESC_TXT;
    private String IDLE_SPEED_STATEMENT;
    private String sltft1;
    private String sltft2;
    private String sltft2s;
    private String sltft1s;
    private String fueltype;
    private String mafs;
    private String loads;
    protected boolean isRunning;
    protected boolean isJobFinished;
    protected boolean waitForResponse;
    boolean[] suppdiag;
    boolean IN_TEST;
    boolean CHECK_DTC;
    boolean BATT_CHECK;
    boolean clearCode;
    boolean active;
    boolean block;
    boolean free;
    boolean mainStatus;
    boolean runTest;
    boolean RPMHOLD;
    boolean sp_set;

    public class startOBDThread extends Thread {
        @Override
        public void run() {
            // The result of the protocol handshake sets both connection flags. The test thread
            // starts either way, so it must cope with connectionstatus being false.
            connectionstatus = initOBDProtocol();
            if (connectionstatus) {
                mBT_connected = true;
            } else {
                mBT_connected = false;
            }
            new MyOBDTestOperation().start();
        }
    }

    /**
     * This puts every per-test field back to its starting value, including static fields and those
     * held in Constants and the command classes. It writes to suppdiag, so that array must already
     * hold at least two elements before this runs.
     */
    private void resetVars() {
        waitForResponse = true;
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
        // -40 is the lowest value these temperature readings start from, so it marks that no
        // reading has been taken yet.
        FIRST_AIR_TEMP_READING = -40;
        FIRST_COOL_TEMP_READING = -40;
        EGR_ERROR_VALUE_RPM = "";
        EGR_ERROR_VALUE_IDLE = "";
        EGR_REPORT_COM = false;
        Constants.distancesincedata = "";
        // -1 marks that no distance or time has been read from the vehicle yet.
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
        // speed and maf start at 1 rather than 0.
        speed = 1;
        timingValue = 0;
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
        // The diagnostic counter starts at 3, not 0.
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
        // 99 means no message has been chosen yet.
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
        // BATTERY_LOW starts at 12 and BATTERY_HIGH at 0, so the first real voltage reading
        // replaces whichever bound it crosses.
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

    private void startInternalService() {
        // The saved address comes from the user profile. getRemoteDevice throws on an invalid
        // address, and that failure stops the service before the null check below.
        String remoteDevice = User.getInstance(mContext).getBluetoothAddress();
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        try {
            _dev = btAdapter.getRemoteDevice(remoteDevice);
        } catch (Exception e) {
            stopService();
            Toast.makeText(this, R.string.error_communicating_with_your_autolog_dongle, Toast.LENGTH_SHORT).show();
        }
        if (_dev != null) {
            // Discovery is cancelled before connecting because an active scan slows down or breaks
            // a new Bluetooth connection.
            btAdapter.cancelDiscovery();
            new startOBDThread().start();
        } else {
            // With no device available, the user is sent to the system Bluetooth settings to pair
            // or choose one.
            startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
        }
    }

    /*
     * Send an int value back to activity that has started the service.
     */
    private void sendIntMessageToActivity(int intvaluetosend) {
        // The first argument to Message.obtain is the "what" code that the client switches on, and
        // each helper uses a fixed code: 5 for plain int values, 8 for progress, 11 for test
        // status and 13 for audio. The int value goes in arg1.
        for (Messenger messenger : mClients) {
            if (messenger != null) {
                try {
                    Message msg = Message.obtain(null, 5, intvaluetosend, 0);
                    messenger.send(msg);
                } catch (RemoteException e) {
                    // A client that fails to receive is dropped from mClients, and the whole
                    // service is then stopped.
                    mClients.remove(messenger);
                    stopService();
                }
            }
        }
    }

    /**
     * Text goes in the bundle under "str1" with "what" 3. The data variant below uses 4. Clients
     * tell them apart by the code alone.
     */
    private void sendTextMessageToActivity(String text) {
        for (Messenger messenger : mClients) {
            if (messenger != null) {
                Bundle b = new Bundle();
                b.putCharSequence("str1", text);
                Message msg = Message.obtain(null, 3);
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

    private void sendDataTextMessageToActivity(String text) {
        for (Messenger messenger : mClients) {
            if (messenger != null) {
                Bundle b = new Bundle();
                b.putCharSequence("str1", text);
                Message msg = Message.obtain(null, 4);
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
     * The same Message instance is sent to every client, so the caller owns it and must not
     * recycle it until this method returns.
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
        for (Messenger messenger : mClients) {
            if (messenger != null) {
                try {
                    Message msg = Message.obtain(null, 8, intvaluetosend, 0);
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
        // Code 14 always carries the literal text "stopped".
        for (Messenger messenger : mClients) {
            if (messenger != null) {
                Bundle b = new Bundle();
                b.putCharSequence("str1", "stopped");
                Message msg = Message.obtain(null, 14);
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
        for (Messenger messenger : mClients) {
            if (messenger != null) {
                Bundle b = new Bundle();
                b.putCharSequence("str1", text);
                Message msg = Message.obtain(null, 9);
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
        for (Messenger messenger : mClients) {
            if (messenger != null) {
                Bundle b = new Bundle();
                b.putCharSequence("str1", text);
                Message msg = Message.obtain(null, 16);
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
        for (Messenger messenger : mClients) {
            if (messenger != null) {
                try {
                    Message msg = Message.obtain(null, 11, intvaluetosend, 0);
                    messenger.send(msg);
                } catch (RemoteException e) {
                    mClients.remove(messenger);
                    stopService();
                }
            }
        }
    }

    /**
     * The Bluetooth status, clear-codes and related notices use codes 18, 19 and 15 with an empty
     * bundle. A failed send here is only logged and does not stop the service.
     */
    private void sendBTactiveMsg() {
        for (Messenger messenger : mClients) {
            if (messenger != null) {
                Bundle b = new Bundle();
                Message msg = Message.obtain(null, 18);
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
                Message msg = Message.obtain(null, 19);
                msg.setData(b);
                try {
                    messenger.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    private void sendClearCodesToActivity() {
        for (Messenger messenger : mClients) {
            if (messenger != null) {
                Bundle b = new Bundle();
                Message msg = Message.obtain(null, 15);
                msg.setData(b);
                try {
                    messenger.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void sendAliveStatusMessageToActivity(String mUUID) {
        for (Messenger messenger : mClients) {
            if (messenger != null) {
                Bundle b = new Bundle();
                b.putCharSequence("str1", mUUID);
                Message msg = Message.obtain(null, 12);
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
     * Each call appends one entry to eachDiagTestResult and always bumps the index. If the JSON
     * put fails, the index still goes up, but no entry is added.
     */
    private void storeTestResult(String name, String value, String outcome, int result, String additional_info) {
        JSONObject ob = new JSONObject();
        this.eachDiagTestResultIndex++;
        try {
            ob.put("name", name);
            ob.put("value", value);
            ob.put("outcome", outcome);
            ob.put("result", result);
            ob.put("additional_info", additional_info);
            this.eachDiagTestResult.put(ob);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void sendAudioMessageToActivity(int intvaluetosend) {
        for (Messenger messenger : mClients) {
            if (messenger != null) {
                try {
                    Message msg = Message.obtain(null, 13, intvaluetosend, 0);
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
     * A live socket forces connectionstatus to true. A null socket leaves the earlier value
     * unchanged and never sets it to false.
     */
    public boolean isBTConnected() {
        if (ManagerBlueTooth.getBTsocket() != null)
            connectionstatus = true;
        return connectionstatus;
    }

    /**
     * This tears down the link, empties the queue, resets all test state and stops the service.
     * The send helpers call it when a client cannot be reached, so one dead client ends the
     * session for every client.
     */
    public void stopService() {
        try {
            // The socket is closed only when BT_CONNECTED is set. If that flag was never set, the
            // close call is skipped.
            if (BT_CONNECTED)
                ManagerBlueTooth.closeBT();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        try {
            // Removing the queue's own contents from itself empties it. The flags are then cleared
            // so executeQueue's loop condition fails on its next check.
            _queue.removeAll(_queue);
            _isQueueRunning.set(false);
            BT_CONNECTED = false;
            connectionstatus = false;
        } catch (Exception e) {
            // Do Nothing
        }
        // resetVars runs before stopSelf, so a client still bound sees default values rather than
        // leftovers from the last test.
        resetVars();
        stopSelf();
        // Unregistering throws IllegalArgumentException if mReceiver is not registered, so this
        // must run at most once per registration.
        unregisterReceiver(mReceiver);
    }

    /**
     * This method iterates over the queue and executes every submitted command.
     */
    private void executeQueue() {
        // Setting the flag first stops addJobToQueue from starting a second pass while this one is
        // running. Both run on the caller's thread, so whoever enqueues also does the executing.
        _isQueueRunning.set(true);
        ObdCommandJob job = null;
        // The loop only starts when a job is waiting and the link is up, and it stops as soon as
        // the queue drains or connectionstatus turns false. Jobs still queued at that point stay
        // in the queue until the next addJobToQueue call.
        if (!_queue.isEmpty() && connectionstatus) {
            do {
                if (connectionstatus)
                    if (!connectionstatus)
                        continue;
                while (!isJobFinished) {
                }
                job = null;
                try {
                    // take() blocks while the queue is empty. The loop condition checks isEmpty
                    // first, so on a single consumer this call returns at once.
                    job = _queue.take();
                    // Only jobs in the NEW state run. A job already marked RUNNING, FINISHED or
                    // EXECUTION_ERROR is taken off the queue and dropped.
                    if (job.getState().equals(ObdCommandJobState.NEW)) {
                        isJobFinished = false;
                        job.setState(ObdCommandJobState.RUNNING);
                        // The command reads its reply from the shared Bluetooth socket stream. A
                        // null socket throws here, and the catch below marks the job
                        // EXECUTION_ERROR.
                        job.getCommand().run(ManagerBlueTooth.getBTsocket().getInputStream(), job.getCommand().getResult());
                        if (job != null) {
                            job.setState(ObdCommandJobState.FINISHED);
                            isJobFinished = true;
                            // updateJobState is called only after a successful run. Failed jobs
                            // never reach it.
                            updateJobState(job);
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including one from a closed or missing socket, ends up here.
                    // isJobFinished is set to true so the next job is not held back.
                    job.setState(ObdCommandJobState.EXECUTION_ERROR);
                    isJobFinished = true;
                }
            }
            while (!_queue.isEmpty() && connectionstatus);
        }
        // Clearing the flag lets the next addJobToQueue call start a fresh pass over the queue.
        _isQueueRunning.set(false);
    }

    /**
     * This method queues jobs.
     *
     * @param job
     *            the job to queue.
     */
    private void addJobToQueue(ObdCommandJob job) {
        // Every job is forced back to NEW here. A resubmitted job therefore runs again instead of
        // being skipped by the state check in executeQueue.
        job.setState(ObdCommandJobState.NEW);
        _queue.add(job);
        // When no pass is active, the caller's thread drains the whole queue right away, including
        // this job.
        if (!_isQueueRunning.get())
            executeQueue();
    }
}
