/*
 * Holds the trouble codes of one kind, current, pending or permanent, chosen by the dtcType given
 * at construction and matched against the constants in DTC_DataType_STD. DiagnosticTroubleCode_STD
 * fills one list per kind, and InitTitle and getNoThisTypeDTC look up display texts through
 * DataBaseBin for that kind. Any other dtcType leaves those texts as empty strings.
 */
package com.jalrerio.autologPro.obd.reader.dtc;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import draronex.protocol.DataBaseBin;

public class DTCList_DataType_STD {
	//current,pending,permanent - 3,7,10 fixed values

	private String title = new String();
	private String titleExplain = new String();
	private ArrayList<DTC_DataType_STD> dtcList = new ArrayList<DTC_DataType_STD>();
	
	private String noThisTypeDTC = new String();
	private int dtcType = 0;
	public DTCList_DataType_STD(int dtcType) {
		super();
		this.dtcType = dtcType;
	}
	
	/**
	 * Must be called before getTitle or getTitleExplain, which otherwise return empty strings; it
	 * fills both from the text table according to dtcType.
	 */
	public void InitTitle() throws UnsupportedEncodingException{
		if (dtcType == DTC_DataType_STD.currentDTC) {
			title = DataBaseBin.searchText("0x00,0x00,0x00,0x00,0x00,0x9A").textORhelp();
			titleExplain = DataBaseBin.searchText("0x00,0x00,0x00,0x00,0x00,0x9C").textORhelp();
		}else if(dtcType == DTC_DataType_STD.pendingDTC){
			title = DataBaseBin.searchText("0x00,0x00,0x00,0x00,0x00,0x9B").textORhelp();
			titleExplain = DataBaseBin.searchText("0x00,0x00,0x00,0x00,0x00,0x9D").textORhelp();
		}else if(dtcType == DTC_DataType_STD.permanentDTC){
			title = DataBaseBin.searchText("0x00,0x00,0x00,0x00,0x00,0x0A").textORhelp();
			titleExplain = DataBaseBin.searchText("0x00,0x00,0x00,0x00,0x00,0x0B").textORhelp();
		}
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getTitleExplain() {
		return titleExplain;
	}

	public void add(DTC_DataType_STD dtcItem){
		dtcList.add(dtcItem);
	}
	
	public void clear(){
		dtcList.clear();
	}
	
	public int count(){
		return dtcList.size();
	}

	/**
	 * Looks up the text only while the list is empty; with items present it returns whatever was
	 * stored earlier, an empty string if it was never looked up.
	 */
	public String getNoThisTypeDTC() throws UnsupportedEncodingException {
		if (dtcList.size() == 0) {
			if (dtcType == DTC_DataType_STD.currentDTC) {
				noThisTypeDTC = DataBaseBin.searchText("0x00,0x00,0x00,0x00,0x00,0x9E").textORhelp();
			} else if (dtcType == DTC_DataType_STD.pendingDTC) {
				noThisTypeDTC = DataBaseBin.searchText("0x00,0x00,0x00,0x00,0x00,0x9F").textORhelp();
			} else if (dtcType == DTC_DataType_STD.permanentDTC) {
				noThisTypeDTC = DataBaseBin.searchText("0x00,0x00,0x00,0x00,0x00,0x0C").textORhelp();
			}
		}
		return noThisTypeDTC;
	}

	public boolean isEmpty(){
		if (dtcList.size() == 0) {
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * Returns the live list, so changes by the caller show up in count and isEmpty.
	 */
	public ArrayList<DTC_DataType_STD> getDtcList(){
		return dtcList;
	}
	
}
