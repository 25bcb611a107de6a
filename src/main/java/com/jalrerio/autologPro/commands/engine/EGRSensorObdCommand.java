/*
 * Reads the one-byte reply to request 0x01,0x2C as a 0–100 percentage. It is published through the
 * static egr and appended in brackets to the shared Constants.egrstoredvalus string, which grows
 * with each call.
 */
package com.jalrerio.autologPro.commands.engine;

import com.jalrerio.autologPro.commands.ObdCommand;
import com.jalrerio.autologPro.obd.enums.AvailableCommandNames;
import com.jalrerio.autologPro.utils.Constants;

public class EGRSensorObdCommand extends ObdCommand {

    public static float egr = -1;
    private float _egr = -1;

    public EGRSensorObdCommand() {
        super("0x01,0x2C");
    }

    public EGRSensorObdCommand(EGRSensorObdCommand other) {
        super(other);
    }

    @Override
    public String getFormattedResult() {

        try {
            if (buffer2.length() >= 2) {
                int a = 0;
                for (int i = 0; i < buffer2.length(); ++i) {
                    if ((buffer2.get(i) == 0x41) && (buffer2.get(i + 1) == 0x2C)) {
                        a = buffer2.get(i + 2);
                    }
                }

                // Integer division truncates before the float store: 128 gives 12800/255 = 50 and
                // 255 gives 100. With no header found, a stays 0 and so does the result.
                _egr = ((a * 100) / 255);
            } else {
                _egr = 0;
            }
        } catch (Exception e) {
            // After an exception _egr keeps its previous value, and that value is what gets
            // published.
            e.printStackTrace();
        }

        egr = _egr;
        Constants.egrstoredvalus=Constants.egrstoredvalus+ "[" +_egr+ "]";
        return String.format("%.2f%s", _egr, "%");

    }

    public float getEGR() {
        return _egr;
    }

    @Override
    public String getName() {
        return AvailableCommandNames.EGR.getValue();
    }
}
