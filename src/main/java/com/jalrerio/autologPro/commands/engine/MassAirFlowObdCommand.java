package com.jalrerio.autologPro.commands.engine;

import com.jalrerio.autologPro.commands.ObdCommand;
import com.jalrerio.autologPro.obd.enums.AvailableCommandNames;

import java.util.Locale;

/**
 * Mass air flow, mode 01 PID 0x10: (256A + B) / 100 g/s.
 */
public class MassAirFlowObdCommand extends ObdCommand {

    /** Last reading in g/s; -1 when the last reply had none. */
    public static double maf = -1;
    private double _maf = -1;

    public MassAirFlowObdCommand() {
        super("0x01,0x10");
    }

    @Override
    public String getFormattedResult() {
        int i = dataIndex(0x10, 2);
        // e.g. 01 F4 gives 500 / 100.0 = 5.00 g/s; at most 655.35.
        _maf = i < 0 ? -1 : ((buffer2.get(i) << 8) + buffer2.get(i + 1)) / 100.0;
        // Static copy shared by all instances; the one formatted last wins.
        maf = _maf;
        // Locale.US keeps the dot as the decimal separator whatever the device locale.
        return String.format(Locale.US, "%.2f%s", _maf, "g/s");
    }

    public double getMAF() {
        return _maf;
    }

    @Override
    public String getName() {
        return AvailableCommandNames.MAF.getValue();
    }
}
