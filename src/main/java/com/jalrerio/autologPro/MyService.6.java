package com.jalrerio.autologPro;

import android.app.Service;
import android.os.Bundle;
import android.os.Message;
import com.jalrerio.autologPro.commands.engine.EngineRPMObdCommand;
import com.jalrerio.autologPro.obd.reader.io.ObdCommandJob;
import com.jalrerio.autologPro.reports.DiagnosticTestList;
import com.jalrerio.autologPro.utils.Audio;
import com.jalrerio.autologPro.utils.Constants;

@SuppressWarnings("unused")
public class MyService extends Service {
	private final Object lock = new Object();
	private DiagnosticTestList diaginst = DiagnosticTestList.getInstance();		
	int QUEUED_DATA = 0;
	int DIAG_ROUTINE = 0;
	int rpmval, engTemp, repeat;
	static int diag_errors = 0;
	private int time = 500;
	int whichMsg;
	float BATTERY_RECOVERY_CHARGE_START;
	float battVal;
	final ObdCommandJob mJobRPM = new ObdCommandJob(new EngineRPMObdCommand());
	private float map;	
	private double maf;
	int whichIcon;
	private String fueltype;
    boolean[] suppdiag;
    boolean CHECK_DTC;
    boolean sp_set;

	/**
	 * Runs the alternator charging test with the engine held above idle, records a pass (1) or
	 * fail (2) and stores the outcome. The engine must be running, since the voltage bands assume
	 * charging.
	 */
	public void alternaterRPM(String testName, String testValue, int testResult, String testOutcome, String testAdditionalInfo) {
		// test Alternator charging..
		// Engine and RPM needs to be running to test this.
		int checkbit = 1;
		queueData03();
		// The whole test holds the lock, so a second test on this service waits until this one has
		// stored its result.
		synchronized (lock) {
			// Runs exactly once because running is cleared at the top of the body.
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
					// The sampling only runs when the caller passes 1. Any other value skips
					// straight to recording the incoming result.
					if(testResult == 1){
						// 20 passes of two RPM reads each with a 100 ms pause between passes.
						// Progress is reported on every third pass.
						for (repeat = 0; repeat < 20; repeat++) {
							incP++;
							if(incP==3){
								sendProgressIntervalToActivity(1);
								incP=0;
							} 						
							addJobToQueue(mJobRPM);		
							for(int runt=0;runt<2;runt++){
								addJobToQueue(mJobRPM);		
								// stegr makes the fuel trim and MAF checks run only once, on the
								// first reading at or above 1200 RPM.
								if (rpmval >= 1200 && !stegr) { 
									rpmFuelTrim(rpmval);
									MassAir(rpmval, 2);
									whichMsg = 3;
									sendIntMessageToActivity(whichMsg);
									stegr = true;								
									callRPM(true);
								}
								// In the last two passes, wait for the engine to drop below 1000
								// RPM, polling up to 50 times every 100 ms (about 5 s) while
								// asking the driver to let it idle.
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
											Message msgObj = Message.obtain(null, 7, d);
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
								Message msgObj = Message.obtain(null, 7, d);
								d.putString("message", msg);
								if(repeat<18){
									d.putBoolean("isRpm", true);
								} else {
									d.putBoolean("isRpm", false);								
								}
								msgObj.setData(d);
								sendObjMessageToActivity(msgObj);					
								// battVal is held in hundredths of a volt: 1380 becomes 13.80 V.
								float adjBatV = (battVal/100);
								if (Constants.dev)System.out.println("Thread ALTRPM = " + Float.toString(adjBatV) + " RPM Val = " + rpmval);
								// The repeat guards keep early samples from failing the test while
								// the voltage settles. A reading at or under the recovery start
								// fails after pass 1, 12.8–13.0 V fails after pass 5, and
								// 13.0–13.2 V fails after pass 10. Every band is checked on every
								// read, so the last matching read decides the outcome.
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
						// From here on the result is always recorded, even after an exception in
						// the sampling above.
						sp_set = false;
					}	   
				} catch (Exception e) {
					// a failed or interrupted test still reports its result below
				}  
				if (Constants.dev)System.out.println("Alternator RPM Test.....[DONE]");
				// checkbit keeps the last band's verdict. It stays 1 when no band ever matched.
				diaginst.addTest(getString(R.string.alt_rpm_test), checkbit);
				sendAudioMessageToActivity(1000);
				Bundle d = new Bundle();
				Message msgObj = Message.obtain(null, 7, d);
				d.putBoolean("isRpm", false);
				msgObj.setData(d);
				sendObjMessageToActivity(msgObj);
				CHECK_DTC = true;
				storeTestResult(testName, testValue, testOutcome, testResult, testAdditionalInfo);
				sendTextMessageToActivity(getString(R.string.please_let_the_engine_idle_again));		  
			}	
		}
	}	

	/**
	 * Asks the driver to raise the engine above 1200 RPM and runs the EGR, MAF and fuel trim
	 * checks once each at that speed. It then waits for the engine to return to idle.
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
			// With protocol 7 each pass advances repeat twice, so roughly half as many passes run.
			if(Constants.OBDProto == 7){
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
			if(repeat<=1 && !domessage){
				// On the first passes, poll up to 90 times for the engine to exceed 1200 RPM.
				// Polling stops as soon as it does. On the last poll the driver is told the speed
				// is still too low.
				for(int rpmcnt=0;rpmcnt<90;rpmcnt++){		
					addJobToQueue(mJobRPM);	
					domessage = true;
					if(this.rpmval<=0){
						checkOBDlive();
						addJobToQueue(mJobRPM);						
						// Falls back to the value last decoded by the RPM command when the live
						// reading is zero or negative.
						this.rpmval = EngineRPMObdCommand._rpm;											
					}
					sendTextMessageToActivity(getString(R.string.please_increase_engine_rpm_above_1200_and_hold_until_instructed_otherwise_));
					String msg = Integer.toString(rpmval) + getString(R.string._rpm);
					Bundle d = new Bundle();
					Message msgObj = Message.obtain(null, 7, d);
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
				Message msgObj = Message.obtain(null, 7, d);
				d.putString("message", msg);
				d.putBoolean("isRpm", true);
				msgObj.setData(d);
				sendObjMessageToActivity(msgObj);
				if (!egrTested) {   
					sendTextMessageToActivity(getString(R.string.checking_egr_rpm_1200_));
					sendDataTextMessageToActivity(""); 
					egrTest(rpmval,2);
					egrTested = true;
					// Setting repeat to 3 jumps past the remaining high-RPM passes so the next
					// check goes straight to the idle-down phase.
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
				// The fuel trim check runs once. If it throws, ftTest stays false and it is tried
				// again on the next pass that qualifies.
				if (!ftTest){
					try {rpmFuelTrim(rpmval);
						ftTest = true;
					} 						
					catch (Exception e){e.getStackTrace();}
				}				
			}
			// Beeps once, then polls every 50 ms for up to 88 reads (about 4.4 s) until the engine
			// falls below 1050 RPM.
			if(repeat>=3){	
				boolean isBeep = true;
				int rpcnt = 0;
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
						Message msgObj = Message.obtain(null, 7, d);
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
			Message msgObj = Message.obtain(null, 7, d);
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
	 * Samples RPM and temperature over up to 10 passes and estimates CO2 from mass air flow. It
	 * warns about a high idle once, then runs the temperature sensor check.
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
			if(Constants.OBDProto == 7){
				repeat++;
			}
			incP++;
			// Progress is sent on every second pass.
			if(incP==2){
				sendProgressIntervalToActivity(1);
				incP=0;
			} 					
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
					tempeng = EngTemp();								
					// Above 1200 RPM with a warm engine (over 60 C), only the RPM is shown. CO2 is
					// estimated only while the engine is still cooler.
					if(tempeng>60){
						int theval = rpmval;
						isRpmMsg = true;
						msg = Integer.toString(theval) + getString(R.string._rpm);
					} else {
						if(suppdiag[1]){	
							// estimate CO2 from the mass air flow and the fuel type
							int i = (engTemp/100);
							if(this.fueltype!=null && this.fueltype.contains("PETROL")){
								// tempCO works out to 6760 × maf / 710.7. For example, maf = 10
								// gives 6760 / 71.07 ≈ 95 g. lph and co2permile are computed here
								// but never read.
								double lph = 255.86408661366/(3600*maf/100);
								double co2permile = (6760F/lph);
								tempCO = (int) (6760F/(710.7*(1/maf)));
							} else {
								double lph = 254.12351459587998/(3600*maf/100);
								double co2permile = (7440/lph);
								tempCO = (int) (7440/(710.7*(1/maf))*1.9);
							}
							isRpmMsg = false;
							int theval = rpmval;
							sendTextMessageToActivity(getString(R.string.co2_calculation));
							// Only values between 10 and 200 g are shown as text.
							if(tempCO>10 && tempCO<200 ){											
								sendDataTextMessageToActivity("CO2 "+Math.round(tempCO)+ " g");
							}
							// co2o keeps the highest estimate seen.
							if(co2o<tempCO){
								co2o = tempCO;
							}
							if(mafo>0){
								// Averaging each new reading with the running value weights recent
								// readings more. For example, 10 then 14 gives 12.
								mafo = (mafo+this.maf)/2;
							} else {
								mafo = maf;
							}
						}
					}
				} else if(rpmval<1200 && repeat<20 && suppdiag[1]){
					int i = (engTemp/100);
					// Unlike the branch above, this one needs an exact "PETROL" match. Any other
					// fuel type uses the other constants and the 1.65 factor.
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
					int theval = rpmval;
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
					int tempTemp = (int)AirTemp();
					// Estimates air flow from manifold pressure, RPM and intake temperature for
					// when MAF is not supported. tempTemp / 2 is integer division.
					double MAF = (((this.rpmval*MAP)/(tempTemp/2))/60F)*0.8*(20*3.484484002886697);
					if(this.fueltype!=null && this.fueltype.equals("PETROL")){
						double lph = 255.86408661366/(3600*MAF/100);
						double co2permile = (6760F/lph);
						tempCO = (int) (6760F/(710.7*(1/MAF)));
					} else {
						double lph = 254.12351459587998/(3600*MAF/100);
						double co2permile = (7440/lph);
						tempCO = (int) (7440/(710.7*MAF)*1.65);
					}
					isRpmMsg = false;
					int theval = rpmval;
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
					Message msgObj = Message.obtain(null, 7, d);
					d.putString("message", msg);
					msgObj.setData(d);	
					sendObjMessageToActivity(msgObj);
				} else {
					// The CO2 overlay message is only sent for estimates between 50 and 200 g.
					if(tempCO>50 && tempCO<200){
						Bundle d = new Bundle();
						Message msgObj = Message.obtain(null, 7, d);
						msg = "CO2 "+Integer.toString(Math.round(tempCO))+ getString(R.string.space_g);
						d.putString("message", msg);
						msgObj.setData(d);	
						sendObjMessageToActivity(msgObj);
					}
				}
				// hidilcnt limits the high-idle report to one burst of 10 readings per run. The
				// report is labelled a cold fast idle when the engine is below 50 C.
				if(!suppdiag[0] && rpmval>=1100 && hidilcnt==0){
					for(int hidle=0;hidle<10;hidle++){
						addJobToQueue(mJobRPM);	
						float lEt = EngTemp();
						if((int)lEt<50){
							msg = Integer.toString(rpmval)+getString(R.string._rpm_cold_engine_fast_idle)+" "+lEt+" C";
							Bundle d = new Bundle();
							Message msgObj = Message.obtain(null, 7, d);
							d.putString("message", msg);
							sendObjMessageToActivity(msgObj);										
						} else {
							msg = Integer.toString(rpmval)+getString(R.string._rpm_high_);
							Bundle d = new Bundle();
							Message msgObj = Message.obtain(null, 7, d);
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
		tempSensorCheck(1);
		if (Constants.dev)System.out.println("Engine Tests.....[DONE]");
		CHECK_DTC = true;
	}

	/**
	 * Polls engine temperature up to 40 times or until it reaches 60 C. One dot is added to the
	 * display per poll as a progress trail.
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
		// Running out of polls below 60 C still lets the test continue, with a different message.
		if(lCnt >= minwait && checkedtemp < 60){
			sendTextMessageToActivity(getString(R.string.the_engine_engine_has_warmed_enough_to_continue));
			sendDataTextMessageToActivity(checkedtemp + " C"+ndot);						
		} else {
			sendTextMessageToActivity(getString(R.string.the_engine_has_reached_normal_operating_temperature));
			sendDataTextMessageToActivity(checkedtemp + " C"+ndot);
		}
		sendTestStatusMessageToActivity(1);
		Thread.sleep(1600);
	}		

}
