/*
 * Maps a readiness state type to a display name looked up through DataBaseBin and to a request
 * code. Only types 1 and 2 are recognised; any other type yields an empty name and code 0.
 */
package com.jalrerio.autologPro.obd.readiness;

import java.io.UnsupportedEncodingException;

import draronex.protocol.DataBaseBin;

public class ReadinessState_DataType_STD {
	private int stateType;
	
	public ReadinessState_DataType_STD(int type) {
		super();
		stateType = 0;
		stateType = type;
	}
	
	public String getStateName() throws UnsupportedEncodingException {
		String typeName = new String();
		if (stateType == 1) {
			typeName = DataBaseBin.searchText("0x00,0x00,0x00,0x00,0x00,0x12").textORhelp();
		} else if (stateType == 2) {
			typeName = DataBaseBin.searchText("0x00,0x00,0x00,0x00,0x00,0x13").textORhelp();
		}
		
		return typeName;
	}
	
	public short getStatePid() {
		if (stateType == 1) {
			// The low byte of the code is what readinessPID sends, so type 1 leads to the request
			// "0x01,0x01" and type 2 to "0x01,0x41".
			return 0x0101;
		} else if (stateType == 2) {
			return 0x0241;
		}
		return 0x0000;
	}

}
