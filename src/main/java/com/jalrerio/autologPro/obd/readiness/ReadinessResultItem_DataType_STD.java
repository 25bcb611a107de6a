/*
 * Holds one readiness item as a mutable name and short status code; a new item starts with an
 * empty name and status 0, until readinessResult fills both.
 */
package com.jalrerio.autologPro.obd.readiness;

public class ReadinessResultItem_DataType_STD {
	//自检项目名称
	private String itemName;
	//自检项目状态
	private short itemResult;
	
	public ReadinessResultItem_DataType_STD() {
		super();
		itemName = new String();
		itemResult = 0;
	}
	
	public void setItemName(String name) {
		itemName = name;
	}
	
	public void setItemResult(short result) {
		itemResult = result;
	}
	
	public String getItemName() {
		return itemName;
	}
	
	public short getItemResult() {
		return itemResult;
	}

}
