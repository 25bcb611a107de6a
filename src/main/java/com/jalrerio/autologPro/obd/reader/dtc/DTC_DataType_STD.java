/*
 * Holds one trouble code's ID, description and help text plus its kind. The kind constants 3, 7
 * and 10 equal the request bytes DiagnosticTroubleCode_STD sends for current, pending and
 * permanent codes.
 */
package com.jalrerio.autologPro.obd.reader.dtc;

import draronex.com.TextAndHelp_File;

/**
 * 诊断故障码类
 */
public class DTC_DataType_STD {
	public static final int currentDTC = 3;
	public static final int pendingDTC = 7;
	public static final int permanentDTC = 10;
	
	
	private String dtcID = new String();
	private String dtcDescription = new String();
	private String dtcHelp = new String();
	private boolean isHelp = false;

	private int dtcType = 0;
	public DTC_DataType_STD(int dtcType) {
		super();
		this.dtcType = dtcType;
	}
	
	public int getDtcType() {
		return dtcType;
	}

	/**
	 * Whether a help text is set for this DTC
	 */
	public boolean isHelp(){
		return isHelp;
	}
	
	/**
	 * Kept in step by setHelp(String): true only when the help text is non-empty, so setting ""
	 * clears it.
	 */
	private void setIsHelp(){
		if(dtcHelp.length() > 0){
			isHelp = true;
		}else{
			isHelp = false;
		}
	}
	
	public void setID(String id){
		dtcID = id;
	}

	public String getID(){
		return dtcID;
	}
	
	public void setDescription(String description){
		dtcDescription = description;
	}
	
	public String getDescription(){
		return dtcDescription;
	}

	public void setHelp(String help){
		dtcHelp = help;
		setIsHelp();
	}
	
	public void setHelp(TextAndHelp_File searchHelp) {
	}
	
	public String getHelp(){
		return dtcHelp;
	}
	
}
