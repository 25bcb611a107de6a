/*
 * Runs readiness queries through Commbox and turns the replies into this package's data types.
 * readinessIsSupport selects the system with setDiagFilter, sends two requests and maps the reply
 * bits to zero, one or two ReadinessState_DataType_STD entries. readinessResult sends the request
 * for a state's code, decodes the reply into twelve status codes and pairs them with names looked
 * up by index through DataBaseBin.searchDS. Both public methods return null when a sendReceive
 * call returns -1.
 */
package com.jalrerio.autologPro.obd.readiness;

import java.io.UnsupportedEncodingException;

import draronex.com.Commbox;
import draronex.com.DataArray;
import draronex.com.Frame;
import draronex.protocol.DataBaseBin;

public class ReadinessTest_STD {
	/*
	 * 功  能：自检试验是否支持或完成(参数,返回值：请参考上位机对象说明)
	 * sysID:系统id
	 */
	private short readinessSysID(short sysID) throws InterruptedException {
		// Builds a bit set: 0x01 when the first request gets a reply starting with 0x41, 0x02 when
		// the second does. A failed filter or -1 from either request gives 255, so results are 0
		// to 3 or 255.
		short testRet = 0;
		if (!Commbox.getCurrentProtocol().setDiagFilter(sysID)) {
			return (short)255;
		}
		//支持/不支持的命令
		Frame receiveFrame = new Frame();
		int retValue = Commbox.sendReceive(0x1801, new DataArray("0x01,0x01"), receiveFrame);
		if (retValue == -1) {
			return (short)255;
		} else if (retValue == 1) {
			DataArray receiveData = receiveFrame.get(0);
			if (receiveData.get(0) == 0x41) {
				testRet |= 0x01;
			}
		}
		
		//完成/未完成的命令
		retValue = Commbox.sendReceive(0x1801, new DataArray("0x01,0x41"), receiveFrame);
		if (retValue == -1) {
			// A failure here overrides bits set by the first request, so readinessIsSupport
			// returns null even when that request succeeded.
			testRet = (short)255;
		} else if (retValue == 1) {
			DataArray receiveData = receiveFrame.get(0);
			if (receiveData.get(0) == 0x41) {
				testRet |= 0x02;
			}
		}
		
		return testRet;
	}
	
	/*
	 * 功  能：自检试验结果(参数,返回值：请参考上位机对象说明)
	 * 参  数：pid:试验项目，如0x0101
	 */	
	private short[] readinessPID(short pid) throws InterruptedException {
		Frame receiveFrame = new Frame();
		short[] statBuffer = new short[12];
		// Only the low byte of pid is sent, so 0x0101 becomes "0x01,0x01" and 0x0241 becomes
		// "0x01,0x41".
		String s = String.format("0x01,0x%02X", (short)(pid & 0xFF));
		int retValue = Commbox.sendReceive(0x18FF, new DataArray(s), receiveFrame);
		// Null marks a communication failure; with no reply, or a first byte other than 0x41, the
		// buffer stays all zero.
		if (retValue == -1) {
			statBuffer = null;
		} else if (retValue == 1) {
			DataArray receiveData = receiveFrame.get(0);
			if (receiveData.get(0) == 0x41) {
				for(int m = 0; m < statBuffer.length; m++) {					
					statBuffer[m] = 0;
				}
				
				// Each mask has 11 bits: bits 0 to 2 come from byte 3 (its low three bits for
				// mask1, bits 4 to 6 for mask2), and bits 3 to 10 come from byte 4 or 5. For byte
				// 3 = 0x15, byte 4 = 0x01 and byte 5 = 0x00, mask1 is 0x0D and mask2 is 0x01.
				short mask1 = (short)(((receiveData.get(4)) << 3) | (((receiveData.get(3)) & 0x07) >> 0));
				short mask2 = (short)(((receiveData.get(5)) << 3) | (((receiveData.get(3)) & 0x70) >> 4));
				// Slot 0 holds 4 when bit 7 of byte 2 is set, otherwise 3, so its codes never
				// overlap those of slots 1 to 11.
				statBuffer[0] = (short)(((receiveData.get(2) & 0x80) != 0) ? 4 : 3);
				// Slot i+1 gets 2 when both masks have bit i, 1 when only mask1 has it, else 0.
				// With the masks above, slot 1 is 2, slots 3 and 4 are 1 and the rest are 0.
				for (int i = 0; i < 11; i++) {
					if (((mask1 >> i) & 0x01) != 0) {		
						if (((mask2 >> i) & 0x01) != 0) {
							statBuffer[i+1] = 2;
						} else {
							statBuffer[i+1] = 1;
						}
					} else {
						statBuffer[i+1] = 0;
					}
				}
			}
		}

		return statBuffer;
	}
	
	/*
	 * 功  能：是否支持自检试验(返回值：请参考上位机对象说明)
	 */
	public ReadinessSupport_DataType_STD readinessIsSupport(short sysID) throws InterruptedException {
		int rsID = readinessSysID(sysID);
		ReadinessSupport_DataType_STD isSupport = null;
		
		// 255 becomes null and 0 leaves the list empty, so isSupport is false. Bits 0x01 and 0x02
		// add state types 1 and 2, whose codes 0x0101 and 0x0241 match the two requests in
		// readinessSysID; 3 adds both.
		if (rsID == 255) {
			isSupport = null;
		} else {
			isSupport = new ReadinessSupport_DataType_STD();
			switch (rsID) {
				case 0:
					isSupport.setNoSupport();
					break;
				case 1:
					isSupport.add(new ReadinessState_DataType_STD(1));
					break;
				case 2:
					isSupport.add(new ReadinessState_DataType_STD(2));
					break;
				case 3:
					isSupport.add(new ReadinessState_DataType_STD(1));
					isSupport.add(new ReadinessState_DataType_STD(2));
					break;
				default:
					break;
			}
		}
		
		return isSupport;
	}

	/*
	 * 功  能：自检试验结果(参数,返回值：请参考上位机对象说明)
	 * 参  数：pid:试验项目，如0x0101
	 */
	public ReadinessResult_DataType_STD readinessResult(short pid) throws InterruptedException, UnsupportedEncodingException {
		short[] statBuffer = readinessPID(pid);
		ReadinessResult_DataType_STD resultRet = null;
		
		if (statBuffer == null) {	
			resultRet = null;
		} else {
			resultRet = new ReadinessResult_DataType_STD();
			// Names come from DataBaseBin.searchDS with the item index, 0x00 to 0x0B, as the last
			// byte. They are set only where empty, which holds for every item of a new result.
			for(int i = 0; i < 12; i++) {
				if (resultRet.get(i).getItemName().length() == 0) {
					resultRet.get(i).setItemName(DataBaseBin.searchDS(String.format("0x00,0x00,0x00,0x01,0x00,0x%02X", i)).dsName());
				}				
			}
			
			// The buffer always has twelve entries, so every item receives a status.
			resultRet.setResult(statBuffer);
		}

		return resultRet;
	}
}
