/*
 * Decodes the two-byte reply to request 0x01,0x4E into whole hours. The result is published
 * through the static TimeSince, and the raw matched bytes go to Constants.timesincedata.
 * getFormattedResult must run before getTIME or TimeSince reflect a reply.
 */
package com.jalrerio.autologPro.commands.engine;

import com.jalrerio.autologPro.commands.ObdCommand;
import com.jalrerio.autologPro.obd.enums.AvailableCommandNames;
import com.jalrerio.autologPro.utils.Constants;

public class TimeSinceClearedObdCommand extends ObdCommand {

    public static float TimeSince = -1;
    private int _time = -1;

    public TimeSinceClearedObdCommand() {
        super("0x01,0x4E");
    }

    @Override
    public String getFormattedResult() {

        _time = -1;
        TimeSince = -1;
        // NODATA or one byte gives 0, and exactly two bytes skip the parse and leave -1. Exactly
        // three bytes pass the length check, but the loop needs four, so both bytes stay 0 and the
        // result is 0.
        if ("NODATA".equals(getResult()) || buffer2.length() <= 1) {
            _time = 0;
        } else {
            int fco1 = 0, fco2 = 0;
            if (buffer2.length() >= 3) {
                for (int i = 0; i + 3 < buffer2.length(); ++i) {
                    if ((buffer2.get(i) == 0x41) && (buffer2.get(i + 1) == 0x4E)) {
                        fco1 = buffer2.get(i + 2);
                        fco2 = buffer2.get(i + 3);
                        Constants.timesincedata = (((int) buffer2.get(i)) + "," + ((int) buffer2.get(i + 1)) + "," + ((int) buffer2.get(i + 2)) + "," + ((int) buffer2.get(i + 3)));
                        if ((fco1 == 255) && (fco2 == 255)) {
                            _time = 0;
                        }
                    }
                }
                // The pair 255,255 is treated as no elapsed time and gives 0.
                if ((fco1 == 255) && (fco2 == 255)) {
                    _time = 0;
                } else {
                    // Minutes reported by the ECU, converted to hours
                    _time = (((256 * fco1) + fco2)) / 60;
                }
            }
        }

        TimeSince = _time;
        return String.format("%d%s", _time, "");
    }

    @Override
    public String getName() {
        return AvailableCommandNames.TIME_CODE.getValue();
    }

    public int getTIME()
    {
        return _time;
    }
}
