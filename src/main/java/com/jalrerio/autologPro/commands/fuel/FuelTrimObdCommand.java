package com.jalrerio.autologPro.commands.fuel;

import com.jalrerio.autologPro.commands.ObdCommand;
import com.jalrerio.autologPro.obd.enums.FuelTrim;
import com.jalrerio.autologPro.utils.Constants;

import java.util.Locale;

/**
 * Short or long term fuel trim of one bank, mode 01 PIDs 0x06-0x09: (A - 128) * 100 / 128 %.
 */
public class FuelTrimObdCommand extends ObdCommand {

    /** Trim % of the last fuel trim reply of any bank; 0 when it had none. */
    public static float tempTrim = 0;
    /** 1 when the last fuel trim reply held a value, else 0. */
    public static int validResult = 0;

    private final FuelTrim bank;
    private float value = 0;

    public FuelTrimObdCommand(FuelTrim bank) {
        // Two hex digits of the bank's PID, e.g. LONG_TERM_BANK_1 sends "0x01,0x07".
        super(String.format("0x01,0x%02X", bank.getValue()));
        this.bank = bank;
    }

    @Override
    public String getFormattedResult() {
        int i = dataIndex(bank.getValue(), 1);
        validResult = i < 0 ? 0 : 1;
        // 0x80 is 0 %, 0x00 is -100 %, 0xFF is 99.22 %; e.g. 0x90 gives 16 * 100 / 128 = 12.5 %.
        value = i < 0 ? 0 : (buffer2.get(i) - 128) * 100.0f / 128.0f;
        // Static and shared by all four banks: it reflects whichever bank formatted last.
        tempTrim = value;
        if (i >= 0) {
            // Only valid readings are added, e.g. "[12.5]"; this class only appends and never
            // clears it.
            Constants.fueltrimvalues = Constants.fueltrimvalues + "[" + value + "]";
        }
        return String.format(Locale.US, "%.2f%s", value, "%");
    }

    public float getValue() {
        return value;
    }

    @Override
    public String getName() {
        return bank.getBank();
    }
}
