/*
 * Converts the byte at fixed index 2 of the reply to request 0x01,0x04 into a 0–100 percentage;
 * unlike the other commands it does not search for the 0x41 header.
 */
package com.jalrerio.autologPro.commands.engine;

import com.jalrerio.autologPro.commands.PercentageObdCommand;
import com.jalrerio.autologPro.obd.enums.AvailableCommandNames;

/**
 * Calculated engine load value.
 */
public class EngineLoadObdCommand extends PercentageObdCommand {

    private float _load = -1;

    public EngineLoadObdCommand() {
        super("0x01,0x04");
    }

    public EngineLoadObdCommand(EngineLoadObdCommand other) {
        super(other);
    }

    @Override
    public String getFormattedResult() {
        try{
            // On NODATA or a short buffer _load is left unchanged; before any parsed reply it is
            // -1, so "-1.00" is returned.
            if ("NODATA".equals(getResult()) || buffer2.length() <= 1) {
                // no result
            } else {
                int a = buffer2.get(2);
                // Integer division truncates: 128 gives 12800/255 = 50.
                _load = ((a * 100) / 255);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        return String.format("%.2f%s", _load,"");
    }

    public double getLoad() {
        return _load;
    }

    @Override
    public String getName() {
        return AvailableCommandNames.ENGINE_LOAD.getValue();
    }
}
