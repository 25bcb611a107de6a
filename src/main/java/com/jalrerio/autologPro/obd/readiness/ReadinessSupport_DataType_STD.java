/*
 * Records which readiness state types a system reports, as a list of ReadinessState_DataType_STD
 * entries, where support means the list is non-empty. readinessIsSupport fills it with up to two
 * entries, and getNoSupport returns a looked-up message only while the list is empty, otherwise an
 * empty string.
 */
package com.jalrerio.autologPro.obd.readiness;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import draronex.protocol.DataBaseBin;

public class ReadinessSupport_DataType_STD {
	//支持或不支持
	private ArrayList<ReadinessState_DataType_STD> stateList;
	
	public ReadinessSupport_DataType_STD() {
		super();
		stateList = new ArrayList<ReadinessState_DataType_STD>();
	}
	
	public boolean isSupport() {
		return (stateList.size() != 0);
	}
	
	public void setNoSupport() {
		stateList.clear();
	}
	
	public String getNoSupport() throws UnsupportedEncodingException {
		String errorCode = new String();
		if (!isSupport()) {
			errorCode = DataBaseBin.searchText("0x00,0x00,0x00,0x00,0x00,0x16").textORhelp();
		}
		return errorCode;
	}
	
	public void add(ReadinessState_DataType_STD state) {
		stateList.add(state);
	}
	
	public int count() {
		return stateList.size();
	}

	public ArrayList<ReadinessState_DataType_STD> getStateList() {
		// Returns the live list, so callers that add or remove entries also change count and
		// isSupport.
		return stateList;
	}	

}
