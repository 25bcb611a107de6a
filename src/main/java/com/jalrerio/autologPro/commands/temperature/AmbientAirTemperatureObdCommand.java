package com.jalrerio.autologPro.commands.temperature;

import com.jalrerio.autologPro.commands.ObdCommand;
import com.jalrerio.autologPro.obd.enums.AvailableCommandNames;

/**
 * Ambient air temperature, mode 01 PID 0x46: A - 40 degrees C.
 */
public class AmbientAirTemperatureObdCommand extends ObdCommand {

    /** Last reading in degrees C; -40 when the last reply had none. */
    public static int ambAirTemp = -40;

    public AmbientAirTemperatureObdCommand() {
        super("0x01,0x46");
    }

    @Override
    public String getFormattedResult() {
        int i = dataIndex(0x46, 1);
        // e.g. 0x46 (70) gives 30; the range is -40 to 215, and -40 also stands for no reply.
        ambAirTemp = i < 0 ? -40 : buffer2.get(i) - 40;
        return String.format("%d", ambAirTemp);
    }

    @Override
    public String getName() {
        return AvailableCommandNames.AMBIENT_AIR_TEMP.getValue();
    }
}
