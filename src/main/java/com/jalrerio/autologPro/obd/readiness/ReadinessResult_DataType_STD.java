/*
 * Keeps a fixed list of twelve readiness items, built with each object, and copies status codes
 * into them by index. The items are shared references, so changes made through get or getResult
 * alter this object.
 */
package com.jalrerio.autologPro.obd.readiness;

import java.util.ArrayList;

public class ReadinessResult_DataType_STD {
	private ArrayList<ReadinessResultItem_DataType_STD> result;
	{
		// The list is always empty at this point, so every instance starts with exactly twelve
		// default items, and callers can rely on indices 0 to 11.
		result = new ArrayList<ReadinessResultItem_DataType_STD>();
		if (result.size() == 0) {
			for(int i = 0; i < 12; i++) {
				result.add(new ReadinessResultItem_DataType_STD());
			}
		}
	}
	
	public ReadinessResult_DataType_STD() {
		super();
	}
	
	public ArrayList<ReadinessResultItem_DataType_STD> getResult() {
		return result;
	}
	
	public void setResult(short[] statBuffer) {
		if (statBuffer != null) {
			// Copies up to the shorter of the two lengths and ignores null, so a 5-element buffer
			// updates items 0 to 4 and leaves the rest unchanged.
			for (int i = 0; (i < statBuffer.length) && (i < result.size()); i++) {
				result.get(i).setItemResult(statBuffer[i]);
			}
		}
	}
	
	public ReadinessResultItem_DataType_STD get(int index) {
		return result.get(index);
	}

}
