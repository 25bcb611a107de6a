/*
 * Wraps the OBD mode 0A request ("0x0A") and reads a code count and MIL flag from buffer2, which
 * getTotalAvailableCodes and getMilOn expose once getFormattedResult has run.
 */
package com.jalrerio.autologPro.commands.control;

import com.jalrerio.autologPro.commands.ObdCommand;
import com.jalrerio.autologPro.obd.enums.AvailableCommandNames;

public class PtcNumberObdCommand extends ObdCommand
{
    public int codeNumP = 0;
    private int codeCount = 0;
    private boolean milOn = false;

    public PtcNumberObdCommand()
    {
        super("0x0A");
    }

    public PtcNumberObdCommand(PtcNumberObdCommand other)
    {
        super(other);
    }

    @Override
    public String getFormattedResult()
    {
        String res = getResult();
        if ("NODATA".equals(res)) {
        }
        else {
            // The count and MIL bit are always taken from index 2 once any 0x41 0x0A pair is seen,
            // so 41 0A 82 gives milOn true and 2 codes.
            int mil = buffer2.get(2);
            for (int c = 0; c < buffer2.length(); c++) {
                if (buffer2.get(c) == 0x41 && buffer2.get(c + 1) == 0x0A) {
                    if ((buffer2.get(c + 2) & 0x7F) != 0x00) {
                    }
                    if ((mil & 0x80) == 0x80) {
                        // milOn is only ever set to true here, so it stays true on later calls.
                        milOn = true;
                    }
                    codeCount = (mil & 0x7f);
                }
            }
        }
        codeNumP = codeCount;
        return res + codeCount + " codes";
    }

    public int getTotalAvailableCodes() {
        return codeCount;
    }

    public boolean getMilOn() {
        return milOn;
    }

    @Override
    public String getName() {
        return AvailableCommandNames.DTC_NUMBER.getValue();
    }

}
