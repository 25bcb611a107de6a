package com.jalrerio.autologPro;

import android.app.Service;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import com.jalrerio.autologPro.commands.control.ClearDtcObdCommand;
import com.jalrerio.autologPro.commands.control.DtcNumberObdCommand;
import com.jalrerio.autologPro.commands.engine.EngineRPMObdCommand;
import com.jalrerio.autologPro.db.GarageManager;
import com.jalrerio.autologPro.obd.reader.io.ObdCommandJob;
import com.jalrerio.autologPro.utils.Audio;
import com.jalrerio.autologPro.utils.Constants;
import com.jalrerio.autologPro.utils.User;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * OBD Service Main class
 *
 */


public class MyService extends Service {
    private String fuel;
    private String regCar;
    private String make;
    private String model;

    private enum mCheckCodes {
        VIN_CHECK, FAULT_CODE, BATT_CHECK, ALT_CHECK, ENG_CHECK, IGN_CHECK, IDLE_CHECK, FUEL_CHECK, EMMI_CHECK
    }


    public Context mContext = null;
    public static boolean connectionstatus = false;

    static int diag_errors = 0;
    private static int REDUCE = 1;
    protected boolean running;
    JSONArray eachDiagTestResult = new JSONArray();

    private List<Messenger> mClients = new ArrayList<Messenger>();
    protected boolean mBT_connected = false;
    private GarageManager garage = null;

    int rpmval;
    private String fueltype;
    final ObdCommandJob mJobRPM = new ObdCommandJob(
            new EngineRPMObdCommand());
    final ObdCommandJob mJobDTCClear = new ObdCommandJob(
            new ClearDtcObdCommand());

    int DTC_NUM_CODES;
    boolean TESTS_COMPLETED;
    int DIAG_ROUTINE;
    float DIST_SINCE_CODE_CLEARED;
    float TIME_SINCE_CLEARED_CODE;
    float FIRST_AIR_TEMP_READING;
    float FIRST_COOL_TEMP_READING;
    String VIN;
    boolean[] suppdiag;
    protected boolean mOkResponse = false;
    protected boolean waitForResponse = false;
    boolean IN_TEST = false;


    /**
     * Blocks the calling thread until the client answers the popup. A message with what 10 sets
     * mOkResponse true and one with what 17 sets it false, and both clear waitForResponse. If no
     * codes are counted, the report is built at once without asking.
     */
    private void RequestClearCodes() {
        waitForResponse = true;
        if ((DTC_NUM_CODES > 0) || (DtcNumberObdCommand.codeNumG > 0)) {
            int totcodes;
            // Whichever count is larger, the field or DtcNumberObdCommand.codeNumG, is the one
            // shown to the user; for example 2 and 5 give 5.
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


            // Whether or not codes are cleared, generateHCReport runs on both branches, so a
            // report is always attempted once the popup is answered.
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
     * Marks the run finished and adds this run's DTC_NUM_CODES to the static diag_errors. Because
     * diag_errors is static, the total carries over between runs for as long as the class stays
     * loaded.
     */
    private void generateHCReport() {
        TESTS_COMPLETED = true;
        running = false;
        diag_errors += DTC_NUM_CODES;

        sendTextMessageToActivity(getString(R.string.all_tests_completed));
        // The JSON report is saved and the report message is sent only when DIAG_ROUTINE is 8 and
        // IN_TEST is false. Otherwise only the "all tests completed" text goes out.
        if (DIAG_ROUTINE == 8 && !IN_TEST) {
            try {


                JSONObject report = new JSONObject();
                Date date = new Date();
                long test_id = testId();

                String manufacturer = android.os.Build.MANUFACTURER;
                String phoneDetails = "";
                String Pmodel = android.os.Build.MODEL;
                phoneDetails = manufacturer + ", " + Pmodel;
                report.put("version", Constants.VERSION);
                report.put("OBD Serial Num", Constants.DEVICE_SERIAL_NUM);
                report.put("Phone", phoneDetails);
                report.put("id", test_id);
                report.put("date", date);
                // The value put under "email" comes from User.getPassword().
                report.put("email", User.getInstance(mContext).getPassword());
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
                // The report is saved as a JSON string under regCar. If building the JSON throws,
                // nothing is saved, but the report message below is still sent.
                garage.addDiagnosticCheck(regCar, report.toString());
            } catch (JSONException e) {

                e.printStackTrace();
            }

            // The DTC_ERROR flag is set from the running diag_errors total or from codeNumG.
            // Either way, the client gets message what 6 with "message" set to "report".
            if ((diag_errors > 0) || DtcNumberObdCommand.codeNumG > 0) {
                Bundle d = new Bundle();
                Message msgObj = Message.obtain(null, 6, d);
                d.putString("message", "report");
                d.putBoolean("DTC_ERROR", true);
                msgObj.setData(d);
                sendObjMessageToActivity(msgObj);

            } else {
                Bundle d = new Bundle();
                Message msgObj = Message.obtain(null, 6, d);
                d.putString("message", "report");
                d.putBoolean("DTC_ERROR", false);
                msgObj.setData(d);
                sendObjMessageToActivity(msgObj);
            }
        }
    }

    /**
     * Returns a test id for the report. The remainder of nextLong is taken first, then min is
     * added, then the absolute value is taken. For example, a remainder of -20000000 gives
     * |-20000000 + 10000000| = 10000000. For a remainder of r, the result is |r + 10000000|, which
     * can be as small as 0 and stays below 99999999.
     */
    private long testId() {
        long max = 99999999;
        long min = 10000000;
        Random random = new Random();
        long r = Math.abs(random.nextLong() % (max - min) + min);
        return r;
    }



    /**
     * Runs the whole health check in a fixed order of steps on its own thread. Waits on user
     * prompts are busy-waits, so this must never run on the main thread. Any Throwable ends the
     * run without producing a report.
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
                commslinkOBD(255);

                //Testing to see if PIDs are returning get rpm.
                sendDataTextMessageToActivity("");
                // The RPM job is queued, and then the loop spins for one second before
                // EngineRPMObdCommand._rpm is read. The value read is whatever the job has stored
                // by then.
                addJobToQueue(mJobRPM);
                // busy-wait for about one second
                long end = System.nanoTime() + 1000000000L;
                int loop = 1;
                do {
                    for (int i = 0; i < loop; i++) ;
                    loop++;
                } while (System.nanoTime() < end);
                rpmval = EngineRPMObdCommand._rpm;
                // When the protocol is 7, REDUCE becomes 3. Because REDUCE is static, this stays
                // in effect for later runs.
                if (Constants.OBDProto == 7) {
                    REDUCE = 3;
                }

                //get vin number

                sendTextMessageToActivity(getString(R.string.checking_vin_number));
                sendTestStatusMessageToActivity(0);
                Thread.sleep(800);
                // An rpm of -1 after the first read triggers an extra checkOBDlive before the VIN
                // check.
                if (rpmval == -1) {
                    checkOBDlive();
                }
                vinCheck();
                sendProgressIntervalToActivity(1);

                sendDataTextMessageToActivity("");
                fueltype = fuel;
                // The VIN appears in the message only if it is longer than 5 characters; otherwise
                // the fuel type is shown.
                if (VIN != null && VIN.length() > 5) {
                    sendTextMessageToActivity(getString(R.string.testing_vehicle_space) + regCar + getString(R.string.space_with_vin_space) + VIN);
                } else {
                    sendTextMessageToActivity(getString(R.string.testing_vehicle_space) + regCar + getString(R.string.space_using_space) + fueltype);
                }
                sendTestStatusMessageToActivity(0);
                Thread.sleep(1600);
                sendProgressIntervalToActivity(1);

                sendDataTextMessageToActivity("");
                sendTextMessageToActivity(getString(R.string.checking_initial_engine_temperature));
                sendTestStatusMessageToActivity(0);
                //Checking Intial Coolant Temperature reading
                Thread.sleep(1600);
                checkOBDlive();
                // EngTemp is called twice and only the second reading is kept as the initial
                // coolant value.
                EngTemp(); //first reading is discarded
                FIRST_COOL_TEMP_READING = EngTemp();
                // This builds the first half of the "intialtemp" report string. The air reading
                // below completes it, so both steps must stay in this order.
                Constants.initialtempvalues = "cool[" + FIRST_COOL_TEMP_READING + "],air[";

                //Checking initial Air Temperature reading
                sendProgressIntervalToActivity(1);
                sendDataTextMessageToActivity("");
                sendTextMessageToActivity(getString(R.string.checking_initial_air_temperature));
                sendTestStatusMessageToActivity(0);
                Thread.sleep(1600);
                checkOBDlive();
                AirTemp(); //first reading is discarded
                FIRST_AIR_TEMP_READING = AirTemp();

                Constants.initialtempvalues = Constants.initialtempvalues + FIRST_AIR_TEMP_READING + "]";


                //checking for batt support

                sendProgressIntervalToActivity(1);
                sendDataTextMessageToActivity("");
                sendTextMessageToActivity(getString(R.string.checking_if_battery_and_alternator_testing_is_supported));
                sendTestStatusMessageToActivity(0);
                Thread.sleep(1600);
                checkOBDlive();
                BattSupport();

                //checking for mass air reading.

                sendProgressIntervalToActivity(1);
                sendDataTextMessageToActivity("");
                sendTestStatusMessageToActivity(0);
                Thread.sleep(1600);
                /****** Get RPM******/
                addJobToQueue(mJobRPM);
                sendTextMessageToActivity(getString(R.string.checking_for_a_maf_sensor));
                checkOBDlive();
                // rpmval here is still the value from before the RPM job queued just above, unless
                // that job has already updated it.
                MassAir(rpmval, 1);


                sendDataTextMessageToActivity("");
                sendTextMessageToActivity(getString(R.string.checking_for_a_map_sensor));
                sendTestStatusMessageToActivity(0);
                Thread.sleep(1600);
                checkOBDlive();
                MAP();


                // MIL check
                sendProgressIntervalToActivity(1);
                sendDataTextMessageToActivity("");
                sendTextMessageToActivity(getString(R.string.mil_status));
                sendTestStatusMessageToActivity(0);
                Thread.sleep(1600);
                checkOBDlive();
                milCheck(false);
                //Time since code last cleared

                sendProgressIntervalToActivity(1);
                sendDataTextMessageToActivity("");
                sendTextMessageToActivity(getString(R.string.requesting_to_see_when_fault_codes_were_last_cleared));
                sendTestStatusMessageToActivity(0);
                Thread.sleep(1600);
                checkOBDlive();
                TIME_SINCE_CLEARED_CODE = TimeSince();

                //Distance since code last cleared


                sendProgressIntervalToActivity(1);
                sendDataTextMessageToActivity("");
                sendTextMessageToActivity(getString(R.string.requesting_to_see_how_many_miles_since_fault_codes_were_last_cleared));
                sendTestStatusMessageToActivity(0);
                Thread.sleep(1600);
                checkOBDlive();
                DIST_SINCE_CODE_CLEARED = DistSince();

                sendProgressIntervalToActivity(1);
                sendDataTextMessageToActivity("");
                // suppdiag[0] selects the battery and alternator path. Without it, both tests are
                // stored as not applicable and an EGR idle check and an RPM raise step run
                // instead.
                if (suppdiag[0]) {
                    //Start checking battery voltage when engine is off

                    sendTestStatusMessageToActivity(0);
                    sendTextMessageToActivity(getString(R.string.checking_battery_with_engine_off));
                    checkOBDlive();
                    staticBatt1();
                    // mOkResponse is reset before prompting so that an earlier answer does not end
                    // the wait below.
                    mOkResponse = false;
                    int  restartComms = 0;
                    addJobToQueue(mJobRPM);
                    if (rpmval < 1) {
                        Audio.makeBeep();
                        sendAlertPopupMessageToActivity(getString(R.string.please_start_the_engine));

                        // Waits until the client sends message what 10. Unlike RequestClearCodes,
                        // a what 17 reply does not end this wait.
                        while (!mOkResponse) {
                        }
                        ;

                        Thread.sleep(150);


                        rpmval = -1;
                        addJobToQueue(mJobRPM);
                        if (rpmval < 1) {
                            // Retries reading RPM. On the tenth try the start prompt is shown
                            // again, but only if the link is live. The loop stops after 14 tries
                            // with a comms error message, or as soon as rpm is at least 1.
                            do {
                                addJobToQueue(mJobRPM);
                                boolean obdStat = checkOBDlive();

                                restartComms = restartComms + 1;

                                if (restartComms >= 14) {
                                    sendTextMessageToActivity(getString(R.string.not_reading_coms_error_msg));
                                    Thread.sleep(2000);
                                    break;
                                }

                                if (restartComms == 10) {
                                    if (obdStat) {
                                        Audio.makeBeep();
                                        sendAlertPopupMessageToActivity(getString(R.string.please_start_the_engine) + " !!!");
                                        // mOkResponse is already true from the first prompt and is
                                        // not reset, so this wait does not block.
                                        while (!mOkResponse) {
                                        }
                                    }
                                }

                            } while ((restartComms < 30) && (rpmval < 1));
                        }
                    }
                    commslinkOBD(255);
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
                            // The same retry as above, except that the error branch here needs
                            // more than 30 tries. The loop condition stops at 30 first, so that
                            // message is never reached.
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
                    commslinkOBD(255);
                    Audio.makeBeep();
                    sendTextMessageToActivity(getString(R.string.please_increase_engine_rpm_above_1200_rpm));
                    checkOBDlive();
                    setRPM();


                }


                //MAF - recheck with raised engine RPM
                addJobToQueue(mJobRPM);
                // The MAF recheck runs only when rpm is at least 1100 and suppdiag[1] holds.
                if ((rpmval >= 1100) && suppdiag[1]) {
                    sendTextMessageToActivity("Rechecking Mass Air Flow Meter");
                    checkOBDlive();
                    MassAir(rpmval, 2);
                    Thread.sleep(1600);
                }

                //FUEL TRIM - check with engine sat IDLING

                sendDataTextMessageToActivity("");
                sendTextMessageToActivity("Let the engine idle");
                Thread.sleep(1600);

                sendDataTextMessageToActivity("");
                sendTextMessageToActivity(getString(R.string.rechecking_egr_idle));
                checkOBDlive();
                addJobToQueue(mJobRPM);
                egrTest(rpmval, 1);
                sendDataTextMessageToActivity("");
                sendTextMessageToActivity(getString(R.string.checking_fuel_trim_at_idle));
                sendTestStatusMessageToActivity(0);
                Thread.sleep(1600);
                checkOBDlive();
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
                Thread.sleep(1600);
                checkOBDlive();
                long end_limit = System.currentTimeMillis();
                long elapsedTimeMillis = end_limit - start;
                // The elapsed time since the start is passed to checkChangingTemp in whole
                // minutes, rounded. For example, 150000 ms is 2.5 minutes and rounds to 3.
                float elapsedTimeMin = elapsedTimeMillis / 60000.0F;
                checkChangingTemp(FIRST_COOL_TEMP_READING, FIRST_AIR_TEMP_READING, Math.round(elapsedTimeMin));


                Constants.fuelstatusstring = statusCheck();

                sendTestStatusMessageToActivity(0);
                sendDataTextMessageToActivity(getString(R.string.checking_for_fault_codes_one_last_time));
                checkOBDlive();
                dtcCheck(true);
                Thread.sleep(1600);
                sendTestStatusMessageToActivity(0);
                sendDataTextMessageToActivity(getString(R.string.generating_healthcheck_report_please_wait));

                //Generate Report of all tests.

                endTestRoutine();


                // This must be the last step, since it blocks on the user and then writes the
                // report.
                RequestClearCodes();


            } catch (Throwable t) {
                // the test run ends silently on any error
            }
        }
    }


    private void clearFaultCodes() {
        addJobToQueue(mJobDTCClear);
    }




    private class IncomingMessageHandler extends Handler { // Handler of
        // incoming messages
        // from clients.

        @Override
        public void handleMessage(Message msg) {
            Bundle b;

            switch (msg.what) {
                case 1:
                    // Message what 1 registers the reply Messenger as a client and answers with an
                    // alive status.
                    mClients.add(msg.replyTo);
                    connectionstatus = true;
                    sendAliveStatusMessageToActivity("OK");
                    break;
                case 2:
                    mClients.remove(msg.replyTo);
                    stopService();
                    break;
                case 3:
                    b = msg.getData();
                    if (b != null) {
                        sendTextMessageToActivity(getString(R.string.Hello) + b.getCharSequence(getString(R.string.data)));
                    }
                    break;

                case 12:
                    b = msg.getData();
                    // Message what 12 stops the service unless "str1" equals "OK". A bundle
                    // without "str1" throws here.
                    String receivedIMEI = b.getString("str1");
                    if (!receivedIMEI.equals("OK")) {
                        stopService();
                    }
                    break;

                // Replies to the popups: 10 means yes and 17 means no. Both release the wait in
                // RequestClearCodes.
                case 10:
                    mOkResponse = true;
                    waitForResponse = false;
                    break;

                case 17:
                    mOkResponse = false;
                    waitForResponse = false;
                    break;

                // Message types 5 and 14 are accepted and ignored.
                case 5:
                case 14:
                    break;
                default:
                    super.handleMessage(msg);
            }
        }

    }

    /**
     * Opens the OBD protocol and records whether it connected. The test thread is then started
     * even when the connection fails.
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
