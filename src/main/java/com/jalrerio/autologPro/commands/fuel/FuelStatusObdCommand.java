package com.jalrerio.autologPro.commands.fuel;

import com.jalrerio.autologPro.commands.ObdCommand;
import com.jalrerio.autologPro.obd.enums.AvailableCommandNames;

/**
 * Fuel system status, mode 01 PID 0x03: A (system 1) and B (system 2) hold one status bit each
 * (1 open loop cold, 2 closed loop, 4 open loop by load or fuel cut, 8 open loop by fault,
 * 16 closed loop with feedback fault).
 */
public class FuelStatusObdCommand extends ObdCommand {

    /** A and B written as decimals one after the other (A=4, B=0 gives "40"); "" without a reply. */
    public static String _status = "";

    public FuelStatusObdCommand() {
        super("0x01,0x03");
    }

    /** _status, or "-1" without a reply. */
    @Override
    public String getFormattedResult() {
        int i = dataIndex(0x03, 1);
        if (i < 0) {
            _status = "";
            return "-1";
        }
        // Only A is required; a reply holding A alone reads B as 0.
        int b = i + 1 < buffer2.length() ? buffer2.get(i + 1) : 0;
        // Concatenated, not added: A=2, B=0 gives "20"; A=1, B=16 gives "116".
        _status = "" + buffer2.get(i) + b;
        return _status;
    }

    @Override
    public String getName() {
        return AvailableCommandNames.FUEL_STATUS.getValue();
    }
}
