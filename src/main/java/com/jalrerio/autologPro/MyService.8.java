package com.jalrerio.autologPro;

import android.app.Service;
import android.os.Bundle;
import android.os.Message;
import com.jalrerio.autologPro.commands.control.VinObdCommand;
import com.jalrerio.autologPro.commands.engine.EGRErrorObdCommand;
import com.jalrerio.autologPro.commands.engine.EGRSensorObdCommand;
import com.jalrerio.autologPro.commands.engine.EngineRPMObdCommand;
import com.jalrerio.autologPro.commands.temperature.AmbientAirTemperatureObdCommand;
import com.jalrerio.autologPro.commands.temperature.BatteryVoltage;
import com.jalrerio.autologPro.commands.temperature.EngineCoolantTemperatureObdCommand;
import com.jalrerio.autologPro.obd.reader.io.ObdCommandJob;
import com.jalrerio.autologPro.reports.DiagnosticTestList;
import com.jalrerio.autologPro.utils.Constants;
import com.jalrerio.autologPro.utils.Utils;

public class MyService extends Service {


    private static int REDUCE = 1;


    private int egr_error_rpm;
    private int egr_error_idle;


    int engTemp;
    int rpmval;


    final ObdCommandJob mJobAirTemp = new ObdCommandJob(new AmbientAirTemperatureObdCommand());


    final ObdCommandJob mJobRPM = new ObdCommandJob(new EngineRPMObdCommand());
    final ObdCommandJob mJobEGR = new ObdCommandJob(new EGRSensorObdCommand());
    final ObdCommandJob mJobEGRE = new ObdCommandJob(new EGRErrorObdCommand());
    final ObdCommandJob mJobBattV = new ObdCommandJob(new BatteryVoltage());
    final ObdCommandJob mJobEngCoolantTemp = new ObdCommandJob(new EngineCoolantTemperatureObdCommand());


    private float egr;
    private float egre;


    private String vin;
    private String EGR_ERROR_RPM = "EGR test @ 1200+ RPM not run";
    private String EGR_ERROR_IDLE = "EGR test @ idle not run";
    private String EGR_ERROR_VALUE_RPM = "";
    private String EGR_ERROR_VALUE_IDLE = "";
    private boolean EGR_REPORT_COM = false;
    private int time = 500;
    private DiagnosticTestList diaginst = DiagnosticTestList.getInstance();


    static int diag_errors = 0;

    int repeat;
    int DIAG_ROUTINE;
    int whichMsg;
    int testResultInt;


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


    int EGR_RUN;

    float FIRST_COOL_TEMP_READING;

    String VIN;
    String VEHICLE_IDENTIFICATION_NUMBER;

    String ENGINE_TEMP_STATUS;


    String testResult[];
    boolean status;
    boolean suppdiag[];


    boolean IN_TEST;
    boolean CHECK_DTC;


    /**
     * Runs one EGR sampling pass. The rpmval argument, not the live RPM read in the loop, picks
     * the branch. test 1 is the idle pass and test 2 is the 1200+ RPM pass. Results are stored
     * only after a test 2 call, so the idle pass must run first or its default "not run" texts are
     * stored.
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


        // Constants.egrstoredvalus is only appended to here, so every pass and sample adds to the
        // same log string.
        Constants.egrstoredvalus += "Test: " + test + ", ";

        for (int gei = 0; gei < 10 - adjust; gei++) {
            this.addJobToQueue(mJobRPM);
            // The static result is read right after queueing the job. It holds whatever value the
            // command last stored.
            int rpmval2 = EngineRPMObdCommand._rpm;
            String msg2 = Integer.toString(rpmval2) + getString(R.string._rpm);
            Bundle d = new Bundle();
            Message msgObj2 = Message.obtain(null, 7, d);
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
            // Error readings of magnitude 99 or more are left out of the max and the average. The
            // average is only summed, never divided.
            if (rpmval >= 1200 && Math.abs(egre) < 99) {
                this.addJobToQueue(mJobEGRE);
                resp_b = egre;
                // The max is compared by absolute value but stores the signed reading. For
                // example, after a 20 reading, -40 replaces it and resp_b_max becomes -40, which
                // can never pass the > 50 or > 30 checks below.
                if (Math.abs(resp_b) > resp_b_max)
                    resp_b_max = resp_b;
                resp_b_avg += resp_b;
            }
            if (rpmval < 1200 && Math.abs(egre) < 99) {
                this.addJobToQueue(mJobEGRE);
                resp_b = egre;
                if (Math.abs(resp_b) > resp_b_max)
                    resp_b_max = resp_b;
            }
        }

        etemp = EngTemp();
        // The high RPM verdict needs rpmval of at least 1000 while sampling uses 1200 as its
        // split. Between 1000 and 1199 the messages say idle but the verdict is the RPM one.
        if (rpmval >= 1000 && test == 2) {
            EGR_RUN = 1;
            // A high error only counts as a failure on a warm engine (etemp above 50). A cold
            // engine with errors of 35 or more is reported as a cold result instead.
            if (resp_b_max > 50 && etemp > 50) {
                // This message shows the last sample, resp_b, while the stored value below uses
                // resp_b_max.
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
            // The idle limit is 30%, lower than the 50% used for the RPM pass, and the engine only
            // needs to be above 35.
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
            this.EGR_REPORT_COM = true;
            this.storeTestResult(getString(R.string.egr_idle), EGR_ERROR_VALUE_IDLE, EGR_ERROR_IDLE, this.egr_error_idle, testAdditionalInfo);
            this.storeTestResult(getString(R.string.egr_high_rpm), EGR_ERROR_VALUE_RPM, EGR_ERROR_RPM, this.egr_error_rpm, testAdditionalInfo);
        }
        this.sendProgressIntervalToActivity(1);
        // Message 7 with isRpm false tells the activity the live RPM display has ended.
        Bundle d = new Bundle();
        Message msgObj2 = Message.obtain(null, 7, d);
        d.putBoolean("isRpm", false);
        msgObj2.setData(d);
        this.sendObjMessageToActivity(msgObj2);


        Thread.sleep(1600);
    }

    /**
     * The outer while body runs exactly once because startState is cleared at its end.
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

        // tempSensorCheck(2) adds its entries to testResult before the recovery loop adds its own,
        // so index order follows this call order.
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

                if ((engTemp < FIRST_COOL_TEMP_READING)) {
                    ENGINE_TEMP_STATUS = "The engine temp sensor is faulty";
                    checkbit = 2;
                    // Each entry is the two-digit ENG_CHECK ordinal, then the status text, ";" and
                    // the bit result. testResult must have room at testResultInt for every append.
                    testResult[testResultInt] = String.format("%02d", mCheckCodes.ENG_CHECK.ordinal()) + ENGINE_TEMP_STATUS + ";" + Integer.toString(Utils.bitResult(checkbit));
                    testResultInt += 1;

                }

                if ((engTemp > FIRST_COOL_TEMP_READING + 5)) {
                }
                temptemp = engTemp;

                // With REDUCE at 1 this runs 105 passes. Message 6 is sent once repeat is past 40,
                // and message 5 is sent before that.
                if (repeat < (105 / REDUCE)) {
                    do {
                        this.sendTextMessageToActivity("Running recovery tests....");
                        if (repeat > (40 / REDUCE)) {
                            whichMsg = 6;
                            this.sendIntMessageToActivity(whichMsg);
                        } else {
                            whichMsg = 5;
                            this.sendIntMessageToActivity(whichMsg);
                        }


                        // This loop body runs once per pass.
                        for (int runt = 0; runt < 1; runt += 1) {


                            String msg = Integer.toString(repeat);
                            Bundle d = new Bundle();
                            Message msgObj = Message.obtain(null, 7, d);
                            d.putString("message", msg);
                            msgObj.setData(d);
                            this.sendObjMessageToActivity(msgObj);

                            // engTemp and temptemp are not re-read inside this loop, so these
                            // checks see the same values every pass.
                            if (engTemp < temptemp && engTemp < 80) {
                                ENGINE_TEMP_STATUS = getString(R.string.eng_slow_to_temp);
                                checkbit = 2;


                            }
                            // lowTemp is 0, so this needs a below-zero reading equal to the first
                            // coolant reading.
                            if (engTemp < lowTemp && engTemp == FIRST_COOL_TEMP_READING) {
                                ENGINE_TEMP_STATUS = getString(R.string.temp_sensor_fault);
                                checkbit = 2;
                            }
                            if (engTemp > 102 && engTemp < 160) {


                                ENGINE_TEMP_STATUS = getString(R.string.engine_extremely_hot);
                                checkbit = 2;
                            }
                            else if (engTemp > 98 && engTemp < 102) {
                                ENGINE_TEMP_STATUS = getString(R.string.engine_hot);
                            }
                            else if (engTemp < 50 && FIRST_COOL_TEMP_READING < 50) {
                                ENGINE_TEMP_STATUS = getString(R.string.eng_temp_sense_maybe_faulty);
                                checkbit = 2;
                            }
                        }

                        // engTemp == -1 cannot also exceed FIRST_COOL_TEMP_READING + 5 unless that
                        // reading is below -6.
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

            // Both branches write the same entry. Only the failing one adds to diag_errors.
            if (checkbit == 2) {
                testResult[testResultInt] = String.format("%02d", mCheckCodes.ENG_CHECK.ordinal()) + ENGINE_TEMP_STATUS + ";" + Integer.toString(Utils.bitResult(checkbit));
                testResultInt += 1;
                diag_errors += 1;

            } else {
                testResult[testResultInt] = String.format("%02d", mCheckCodes.ENG_CHECK.ordinal()) + ENGINE_TEMP_STATUS + ";" + Integer.toString(Utils.bitResult(checkbit));
                testResultInt += 1;
            }
            // DIAG_ROUTINE 8 and message 99 signal that recovery is finished.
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
     * Most checks here use engTemp / 100 with integer division. For example, engTemp 9000 gives
     * 90, which is in the 80–98 "fine" band. The equality checks against FIRST_COOL_TEMP_READING
     * mix the scaled and raw values.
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

        // The "hot" band is open at both ends, so 98 and 102 exactly match none of the first two
        // checks.
        if ((engTemp / 100 > 102 && engTemp / 100 < 160)) {
            ENGINE_TEMP_STATUS = getString(R.string.engine_extremely_hot);
            checkbit_temp = 2;
        } else if (engTemp / 100 > 98 && engTemp / 100 < 102) {
            ENGINE_TEMP_STATUS = getString(R.string.engine_hot);
            checkbit_temp = 2;
            diag_errors += 1;
        }
        else if (engTemp / 100 < 50 && FIRST_COOL_TEMP_READING
                == engTemp) {
            ENGINE_TEMP_STATUS = getString(R.string.eng_temp_Sense_looks_faulty);

            checkbit_temp = 2;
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
        // A failing status adds to diag_errors again, on top of any count already added by the
        // branch that matched.
        if (checkbit_temp == 2) {

            diag_errors += 1;
            testResult[testResultInt] = String.format("%02d", mCheckCodes.ENG_CHECK.ordinal()) + ENGINE_TEMP_STATUS + ";" + Integer.toString(Utils.bitResult(checkbit_temp));
            testResultInt += 1;
        } else {
            testResult[testResultInt] = String.format("%02d", mCheckCodes.ENG_CHECK.ordinal()) + getString(R.string.eng_temp_test) + ";" + Integer.toString(Utils.bitResult(checkbit_temp));
            testResultInt += 1;
        }

        // This appends a further entry, so each call adds at least two rows to testResult.
        testResult[testResultInt] = String.format("%02d", mCheckCodes.ENG_CHECK.ordinal()) + ENGINE_TEMP_STATUS + ";" + Integer.toString(Utils.bitResult(checkbit_temp));
        testResultInt += 1;


        // This uses whatever repeat holds when the method is called. From recovery it is still the
        // value left by an earlier run.
        if (repeat == (95 / REDUCE)) {
            if (engTemp / 100 < FIRST_COOL_TEMP_READING + 5 || engTemp == -1) {

                ENGINE_TEMP_STATUS = getString(R.string.eng_temp_sense_could_be_faulty);

            }
            checkbit_temp = 2;
            testResult[testResultInt] = String.format("%02d", mCheckCodes.ENG_CHECK.ordinal()) + ENGINE_TEMP_STATUS + ";" + Integer.toString(Utils.bitResult(checkbit_temp));
            testResultInt += 1;

        }
    }

    private void ignitionCheck() throws InterruptedException {
        this.sendDataTextMessageToActivity("");
        this.queueData07();

        Thread.sleep(1600);
    }

    /**
     * testResult 1 means the vehicle reported a VIN and 3 means it must be checked by hand.
     * testResultInt is advanced on every path.
     */
    private void vinCheck() throws InterruptedException {

        String testName = getString(R.string.vin_check);
        String testOutcome = "";
        String testAdditionalInfo = getString(R.string.vin_additional_generic);
        int testResult = 3;

        this.sendProgressIntervalToActivity(1);

        VEHICLE_IDENTIFICATION_NUMBER = VinObdCommand.getFormattedResult();
        VIN = VEHICLE_IDENTIFICATION_NUMBER;

        // An empty reply, or "NODATA", triggers one more read.
        if (VIN == null || VIN.isEmpty() || VIN.contentEquals("NODATA")) {

            // Second attempt to read the VIN
            VEHICLE_IDENTIFICATION_NUMBER = VinObdCommand.getFormattedResult();
            VIN = VEHICLE_IDENTIFICATION_NUMBER;

            if (VIN == null || VIN.isEmpty() || VIN.contentEquals("NODATA")) {
                this.testResultInt += 1;

                // The masked VIN appends the vin field, not the value just read.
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
            // A VIN of three characters or fewer leaves outcome empty and testResult at 3, without
            // a test entry.
            if (!VIN.isEmpty() && VIN.length() > 3) {
                this.sendDataTextMessageToActivity("VIN Number: " + VEHICLE_IDENTIFICATION_NUMBER);
                testOutcome = "The vehicle reported VIN ";
                this.sendTestStatusMessageToActivity(1);
                testResult = 1;
                diaginst.addTest(getString(R.string.vin_check), 1);
            }

        }


        Thread.sleep(1600);
        // Short VIN values are reported masked
        String tVin = "*****************";
        if (VIN.length() >= 8) {
            tVin = VIN;
        }
        this.storeTestResult(testName, tVin, testOutcome, testResult, testAdditionalInfo);
        this.sendProgressIntervalToActivity(1);

    }


    /**
     * Returns {coolant, ambient air, 0}. status[2] is never set.
     */
    private int[] tempChk() {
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

        // This new job is not used. Reads go through mJobAirTemp.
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

    /**
     * Takes 5 voltage samples and returns the last one, or -1 if every read failed or an exception
     * was thrown.
     */
    private double BattSupport() throws InterruptedException {
        this.sendDataTextMessageToActivity("");
        this.sendProgressIntervalToActivity(1);
        double resp = -1;

        try {
            for (int baT = 0; baT < 5; baT += 1) {

                addJobToQueue(mJobBattV);
                resp = BatteryVoltage._batV;
                // A -1 reading is retried once within the same sample.
                if (resp == -1) {
                    addJobToQueue(mJobBattV);
                    resp = BatteryVoltage._batV;
                }
                if (resp > 8) {
                    this.sendDataTextMessageToActivity(Double.toString(Math.round(resp)) + getString(R.string._v));
                }

            }

            addJobToQueue(mJobRPM);
            // The verdict uses the rpmval field. Below 100 the engine counts as off and a resting
            // voltage between 8 and 12.98 passes. Otherwise it counts as running and 11 to 14.8
            // passes.
            if (rpmval < 100) {

                if (resp > 8 && resp < 12.98) {
                    suppdiag[0] = true;
                    this.sendTestStatusMessageToActivity(1);
                } else {
                    this.sendTestStatusMessageToActivity(2);
                    suppdiag[0] = false;
                }
            } else {
                // A running engine always sends a failing status to the activity, even when
                // suppdiag[0] ends up true.
                this.sendTestStatusMessageToActivity(2);
                this.sendTextMessageToActivity(getString(R.string.the_engine_was_running_so_this_test_will_be_modified_));
                if (resp > 8 && resp < 12.98) {
                    this.sendDataTextMessageToActivity(rpmval + getString(R.string._rpm));
                }
                suppdiag[0] = resp < 11 || resp > 14.8 ? false : true;
            }
        } catch (Exception e) {

        }

        this.sendProgressIntervalToActivity(1);
        Thread.sleep(1600);
        this.sendProgressIntervalToActivity(1);
        return resp;

    }
}
