/*
 * Wraps the OBD timing-advance request (mode 01 PID 0E) and converts its data byte to degrees with
 * (a - 128) / 2. The value is kept in _timing, returned as text by getFormattedResult and as an
 * int by getTiming.
 */
package com.jalrerio.autologPro.commands.control;

import com.jalrerio.autologPro.commands.ObdCommand;
import com.jalrerio.autologPro.obd.enums.AvailableCommandNames;
import com.jalrerio.autologPro.utils.Constants;

public class TimingAdvanceObdCommand extends ObdCommand
{
    /**
     * Starts at -1 and keeps its last value when the buffer is empty or the result is NODATA.
     */
    private int _timing = -1;
    private int errorcnt = 0;

    public TimingAdvanceObdCommand()
    {
        super("0x01,0x0E");
    }

    public TimingAdvanceObdCommand(TimingAdvanceObdCommand other)
    {
        super(other);
    }

    @Override
    public String getFormattedResult()
    {
        int a =-1;
        if (buffer2 != null && buffer2.length()>0) {
            try {
                if ("NODATA".equals(getResult())) {
                }
                else {
                    System.out.println(buffer);
                    if (buffer2 != null && buffer2.length() > 0) {
                        // A one-byte buffer uses byte 0 and a two-byte buffer uses byte 1; any
                        // other length leaves a at -1, which gives (-1 - 128) / 2 = -64 after
                        // Java's truncating division. Example: a = 148 gives 10.
                        if (buffer2.length()==1) {
                            a =buffer2.get(0);
                        }
                        if (buffer2.length()==2) {
                            a =buffer2.get(1);
                        }
                        _timing = (a - 128) / 2;
                    }
                    else {
                        errorcnt++;
                        if (Constants.dev) {
                            System.out.println("RPM Error count " + errorcnt);
                        }
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return String.format("%d%s", _timing, "");
    }

    public int getTiming() {
        return _timing;
    }

    @Override
    public String getName() {
        return AvailableCommandNames.TIMING_ADVANCE.getValue();
    }

}
