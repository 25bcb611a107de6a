package com.jalrerio.autologPro.utils;

import java.util.HashMap;

/**
 * Reads the mode 01 "PIDs supported" bitmaps (PIDs 0x00, 0x20, 0x40, 0x60).
 */
public class PidSupportFinder
{
    /**
     * Each argument is a reply as DataArray.binaryToString() gives it, e.g. "41 00 BE 3F A8 13";
     * anything else (such as "0 bytes returned") contributes nothing. Returns every supported PID
     * as two hex digits, e.g. "0C", mapped to "supported".
     */
    public static HashMap<String, String> pidListProcessor(String pid00, String pid20, String pid40, String pid60)
    {
        HashMap<String, String> supported = new HashMap<String, String>();
        String[] replies = {pid00, pid20, pid40, pid60};
        for (int r = 0; r < replies.length; r++) {
            // Reply r covers PIDs base + 1 to base + 0x20: 0x01-0x20, 0x21-0x40, 0x41-0x60,
            // 0x61-0x80.
            int base = r * 0x20;
            // Every argument must be non-null; an empty string yields no tokens and adds nothing.
            String[] tok = replies[r].trim().split("\\s+");
            // Needs the header plus four bytes; only the first matching header of each reply is
            // read.
            for (int i = 0; i + 5 < tok.length; i++) {
                if (tok[i].equals("41") && tok[i + 1].equals(String.format("%02X", base))) {
                    // A long, since a bitmap with its top bit set overflows int; e.g. BE 3F A8 13:
                    // BE marks PIDs 01, 03, 04, 05, 06 and 07.
                    long bits = Long.parseLong(tok[i + 2] + tok[i + 3] + tok[i + 4] + tok[i + 5], 16);
                    // The most significant bit stands for PID base + 1, the least for base + 0x20.
                    for (int n = 0; n < 32; n++) {
                        if (((bits >> (31 - n)) & 1) != 0) {
                            supported.put(String.format("%02X", base + n + 1), "supported");
                        }
                    }
                    break;
                }
            }
        }
        return supported;
    }
}
