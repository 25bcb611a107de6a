/*
 * Reads trouble codes from a vehicle through Commbox and turns each two-byte code into a
 * DTC_DataType_STD. Both readers first set the diagnostic filter for the given system and read the
 * status reply to the 0x01,0x01 request. Only if that reply reports a non-zero count do they ask
 * for current codes; pending codes, and in readDtcCAN permanent codes, are requested regardless.
 * Each non-zero code is resolved by getDtcItem, and a result of -1 from any exchange makes the
 * reader return null, dropping codes already collected.
 */
package com.jalrerio.autologPro.obd.reader.dtc;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import draronex.com.Commbox;
import draronex.com.DTC_File;
import draronex.com.DataArray;
import draronex.com.Frame;
import draronex.protocol.DataBaseBin;

public class DiagnosticTroubleCode_STD {

    /**
     * Fills and returns the item passed in rather than creating one; the undefined text is fetched
     * on every call, even when the lookup succeeds.
     */
    private DTC_DataType_STD getDtcItem(int dtcID, DTC_DataType_STD dtcItem) throws UnsupportedEncodingException{
        String undefined = DataBaseBin.searchText("0x00,0x00,0x00,0x00,0x00,0xA2").textORhelp();

        short[] dtcBuffer = new short[6];
        for (int d = 0; d < dtcBuffer.length; d++) {
            dtcBuffer[d] = 0;
        }
        if ((dtcID >> 12 == 0) || (dtcID >> 12 == 2) || (dtcID >> 12 == 4) || (dtcID >> 12 == 8)
                || (dtcID >> 12 == 12)) {
            // the ID is used unchanged for every group
        }
        // For a 16-bit code the top two shifts give 0, so 0x0301 becomes the key
        // {0,0,0,0,0x03,0x01}; the same key serves the description and help lookups.
        dtcBuffer[2] = (short) (dtcID >> 24);
        dtcBuffer[3] = (short) (dtcID >> 16);
        dtcBuffer[4] = (short) (dtcID >> 8);
        dtcBuffer[5] = (short) (dtcID & 0x00FF);

        DTC_File dtcFile = DataBaseBin.searchDTC(new DataArray(dtcBuffer, dtcBuffer.length));
        if (dtcFile.isSearch()) {
            dtcItem.setID(dtcFile.dtcID());
            dtcItem.setDescription(dtcFile.dtcDescription());
            dtcItem.setHelp(DataBaseBin.searchHelp(new DataArray(dtcBuffer, dtcBuffer.length)));
        } else {
            // With no database entry the ID is built from the standard letter ranges: 0x0301 gives
            // "P0301", 0x4123 gives "C0123" after subtracting 0x4000, and 0xC100 gives "U0100".
            // The empty help leaves isHelp false.
            String idStr = new String();
            if (dtcID < 0x4000) { // powertrain
                idStr = String.format("P%04X", dtcID);

            } else if (dtcID < 0x8000) { // chassis
                idStr = String.format("C%04X", dtcID - 0x4000);

            } else if (dtcID < 0xC000) { // body
                idStr = String.format("B%04X", dtcID - 0x8000);

            } else { // network
                idStr = String.format("U%04X", dtcID - 0xC000);
            }
            dtcItem.setID(idStr);
            dtcItem.setDescription(undefined);
            dtcItem.setHelp("");
        }
        return dtcItem;
    }

    /**
     * @throws UnsupportedEncodingException
     *
     * @exception InterruptedException 中断异常
     */
    public ArrayList<DTCList_DataType_STD> readDtcCAN(short sysID) throws InterruptedException, UnsupportedEncodingException {
        // Returns three lists in the order current, pending, permanent, or null if the filter
        // cannot be set or any exchange returns -1.
        ArrayList<DTCList_DataType_STD> readDTCCANRet = null;
        if (Commbox.getCurrentProtocol().setDiagFilter(sysID) == false) {
            return null;
        }

        readDTCCANRet = new ArrayList<DTCList_DataType_STD>();
        DTCList_DataType_STD currentList = new DTCList_DataType_STD(DTC_DataType_STD.currentDTC);
        DTCList_DataType_STD pendingList = new DTCList_DataType_STD(DTC_DataType_STD.pendingDTC);
        DTCList_DataType_STD foreverList = new DTCList_DataType_STD(DTC_DataType_STD.permanentDTC);


        Frame receiveFrame = new Frame();
        Frame resp = new Frame();
        DataArray receiveData = new DataArray();			//接收到数据
        // A result of 0 is retried up to twice.
        int srRet = Commbox.sendReceive(0x1801, new DataArray("0x01,0x01"), receiveFrame);
        if (srRet == 0) {
            srRet = Commbox.sendReceive(0x1801, new DataArray("0x01,0x01"), receiveFrame);
        }
        if (srRet == 0) {
            srRet = Commbox.sendReceive(0x1801, new DataArray("0x01,0x01"), receiveFrame);
        }

        // A result still 0 after three attempts, like any value other than -1 and 1, skips the
        // current codes while pending and permanent codes are still requested.
        if (srRet == -1) {
            return null;
        } else if (srRet == 1) {
            receiveData = receiveFrame.get(0);
            // 0x41 is the positive reply to service 0x01; in the status byte at index 2 the low
            // seven bits hold the count of stored codes, so a count of 0 skips the current-code
            // request.
            if (receiveData.get(0) == 0x41 && (receiveData.get(2) & 0x7f) != 0x00) {
                /**** 查询Current DTC ****/
                srRet = Commbox.sendReceive(0x18FF, new DataArray("0x03"), receiveFrame);
                if (srRet == -1) {
                    return null;
                } else if (srRet == 1) {
                    receiveData = receiveFrame.get(0);
                    // Codes are read as big-endian pairs from index 2 of the first frame only: for
                    // the reply 0x43,0x01,0x03,0x01 the single pair at i=2 gives 0x0301. The bound
                    // length-1 keeps i+1 in range, so a trailing odd byte is ignored.
                    if (receiveData.get(0) == 0x43 && receiveData.length() > 3) {
                        for (int i = 2; i < receiveData.length() - 1; i += 2) {
                            int dtcID = (receiveData.get(i) << 8) | receiveData.get(i + 1);
                            if (dtcID != 0x0000) {
                                DTC_DataType_STD currentItem = getDtcItem(dtcID, new DTC_DataType_STD(DTC_DataType_STD.currentDTC));
                                currentList.add(currentItem);
                            }
                        }
                    }
                }
            }
        }

        /**** 查询PENDING DTC ****/
        srRet = Commbox.sendReceive(0x18FF, new DataArray("0x07"), receiveFrame);
        if (srRet == -1) {
            return null;
        } else if (srRet == 1) {
            receiveData = receiveFrame.get(0);
            // Same parsing as the current codes, with 0x47 as the positive reply to service 0x07.
            if (receiveData.get(0) == 0x47 && receiveData.length() > 3) {
                for (int i = 2; i < receiveData.length() - 1; i += 2) {
                    int dtcID = (receiveData.get(i) << 8) | receiveData.get(i + 1);
                    if (dtcID != 0x0000) {
                        DTC_DataType_STD pendingItem = getDtcItem(dtcID, new DTC_DataType_STD(DTC_DataType_STD.pendingDTC));
                        pendingList.add(pendingItem);
                    }
                }
            }
        }

        /**** 查询PERMANENT DTC ****/
        srRet = Commbox.sendReceive(0x18FF, new DataArray("0x0A"), receiveFrame);
        if (srRet == -1) {
            return null;
        } else if (srRet == 1) {
            receiveData = receiveFrame.get(0);
            // 0x4A is the positive reply to service 0x0A; parsing matches the other two kinds.
            if (receiveData.get(0) == 0x4A && receiveData.length() > 3) {
                for (int i = 2; i < receiveData.length() - 1; i += 2) {
                    int dtcID = (receiveData.get(i) << 8) | receiveData.get(i + 1);
                    if (dtcID != 0x0000) {
                        DTC_DataType_STD foreverItem = getDtcItem(dtcID, new DTC_DataType_STD(DTC_DataType_STD.permanentDTC));
                        foreverList.add(foreverItem);
                    }
                }
            }
        }
        // Empty lists are still added, so callers can rely on indexes 0, 1 and 2.
        readDTCCANRet.add(currentList);
        readDTCCANRet.add(pendingList);
        readDTCCANRet.add(foreverList);
        return readDTCCANRet;
    }

    /**
     * Reads current and pending DTCs from every frame of the response.
     */
    public ArrayList<DTCList_DataType_STD> readDTC(short sysID) throws InterruptedException, UnsupportedEncodingException {
        // Unlike readDtcCAN, makes a single status attempt, asks for no permanent codes and
        // returns only two lists, current then pending.
        ArrayList<DTCList_DataType_STD> readDTCRet = null;
        if (Commbox.getCurrentProtocol().setDiagFilter(sysID) == false) {
            return null;
        }
        readDTCRet = new ArrayList<DTCList_DataType_STD>();
        DTCList_DataType_STD currentList = new DTCList_DataType_STD(DTC_DataType_STD.currentDTC);
        DTCList_DataType_STD pendingList = new DTCList_DataType_STD(DTC_DataType_STD.pendingDTC);

        Frame receiveFrame = new Frame();
        DataArray receiveData = new DataArray();
        int srRet = Commbox.sendReceive(0x1801, new DataArray("0x01,0x01"), receiveFrame);
        if (srRet == -1) {
            return null;
        } else if (srRet == 1) {
            receiveData = receiveFrame.get(0);
            if (receiveData.get(0) == 0x41 && (receiveData.get(2) & 0x7f) != 0x00) {
                /**** 查询Current DTC ****/
                srRet = Commbox.sendReceive(0x18FF, new DataArray("0x03"), receiveFrame);
                if (srRet == -1) {
                    return null;
                } else if (srRet == 1) {
                    // Every frame of the reply is scanned, not only the first.
                    for (int i = 0; i < receiveFrame.count(); i++) {
                        receiveData = receiveFrame.get(i);
                        if (receiveData.get(0) == 0x43 && receiveData.length() > 2) {
                            // Pairs start at index 1 here: for 0x43,0x01,0x33,0x00,0x00 the loop
                            // reads 0x0133 at j=1 and skips the zero pair at j=3.
                            for (int j = 1; j < receiveData.length() - 1; j += 2) {
                                int dtcID = (receiveData.get(j) << 8) | receiveData.get(j + 1);

                                if (dtcID != 0x0000) {
                                    DTC_DataType_STD currentItem = getDtcItem(dtcID, new DTC_DataType_STD(DTC_DataType_STD.currentDTC));
                                    currentList.add(currentItem);
                                }
                            }
                        }
                    }
                }
            }
        }

        /**** 查询PENDING DTC ****/
        srRet = Commbox.sendReceive(0x18FF, new DataArray("0x07"), receiveFrame);
        if (srRet == -1) {
            return null;
        } else if (srRet == 1) {
            for (int i = 0; i < receiveFrame.count(); i++) {
                receiveData = receiveFrame.get(i);
                if (receiveData.get(0) == 0x47 && receiveData.length() > 2) {
                    for (int j = 1; j < receiveData.length() - 1; j += 2) {
                        int dtcID = (receiveData.get(j) << 8) | receiveData.get(j + 1);
                        if (dtcID != 0x0000) {
                            DTC_DataType_STD pendingItem = getDtcItem(dtcID, new DTC_DataType_STD(DTC_DataType_STD.pendingDTC));
                            pendingList.add(pendingItem);
                        }
                    }
                }
            }
        }
        // The lists are returned even when empty, current at index 0 and pending at 1.
        readDTCRet.add(currentList);
        readDTCRet.add(pendingList);
        return readDTCRet;
    }
}
