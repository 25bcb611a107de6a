package com.jalrerio.autologPro;

import android.app.Service;
import android.os.Bundle;
import android.os.Message;
import com.jalrerio.autologPro.commands.engine.EngineRPMObdCommand;
import com.jalrerio.autologPro.commands.fuel.FuelTrimObdCommand;
import com.jalrerio.autologPro.obd.enums.FuelTrim;
import com.jalrerio.autologPro.obd.reader.io.ObdCommandJob;
import com.jalrerio.autologPro.reports.DiagnosticTestList;

public class MyService extends Service {
	static int diag_errors=0;
	int rpmval;
	private DiagnosticTestList diaginst=DiagnosticTestList.getInstance();
	private String FT_ERROR_RPM="";
	 private int ft_error_rpm;
		 private String FT_ERROR_IDLE="";
		private int ft_error_idle;
	final ObdCommandJob mJobRPM = new ObdCommandJob(new EngineRPMObdCommand()); 
	final ObdCommandJob mJobLtFt1 = new ObdCommandJob(new FuelTrimObdCommand(FuelTrim.LONG_TERM_BANK_1));
	final ObdCommandJob mJobLtFt2 = new ObdCommandJob(new FuelTrimObdCommand(FuelTrim.LONG_TERM_BANK_2));
	final ObdCommandJob mJobStFt2 = new ObdCommandJob(
			new FuelTrimObdCommand(FuelTrim.SHORT_TERM_BANK_2));
	final ObdCommandJob mJobstFt1 = new ObdCommandJob(
			new FuelTrimObdCommand(FuelTrim.SHORT_TERM_BANK_1));

	int whichIcon;
	int testResultInt;
	// 0 = high rpm fuel trim not checked yet, 1 = high rpm checked, 2 = idle checked
	int FUEL_RUN;

	/**
	 * _engtemp, _airtemp and _timemins are the earlier readings and the minutes since; they are
	 * compared with fresh readings from EngTemp and AirTemp. Results: 1 pass, 2 fault, 3 warning.
	 */
	private void checkChangingTemp(double _engtemp,double _airtemp, float _timemins ) throws InterruptedException
	{
		String testName=getString(R.string.eng_temp_sense);
		String testValue="";
		String testOutcome="";
		String testAdditionalInfo=getString(R.string.the_engine_temperature_sensor_text);
		int testResult=1;
		whichIcon = 0;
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
			// Resets to pass even when the low-reading check above flagged a fault.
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
					
				// The warm-up check is skipped if the air was warmer at the last run or the engine
				// was already above that air temperature.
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
					// Can never be true here since the readings are known to differ, so this fault
					// is never raised.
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

						// An unchanged reading within 2 minutes is only a fault above 30 C; a
						// cold, unchanged engine has not had time to warm.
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

		// The label given is "VIN Check" although this is the engine temperature test.
		diaginst.addTest("VIN Check", testResult);
		storeTestResult(testName,testValue,testOutcome,testResult,testAdditionalInfo);
		sendTestStatusMessageToActivity(testResult);
		// The 1.6 s pause, here and at the end of rpmFuelTrim, gives the activity time to show the
		// status before the next test starts.
		Thread.sleep(1600);

		sendProgressIntervalToActivity(1);
	}	
	private void rpmFuelTrim(int rpm) throws InterruptedException
	
	{
		boolean validStatus=false;
		
		float fueltrimlong1=0.0f;
		float fueltrimlong2=0.0f;

		String testName=getString(R.string.fuel_trim);
		String testValue="";
		String testAdditionalInfo=getString(R.string.fuel_trim_reporting_shows_how_much_work_the_engine_ecu_has_to_do);
		int li=0;
		// Built from rpmval before any rpm reading in this call, so the text shows the previous
		// run's rpm, or 0 on the first run.
		String msg2 = Integer.toString(rpmval)+getString(R.string._rpm);
		
		Bundle d = new Bundle();	 
	// One Bundle d is reused for every RPM message, so each later put overwrites the keys of the
	// earlier messages sharing it.
	Message msgObj2 = Message.obtain(null, 7, d);

		// li starts at 0 and never changes, so this loop body runs exactly once.
		do { 
			try { 
				sendProgressIntervalToActivity(1);
						addJobToQueue(mJobLtFt1);
						// addJobToQueue returns before the reply is parsed only if it is
						// asynchronous; tempTrim is a static shared by all fuel trim commands, so
						// whichever command answered last sets every resp value.
						float resp1 = fueltrimlong1 = FuelTrimObdCommand.tempTrim;
						// RPM is only polled while the high-rpm check is pending; after that,
						// rpmval keeps its last value.
						if (FUEL_RUN==0)
						{
							addJobToQueue(mJobRPM);
							rpmval=EngineRPMObdCommand._rpm;
							 msgObj2 = Message.obtain(null, 7, d);			
							d.putString("message",msg2);
							d.putBoolean("isRpm", true);
							msgObj2.setData(d);
							 sendObjMessageToActivity(msgObj2);
						}
						
						if (FuelTrimObdCommand.validResult==1)
								{
							validStatus=true;
								}
							
							addJobToQueue(mJobstFt1);
							float resp2 = FuelTrimObdCommand.tempTrim;
							if (FUEL_RUN==0)
							{
								addJobToQueue(mJobRPM);
								rpmval=EngineRPMObdCommand._rpm;
								 msgObj2 = Message.obtain(null, 7, d);					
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
								 msgObj2 = Message.obtain(null, 7, d);					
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
								 msgObj2 = Message.obtain(null, 7, d);					
								d.putString("message",msg2);
								d.putBoolean("isRpm", true);
								msgObj2.setData(d);
								 sendObjMessageToActivity(msgObj2);
							}
							
							if (FuelTrimObdCommand.validResult==1)
									{
								validStatus=true;
									}

							// Same OR as the four checks above, so it only repeats the test on the
							// last command's validResult and adds nothing new.
							if (validStatus | FuelTrimObdCommand.validResult==1)
								{
								validStatus=true;
								}
							
							// The trim values are shown only after the high-rpm stage, and only
							// when at least one command returned a valid result.
							if (FUEL_RUN!=0)
							{
							d.putBoolean("isRpm", false);
							msgObj2.setData(d);
							sendObjMessageToActivity(msgObj2);
							
							String tempthing = getString(R.string.trim_values)+ resp1 + "," + resp2
									+ "," + resp3 + "," + resp4;
							
							 if (validStatus==true)
						{
							 sendDataTextMessageToActivity(tempthing);
						}
					} // end fuel run

						String tempthing = getString(R.string.trim_values)+ resp1 + "," + resp2
					+ "," + resp3 + "," + resp4;


	
			} catch (Exception e) {
				e.getStackTrace();
			} 
		} while (li > 0);

try{

	// if valid status false and rpm is less than 1200rpm - assume fuel trim not reported

if (validStatus==false && rpmval<1200)
	{
sendTextMessageToActivity(getString(R.string.fuel_trim_reporting_is_not_support_on_this_vehicle));
		sendTestStatusMessageToActivity(3);
		storeTestResult(getString(R.string.fuel_trim_1200_rpm),getString(R.string.n_a),getString(R.string.fuel_trim_is_not_reported_at_rpm_on_this_vehicle),3,getString(R.string.fuel_trim_not_reported));
		storeTestResult(getString(R.string.fuel_trim_idle),getString(R.string.n_a),getString(R.string.fuel_trim_not_reported_at_idle),3,getString(R.string.fuel_trim_not_reported_additional));
		FUEL_RUN=1;

	}
else
{
		// check rpm due to chance we can do straight away
		if (rpmval > 1200 && FUEL_RUN == 0) {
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
						// testResultInt is counted on a pass at high rpm as well as on a fault,
						// but the idle pass branch does not count it.
						testResultInt++;
						sendTextMessageToActivity(getString(R.string.trim_high_rpm_ok));
						sendTestStatusMessageToActivity(1);
						ft_error_rpm = 1;
						testName = getString(R.string.fuel_trim_1200_rpm);
						testValue = getString(R.string.space_passed);
						FT_ERROR_RPM = getString(R.string.long_term_fuel_trim_high_rpm_good);
					}

				} // high rpm done, idle is checked on a later run
		

		} else {

			// if we have already done high rpm . . check the idle
			if (FUEL_RUN != 2) {
				FUEL_RUN = 2;
				// Idle limits are the reverse of high rpm: +15% rich and -10% lean, so 12.5 passes
				// here but -12 flags lean.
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
				// the high-rpm result is stored only through the unsupported path or not at all.
				if (FUEL_RUN == 1) {	
			
				storeTestResult(getString(R.string.fuel_trim_1200_rpm), testValue,
						FT_ERROR_RPM, ft_error_rpm, testAdditionalInfo);
				if (validStatus==false)
				{
				FUEL_RUN = 2;
				}
				
				}
				// Always true here because FUEL_RUN was set to 2 on entry to this block, so the
				// idle result is stored on every idle run.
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
		
	Thread.sleep(1600);
	}
}
