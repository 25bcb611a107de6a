package com.jalrerio.autologPro;

import android.app.Service;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.jalrerio.autologPro.commands.SpeedObdCommand;
import com.jalrerio.autologPro.commands.control.ClearDtcObdCommand;
import com.jalrerio.autologPro.commands.control.TimingAdvanceObdCommand;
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
import com.jalrerio.autologPro.obd.enums.AvailableCommandNames;
import com.jalrerio.autologPro.obd.enums.FuelTrim;
import com.jalrerio.autologPro.obd.reader.io.ObdCommandJob;
import com.jalrerio.autologPro.utils.Constants;

import draronex.com.Commbox;
import draronex.com.CommboxControl;
import draronex.com.DataArray;
import draronex.com.Frame;

public class MyService  extends Service {
	public Context mContext = null;
	final ObdCommandJob mJobAirTemp = new ObdCommandJob(new AmbientAirTemperatureObdCommand());
	final ObdCommandJob mJobRPM = new ObdCommandJob(new EngineRPMObdCommand());
	final ObdCommandJob mJobMap = new ObdCommandJob(new MapSensorObdCommand());
	final ObdCommandJob mJobMAF = new ObdCommandJob(new MassAirFlowObdCommand());
	final ObdCommandJob mJobLtFt1 = new ObdCommandJob(new FuelTrimObdCommand(FuelTrim.LONG_TERM_BANK_1));
	final ObdCommandJob mJobLtFt2 = new ObdCommandJob(new FuelTrimObdCommand(FuelTrim.LONG_TERM_BANK_2));
	final ObdCommandJob mJobEngLoad = new ObdCommandJob(new EngineLoadObdCommand());
	final ObdCommandJob mJobEngCoolant = new ObdCommandJob(new EngineCoolantTemperatureObdCommand());
	final ObdCommandJob mJobEGR = new ObdCommandJob(new EGRSensorObdCommand());
	final ObdCommandJob mJobEGRE = new ObdCommandJob(new EGRErrorObdCommand());
	final ObdCommandJob mJobDTCClear = new ObdCommandJob(new ClearDtcObdCommand());
	final ObdCommandJob mJobTimeSince = new ObdCommandJob(new TimeSinceClearedObdCommand());
	final ObdCommandJob mJobDistSince = new ObdCommandJob(new DistSinceClearedObdCommand());
	final ObdCommandJob mJobBattV = new ObdCommandJob(new BatteryVoltage());
	final ObdCommandJob mJobFuelType = new ObdCommandJob(new FindFuelTypeObdCommand());
	final ObdCommandJob mJobFuelStatus = new ObdCommandJob(new FuelStatusObdCommand());
	final ObdCommandJob mJobIgnitionTiming = new ObdCommandJob(new TimingAdvanceObdCommand());
	int rpmval;
	private int speed, timingValue;
	int engTemp;
	float battVal;
	private float map;
	private double maf, fuelstatus;
	private float ltft, ltft2, ltft2s, ltfts;
	private float egr, egre;
	private String egrs, egres;
	int DIAG_ROUTINE;
	boolean[] suppdiag;
	private String sltft1, sltft2, sltft2s, sltft1s, fueltype, mafs, loads, maps;
	private void updateJobState(ObdCommandJob job) {
		String cmdName = job.getCommand().getName();
		String cmdResult = job.getCommand().getFormattedResult();
		if (AvailableCommandNames.ENGINE_RPM.getValue().equals(cmdName)) {
			// A result of -1 keeps the last good RPM. A non-numeric result makes parseInt throw a
			// NumberFormatException out of this method.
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
			// A non-integer result throws here even though the value is not kept.
			float secs = Integer.parseInt(cmdResult);
		} else if (AvailableCommandNames.DIST_CODE.getValue().equals(cmdName)) {
			float dist = Integer.parseInt(cmdResult);
		} else if (AvailableCommandNames.TIMING_ADVANCE.getValue().equals(cmdName)) {
			timingValue = Integer.parseInt(cmdResult);
		}
		// This is a separate chain, so these names are tested after the first chain as well.
		// Values are stored times 100: a coolant result of "87" gives 8700, and a voltage of
		// "12.6" gives 1260.0.
		if (AvailableCommandNames.ENGINE_COOLANT_TEMP.getValue().equals(cmdName)) {
			int inttemp = Integer.parseInt(cmdResult)*100;
			engTemp = inttemp;
		} else if (AvailableCommandNames.BATTERY_VOLTAGE.getValue().equals(cmdName)) {
			float voltemp = Float.parseFloat(cmdResult)*100;
				battVal = voltemp;
				// sp_set is only ever set here, so it turns true after the first battery voltage
				// reply.
				sp_set = true;

		} else if (AvailableCommandNames.ENGINE_LOAD.getValue().equals(cmdName)) {
			loads = cmdResult;
		}
		
	}
	
	/**
	 * Streams RPM readings for about two seconds. Each pass queues and posts one more reading than
	 * the last (1, 2, 3, ...), so the number of posts depends on how fast the queue call returns.
	 * Any exception stops streaming early.
	 */
	private void sleepy(){
		long end = System.nanoTime()+2000000000L;
		int loop = 1;
		while(true){
			try {
				for (int i = 0; i < loop; i++) {
					addJobToQueue(mJobRPM);
					// rpmval is read straight after queuing. The message may carry the previous
					// reading rather than the one just requested.
					String msg = Integer.toString(rpmval) + getString(R.string._rpm);
					Bundle d = new Bundle();
					Message msgObj = Message.obtain(null, 7, d);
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
	 * Returns true as soon as the first probe gives a non-zero result. A result of 0 triggers up
	 * to two re-entries, each followed by a probe. A probe result of 1 marks the link live, and
	 * setting i to 10 ends the retry loop.
	 */
	private boolean checkOBDlive() throws InterruptedException{
		boolean status = false;
		DataArray link = new DataArray("0x01,0x0C");
		Frame frame = new Frame();
		int ret;
		// Protocols numbered 8 and above use request id 3583 and lower ones use 2303. keepCommLink
		// uses 3583 in every case.
		if(Constants.OBDProto >= 8){
			ret = Commbox.sendReceive(3583, new DataArray("0x01,0x00"), frame);
		}else{
			ret = Commbox.sendReceive(2303, new DataArray("0x01,0x00"), frame);
		}
		if(ret==0){
			for (int i = 0; i < 2; i++) {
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
	private void callRPM(boolean value) throws InterruptedException{
	try {
	 // rpmval starts at 0, so 0 rpm can be posted before any reading arrives. Only -1 suppresses
	 // the post.
	 if (rpmval != -1) {
		 String msg = Integer.toString(rpmval) + getString(R.string._rpm);
			Bundle d = new Bundle();
			Message msgObj = Message.obtain(null, 7, d);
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
	 * Leaving a test sets the routine to 8 and clears IN_TEST together, so callers see both change
	 * at once.
	 */
	void endTestRoutine() {
			this.DIAG_ROUTINE = 8;
			this.IN_TEST = false;
	}
	boolean IN_TEST, sp_set;
	/**
	 * Only the time and distance since codes were cleared are queued here. Their results are
	 * parsed but not stored.
	 */
	private void initialData() {
			addJobToQueue(mJobTimeSince);
			addJobToQueue(mJobDistSince);
	}
	private void queueData01() {
			addJobToQueue(mJobRPM);
			addJobToQueue(mJobBattV);
	}	
	private void queueData02() {
			addJobToQueue(mJobIgnitionTiming);
			addJobToQueue(mJobRPM);
			addJobToQueue(mJobBattV);
			addJobToQueue(mJobAirTemp);
			addJobToQueue(mJobEngCoolant);
			// suppdiag must be non-null and hold at least two entries. Entry 1 selects MAF when
			// true and MAP when false, so exactly one of the two is queued.
			if (this.suppdiag[1]) {
				addJobToQueue(mJobMAF);
			}
			if (!this.suppdiag[1]) {
				addJobToQueue(mJobMap);
			}
			addJobToQueue(mJobDistSince);
	}
	private void queueData03() {
			addJobToQueue(mJobRPM);
			addJobToQueue(mJobBattV);
			addJobToQueue(mJobEngCoolant);
			addJobToQueue(mJobEngLoad);
			// Unlike queueData02 and queueData06, this set queues both MAF and MAP whatever
			// suppdiag says.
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
	private void queueData06() {
			addJobToQueue(mJobRPM);
			if (this.suppdiag[1]) {
				addJobToQueue(mJobMAF);
			}else {
				addJobToQueue(mJobMap);
			}
	}
	private void queueData07() {
			addJobToQueue(mJobEGR);
			addJobToQueue(mJobEGRE);
			addJobToQueue(mJobLtFt1);
			addJobToQueue(mJobLtFt2);
	}
	
	/**
	 * The clear job is queued before the report is generated. Whether the report reflects the
	 * clear depends on when the queue runs the job.
	 */
	public void codesclear() {
		addJobToQueue(mJobDTCClear);
		generateHCReport();
	}
	/**
	 * Returns 255 when either probe's sendReceive returns -1. Otherwise bit 0x1 is set if the
	 * first probe's reply starts with 65, and bit 0x2 if the second's does. For example, both
	 * replies starting with 65 give 3, and neither gives 0.
	 */
	private short readinessSysID() throws InterruptedException {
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
			// s is assigned only on this path, so a -1 from the second probe also leaves 255 even
			// when bit 0x1 was already set.
			s = SystemID;
		}
		}
		return s;
		}
	/**
	 * Status 2 is sent only when the link control call is interrupted. Status 1 follows in every
	 * case, then a 1.6 second pause before returning.
	 */
	private void commslinkOBD(int linkStop) throws InterruptedException{
		   // An empty string is sent first, ahead of the link change.
		   sendDataTextMessageToActivity("");
			try {
				CommboxControl.controlCommLink((short)linkStop);
			} catch (InterruptedException e) {
				e.printStackTrace();
				sendTestStatusMessageToActivity(2);
			}
			sendTestStatusMessageToActivity(1);
			Thread.sleep(1600);
	}
	
}
