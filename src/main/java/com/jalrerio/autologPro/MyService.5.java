package com.jalrerio.autologPro;

import android.app.Service;
import android.os.Bundle;
import android.os.Message;
import com.jalrerio.autologPro.commands.engine.EngineRPMObdCommand;
import com.jalrerio.autologPro.commands.temperature.BatteryVoltage;
import com.jalrerio.autologPro.obd.reader.io.ObdCommandJob;
import com.jalrerio.autologPro.utils.Constants;

public class MyService extends Service {
    String ALTERNATOR_IDLE_EFFICIENCY;
    float battVal;
    int rpmval;
    static int diag_errors = 0;
    final ObdCommandJob mJobRPM = new ObdCommandJob(new EngineRPMObdCommand());
    final ObdCommandJob mJobBattV = new ObdCommandJob(new BatteryVoltage());
    int whichMsg;
    int repeat;
    private String IDLE_SPEED_STATEMENT;
    float IDLE_SPEED;
    float PEAK_IDLE;
    float LOW_IDLE;
    int IDLE_FLUCTION_COUNT;
    private String sltft1;
    boolean sp_set;
    boolean CHECK_DTC;
    int testResultInt;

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
                // Ten samples are taken; progress is sent on every third one, so the activity
                // receives three progress steps.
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

                    // This inner loop runs exactly once; it re-reads RPM just before the voltage
                    // is judged.
                    for (runt = 0; runt < 1; runt++) {

                        //RUN RPM
                        addJobToQueue(mJobRPM);

                        msg = "";

                        // Only an idle between 600 and 1099 RPM feeds the running average, and
                        // only once aveIdle is already above zero; since aveIdle starts at 0 and
                        // is set only by a high reading, it stays 0 until an idle of 1100 or more
                        // has been seen.
                        if (rpmval < 1100 && rpmval >= 600) {
                            if (aveIdle > 0) {
                                // Halving with the newest sample weights recent readings most,
                                // e.g. 1200 then 800 gives 1000, then 900 after another 800.
                                aveIdle = (aveIdle + rpmval) / 2;
                            }
                        } else if (rpmval >= 1100) {
                            aveIdle = rpmval;

                            Bundle d = new Bundle();
                            Message msgObj2 = Message.obtain(null, 7, d);
                            msg = getString(R.string.idle_is_too_high_) + rpmval;
                            d.putString("message", msg);
                            msgObj2.setData(d);
                            sendObjMessageToActivity(msgObj2);
                        }

                        if (rpmval > 1) {

                            // battVal is read in hundredths of a volt; dividing by 100 gives
                            // volts, e.g. 1385 becomes 13.85 V, which falls in the "good" band.
                            adjBatV = battVal / 100;
                            if (adjBatV > 1) {
                                if (Constants.dev) {
                                    msg = getString(R.string.alternator_voltage_) + Float.toString(battVal / 100) + getString(R.string._v_fuel_trim_) + sltft1;
                                    Bundle d = new Bundle();
                                    Message msgObj2 = Message.obtain(null, 7, d);
                                    d.putString("message", msg);
                                    msgObj2.setData(d);
                                    sendObjMessageToActivity(msgObj2);

                                } else {
                                    msg = getString(R.string.alternator_voltage_) + Float.toString(battVal / 100) + getString(R.string._v);
                                    Bundle d = new Bundle();
                                    Message msgObj2 = Message.obtain(null, 7, d);
                                    d.putString("message", msg);
                                    msgObj2.setData(d);
                                    // Outside dev mode the voltage message is only shown when it
                                    // reads above 8 V, hiding readings from a dead or disconnected
                                    // source.
                                    if ((battVal / 100) > 8)
                                        sendObjMessageToActivity(msgObj2);
                                }

                                // Between 1200 and 1500 RPM the message is replaced by the "idle
                                // too high" text before it is sent again below.
                                if (rpmval > 1200 && rpmval < 1500)
                                    msg = getString(R.string.idle_to_high_) + rpmval;

                                Bundle d = new Bundle();
                                Message msgObj2 = Message.obtain(null, 7, d);
                                d.putString("message", msg);
                                msgObj2.setData(d);
                                sendObjMessageToActivity(msgObj2);


                                if (Constants.dev)
                                    System.out.println("Thread ALTIDLE Voltage = " + Float.toString(adjBatV));

                                // repeat only runs 0 to 9, so the repeat > 15 guards mean the two
                                // lowest voltage bands are never taken here; a reading at or below
                                // 12.8 V leaves the previous verdict and checkbit unchanged.
                                if (adjBatV <= 12.6 && repeat > 15) {
                                    ALTERNATOR_IDLE_EFFICIENCY = getString(R.string.the_alternator_is_not_charging_the_car);
                                    checkbit = 2;
                                    diag_errors += 1;
                                    noAltrError = false;
                                } else if (adjBatV > 12.6 && adjBatV <= 12.8 && repeat > 15) {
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


                    int cntRpm = 0;
                    // After the engine has been raced past 1100 RPM, the next sample waits until
                    // it drops back to 1100 or less, polling at most 30 times so a stuck high idle
                    // cannot hang the test.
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

            // A checkbit of 2 set by any pass of the loop marks the whole idle test as failed,
            // even if a later pass read a voltage in a passing band, because later bands only
            // overwrite checkbit when they are reached.
            if(checkbit==2){
                testResult = 2;
                // diag_errors is incremented twice in this branch, on top of any increments made
                // inside the voltage bands, so one failed idle test can add several errors.
                diag_errors += 1;
                testValue = String.format("%.2f", adjBatV) + getString(R.string.v);
                testOutcome = getString(R.string.the_alternator_did_not_pass_the_idle_tests_);
                testAdditionalInfo = ALTERNATOR_IDLE_EFFICIENCY;
                testResultInt=testResultInt+1;
                diag_errors+=1;


            }else{
                testResult = 1;
                testValue = String.format("%.2f", adjBatV) + getString(R.string.v);
                testOutcome = getString(R.string.alternator_idle_test_passed);
                testAdditionalInfo = ALTERNATOR_IDLE_EFFICIENCY;


            }

        }


    //EGR
    sendDataTextMessageToActivity("");
    sendTextMessageToActivity(getString(R.string.rechecking_egr_idle));
    checkOBDlive();

    addJobToQueue(mJobRPM);
    egrTest(rpmval, 1);


        Thread.sleep(1600);
        //reset test status
        sendTestStatusMessageToActivity(0);
        //******************************END EGR ********************//


        //CHECK ALT VOLTAGE AT 1200
        sendTextMessageToActivity(getString(R.string.checking_alt_1200));


        //CALL FOR INCREASE RPM UNTIL 1200
        callRPM(true);

        //ALERT SOUND
        sendAudioMessageToActivity(1000);

        Thread.sleep(1600);
        //DISPLAY RPM
        sendTextMessageToActivity(getString(R.string.please_increase_engine_rpm_above_1200_and_hold_until_instructed_otherwise_));

        String msg = "";
        // The user gets up to 90 RPM polls to raise the engine above 1200; the loop ends early as
        // soon as a reading exceeds 1200, and alternaterRPM runs either way.
        for (rp = 0; rp < 90; rp++) {
            msg = "";
            //RUN RPM
            addJobToQueue(mJobRPM);
            msg = Integer.toString(rpmval) + getString(R.string._rpm);

            if (rpmval > 1200) {
                break;
            }

            Bundle d = new Bundle();
            Message msgObj2 = Message.obtain(null, 7, d);
            d.putString("message", msg);
            d.putBoolean("isRpm", true);
            msgObj2.setData(d);
            sendObjMessageToActivity(msgObj2);

            // A reading of -1 is treated as a lost link: the connection is rechecked and RPM read
            // again before the next poll.
            if (rpmval == -1) {
                checkOBDlive();
                addJobToQueue(mJobRPM);

            }
            if (rpmval > 1200) {
                break;
            }
        }


        // The idle results are passed on rather than stored here, so alternaterRPM records them
        // together with the higher-RPM check.
        alternaterRPM(testName,testValue,testResult,testOutcome,testAdditionalInfo);
        CHECK_DTC = true;



    }

/**
 * Samples RPM 30 times, averages the idle speed, counts samples that stray more than 30 RPM from
 * the average, then stores one idle speed result and one idle stability result.
 */
public void idleCheck() throws InterruptedException {

    boolean bCt;
    int _idlst;
    int tempRPM;
    int wcnt;
    int rpmval_view;
    String testAdditionalInfo = getString(R.string.a_health_engine_should_idle);
    String testAdditionalInfo2 = getString(R.string.a_health_engine_should_idle);
    String IDLE_SPEED_STRING = "";
    int _idls;

    addJobToQueue(mJobRPM);

    rpmval_view = rpmval;

    //ensure RPM is above Zero
    tempRPM = rpmval;
    // A zero or negative reading is retried once; if it stays at or below zero, that value still
    // enters the average.
    if (tempRPM <= 0){
        addJobToQueue(mJobRPM);
        tempRPM = rpmval;

    }


    _idls = 3;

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




        // A zero reading resets IDLE_SPEED to 0 instead of halving it, but only when the stored
        // average is above 100.
        if(tempRPM ==0 && IDLE_SPEED>100){
            IDLE_SPEED = tempRPM;
        }else{
            // Running average weighted toward the newest sample: with IDLE_SPEED at 800 and a
            // sample of 900 the result is 850.
            IDLE_SPEED = (float) (IDLE_SPEED + tempRPM) / 2;
        }



        tempRPM = rpmval;
        //ensure RPM is above Zero
        if (tempRPM <= 0){
            addJobToQueue(mJobRPM);
            tempRPM = rpmval;

        }

        // The displayed figure keeps the last reading above 10 RPM so brief dropouts are not
        // shown.
        if (rpmval > 10) {
            rpmval_view = rpmval;
        }

        String tMsg1;
        tMsg1 = rpmval_view + getString(R.string._rpm);
        sendDataTextMessageToActivity(tMsg1);




        // Only readings above 100 RPM count toward peak, low and fluctuation tracking.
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


    // IDLE_FLUCTION_COUNT is a field and is not reset here, so counts from an earlier run carry
    // over; with 30 samples, 6 or more out-of-band readings first marks the idle as uneven.
    if (IDLE_FLUCTION_COUNT >= 6 && IDLE_FLUCTION_COUNT < 10) {
        IDLE_SPEED_STATEMENT = getString(R.string.idle_was_slightly_erratic_a_nice_long_run_or_a_service_would_probably_rectify);
        _idlst = 3;
        testAdditionalInfo = getString(R.string.their_are_a_lot_of_reasons_for_a_fluctuating_idle);

    } else if (IDLE_FLUCTION_COUNT >= 10 && IDLE_FLUCTION_COUNT < 14) {
        IDLE_SPEED_STATEMENT = getString(R.string.idle_uneven);
        _idlst = 3;
        testAdditionalInfo = getString(R.string.their_are_a_lot_of_reasons_for_a_fluctuating_idle);


    } else if (IDLE_FLUCTION_COUNT >= 14 && IDLE_FLUCTION_COUNT < 18) {
        IDLE_SPEED_STATEMENT = getString(R.string.idle_quite_uneven);
        _idlst = 3;
        testAdditionalInfo = getString(R.string.their_are_a_lot_of_reasons_for_a_fluctuating_idle);

    } else if (IDLE_FLUCTION_COUNT >= 18 && IDLE_FLUCTION_COUNT < 25) {
        // At 18 or more fluctuations the stability result becomes a failure (2) instead of a
        // warning (3).
        IDLE_SPEED_STATEMENT = getString(R.string.idle_erratic);
        _idlst = 2;
        testAdditionalInfo = getString(R.string.their_are_a_lot_of_reasons_for_a_fluctuating_idle);

    } else if (IDLE_FLUCTION_COUNT >= 25) {
        IDLE_SPEED_STATEMENT = getString(R.string.idle_too_erratic);
        _idlst = 2;
        testAdditionalInfo = getString(R.string.their_are_a_lot_of_reasons_for_a_fluctuating_idle);

    } else {
        IDLE_SPEED_STATEMENT = getString(R.string.smooth_idle);
        _idlst = 1;
    }
    //Idle Speed Assignment
    if (IDLE_SPEED < 1000 && IDLE_SPEED > 600) {
        IDLE_SPEED_STRING = getString(R.string.idle_speed_correct);
        _idls = 1;
    } else if (IDLE_SPEED > 1000) {


        // A high idle counts as a pass only while the engine is below 40 degrees.
        if (EngTemp() < 40.0f) {
            IDLE_SPEED_STRING = getString(R.string.engine_cold) + (Math.round(IDLE_SPEED)) + " RPM.";
            _idls = 1;
            testAdditionalInfo = getString(R.string.this_is_normal_operation_for_a_cold_engine);

        } else {
            IDLE_SPEED_STRING = getString(R.string.idle_speed_high) + (Math.round(IDLE_SPEED)) + getString(R.string.idle_should_be_below);
            _idls = 2;
            testAdditionalInfo = getString(R.string.the_engine_was_warm_enough_to_idle_less_than_measured);
        }

    } else if (IDLE_SPEED < 600) {
        IDLE_SPEED_STRING = getString(R.string.idle_speed_too_low) + (Math.round(IDLE_SPEED)) + getString(R.string.idle_speed_should_be_above);
        _idls = 2;
        testAdditionalInfo = getString(R.string.it_is_unusual_for_an_engine_to_idle_below_600_rpm);
    }

    sendTestStatusMessageToActivity(_idlst);
    Thread.sleep(1600);
    storeTestResult(getString(R.string.idle_speed), (Math.round(IDLE_SPEED)) + getString(R.string._rpm), IDLE_SPEED_STRING, _idls, testAdditionalInfo);

    // The stability result always uses the generic idle text, not the fluctuation advice chosen
    // above.
    storeTestResult(getString(R.string.idle_stability), (IDLE_FLUCTION_COUNT) + getString(R.string.step_change), IDLE_SPEED_STATEMENT, _idlst, testAdditionalInfo2);
}

}
