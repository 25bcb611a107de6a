/*
 * Reads diagnostic trouble codes from the system chosen by sysID and turns each two-byte code into
 * a DTC_DataType_STD entry, grouped into lists by kind. Both read methods first set the protocol's
 * diagnostic filter. They then send the OBD status request (mode 01 PID 01) and, only when its
 * reply reports a nonzero code count, the confirmed-code request (mode 03). After that they send
 * the pending-code request (mode 07), and readDtcCAN also sends the permanent-code request (mode
 * 0A). Each nonzero code goes through getDtcItem, which looks it up in DataBaseBin and falls back
 * to a formatted code string. A send status of -1 at any step aborts the whole read with null.
 */
package com.jalrerio.autologPro.commands.control;

import com.jalrerio.autologPro.obd.reader.dtc.DTCList_DataType_STD;
import com.jalrerio.autologPro.obd.reader.dtc.DTC_DataType_STD;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import draronex.com.Commbox;
import draronex.com.DTC_File;
import draronex.com.DataArray;
import draronex.com.Frame;
import draronex.protocol.DataBaseBin;

public class DiagnosticTroubleCode_STD
{

	/**
	 * Fills dtcItem from the database when the code is found there, else builds the
	 * letter-plus-four-hex-digits code itself, and returns the same dtcItem it was given.
	 */
	private DTC_DataType_STD getDtcItem(int dtcID, DTC_DataType_STD dtcItem)
			throws UnsupportedEncodingException
	{

		short[] dtcTmp = new short[6];
		for (int d = 0; d < dtcTmp.length; d++) {
			dtcTmp[d] = 0;
		}

		// The top two bits of the DTC ID select the system letter:
		//
		// 00 => P
		// 01 => C
		// 10 => B
		// 11 => U
		int tFirstDTCValue = 0;
		// Only IDs whose top nibble is 0, 2, 4, 8 or C are looked up as they are
		if (((dtcID >> 12) == 0x00) || ((dtcID >> 12) == 0x02)
				|| ((dtcID >> 12) == 0x04) || ((dtcID >> 12) == 0x08)
				|| ((dtcID >> 12) == 0x0C)) {
			// Example: 0x0301 has top nibble 0 and is looked up as is, while 0x1234 has top nibble
			// 1 and is not.
			tFirstDTCValue = dtcID;
		}
		else {
			// Any other ID is looked up as 0
			tFirstDTCValue = 0;
		}

		// The six-entry key keeps entries 0 and 1 at zero and puts the value big-endian in entries
		// 2 to 5, so for 0x0301 it is 0,0,0,0,0x03,0x01.
		dtcTmp[2] = (short) (tFirstDTCValue >> 24);
		dtcTmp[3] = (short) (tFirstDTCValue >> 16);
		dtcTmp[4] = (short) (tFirstDTCValue >> 8);
		dtcTmp[5] = (short) (tFirstDTCValue & 0x0000FF);

		DataArray srcDtcArry = new DataArray(dtcTmp, 6);

		DTC_File dtcQueryResult = DataBaseBin.searchDTC(srcDtcArry);

		if (dtcQueryResult.isSearch()) {
			dtcItem.setID(dtcQueryResult.dtcID());
			dtcItem.setDescription(dtcQueryResult.dtcDescription());
			// The help text is looked up with a fresh array built over the same key.
			dtcItem.setHelp(DataBaseBin.searchHelp(new DataArray(dtcTmp, 6)).textORhelp());
		}
		else {
			// Without a database hit only the ID and help are set; the description is not set
			// here.
			String dtcReadResultStr = new String();

			if (dtcID < 0x4000) {
				dtcReadResultStr = String.format("P%04X", dtcID);
			}
			else if (dtcID < 0x8000) {
				// Subtracting the range start removes the letter bits: 0x4123 becomes C0123 and
				// 0xC155 becomes U0155.
				dtcReadResultStr = String.format("C%04X", dtcID - 0x4000);
			}
			else if (dtcID < 0xC000) {
				dtcReadResultStr = String.format("B%04X", dtcID - 0x8000);
			}
			else {
				dtcReadResultStr = String.format("U%04X", dtcID - 0xC000);
			}

			dtcItem.setID(dtcReadResultStr);
			dtcItem.setHelp("");
		}

		return dtcItem;
	}

	/**
	 * Reads current, pending and permanent codes using only the first frame of each reply, and
	 * returns the three lists, or null if the filter cannot be set or any send returns -1.
	 */
	public ArrayList<DTCList_DataType_STD> readDtcCAN(
			short sysID)
					throws InterruptedException,
					UnsupportedEncodingException
	{
		ArrayList<DTCList_DataType_STD> readDTCCANRet = null;
		if (!Commbox.getCurrentProtocol().setDiagFilter(sysID)) {
			return null;
		}
		else {
			readDTCCANRet = new ArrayList<DTCList_DataType_STD>();
		}

		DTCList_DataType_STD dtcCurrentList = new DTCList_DataType_STD(DTC_DataType_STD.currentDTC);
		DTCList_DataType_STD dtcPendingList = new DTCList_DataType_STD(DTC_DataType_STD.pendingDTC);
		DTCList_DataType_STD dtcForeverList = new DTCList_DataType_STD(DTC_DataType_STD.permanentDTC);

		dtcCurrentList.InitTitle();
		dtcPendingList.InitTitle();
		dtcForeverList.InitTitle();

		// Read mil status
		Frame outputFrame = new Frame();
		DataArray tempArray = new DataArray();
		int CommunicationStatus = Commbox.sendReceive(0x1801, new DataArray(
				"0x01,0x01"), outputFrame);
		// Status 1 means there is a reply to parse and -1 aborts; any other value skips this
		// section and the read goes on with the list left empty.
		if (CommunicationStatus == -1) {
			return null;
		}
		else if (CommunicationStatus == 1) {
			tempArray = outputFrame.get(0);
			// 0x41 is the mode 01 reply header, and the low seven bits of the status byte are the
			// stored-code count, so a count of 0 leaves the current list empty without asking for
			// codes.
			if (tempArray.get(0) == 0x41 && (tempArray.get(2) & 0x7F) != 0x00) {
				// Read Confirmed DTC
				CommunicationStatus = Commbox.sendReceive(0x18FF, new DataArray("0x03"),
						outputFrame);

				if (CommunicationStatus == -1) {
					return null;
				}
				else if (CommunicationStatus == 1) {
					tempArray = outputFrame.get(0);
					if (tempArray.get(0) == 0x43 && tempArray.length() > 3) {
						int dtcID;
						// Codes start at index 2, so the byte right after the 0x43 header is not
						// read as a code, and the bound keeps i + 1 inside the array. Example: 43
						// 02 01 03 00 00 yields 0x0103, and the 00 00 pair is dropped.
						for (int i = 2; i < tempArray.length() - 1; i += 2) {
							dtcID = (tempArray.get(i) << 8)
									| tempArray.get(i + 1);

							if (dtcID != 0) {
								dtcCurrentList.add(getDtcItem(dtcID,
										new DTC_DataType_STD(DTC_DataType_STD.currentDTC)));
							}
						}
					}
				}
			}
		}

		// Read Pending DTCs
		CommunicationStatus = Commbox.sendReceive(0x18FF, new DataArray("0x07"),
				outputFrame);

		if (CommunicationStatus == -1) {
			return null;
		}
		else if (CommunicationStatus == 1) {
			tempArray = outputFrame.get(0);
			// Same parsing as for the confirmed codes, with 0x47 as the mode 07 reply header.
			if (tempArray.get(0) == 0x47 && tempArray.length() > 3) {
				int dtcID;
				for (int i = 2; i < tempArray.length() - 1; i += 2) {
					dtcID = ((tempArray.get(i) << 8)
							| tempArray.get(i + 1));

					if (dtcID != 0) {
						dtcPendingList.add(getDtcItem(dtcID,
								new DTC_DataType_STD(DTC_DataType_STD.pendingDTC)));
					}
				}
			}
		}

		// Read Permanent DTCs
		CommunicationStatus = Commbox.sendReceive(0x18FF, new DataArray("0x0A"),
				outputFrame);

		if (CommunicationStatus == -1) {
			return null;
		}
		else if (CommunicationStatus == 1) {
			tempArray = outputFrame.get(0);
			// 0x4A is the mode 0A reply header.
			if (tempArray.get(0) == 0x4A && tempArray.length() > 3) {
				int dtcID;
				for (int i = 2; i < tempArray.length() - 1; i += 2) {
					dtcID = ((tempArray.get(i) << 8)
							| tempArray.get(i + 1));

					if (dtcID != 0) {
						dtcForeverList.add(getDtcItem(dtcID,
								new DTC_DataType_STD(DTC_DataType_STD.permanentDTC)));
					}
				}
			}
		}

		// Callers get the lists in the fixed order current, pending, permanent, and any of them
		// may be empty.
		readDTCCANRet.add(dtcCurrentList);
		readDTCCANRet.add(dtcPendingList);
		readDTCCANRet.add(dtcForeverList);

		return readDTCCANRet;
	}

	/**
	 * Works like readDtcCAN but reads no permanent codes and parses every frame of each reply, so
	 * codes spread over several frames are all collected; it returns the current list, then the
	 * pending list.
	 */
	public ArrayList<DTCList_DataType_STD> readDTC(
			short sysID)
					throws InterruptedException,
					UnsupportedEncodingException
	{
		ArrayList<DTCList_DataType_STD> readDTCRet = null;
		if (!Commbox.getCurrentProtocol().setDiagFilter(sysID)) {
			return null;
		}
		else {
			readDTCRet = new ArrayList<DTCList_DataType_STD>();
		}

		DTCList_DataType_STD dtcCurrentList = new DTCList_DataType_STD(DTC_DataType_STD.currentDTC);
		DTCList_DataType_STD dtcPendingList = new DTCList_DataType_STD(DTC_DataType_STD.pendingDTC);

		dtcCurrentList.InitTitle();
		dtcPendingList.InitTitle();

		// Read mil status
		Frame outputFrame = new Frame();
		DataArray tempArray = new DataArray();
		int CommunicationStatus = Commbox
				.sendReceive(0x1801, new DataArray("0x01,0x01"), outputFrame);
		if (CommunicationStatus == -1) {
			return null;
		}
		else if (CommunicationStatus == 1) {
			tempArray = outputFrame.get(0);
			if (tempArray.get(0) == 0x41 && (tempArray.get(2) & 0x7F) != 0x00) {
				// Read Confirmed DTC
				CommunicationStatus = Commbox
						.sendReceive(0x18FF, new DataArray("0x03"), outputFrame);

				if (CommunicationStatus == -1) {
					return null;
				}
				else if (CommunicationStatus == 1) {
					// Each frame is checked on its own, and frames whose first byte is not 0x43
					// are ignored.
					for (int frameIndex = 0; frameIndex < outputFrame.count(); frameIndex++) {
						tempArray = outputFrame.get(frameIndex);
						if (tempArray.get(0) == 0x43
								&& tempArray.length() > 2) {

							int dtcID;
							// Here codes start at index 1, right after the header: 43 01 33 00 00
							// yields 0x0133.
							for (int i = 1; i < tempArray.length() - 1; i += 2) {
								dtcID = (tempArray.get(i) << 8) | tempArray.get(i + 1);

								if (dtcID != 0) {
									dtcCurrentList.add(getDtcItem(dtcID,
											new DTC_DataType_STD(DTC_DataType_STD.currentDTC)));
								}
							}
						}
					}
				}
			}
		}

		// Read Pending DTCs
		CommunicationStatus = Commbox
				.sendReceive(0x18FF, new DataArray("0x07"), outputFrame);

		if (CommunicationStatus == -1) {
			return null;
		}
		else if (CommunicationStatus == 1) {
			// Same per-frame parsing, with 0x47 headers.
			for (int frameIndex = 0; frameIndex < outputFrame.count(); frameIndex++) {
				tempArray = outputFrame.get(frameIndex);
				if (tempArray.get(0) == 0x47
						&& tempArray.length() > 2) {

					int dtcID;
					for (int i = 1; i < tempArray.length() - 1; i += 2) {
						dtcID = ((tempArray.get(i) << 8) | tempArray.get(i + 1));

						if (dtcID != 0) {
							dtcPendingList.add(getDtcItem(dtcID,
									new DTC_DataType_STD(DTC_DataType_STD.pendingDTC)));
						}
					}
				}
			}
		}

		readDTCRet.add(dtcCurrentList);
		readDTCRet.add(dtcPendingList);

		return readDTCRet;
	}

}
