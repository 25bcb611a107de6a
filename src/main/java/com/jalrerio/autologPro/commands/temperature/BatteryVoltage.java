package com.jalrerio.autologPro.commands.temperature;

import com.jalrerio.autologPro.commands.ObdCommand;
import com.jalrerio.autologPro.obd.enums.AvailableCommandNames;

import java.util.Locale;

import draronex.com.DataArray;

/**
 * Control module (battery) voltage, mode 01 PID 0x42: (256A + B) / 1000 V.
 */
public class BatteryVoltage extends ObdCommand {

    /** Last reading in volts; -1 when the last reply had none. */
    public static double _batV = -1;
    /** Reply bytes of the last reading. */
    public static DataArray buffervs = new DataArray();

    public BatteryVoltage() {
        super("0x01,0x42");
    }

    /** Volts as a decimal string, e.g. "12.60"; "-1.00" when there is no reply. */
    @Override
    public String getFormattedResult() {
        // The same array as buffer2; run() gives buffer2 a new array, so buffervs keeps this
        // reading's bytes.
        buffervs = buffer2;
        int i = dataIndex(0x42, 2);
        // e.g. 31 38 gives 12600 / 1000 = 12.60 V; at most 65.535 V.
        _batV = i < 0 ? -1 : ((buffer2.get(i) << 8) + buffer2.get(i + 1)) / 1000.0;
        return String.format(Locale.US, "%.2f", _batV);
    }

    @Override
    public String getName() {
        return AvailableCommandNames.BATTERY_VOLTAGE.getValue();
    }
}
