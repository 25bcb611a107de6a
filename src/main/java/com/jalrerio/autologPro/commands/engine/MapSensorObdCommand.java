/*
 * Takes the byte after the last 0x41 0x0B header in the reply to request 0x01,0x0B as a pressure
 * in kPa. It is kept in the instance field and also published through the static map.
 */
package com.jalrerio.autologPro.commands.engine;

import com.jalrerio.autologPro.commands.ObdCommand;
import com.jalrerio.autologPro.obd.enums.AvailableCommandNames;

public class MapSensorObdCommand extends ObdCommand {

    public static float map = -1;
    private float _map = -1;

    public MapSensorObdCommand() {
        super("0x01,0x0B");
    }

    public MapSensorObdCommand(MapSensorObdCommand other) {
        super(other);
    }

    @Override
    public String getFormattedResult() {

        if (buffer2.length() >= 2) {
            int a = 0;
            for (int i = 0; i + 2 < buffer2.length(); ++i) {
                if ((buffer2.get(i) == 0x41) && (buffer2.get(i + 1) == 0x0B)) {
                    a = buffer2.get(i + 2);
                }
            }
            // A reply byte of 101 formats as "101.00kPa"; no header found gives 0, and a buffer
            // under two bytes keeps the previous value.
            _map = a;
        }

        map = _map;
        return String.format("%.2f%s", _map, "kPa");

    }

    public float getMAP() {
        return _map;
    }

    @Override
    public String getName() {
        return AvailableCommandNames.MAP.getValue();
    }
}
