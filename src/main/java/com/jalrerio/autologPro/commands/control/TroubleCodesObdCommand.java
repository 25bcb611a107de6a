/*
 * Reads stored and pending diagnostic trouble codes through Commbox and turns each two-byte code
 * into a DTC_DataType_STD that carries a letter-prefixed ID, a description and optional help text
 * from the StringHash tables. dump sends mode 01 PID 01 and sends mode 03 only when the status
 * reply reports stored codes. It then sends mode 07 and returns current codes first and pending
 * codes second. getDtcItem builds a six-byte hex key, tries several table lookups in turn, and
 * also writes Constants.PID_SEARCH_STRING. getFormattedResult calls dump, then separately parses
 * the text from getResult into comma-separated codes that it appends to the shared codes buffer.
 */
package com.jalrerio.autologPro.commands.control;

import android.util.Log;

import com.jalrerio.autologPro.commands.ObdCommand;
import com.jalrerio.autologPro.obd.enums.AvailableCommandNames;
import com.jalrerio.autologPro.obd.reader.dtc.DTCList_DataType_STD;
import com.jalrerio.autologPro.obd.reader.dtc.DTC_DataType_STD;
import com.jalrerio.autologPro.text.search.StringHash;
import com.jalrerio.autologPro.utils.Constants;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import draronex.com.Commbox;
import draronex.com.DataArray;
import draronex.com.Frame;

public class TroubleCodesObdCommand extends ObdCommand {

    /**
     * Indexed by the top two bits of a trouble code, in the same P, C, B, U order as the ID ranges
     * in getDtcItem.
     */
    protected final static char[] dtcLetters = {'P', 'C', 'B', 'U'};

    /**
     * Filled by getFormattedResult with entries such as "P0133,"; nothing in this class clears it,
     * so repeated calls keep appending.
     */
    public StringBuffer codes = null;
    /**
     * Number of codes getFormattedResult reads from the response text, at four hex characters per
     * code.
     */
    private int howManyTroubleCodes = 0;
    /**
     * Set by getDtcItem to the last ID as lowercase hex plus a comma, e.g. 0x0133 gives "0x133,".
     */
    private String searchStr;

    /**
     * Sends mode 03 through the ObdCommand base; the count bounds how many codes
     * getFormattedResult decodes.
     */
    public TroubleCodesObdCommand(int howManyTroubleCodes) {
        super("0x03");
        codes = new StringBuffer();
        this.howManyTroubleCodes = howManyTroubleCodes;
    }

    /**
     * <p>Constructor for TroubleCodesObdCommand.</p>
     *
     * @param other a {@link TroubleCodesObdCommand} object.
     */
    public TroubleCodesObdCommand(TroubleCodesObdCommand other) {
        // Copies the base command and the code count but starts with an empty codes buffer, so
        // decoded text is not shared with the source object.
        super(other);
        codes = new StringBuffer();
        this.howManyTroubleCodes = other.howManyTroubleCodes;
    }


    /**
     * The first loop has no exit, so any id whose top nibble is not 0, 2, 4, 8 or C never returns
     * from here. Otherwise the second loop also never ends.
     */
    private void getDtcItem(int dtcID)
            throws UnsupportedEncodingException {
        short dtc[] = new short[6];
        if (dtcID >> 12 != 0 && dtcID >> 12 != 0x2 && dtcID >> 12 != 0x4 && dtcID >> 12 != 0x8 && dtcID >> 12 != 0xc) {
            int i = dtcID;
            while (true) {
                dtc[2] = (short) (i >> 24);
                dtc[3] = (short) (i >> 16);
                dtc[4] = (short) (i >> 8);
                dtc[5] = (short) (i & 0xff);
                i = (dtcID + 1) << 16;
            }
        }
        String dtcname = new String();
        if (dtcID < 0x4000) {
            Object[] objectArray = new Object[1];
            objectArray[0] = dtcID;
            dtcname = String.format("P%04X", objectArray);
        }
        while (true) {
            if (dtcID < 0x8000) {
                Object[] objectArray = new Object[1];
                objectArray[0] = dtcID - 0x4000;
                dtcname = String.format("C%04X", objectArray);
                continue;
            }
            if (dtcID < 0xc000) {
                Object[] objectArray = new Object[1];
                objectArray[0] = dtcID - 0x8000;
                dtcname = String.format("B%04X", objectArray);
                continue;
            }
            Object[] objectArray = new Object[1];
            objectArray[0] = dtcID - 0xc000;
            dtcname = String.format("U%04X", objectArray);
        }
    }

    /**
     * dump
     *
     * @return ArrayList<DTCList_DataType_STD>
     * @throws InterruptedException           InterruptedException
     * @throws UnsupportedEncodingException   UnsupportedEncodingException
     */
    public ArrayList<DTCList_DataType_STD> dump() throws InterruptedException, UnsupportedEncodingException {

        // On return this always holds two entries, current then pending, even when both are empty;
        // null comes back only when the mode 03 request returns -1.
        ArrayList<DTCList_DataType_STD> readDTCCANRet = new ArrayList<DTCList_DataType_STD>();



        DTCList_DataType_STD currentList = new DTCList_DataType_STD(DTC_DataType_STD.currentDTC);
        DTCList_DataType_STD pendingList = new DTCList_DataType_STD(DTC_DataType_STD.pendingDTC);

        // receiveFrame is reused by every request below; each branch reads element 0 right after
        // its own sendReceive.
        Frame receiveFrame = new Frame();
        Frame resp = new Frame();
        DataArray statusReply = new DataArray();
        DataArray returnData;
        int s;


        // Mode 01 PID 01 is tried up to three times while sendReceive returns 0.
        s = Commbox.sendReceive(0x1801, new DataArray("0x01,0x01"), receiveFrame);
        if (s == 0)
            s = Commbox.sendReceive(0x1801, new DataArray("0x01,0x01"), receiveFrame);
        if (s == 0)
            s = Commbox.sendReceive(0x1801, new DataArray("0x01,0x01"), receiveFrame);

        // Only 1 is treated as a reply; with 0 after three tries, or any other value, current
        // codes are skipped and the method goes on to pending codes.
        if (s == 1) {

            statusReply = receiveFrame.get(0);
            // Byte 0 of 0x41 marks the positive mode 01 reply, and the low seven bits of byte 2
            // hold the stored-code count, so mode 03 is sent only when that count is non-zero;
            // e.g. byte 2 = 0x83 gives a count of 3.
            if ((statusReply.get(0) == 0x41) && (statusReply.get(2) & 0x7f) != 0) {

                // Protocols 1 to 4 send with header 0x1801; both of those branches send identical
                // requests, and any other protocol value uses 0x8FF.
                if ((Constants.OBDProto == 1) || (Constants.OBDProto == 3)) {
                    s = Commbox.sendReceive(0x1801, new DataArray("0x03"), receiveFrame);
                } else if ((Constants.OBDProto == 2) || (Constants.OBDProto == 4)) {//FORD
                    s = Commbox.sendReceive(0x1801, new DataArray("0x03"), receiveFrame);
                } else {
                    s = Commbox.sendReceive(0x8FF, new DataArray("0x03"), receiveFrame);
                }


                // A -1 abandons the whole dump, so pending codes are not read either.
                if (s == -1) {
                    return null;
                } else if (s == 1) {
                    returnData = receiveFrame.get(0);

                    // For CAN the 0x43 response byte is looked for at index 4 and then at index 3,
                    // and the ID pairs start right after it; e.g. bytes 4..8 = 43 01 33 00 00 give
                    // the ID 0x0133, and the zero pair is skipped.
                    if (Constants.OBDProto > 0x4) { // CAN
                        if (returnData.get(4) == 0x43) {
                            if (returnData.length() > 3) {
                                // The bound length-1 gives every i a following byte; an odd
                                // trailing byte is ignored and zero IDs are not added.
                                for (int i = 5; i < (returnData.length() - 1); i = i + 2) {
                                    int dtcid = (returnData.get(i) << 8) | (returnData.get(i + 1));
                                    if (dtcid != 0) {
                                        currentList.add(getDtcItem(dtcid, new DTC_DataType_STD(DTC_DataType_STD.currentDTC)));
                                    }
                                }
                            }
                        } else if (returnData.get(3) == 0x43) {
                            if (returnData.length() > 3) {
                                for (int i = 4; i < (returnData.length() - 1); i = i + 2) {
                                    int dtcid = (returnData.get(i) << 8) | (returnData.get(i + 1));
                                    if (dtcid != 0) {
                                        currentList.add(getDtcItem(dtcid, new DTC_DataType_STD(DTC_DataType_STD.currentDTC)));
                                    }
                                }
                            }
                        }

                    } else { // ISO,ford
                        // For non-CAN replies the pairs start at index 2; e.g. length 6 reads
                        // bytes 2-3 and 4-5.
                        if (returnData.length() > 3) {
                            for (int i = 2; i < (returnData.length() - 1); i = i + 2) {
                                int dtcid = (returnData.get(i) << 8) | (returnData.get(i + 1));
                                if (dtcid != 0) {
                                    currentList.add(getDtcItem(dtcid, new DTC_DataType_STD(DTC_DataType_STD.currentDTC)));
                                }
                            }
                        }
                    }

                }
            }
        }

        // Pauses 100 ms (0x64) between the mode 03 and mode 07 requests.
        Thread.sleep(0x64L);

        // Mode 07 uses header 0x18ff for every protocol and runs even when the mode 01 or mode 03
        // steps produced nothing.
        s = Commbox.sendReceive(0x18ff, new DataArray("0x07"), receiveFrame);
        if (s == 1) {
            if (Constants.OBDProto <= 0x4) {
                returnData = receiveFrame.get(0);
                // A zero first byte is taken as no pending-code data.
                if (returnData.get(0) != 0) {
                    if (returnData.length() > 3) {
                        // Here the pairs start at index 2 (i + 1), and the bound length-2 keeps i
                        // + 2 in range; e.g. length 6 reads bytes 2-3 and 4-5.
                        for (int i = 1; i < (returnData.length() - 2); i = i + 2) {
                            int dtcid = (returnData.get(i + 1) << 8) | (returnData.get(i + 2));
                            if (dtcid != 0) {
                                pendingList.add(getDtcItem(dtcid, new DTC_DataType_STD(DTC_DataType_STD.pendingDTC)));
                            }
                        }
                    }
                }

            } else {
                returnData = receiveFrame.get(0);
                if (returnData.get(0) != 0) {
                    if (returnData.length() > 3) {
                        // For CAN, pending pairs start at index 1, unlike the index 4 or 5 used
                        // for mode 03 replies.
                        for (int i = 1; i < (returnData.length() - 1); i = i + 2) {
                            int dtcid = (returnData.get(i) << 8) | (returnData.get(i + 1));
                            if (dtcid != 0) {
                                pendingList.add(getDtcItem(dtcid, new DTC_DataType_STD(DTC_DataType_STD.pendingDTC)));
                            }
                        }
                    }
                }

            }
        }

        Thread.sleep(0x64L);
        // Callers rely on this order: index 0 is current codes and index 1 is pending codes.
        readDTCCANRet.add(currentList);
        readDTCCANRet.add(pendingList);
        return readDTCCANRet;
    }


    /**
     * <p>getDtcItem.</p>
     *
     * @param dtcID a int.
     * @param dtcItem a {@link DTC_DataType_STD} object.
     * @return a {@link DTC_DataType_STD} object.
     * @throws UnsupportedEncodingException if any.
     */
    private DTC_DataType_STD getDtcItem(int dtcID, DTC_DataType_STD dtcItem) throws UnsupportedEncodingException {
        short dtcBuffer[] = new short[6];
        byte dtcByte[] = new byte[6];
        String temp = "";
        String tempPro = "";

        // When the loop ends, temp holds only "0x00,", one copy and not six; a second
        // one is appended below.
        for (int d = 0; d < dtcBuffer.length; d++) {
            dtcBuffer[(d)] = 0x00;
            dtcByte[d] = (byte) 0x00;
            temp = "0x" + String.format("%02X", 0) + ",";

        }

        // lookup key: six hex bytes, the last four taken from the DTC id
        int dtc = dtcID;
        // The key gets two 0x00 bytes and then the bytes from shifts of 24, 16, 8 and 0, so 0x0133
        // gives "0x00,0x00,0x00,0x00,0x01,0x33"; %02X prints a negative byte in unsigned form,
        // e.g. C1.
        temp = temp + "0x00,";
        dtcBuffer[2] = (short) (dtc >> 24);
        dtcByte[2] = (byte) (dtc >> 24);
        temp = temp + "0x" + String.format("%02X", dtcByte[2]) + ",";
        dtcBuffer[3] = (short) (dtc >> 16);
        dtcByte[3] = (byte) (dtc >> 16);
        temp = temp + "0x" + String.format("%02X", dtcByte[3]) + ",";
        dtcBuffer[4] = (short) (dtc >> 8);
        dtcByte[4] = (byte) (dtc >> 8);
        temp = temp + "0x" + String.format("%02X", dtcByte[4]) + ",";
        // tempPro keeps only the low two bytes, e.g. "0x01,0x33", for the fallback keys below.
        tempPro = tempPro + "0x" + String.format("%02X", dtcByte[4]) + ",";
        dtcBuffer[5] = (short) (dtc & 0xff);
        dtcByte[5] = (byte) (dtc & 0xff);
        temp = temp + "0x" + String.format("%02X", dtcByte[5]);
        tempPro = tempPro + "0x" + String.format("%02X", dtcByte[5]);

        toShortArray(dtcByte, dtcByte.length);

        // The five tables are merged again on every call; on a duplicate key the later table wins,
        // so DTC4 overrides DTC0.
        HashMap<String, String> dtcfilenew = new HashMap<>();
        dtcfilenew.putAll(StringHash.databaseForDTC0());
        dtcfilenew.putAll(StringHash.databaseForDTC1());
        dtcfilenew.putAll(StringHash.databaseForDTC2());
        dtcfilenew.putAll(StringHash.databaseForDTC3());
        dtcfilenew.putAll(StringHash.databaseForDTC4());

        Object value = dtcfilenew.get(temp);
        Boolean contains = dtcfilenew.containsKey(temp);
        String tempCombi = temp + ",";

        // A value shorter than two characters counts as a miss. Fallback keys replace the leading
        // bytes with 0x00,0x00,0x00,0x0N for N from 0 to 4, e.g. "0x00,0x00,0x00,0x02,0x01,0x33".
        // The first key present stops the loop even if its value is empty. Keys tried without a
        // hit are added to tempCombi.
        if (value == null || value.toString().length() < 0x2 || value.toString().isEmpty()) {
            for (int partTP = 0; partTP < 5; partTP++) {
                String middlebit = "0x00,0x00,0x00,0x0" + partTP + "," + tempPro;

                if (value == null || value.toString().isEmpty()) {
                    value = dtcfilenew.get(middlebit);
                    Boolean middlebitFound = dtcfilenew.containsKey(middlebit);
                    if (middlebitFound.equals(true))
                        break;
                }
                tempCombi = tempCombi + middlebit;
            }
        }

        // Each table is tried on its own with the exact key; this changes the result only when the
        // value so far is still short, e.g. when a later table's one-character value hid a longer
        // one in an earlier table.
        if (value == null || value.toString().length() < 0x2 || value.toString().isEmpty()) value = StringHash.databaseForDTC0().get(temp);
        if (value == null || value.toString().length() < 0x2 || value.toString().isEmpty()) value = StringHash.databaseForDTC1().get(temp);
        if (value == null || value.toString().length() < 0x2 || value.toString().isEmpty()) value = StringHash.databaseForDTC2().get(temp);
        if (value == null || value.toString().length() < 0x2 || value.toString().isEmpty()) value = StringHash.databaseForDTC3().get(temp);
        if (value == null || value.toString().length() < 0x2 || value.toString().isEmpty()) value = StringHash.databaseForDTC4().get(temp);

        // This last fallback looks up just the two low bytes (tempPro) in the DTC1 table; each
        // pass adds a comma and the N variant to tempCombi.
        if (value == null || value.toString().length() < 0x2 || value.toString().isEmpty()) {

            for (int partTP = 0; partTP < 5; partTP++) {
                String middlebit = "0x00,0x00,0x00,0x0" + partTP + "," + tempPro;

                if (value == null || value.toString().isEmpty())
                    value = StringHash.databaseForDTC1().get(tempPro);
                tempCombi = tempCombi + "," + middlebit;
            }
        }

        // "No Data" becomes the description when every lookup misses.
        if (value == null || value.toString().isEmpty()) value = "No Data";
        dtcItem.setDescription(value.toString());
        // Static shared value, overwritten on each call, so after dump it holds the keys tried for
        // the last code processed.
        Constants.PID_SEARCH_STRING = tempCombi;

        String description;
        dtcItem.setDescription(value.toString());
        HashMap<String, String> dtccode = new HashMap<>();
        // Help text uses only the exact six-byte key with no fallback, so help stays unset when
        // that key is missing.
        Object valuetxt = StringHash.helpForDTC().get(temp);

        if (valuetxt != null) {
            description = valuetxt.toString();
            dtcItem.setHelp(description);
        }

        if (Constants.dev) System.out.println("Key: " + temp + " value: " + valuetxt);

        String dtcname = new String();
        // The top two bits pick the letter and subtracting the range base removes them, e.g.
        // 0x0133 gives P0133, 0x4123 gives C0123 and 0xC155 gives U0155.
        if (dtcID < 0x4000) {
            Object[] objectArray = new Object[1];
            objectArray[0] = dtcID;
            dtcname = String.format("P%04X", objectArray);
        } else {
            if (dtcID < 0x8000) {
                Object[] objectArray = new Object[1];
                objectArray[0] = dtcID - 0x4000;
                dtcname = String.format("C%04X", objectArray);
            } else {
                if (dtcID < 0xc000) {
                    Object[] objectArray = new Object[1];
                    objectArray[0] = dtcID - 0x8000;
                    dtcname = String.format("B%04X", objectArray);
                } else {
                    Object[] objectArray = new Object[1];
                    objectArray[0] = dtcID - 0xc000;
                    dtcname = String.format("U%04X", objectArray);
                }
            }
        }

        dtcItem.setID(dtcname);
        searchStr = String.format("0x%x,", dtcID);

        return dtcItem;
    }

    /**
     * <p>toShortArray.</p>
     *
     * @param buffer an array of byte.
     * @param len a int.
     * @return an array of short.
     */
    public short[] toShortArray(byte[] buffer, int len) {
        // Masking with 0xFF turns each signed byte into its unsigned value, e.g. (byte) 0xC1
        // becomes 193.
        short[] temp = new short[buffer.length];
        for (int i = 0; i < temp.length; i++) {
            temp[i] = (short) (buffer[i] & 0xFF);
        }
        return temp;
    }

    /** {@inheritDoc} */
    @Override
    public String getFormattedResult() {
        // dump runs first and its returned lists are not used here; an exception is printed and
        // decoding still goes on with the text from getResult.
        try {
            dump();
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }


        String res = getResult();
        // For "NODATA" the buffer is returned as it stands, including anything appended by earlier
        // calls.
        if ("NODATA".equals(res)) return codes.toString();

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.ensureCapacity(0x12c);
        buffer2.get(2);
        // The part after the first colon loses its first two characters and any "\r1", and a third
        // part is appended whole. Text after a third colon is dropped. The result must contain a
        // colon with at least two characters after it. For example, "X:AB0133C155" leaves
        // "0133C155".
        String[] parts = res.split(":");
        int charL = parts.length;
        String part1 = parts[0];
        String part2 = parts[1].substring(0, 2);
        part2 = parts[1].substring(2, parts[1].length());
        part2 = part2.replace("\r1", "");
        stringBuilder.append(part2);
        if (charL > 2) {
            String part3 = parts[2].substring(0, parts[2].length());
            stringBuilder.append(part3);
        }
        String tobedecoded = stringBuilder.toString();
        Log.d("DTC String to be decoded", tobedecoded);

        if (!"NODATA".equals(res)) {

            // get number of trouble codes, 3 codes come back in a packet, account for rounding....
            int j = 0;
            int i = (howManyTroubleCodes + 2) / 3;
            // The decoded text needs at least four characters per requested code; otherwise
            // substring throws.
            for (int codeNum = 0; codeNum < (howManyTroubleCodes); codeNum++) {

                // The first hex digit holds the letter in its top two bits and the code's first
                // digit in its bottom two: 0-3 give P, 4-7 C, 8-B B and C-F U, e.g. '9' gives B1;
                // a non-hex character adds no prefix.
                String s = tobedecoded.substring(j, j + 1);


                if (s.equalsIgnoreCase("0")) {
                    codes.append("P0");
                }
                if (s.equalsIgnoreCase("1")) {
                    codes.append("P1");
                }
                if (s.equalsIgnoreCase("2")) {
                    codes.append("P2");
                }
                if (s.equalsIgnoreCase("3")) {
                    codes.append("P3");
                }
                if (s.equalsIgnoreCase("4")) {
                    codes.append("C0");
                }
                if (s.equalsIgnoreCase("5")) {
                    codes.append("C1");
                }
                if (s.equalsIgnoreCase("6")) {
                    codes.append("C2");
                }
                if (s.equalsIgnoreCase("7")) {
                    codes.append("C3");
                }
                if (s.equalsIgnoreCase("8")) {
                    codes.append("B0");
                }
                if (s.equalsIgnoreCase("9")) {
                    codes.append("B1");
                }
                if (s.equalsIgnoreCase("A")) {
                    codes.append("B2");
                }
                if (s.equalsIgnoreCase("B")) {
                    codes.append("B3");
                }
                if (s.equalsIgnoreCase("C")) {
                    codes.append("U0");
                }
                if (s.equalsIgnoreCase("D")) {
                    codes.append("U1");
                }
                if (s.equalsIgnoreCase("E")) {
                    codes.append("U2");
                }
                if (s.equalsIgnoreCase("F")) {
                    codes.append("U3");
                }
                // The next three characters are copied unchanged, so "0133" becomes "P0133,".
                codes.append(tobedecoded.substring(j + 1, j + 2)).append(tobedecoded.substring(j + 2, j + 3)).append(tobedecoded.substring(j + 3, j + 4));
                codes.append(",");

                j = j + 4;
            }
        }

        return codes.toString();
    }

    /** {@inheritDoc} */
    @Override
    public String getName() {
        return AvailableCommandNames.TROUBLE_CODES.getValue();
    }
}
