/*
 * Wraps the OBD status request ("0x01,0x01") and turns the reply in buffer2 into a text summary of
 * the MIL state and the stored-code count. getFormattedResult does the parsing. It also stores the
 * count in the static codeNumG and the text in the static res, so the latest result can be read
 * without an instance. getTotalAvailableCodes returns the count from the latest parse.
 */
package com.jalrerio.autologPro.commands.control;

import com.jalrerio.autologPro.commands.ObdCommand;
import com.jalrerio.autologPro.obd.enums.AvailableCommandNames;
import com.jalrerio.autologPro.utils.Constants;

import draronex.com.DataArray;

// Get number of DTCs and MIL status
public class DtcNumberObdCommand extends ObdCommand
{
    public static int codeNumG = 0;
    public static String res = "";
    public DataArray da;
    /**
     * Not reset between calls, so a reply with no matching status keeps the count from an earlier
     * call.
     */
    private int codeCount = 0;

    public DtcNumberObdCommand()
    {
        super("0x01,0x01");
    }

    public DtcNumberObdCommand(DtcNumberObdCommand other)
    {
        super(other);
    }

    @Override
    public String getFormattedResult()
    {
        int milBit = 0;
        if (Constants.OBDProto >= 8) {
            if (buffer2.length() == 9) {
            }
        }
        boolean hasCodes = false;
        // res is static and is overwritten below, so this check sees the value left by earlier
        // code, not the current reply.
        if ("NODATA".equals(res)) {

        }
        else {
            // Searches the whole buffer for a 0x41 0x01 header with its status byte after it.
            if (buffer2.length() >= 3) {
                // Later matches overwrite earlier ones. Example: 41 01 83 gives codeCount 3 and
                // milBit 0x80, while a status byte of 0x80 alone has zero low bits and sets
                // nothing.
                for (int c = 0; c + 2 < buffer2.length(); c++) {
                    if (buffer2.get(c) == 0x41) {
                        if (buffer2.get(c + 1) == 0x01) {
                            if ((buffer2.get(c + 2) & 0x7F) != 0x00) {
                                hasCodes = true;
                                codeCount = (buffer2.get(c + 2) & 0x7F);
                                milBit = (buffer2.get(c + 2) & 0x80);
                            }
                        }
                        else {
                            // When a 0x41 is not followed by 0x01, the thread waits 100 ms and
                            // rescans the whole buffer, where a 0x41 0x00 pair also sets
                            // Constants.respdtc.
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            for (int d = 0; d + 2 < buffer2.length(); d++) {
                                if (buffer2.get(d) == 0x41) {
                                    if (buffer2.get(d + 1) == 0x01) {
                                        if ((buffer2.get(d + 2) & 0x7F) != 0x00) {
                                            hasCodes = true;
                                            codeCount = buffer2.get(d + 2) & 0x7F;
                                            milBit = buffer2.get(d + 2) & 0x80;
                                        }
                                    }
                                    else if (buffer2.get(d + 1) == 0x00) {
                                        Constants.respdtc = "NO DATA";
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else {
                hasCodes = false;
            }
        }

        // Example: 41 01 02 sets hasCodes without the MIL bit and gives "MIL maybe OFF, 2 codes".
        if (milBit == 0x80) {
            res = "MIL is ON, ";
        }
        else if (hasCodes) {
            res = "MIL maybe OFF, ";
        }
        else {
            res = "MIL is OFF, ";
        }
        codeNumG = codeCount;
        return res + codeCount + " codes";
    }

    public int getTotalAvailableCodes()
    {
        return codeCount;
    }

    public boolean getMilOn()
    {
        return false;
    }

    @Override
    public String getName()
    {
        return AvailableCommandNames.DTC_NUMBER.getValue();
    }

}
