package com.jalrerio.autologPro;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Environment;
import com.jalrerio.autologPro.commands.control.DtcNumberObdCommand;
import com.jalrerio.autologPro.commands.control.TroubleCodesObdCommand;
import com.jalrerio.autologPro.commands.engine.DistSinceClearedObdCommand;
import com.jalrerio.autologPro.commands.fuel.FindFuelTypeObdCommand;
import com.jalrerio.autologPro.obd.reader.dtc.DTCList_DataType_STD;
import com.jalrerio.autologPro.obd.reader.dtc.DTC_DataType_STD;
import com.jalrerio.autologPro.obd.reader.io.ObdCommandJob;
import com.jalrerio.autologPro.reports.DTCFaultCodeList;
import com.jalrerio.autologPro.utils.Constants;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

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
public class MyService extends Service {

    private static BluetoothSocket btSocket;
    private static final UUID XT_UUID_SECURE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public static boolean _firsttime = true;
    private String fuel;
    public Context mContext = null;
    final ObdCommandJob mJobDTCNum = new ObdCommandJob(new DtcNumberObdCommand());
    final ObdCommandJob mJobDistSince = new ObdCommandJob(new DistSinceClearedObdCommand());
    final ObdCommandJob mJobFuelType = new ObdCommandJob(new FindFuelTypeObdCommand());
    String ACTUAL_CODES, PENDING_CODES;
    String[] DTC_FULL_DESC, PEN_FULL_DESC;
    protected boolean mOkResponse = false;


    /**
     * Distance since codes were cleared
     */
    private float DistSince() throws InterruptedException {
        sendDataTextMessageToActivity("");
        sendProgressIntervalToActivity(1);

        float resp = 0;
        String testAdditionalInfo = getString(R.string.dist_since_additional_generic);
        addJobToQueue(mJobDistSince);
        resp = DistSinceClearedObdCommand.DistSince;
        // -1 and 0 both mean no distance was reported and are stored as the same result.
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

            // Scales the reported distance and truncates it: a reading of 100 gives 63.1, which is
            // shown as 63 miles ago.
            double inter = resp * 0.631;
            // Always true when resp is at least 1, so the else branch only runs for values that
            // are not positive.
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
        Thread.sleep(1600);
        sendProgressIntervalToActivity(1);
        return resp;
    }

    /**
     * Check fuel type
     */
    private String FuelType() throws InterruptedException {
        sendDataTextMessageToActivity("");

        sendProgressIntervalToActivity(1);
        String resp;
        addJobToQueue(mJobFuelType);
        resp = FindFuelTypeObdCommand.getFuelTypeName();
        // When the vehicle returns "NODATA", the fuel value held by this service is used instead
        // and the test is marked with status 2.
        if (resp != null && resp.equals("NODATA")) {
            sendTestStatusMessageToActivity(2);
            sendTextMessageToActivity("Fuel type reporting not support, using DVLA data " + fuel);
            resp = fuel;
        } else {
            sendTestStatusMessageToActivity(1);
            sendTextMessageToActivity("Fuel type " + resp);
        }

        Thread.sleep(1600);
        sendProgressIntervalToActivity(1);
        return resp;
    }

    /**
     * MIL Check
     */
    private int milCheck(boolean checkMil) throws InterruptedException {
        sendDataTextMessageToActivity("");
        sendProgressIntervalToActivity(1);

        // The shared fault code list is cleared before every count, so only the codes from this
        // run are reported.
        DTCFaultCodeList.getInstance().reset();
        addJobToQueue(mJobDTCNum);
        String milStat = DtcNumberObdCommand.res;

        // The test is only "on" when the text matches this string exactly; any other answer is
        // treated as off.
        if (milStat.contentEquals(getString(R.string.mil_is_on_))) {
            sendTestStatusMessageToActivity(2);
            sendTextMessageToActivity(getString(R.string.the_mil_light_is_on));
            Thread.sleep(1600);
            // When checkMil is false the light state is still shown, but no result is stored.
            if (checkMil) {
                storeTestResult(getString(R.string.mil_light), DtcNumberObdCommand.codeNumG + " ", getString(R.string.fault_codes_have_been_stored_), 2, getString(R.string.when_the_mil_light_is_on_the_vehicle_has_stored_fault_codes));
            }
        } else {
            sendTestStatusMessageToActivity(1);
            sendTextMessageToActivity(getString(R.string.the_mil_light_is_off));
            Thread.sleep(1600);
            if (checkMil) {
                storeTestResult(getString(R.string.mil_light), getString(R.string.none), getString(R.string.no_fault_codes_have_been_detected), 1, getString(R.string.no_fault_codes_were_stored_on_the_vehicle));
            }
        }

        sendProgressIntervalToActivity(1);
        // Returns the code count from the last DtcNumberObdCommand run, not the state of the
        // light.
        return DtcNumberObdCommand.codeNumG;
    }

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
        // The list is read for a count of zero as well, and status becomes 1 in that case too.
        if (DtcNumberObdCommand.codeNumG >= 0) {
            status = 1;

            ArrayList<DTCList_DataType_STD> currListT = null;
            // The command is built with the count just read, so the count must come from the same
            // run.
            TroubleCodesObdCommand gdt = new TroubleCodesObdCommand(DtcNumberObdCommand.codeNumG);
            try {
                currListT = gdt.dump();
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }

            DTCList_DataType_STD currList = null;

            if (currListT != null) {
                // Index 0 holds the current codes and index 1 the pending ones.
                currList = currListT.get(0);
            }

            DTCList_DataType_STD pendList = currListT.get(1);
            int cl = currList.getDtcList().size();
            int pl = pendList.getDtcList().size();

            String piddata = "";
            String penddata = "";

            for (int i = 0; i < cl; i++) {
                piddata += currList.getDtcList().get(i).getID();
                DTC_FULL_DESC[i] = currList.getDtcList().get(i).getDescription() + "," + currList.getDtcList().get(i).getHelp();
                // The description seems to start with "ID,", which is removed so the code is not
                // shown twice.
                DTCFaultCodeList.getInstance().add(currList.getDtcList().get(i).getID() + " - " + currList.getDtcList().get(i).getDescription().replace(currList.getDtcList().get(i).getID() + ",", ""), currList.getDtcList().get(i).getHelp());
                storeTestResult("DTC: " + currList.getDtcList().get(i).getID(), currList.getDtcList().get(i).getID(), currList.getDtcList().get(i).getDescription(), 3, currList.getDtcList().get(i).getHelp());

                // Codes are joined with ";" and there is no separator after the last one.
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
            // The "found" message is shown only when the joined text is longer than one character.
            if (ACTUAL_CODES.length() > 1) {
                sendTestStatusMessageToActivity(2);
                sendDataTextMessageToActivity(DtcNumberObdCommand.codeNumG + getString(R.string._dtc_s_found));
            }

            Thread.sleep(1600);
        } else {
            sendTestStatusMessageToActivity(1);
            sendDataTextMessageToActivity(getString(R.string.no_error_codes_stored));
            Thread.sleep(1600);
        }

        sendProgressIntervalToActivity(1);
        return status;
    }

    /**
     * Establishes Bluetooth Connection Paired to Device
     */
    private boolean connectBT(Context context) {
        boolean stat = false;
        // Two attempts; a failure clears Constants.BTPair and waits two seconds before the next
        // one.
        for (int tBT = 0; tBT < 2; tBT++) {
            try {
                stat = connectToDevice(context);
                if (stat) {
                    return stat;
                }
                Constants.BTPair = false;
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                // When interrupted, one extra attempt is made after a pause, and its result
                // becomes the returned value.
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
        boolean status = true;

        // Reconnects only when there is no socket or it has dropped; an open socket is reused.
        if (btSocket == null) {
            status = connectBT(mContext);
        } else if (!btSocket.isConnected()) {
            status = connectBT(mContext);
        }

        if (!status) {
            int msgTry = 0;
            // Up to four more connection rounds, each made of two connectBT attempts; the popup
            // asking to replug the dongle is shown on the first round, and the "still having
            // problems" popup follows the second wait.
            for (int tBT = 0; tBT < 4; tBT++) {
                if (Constants.dev) {
                    System.out.println(R.string.please_pair_bt);
                }
                mOkResponse = false;
                if (msgTry == 0 || msgTry == 3) {
                    sendAlertPopupMessageToActivity(getString(R.string.please_unplug_autolog_dongle_and_reconnect_again));
                    // Spins until mOkResponse becomes true, so this thread holds here until the
                    // user acknowledges the popup; the flag is cleared before each popup so an
                    // earlier answer cannot release it.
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
                // One last attempt after the user has answered; if it also fails, the process ends
                // after the final popup is acknowledged.
                status = connectBT(mContext);
                if (!status) {
                    mOkResponse = false;
                    sendAlertPopupMessageToActivity(getString(R.string.sorry_no_dongle));
                    for (; ; ) {
                        if (mOkResponse) {
                            break;
                        }
                    }

                    System.exit(0);
                }
            }
        }

        try {
            // The static flag makes the software download run once per process; it is set false
            // only after a download that did not return -1, so a failed download is repeated on
            // the next call.
            if (_firsttime) {
                Device.chooseLower(mContext);
                File OBD = new File(Environment.getExternalStorageDirectory(), "OBD.txt");

                int downall;
                // OBD.txt on external storage marks that the full download was done before;
                // without it the full software is sent and the hardware serial is written to the
                // file, otherwise only the OBD-II part is sent.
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
                // A -1 result starts a partial download and returns early, so the box setup and
                // ECU scan are skipped on this call.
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
                // Cleared only here, after a successful download, so later calls go straight to
                // the box setup.
                _firsttime = false;
                Thread.sleep(500);
            }

            // If the box cannot be switched to MCU mode, the method returns with the Bluetooth
            // status, which may still be true even though no ECU was scanned.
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
            // enterSystemScan returns the mode that answered, which is always 1 to 9 when it
            // returns, so this branch marks success.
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
        resetVars();
        int scanRet = 0;
        int mode = 1;
        // Modes 1 to 9 are tried in turn; after a failure on mode 9 the counter goes back to 1 and
        // then up to 2, so mode 1 is not retried and the loop only ends when some mode answers 1.
        while (mode <= 9) {
            scanRet = enterSystemOnce(context, mode);
            if (scanRet != 1) {
                if (mode >= 9) {
                    mode = 1;
                }
                mode++;
                continue;
            }
            // Filter value passed to the current CAN protocol before the mode is returned.
            short JK = 232;
            // CAN protocols get the diagnostic filter
            if (Constants.OBDProto <= 4) {
                Commbox.currentProtocol.setDiagFilter(JK);
            }
            return mode;
        }
        // Reached only if the loop condition fails, which the wrap-around above prevents.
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
        setCurrentProtocol(context, mode);
        return Commbox.getCurrentProtocol().enterSystem();
    }

    /**
     * Sets up the protocol that belongs to the given scan mode
     * @param context Context
     * @param i Protocol mode
     * @throws InterruptedException
     */
    private void setCurrentProtocol(Context context, int i) throws InterruptedException {
        // Request data for the keep-alive link on the ISO and KWP modes; the CAN, VPW and PWM
        // modes never use it.
        DataArray o_rlink = new DataArray("0x01,0x0C");
        switch (i) {
            case 1:
                Commbox.initCurrentProtocol(new CANSTD(17040146));
                // The CAN modes differ only in the frame type (standard or extended) and the
                // number passed in; modes 1 and 2 share one value, 3 and 4 another.
                sendTextMessageToActivity(getString(R.string.trying_standard) + "CAN 500k");
                Constants.OBDProto = 1;
                break;
            case 2:
                sendTextMessageToActivity(getString(R.string.trying_extended) + "CAN 500k");
                Commbox.initCurrentProtocol(new CANEXT(17040146));
                Constants.OBDProto = 2;
                break;
            case 3:
                sendTextMessageToActivity(getString(R.string.trying_standard) + "CAN 250k");
                Commbox.initCurrentProtocol(new CANSTD(17303314));
                Constants.OBDProto = 3;
                break;
            case 4:
                sendTextMessageToActivity(getString(R.string.trying_extended) + "CAN 250k");
                Commbox.initCurrentProtocol(new CANEXT(17303314));
                Constants.OBDProto = 4;
                break;
            case 5:
                sendTextMessageToActivity(getString(R.string.trying) + "J1850 VPW");
                Commbox.initCurrentProtocol(new VPW());
                Constants.OBDProto = 5;
                break;
            case 6:
                sendTextMessageToActivity(getString(R.string.trying) + "J1850 PWM");
                Commbox.initCurrentProtocol(new PWM());
                Constants.OBDProto = 6;
                break;
            case 7:
                sendTextMessageToActivity(getString(R.string.trying) + "ISO 9141-2");
                Commbox.initCurrentProtocol(new ISO());
                // Keeps the link alive using the mode 01 PID 0C request built above; the same
                // request is reused for both KWP modes with other arguments.
                CommboxControl.keepCommLink(0x0800, 0x258, o_rlink);
                Constants.OBDProto = 7;
                break;
            case 8:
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
                // The KWP protocol is set up a second time after the wait, and only this second
                // instance gets the keep-alive link.
                Commbox.initCurrentProtocol(new KWP(0x600));
                CommboxControl.keepCommLink(0xdff, 0x320, o_rlink);
                Constants.OBDProto = 8;
                break;
            case 9:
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
        // The end-session request is always sent over ISO, whatever protocol was in use, and the
        // current protocol is cleared after a six second wait.
        Commbox.initCurrentProtocol(new ISO());
        DataArray datas = new DataArray("0x82");
        Frame frame = new Frame();
        Commbox.sendReceive(0x08fd, datas, frame);
        Thread.sleep(1000 * 6);
        Commbox.initCurrentProtocol(null);
    }

    /**
     * Connects to the first bonded device whose name contains "iOBD2" or "AUTOLOG", using the
     * serial port profile UUID; it returns after the first matching device, whether or not the
     * connection works. The socket is also handed to ManagerBlueTooth before connecting.
     */
    public static boolean connectToDevice(Context context) throws InterruptedException {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice bluetoothDevice : pairedDevices) {
                String bluetoothName = bluetoothDevice.getName();
                if (bluetoothName.contains("iOBD2")) {
                    try {
                        btSocket = bluetoothDevice.createRfcommSocketToServiceRecord(XT_UUID_SECURE);
                        ManagerBlueTooth.setBTsocket(btSocket);
                    } catch (IOException e) {
                        // A socket that could not be created or connected is set to null, so
                        // initOBDProtocol tries again on the next call.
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
                } else if (bluetoothName.contains("AUTOLOG")) {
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

}//end Service
