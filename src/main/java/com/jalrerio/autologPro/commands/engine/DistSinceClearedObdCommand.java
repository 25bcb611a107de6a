/*
 * Decodes the two-byte reply to request 0x01,0x31 into a distance count, kept both in an instance
 * field and in the static DistSince so other code can read the last value. getFormattedResult does
 * all the parsing, so getDIST and DistSince only reflect a reply after it has run.
 */
package com.jalrerio.autologPro.commands.engine;

import com.jalrerio.autologPro.commands.ObdCommand;
import com.jalrerio.autologPro.obd.enums.AvailableCommandNames;
import com.jalrerio.autologPro.utils.Constants;

public class DistSinceClearedObdCommand extends ObdCommand {

    public static float DistSince = -1;
    private int _dist = -1;

    public DistSinceClearedObdCommand() {
        super("0x01,0x31");
    }

    @Override
    public String getFormattedResult() {

        // Both values are reset to -1 first: NODATA or a buffer of one byte or less gives 0, while
        // a buffer of two or three bytes skips the parse and leaves -1.
        _dist = -1;
        DistSince = -1;
        if ("NODATA".equals(getResult()) || buffer2.length() <= 1) {
            _dist = 0;
        } else {
            int fco1 = 0, fco2 = 0;
            if (buffer2.length() > 3) {
                for (int i = 0; i + 3 < buffer2.length(); ++i) {
                    // Scans for the 0x41 0x31 header with its two data bytes after it; the last
                    // match in the buffer wins.
                    if ((buffer2.get(i) == 0x41) && (buffer2.get(i + 1) == 0x31)) {
                        fco1 = buffer2.get(i + 2);
                        fco2 = buffer2.get(i + 3);
                        // Records the matched four bytes as comma-separated decimals, e.g.
                        // "65,49,1,44".
                        Constants.distancesincedata = (((int) buffer2.get(i)) + "," + ((int) buffer2.get(i + 1)) + "," + ((int) buffer2.get(i + 2)) + "," + ((int) buffer2.get(i + 3)));
                        if ((fco1 == 255) && (fco2 == 255)) {
                            _dist = 0;
                        }
                    }
                }
                if ((fco1 == 255) && (fco2 == 255)) {
                    _dist = 0;
                } else {
                    // The bytes combine high byte first, so 0x01 and 0x2C give 256*1+44 = 300; if
                    // no 0x41 0x31 header is found, both bytes stay 0 and the result is 0.
                    _dist = 256 * fco1 + fco2;
                }
            }
        }

        DistSince = _dist;
        return String.format("%d%s", _dist, "");
    }

    @Override
    public String getName() {
        return AvailableCommandNames.DIST_CODE.getValue();
    }

    public int getDIST()
    {
        return _dist;
    }
}
