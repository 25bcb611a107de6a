package com.jalrerio.autologPro.commands.temperature;

import com.jalrerio.autologPro.commands.ObdCommand;
import com.jalrerio.autologPro.obd.enums.AvailableCommandNames;

/**
 * Engine coolant temperature, mode 01 PID 0x05: A - 40 degrees C.
 */
public class EngineCoolantTemperatureObdCommand extends ObdCommand {

    /** Last reading in degrees C; -40 when the last reply had none. */
    public static int EngCoolVal = -40;

    public EngineCoolantTemperatureObdCommand() {
        super("0x01,0x05");
    }

    /** Whole degrees as an integer string. */
    @Override
    public String getFormattedResult() {
        int i = dataIndex(0x05, 1);
        // e.g. 0x7B (123) gives 83 degrees; the range is -40 to 215, and a missing reply reads -40
        // too.
        EngCoolVal = i < 0 ? -40 : buffer2.get(i) - 40;
        return String.format("%d", EngCoolVal);
    }

    @Override
    public String getName() {
        return AvailableCommandNames.ENGINE_COOLANT_TEMP.getValue();
    }
}
