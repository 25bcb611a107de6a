package com.jalrerio.autologPro.commands.fuel;

import com.jalrerio.autologPro.commands.ObdCommand;
import com.jalrerio.autologPro.obd.enums.AvailableCommandNames;

/**
 * Fuel type, mode 01 PID 0x51: the SAE J1979 fuel type coding, named in upper case as the service
 * compares it ("PETROL" for gasoline).
 */
public class FindFuelTypeObdCommand extends ObdCommand {

    /**
     * Indexed by the reply byte; entry 0 is null and never returned, since only 1 to 23 pass the
     * range check.
     */
    private static final String[] TYPES = {null, "PETROL", "METHANOL", "ETHANOL", "DIESEL", "LPG",
            "CNG", "PROPANE", "ELECTRIC", "BIFUEL PETROL", "BIFUEL METHANOL", "BIFUEL ETHANOL",
            "BIFUEL LPG", "BIFUEL CNG", "BIFUEL PROPANE", "BIFUEL ELECTRIC",
            "BIFUEL ELECTRIC AND COMBUSTION", "HYBRID PETROL", "HYBRID ETHANOL", "HYBRID DIESEL",
            "HYBRID ELECTRIC", "HYBRID ELECTRIC AND COMBUSTION", "HYBRID REGENERATIVE",
            "BIFUEL DIESEL"};

    /**
     * Static, so getFuelTypeName reports the last reply of any instance, and "NODATA" before the
     * first.
     */
    private static String fuelTypeName = "NODATA";

    public FindFuelTypeObdCommand() {
        super("0x01,0x51");
    }

    /** The fuel type name, or "NODATA" when the vehicle does not report one. */
    @Override
    public String getFormattedResult() {
        int i = dataIndex(0x51, 1);
        // No reply maps to 0, which ends as "NODATA" like any code past the table; e.g. 4 gives
        // "DIESEL", 24 gives "NODATA".
        int type = i < 0 ? 0 : buffer2.get(i);
        fuelTypeName = (type > 0 && type < TYPES.length) ? TYPES[type] : "NODATA";
        return fuelTypeName;
    }

    /** Name from the last reply. */
    public static String getFuelTypeName() {
        return fuelTypeName;
    }

    @Override
    public String getName() {
        return AvailableCommandNames.FUEL_TYPE.getValue();
    }
}
