package com.jalrerio.autologPro.commands.engine;

import com.jalrerio.autologPro.commands.ObdCommand;
import com.jalrerio.autologPro.obd.enums.AvailableCommandNames;

/**
 * Engine speed, mode 01 PID 0x0C: (256A + B) / 4 rpm.
 */
public class EngineRPMObdCommand extends ObdCommand {

    /** Last reading; -1 when the last reply had no RPM. */
    public static int _rpm = -1;

    public EngineRPMObdCommand() {
        super("0x01,0x0C");
    }

    /** Whole rpm as an integer string, "-1" when there is no reply. */
    @Override
    public String getFormattedResult() {
        int i = dataIndex(0x0C, 2);
        // e.g. 1A F8 gives 6904 / 4 = 1726 rpm; integer division drops the quarter, and the top is
        // 65535 / 4 = 16383.
        _rpm = i < 0 ? -1 : ((buffer2.get(i) << 8) + buffer2.get(i + 1)) / 4;
        return String.format("%d", _rpm);
    }

    @Override
    public String getName() {
        return AvailableCommandNames.ENGINE_RPM.getValue();
    }
}
