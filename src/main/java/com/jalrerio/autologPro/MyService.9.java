package com.jalrerio.autologPro;

import android.app.Service;
import com.jalrerio.autologPro.commands.engine.EngineRPMObdCommand;
import com.jalrerio.autologPro.commands.engine.MapSensorObdCommand;
import com.jalrerio.autologPro.commands.engine.MassAirFlowObdCommand;
import com.jalrerio.autologPro.commands.engine.TimeSinceClearedObdCommand;
import com.jalrerio.autologPro.commands.fuel.FuelStatusObdCommand;
import com.jalrerio.autologPro.commands.temperature.AmbientAirTemperatureObdCommand;
import com.jalrerio.autologPro.commands.temperature.EngineCoolantTemperatureObdCommand;
import com.jalrerio.autologPro.obd.reader.io.ObdCommandJob;
import com.jalrerio.autologPro.utils.Constants;

public class MyService extends Service {

    final ObdCommandJob mJobAirTemp = new ObdCommandJob(new AmbientAirTemperatureObdCommand());
    final ObdCommandJob mJobRPM = new ObdCommandJob(new EngineRPMObdCommand());
    final ObdCommandJob mJobMap = new ObdCommandJob(new MapSensorObdCommand());
    final ObdCommandJob mJobMAF = new ObdCommandJob(new MassAirFlowObdCommand());
    final ObdCommandJob mJobEngCoolant = new ObdCommandJob(new EngineCoolantTemperatureObdCommand());
    final ObdCommandJob mJobTimeSince = new ObdCommandJob(new TimeSinceClearedObdCommand());
    final ObdCommandJob mJobFuelStatus = new ObdCommandJob(new FuelStatusObdCommand());

    int rpmval;
    int MAF_error_rpm;
    int MAF_error_idle;
    int MAF_RUN;
    String MAF_ERROR_VALUE_IDLE;
    String MAF_ERROR_IDLE;
    String MAF_ERROR_VALUE_RPM;
    String MAF_ERROR_RPM;
    private float map;
    private double maf;
    private String engine_size;
    boolean[] suppdiag;

    /**
     * Runs one MAF check and records its result in the MAF_* fields. Test 1 is the idle or
     * engine-off pass and test 2 is the raised-RPM pass. Status codes sent to the activity and
     * stored are 1 for pass, 2 for fault and 3 for not supported or not run. A return of -1 means
     * no reading was obtained.
     */
    private double MassAir(int rpm, int test) {
        double resp = -1;

        String testAdditionalInfo = getString(R.string.the_maf_sensor_is_an_electronic_sensor_that_sends_a_signal);

        // This starts as supported and is cleared only when a branch below decides the vehicle
        // reports no MAF.
        suppdiag[1] = true;

        // Clears the activity's data text so an earlier test's value is not shown next to this
        // one.
        sendDataTextMessageToActivity(""); //setting up a message so we don;t display any old message
        sendProgressIntervalToActivity(1);
        addJobToQueue(mJobRPM);

        try {
            // The MAF job is queued twice before the value is read. The result is taken from the
            // field first and then from the command's static value, so either source can supply
            // the reading.
            addJobToQueue(mJobMAF);
            addJobToQueue(mJobMAF);


            //If the MAF value is not equal to -1 then set resp to it
            if ((int) maf != -1){
                resp = maf;
            } else {
                //Otherwise get the value from command
                resp = MassAirFlowObdCommand.maf;

                // -1 is the marker for "no reading". One extra query is made before treating MAF
                // as unsupported.
                if (resp == -1){
                    //If it's still -1 then run MAF again to make sure
                    addJobToQueue(mJobMAF);
                    resp = MassAirFlowObdCommand.maf;
                }
            }

            // This is the truncated whole-number value used in every displayed message. For
            // example, 12.7 becomes 12.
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
                    // An exact 255 is reported as a pass, while anything above it is a fault. The
                    // 255 case therefore has its own branch before the fault branch.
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

            } else if (test == 1 && rpm > 500 && resp >= 6){
                //check running with Eng calculations

                MAF_ERROR_VALUE_RPM = getString(R.string.passed);
                MAF_ERROR_RPM = getString(R.string.maf_values_looked_ok_during_the_test);
                MAF_error_rpm = 1;
                testAdditionalInfo = getString(R.string.maf_additional_info_generic);
                int calculated_AFM;
                sendTestStatusMessageToActivity(2);
                if ((int) resp > 0 && Integer.parseInt(engine_size) > 400){
                    double eng_size;
                    double VE = 0.85;
                    // If the engine size has two characters or fewer, 1.6 litres is used.
                    // Otherwise the size is read as cc and divided by 1000, so "1998" becomes
                    // 1.998.
                    if ( engine_size.isEmpty() || engine_size.length() <= 2) {
                        eng_size = 1.6;
                    } else {
                        eng_size = Double.parseDouble(engine_size)/1000;
                    }
                    // The expected airflow in G/s is the displacement in litres divided by 28.317,
                    // multiplied by half the RPM and then by a volumetric efficiency of 0.85.
                    // rpm/2 uses integer division, so odd RPM values lose a half. For example,
                    // 1.998 L at 3000 rpm gives 1.998/28.317 × 1500 × 0.85, which is about 89.96,
                    // shown as 89.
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

                // A reading below 6 between 300 and 900 RPM is recorded against the idle fields,
                // not the RPM fields.
                if ( (int) resp < 6 && rpm > 300 && rpm < 900){

                    sendDataTextMessageToActivity(getString(R.string.maf_failed_space) + disresp);
                    MAF_ERROR_VALUE_IDLE = disresp + " G/s";
                    MAF_ERROR_IDLE = getString(R.string.maf_rpm_low);
                    MAF_error_idle = 2;
                    testAdditionalInfo = getString(R.string.maf_rppm_low_additional_info);
                    sendTestStatusMessageToActivity(2);

                }

            }


            // Test 2 compares the reading with the calculated value and then grades it. Readings
            // above 255 are faults, readings from 10 to 254 pass, and readings above 1 and below
            // 10 fail. Readings of 1 or below leave the RPM fields as they already were.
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
                        sendTestStatusMessageToActivity(1);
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

            // Results are stored only on the second call, counted by MAF_RUN, or during test 2, so
            // that idle and RPM are written together.
            if (MAF_RUN == 2 || test == 2){
                storeTestResult(getString(R.string.maf_high_rpm), MAF_ERROR_VALUE_RPM, MAF_ERROR_RPM, MAF_error_rpm, testAdditionalInfo);
                if (MAF_ERROR_VALUE_IDLE != null && !MAF_ERROR_VALUE_IDLE.isEmpty()){
                    // If idle was never confirmed, meaning code 3, but the RPM test produced a
                    // result, the idle entry is stored as "not completed" and not as "not
                    // supported".
                    if (MAF_error_rpm <= 2 && MAF_error_idle == 3){
                        storeTestResult(getString(R.string.maf_idle), "IDLE MAF Test not completed", "IDLE MAF Test not completed", 3, "The MAF test at Idle was not run as the we were not able to confirm the lower value, this does not indictae a fault as the MAF has been completed and the result has been report." );
                    } else {
                        storeTestResult(getString(R.string.maf_idle), MAF_ERROR_VALUE_IDLE, MAF_ERROR_IDLE, MAF_error_idle, testAdditionalInfo);
                    }
                } else {
                    // An idle value that is null or empty means the idle branch never ran in any
                    // earlier call.
                    storeTestResult(getString(R.string.maf_idle), "IDLE MAF Test not run", "IDLE MAF Test not run", 3, "The MAF test at Idle was not run as the we were not able to confirm the lower value, this does not indictae a fault as the MAF has been completed and the result has been report." );
                }
            }

            //Sleep for 1.6 secs
            Thread.sleep(1600);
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

        // This counts calls, and the storing condition above depends on it, so its value carries
        // over between tests.
        MAF_RUN++;
        return resp;


    }

    /**
     * Reads MAP in kPa and stores one result. The branch used depends on the field rpmval, not on
     * a parameter. When rpmval is exactly 100, neither branch runs and nothing is stored, but
     * status 3 is still sent.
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

                // At idle, readings of 110 or more are faults, 0 or below means not supported, and
                // anything in between passes.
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
                } else if (resp < 35.0F) {
                    sendDataTextMessageToActivity(getString(R.string.low_map_value) + (int)resp);
                    storeTestResult(testName, Math.round(resp) + " kPa", getString(R.string.map_too_low), 2, getString(R.string.map_too_low_additional));
                    sendTestStatusMessageToActivity(2);
                    testResp = 2;

                } else if ( resp == 0.0F ) {
                    sendDataTextMessageToActivity(getString(R.string.high_map_value) + (int)resp);
                    storeTestResult(testName, Math.round(resp) +" kPa", getString(R.string.map_sensor_not_supported), 3, getString(R.string.the_map_sensor_tests_are_not_supported_on_this_vehicle_));
                    sendTestStatusMessageToActivity(3);
                    testResp = 3;

                }

            }
        } catch (Exception es){
            es.printStackTrace();
        }

        // Every reading is appended to the shared log, including the -1 marker and readings from
        // before an exception.
        Constants.mapvalues =  Constants.mapvalues + resp;

        // The final status is sent again, and the same code is also passed as the progress
        // interval.
        sendTestStatusMessageToActivity(testResp);
        sendProgressIntervalToActivity(testResp);

        Thread.sleep(1600);

        return resp;
    }

    /**
     * Reads the fuel system status as an integer string. Only values above 22 are reported, and
     * all of them are sent as a failure with status 2. A value above 22 that matches none of the
     * listed codes is stored with an empty description and a result of 0.
     */
    private String statusCheck(){

        String resp = "";
        int fuelStatVal;
        String testName = "System Status Check";
        String testResultString="";
        int testResp=0;

        try {
            addJobToQueue(mJobFuelStatus);
            resp = FuelStatusObdCommand._status;

            if (!resp.isEmpty()) {

                // A value that is not numeric throws here, is caught below, and the raw string is
                // still returned.
                fuelStatVal = Integer.parseInt(resp);


                if(fuelStatVal>22) {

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
     * -40 is treated as "no reading". The value is queried up to three times, with a short pause
     * before the last attempt, and whatever comes back after that is shown, even if it is -40.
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

        Thread.sleep(1600);

        sendProgressIntervalToActivity(1);

        return resp;
    }

    /**
     * Same three-attempt rule as AirTemp, using -40 as the no-reading marker and a 50 ms pause
     * before the last query.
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

        Thread.sleep(1600);

        sendProgressIntervalToActivity(1);

        return resp;
    }

    /**
     * Reports the time since the codes were cleared. Both -1 and 0 count as "never cleared" and
     * are stored as passes. Any value of 1 or more is stored with status 3, using the truncated
     * number of hours.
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
                // This sends the "none reported" text, and it is then followed by the cleared-time
                // data text and status 3 below.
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
        Thread.sleep(1600);
        sendProgressIntervalToActivity(1);

        return resp;
    }

}
