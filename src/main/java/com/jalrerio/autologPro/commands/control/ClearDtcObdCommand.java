/*
 * Wraps the OBD mode 04 clear request ("0x04") with fixed answers: the formatted result is always
 * "Cleared", the code count is 0 and the MIL flag is false.
 */
package com.jalrerio.autologPro.commands.control;

import com.jalrerio.autologPro.commands.ObdCommand;
import com.jalrerio.autologPro.obd.enums.AvailableCommandNames;

public class ClearDtcObdCommand extends ObdCommand
{
    public int codeNumG = 0;

    public ClearDtcObdCommand()
    {
        super("0x04");
    }

    public ClearDtcObdCommand(ClearDtcObdCommand other)
    {
        super(other);
    }

    @Override
    public String getFormattedResult()
    {
        return "Cleared";
    }

    public int getTotalAvailableCodes()
    {
        return 0;
    }

    public boolean getMilOn()
    {
        return false;
    }

    @Override
    public String getName()
    {
        // Shares the DTC_NUMBER name with the DTC count commands.
        return AvailableCommandNames.DTC_NUMBER.getValue();
    }

}
