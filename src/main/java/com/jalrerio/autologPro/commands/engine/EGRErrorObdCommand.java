/*
 * Reads the one-byte reply to request 0x01,0x2D as a percentage centred on 128. The value is
 * published through the static egre and appended in brackets to Constants.egrstoredvalus, a string
 * that EGRSensorObdCommand also appends to on every call.
 */
package com.jalrerio.autologPro.commands.engine;

import com.jalrerio.autologPro.commands.ObdCommand;
import com.jalrerio.autologPro.obd.enums.AvailableCommandNames;
import com.jalrerio.autologPro.utils.Constants;

public class EGRErrorObdCommand extends ObdCommand {

    public static float egre = -1;
    private float _egre = -1;

    public EGRErrorObdCommand() {
        super("0x01,0x2D");
    }

    public EGRErrorObdCommand(EGRErrorObdCommand other) {
        super(other);
    }

    @Override
    public String getFormattedResult() {

        try {
            if (buffer2.length() >= 2) {
                int a = 0;
                for (int i = 0; i < buffer2.length(); ++i) {
                    if ((buffer2.get(i) == 0x41) && (buffer2.get(i + 1) == 0x2D)) {
                        a = buffer2.get(i + 2);
                    }
                }
                // Integer arithmetic runs before the float store: 192 gives 64*100/128 = 50 and 0
                // gives -100. With no 0x41 0x2D header found, a stays 0, so the result is -100.
                _egre = ((a - 128) * 100 / 128);
            } else {
                _egre = 0;
            }
        } catch (Exception e) {
            // An exception is only printed, so _egre keeps its previous value, and that value is
            // still published and formatted.
            e.printStackTrace();
        }

        egre = _egre;
        Constants.egrstoredvalus=Constants.egrstoredvalus+ "[" +_egre+ "]";
        return String.format("%.2f%s", _egre, "%");

    }

    public float getEGRE() {
        return _egre;
    }

    @Override
    public String getName() {
        return AvailableCommandNames.EGRE.getValue();
    }
}
