package com.jalrerio.autologPro.utils;

public class Utils
{
    /**
     * Turns a test outcome (1 pass, 2 fail, 3 not tested) into its bit: 1, 2 or 4; anything else
     * gives 0.
     */
    public static int bitResult(int outcome)
    {
        // Outcome 3 gives 1 << 2 = 4. The range check also keeps 1 << -1 (Integer.MIN_VALUE in
        // Java) from ever being returned.
        return (outcome >= 1 && outcome <= 3) ? 1 << (outcome - 1) : 0;
    }
}
