package com.jalrerio.autologPro;

import android.app.Service;
import android.os.Bundle;
import android.os.Message;
import com.jalrerio.autologPro.commands.engine.EngineRPMObdCommand;
import com.jalrerio.autologPro.commands.temperature.BatteryVoltage;
import com.jalrerio.autologPro.obd.reader.io.ObdCommandJob;
import com.jalrerio.autologPro.reports.DiagnosticTestList;
import com.jalrerio.autologPro.utils.Constants;
import java.io.UnsupportedEncodingException;

public class MyService extends Service {
	static int diag_errors = 0;
	private DiagnosticTestList diaginst = DiagnosticTestList.getInstance();
	final ObdCommandJob mJobRPM = new ObdCommandJob(new EngineRPMObdCommand());
	final ObdCommandJob mJobBattV = new ObdCommandJob(new BatteryVoltage());
	private int time = 500;

	int repeat;
	int whichMsg;

	float BATTERY_STATIC_CHARGE_START;
	float BATTERY_STATIC_CHARGE_STOP;
	String BATTERY_STATIC_CHARGE;

	float BATTERY_HIGH;
	float BATTERY_LOW;
	float BATTERY_NORM;
	float BATTERY_NORM_1;
	int testResultInt;

	float battVal;

	float FIRST_AIR_TEMP_READING;

	int rpmval;

	boolean[] suppdiag;

	protected boolean mOkResponse;
	boolean CHECK_DTC;
	boolean sp_set;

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
					// Readings above 1 V (after /100) keep the maximum seen so far; any other
					// reading overwrites the start value directly.
					if ((float) (battVal) / 100 > 1
							|| ((float) (battVal) / 100 < 20 && BATTERY_STATIC_CHARGE_START > 0)) {
						// keep the highest reading as the starting charge
						if (BATTERY_STATIC_CHARGE_START < (float) (battVal) / 100) {
							BATTERY_STATIC_CHARGE_START = (float) (battVal) / 100;
						}
					} else {
						BATTERY_STATIC_CHARGE_START = (float) (battVal) / 100;
					}
				}
			}
			incP = 0;
			for (repeat = 0; repeat <= 20; repeat++) {
				// battVal is reset to 1280 (12.80 V after the /100 scaling) on every pass, so the
				// readings below use that value and not one fetched from the adapter.
				battVal = 1280;
				incP++;
				String fullBufferOutput;
				String toserver;

				if (incP == 4) {
					sendProgressIntervalToActivity(1);
					incP = 0;
				}

				if (repeat > 5 && repeat < 10) {
					whichMsg = 10;
					sendIntMessageToActivity(whichMsg);

				} else if (repeat >= 15 && repeat < 20) {
					whichMsg = 11;
					sendIntMessageToActivity(whichMsg);

				}

				if (repeat >= 17) {
					BATTERY_STATIC_CHARGE_STOP = (float) (battVal) / 100;
				}

				if (Constants.dev) {
					fullBufferOutput = "Test: ";
					for (int tt = 0; tt < BatteryVoltage.buffervs.length(); tt++) {
						fullBufferOutput = fullBufferOutput
								+ BatteryVoltage.buffervs.get(tt);
						fullBufferOutput = fullBufferOutput + ",";
					}
					toserver = getString(R.string.battery_voltage)
							+ Float.toString((float) (battVal) / 100) 
							+ getString(R.string.space_v_space)+ fullBufferOutput;
				} else {
					toserver = getString(R.string.battery_voltage)
							+ Float.toString((float) (battVal) / 100) 
							+ getString(R.string.space_v_space);
				}
				Bundle d1 = new Bundle();
				Message m = Message.obtain(null, 7, d1);
				d1.putString("message", toserver);
				m.setData(d1);
				sendObjMessageToActivity(m);
				float adjBatV = (float) (battVal) / 100;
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
				BATTERY_NORM_1 = adjBatV;
				// For protocols above 4 the counter advances twice per pass, so only about half of
				// the 21 passes run and the repeat >= 17 branches are hit fewer times.
				if (Constants.OBDProto > 4)
					repeat++;
				sp_set = false;

			}

		} catch (Exception e) {
		}

		if (suppdiag[0]) {

			double BATTERY_CHARGE_LVL = 0, EXPECT_LVL = 10, ENG_ADJUST = 0, TEMP_ADJUST = 0;
			// Only a starting charge between 1 V and 20 V is graded; below 11.70 V the level stays
			// 0 and falls into the lowest band.
			if (BATTERY_STATIC_CHARGE_START >= 1 && BATTERY_STATIC_CHARGE_START < 20) {
				if (BATTERY_STATIC_CHARGE_START >= 11.70) {
					if (BATTERY_STATIC_CHARGE_START>= 12.6) {
						BATTERY_CHARGE_LVL = 100;
					} else {
						// Colder intake air raises the estimate: each degree below 16 adds up to a
						// cap of 0.5 V, and readings at or above 16 add nothing.
						TEMP_ADJUST = 16 - FIRST_AIR_TEMP_READING;
						if (TEMP_ADJUST < 0) TEMP_ADJUST = 0;
						if (TEMP_ADJUST > 0.5) TEMP_ADJUST = 0.5;
						// The term multiplied by 0 drops out, so this is 100 - (12.1 - TEMP_ADJUST
						// - START) * 110. Example: START 12.0 V, TEMP_ADJUST 0.5 gives 100 - (-0.4
						// * 110) = 144, which is clamped to 100 once EXPECT_LVL is added.
						BATTERY_CHARGE_LVL = 100 - ((12.6 - TEMP_ADJUST - (BATTERY_STATIC_CHARGE_START + (0.5 - (0 * (12.11 - BATTERY_STATIC_CHARGE_START))))) * 110);
						BATTERY_CHARGE_LVL = BATTERY_CHARGE_LVL + EXPECT_LVL + ENG_ADJUST;
					}
					if (BATTERY_CHARGE_LVL > 100) {
						BATTERY_CHARGE_LVL = 100;
					}
				}
				// Bands are checked from highest to lowest, so a value of exactly 85 falls into
				// the next band down.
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
					// diag_errors is static, so counts build up across every instance of the
					// service.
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
		int chkRPM = 1;
		
		addJobToQueue(mJobRPM);
		sendTestStatusMessageToActivity(0);
		sendTextMessageToActivity(getString(R.string.check_battery_with_engine_running));
		mOkResponse = false;
			
	   	if (rpmval < 60) {
					
			sendAlertPopupMessageToActivity(getString(R.string.please_start_the_engine));
			// Busy-waits on mOkResponse with no sleep or timeout; this thread stays blocked until
			// another thread sets the flag after the user answers the popup.
			while (!mOkResponse) {}
		
			addJobToQueue(mJobRPM);
			
			if (rpmval == -1) {
				addJobToQueue(mJobRPM);
				if (rpmval == -1) {
					checkOBDlive();
				}
			}
		}

	   	// Loops until RPM reaches 100, polling the adapter each time; a reading of -1 triggers
	   	// checkOBDlive() but the loop itself never exits until the engine is running.
	   	if (rpmval < 100) {
			do {
				// Check to see if user started the engine to continue
				addJobToQueue(mJobRPM);
				if (rpmval == -1) {
					checkOBDlive();
				}
			} while (rpmval < 100);

		}
	          
		// The engine-off results become the defaults that staticBatt2 replaces only when it
		// reaches a verdict.
		staticBatt2(testvalue, chkRPM, testoutcome, testadditionalinf);
	}

	public void staticBatt2(String testvalue, int pass, String testoutcome, String testadditionalinf) {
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
				// Each of the 10 passes checks the link and queues a data request twice before
				// reading battVal.
				for (repeat = 0; repeat < 10; repeat++) {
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

					// The start charge is taken on the second pass, not the first.
					if (repeat == 1) {
						BATTERY_STATIC_CHARGE_START = (float) (battVal) / 100;
					}

					if (repeat >= 9) {
						BATTERY_STATIC_CHARGE_STOP = (float) (battVal) / 100;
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
									+ Float.toString((float) (battVal) / 100) 
									+ getString(R.string.space_v_space) + fullBufferOutput;
						} else {
							toserver = getString(R.string.battery_voltage_2)
									+ Float.toString((float) (battVal) / 100) 
									+ getString(R.string.space_v_space);
						}

						// adjBatV is still the value from the previous pass here, so the first
						// pass shows 0.0.
						sendDataTextMessageToActivity(Float.toString(adjBatV) + getString(R.string.v));

						String cc = Integer.toString(repeat);

						Bundle b = new Bundle();
						Message msg = Message.obtain(null, 7, b);
						b.putString("message", cc);
						msg.setData(b);
						sendObjMessageToActivity(msg);

						Bundle d = new Bundle();
						msg = Message.obtain(null, 7, d);
						d.putString("message", toserver);
						msg.setData(d);
						sendObjMessageToActivity(msg);

						// Adds 1 V to the scaled reading before it feeds BATTERY_NORM, BATTERY_LOW
						// and BATTERY_HIGH, so the thresholds below are compared against the
						// offset value.
						adjBatV = (float) (battVal) / 100 + 1;
						if (Constants.dev) System.out.println("Voltage = "+ Float.toString(adjBatV));

						if (adjBatV > 1) {

							// BATTERY_NORM is taken only from the first three passes; later
							// readings only move LOW and HIGH.
							if (adjBatV != 0 && repeat <= 2) {
								BATTERY_NORM = adjBatV;
							}
							// BATTERY_LOW only drops if it already holds a value above the
							// reading; a field still at its default 0 never changes here.
							if (adjBatV < BATTERY_LOW) {
								BATTERY_LOW = adjBatV;
							}
							if (adjBatV > BATTERY_HIGH) {
								BATTERY_HIGH = adjBatV;
							}

						}

					}
					// BATTERY_NORM_1 is the last voltage from staticBatt1, so the running reading
					// never falls below the engine-off value.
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
	
		if (suppdiag[0]) {
			if (BATTERY_HIGH >= 16.2) {
			}
			if (BATTERY_LOW <= 10.2) {}
			
			// checkbit 2 marks a low running voltage (<= 11.6 V), 1 a pass, and 3 means diagnostic
			// 0 is unsupported.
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

		if (checkbit == 1) {
			testResultInt++;
			pass = 1;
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
				// An exact 8 V is treated as an inconclusive reading, pass 3, and not as a low
				// battery.
				if (BATTERY_NORM == 8) {
					testResultInt++;
					diag_errors++;
					pass = 3;
					testvalue = String.format("%.2f", BATTERY_NORM)+ getString(R.string.v);
					testoutcome = getString(R.string.battery_inconclusive);
				} else {
					pass = 2;
					diag_errors++;
					diag_errors++;
					testvalue = String.format("%.2f", BATTERY_NORM)+ getString(R.string.v);
					testoutcome = getString(R.string.batt_lower_than_expect);
					testadditionalinf = getString(R.string.check_battery)+ getString(R.string.if_new_check_drain);
					testResultInt++;  
				}
			} else {
				pass = 1;
				testvalue = String.format("%.2f", BATTERY_NORM) + getString(R.string.v);
				testoutcome = getString(R.string.battery_looks_ok);
				testResultInt++;
			}
			// A low reading overrides the outcome set just above; a BATTERY_LOW of 0 means no
			// reading and is skipped.
			if (BATTERY_LOW < 10.2 && BATTERY_LOW > 0) {
				pass = 2;
				diag_errors++;
				testvalue = String.format("%.2f", BATTERY_LOW)+ getString(R.string.v);
				testoutcome = getString(R.string.battery_failed_low_voltage);
				testadditionalinf = getString(R.string.battery_too_loww);
				testResultInt++;
			}
			
		} else if (checkbit == 3) {
			pass = 3;
			testvalue = getString(R.string.n_a);
			testoutcome = getString(R.string.batt2_not_supported);
			testResultInt++;
		}
		storeTestResult(testname, testvalue, testoutcome, pass,	testadditionalinf);
		CHECK_DTC = true;
	}
	
}
