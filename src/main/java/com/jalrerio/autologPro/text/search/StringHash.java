package com.jalrerio.autologPro.text.search;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Trouble-code texts from the data file dtc_codes.txt, a class-path resource beside this class.
 * Each line is KEY, a tab, the text and optionally a tab and a help text; blank lines and lines
 * starting with # are skipped. A KEY that is a code such as P0133 is also filed under its six-byte
 * key "0x00,0x00,0x00,0x00,0x01,0x33" with the value "P0133,text". Keys the file lacks are not found.
 */
public class StringHash {

    private static final String DATA_FILE = "dtc_codes.txt";
    private static final String LETTERS = "PCBU";

    /** One table per code letter (P, C, B, U, the top two bits of the id); the fifth stays empty. */
    private static final List<Map<String, String>> DTC = new ArrayList<Map<String, String>>();
    private static final Map<String, String> HELP = new HashMap<String, String>();
    private static final Map<String, String> TEXT = new HashMap<String, String>();

    static {
        // Five tables so databaseForDTC4 has one; a 16-bit id shifted right by 14 only reaches 0
        // to 3, so the fifth stays empty.
        for (int i = 0; i < 5; i++) {
            DTC.add(new HashMap<String, String>());
        }
        try {
            load();
        } catch (IOException | RuntimeException e) {
            Log.e("StringHash", "cannot read " + DATA_FILE, e);
        }
    }

    private static void load() throws IOException {
        InputStream in = StringHash.class.getResourceAsStream(DATA_FILE);
        if (in == null) {
            throw new IOException(DATA_FILE + " is missing");
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // Limit 3 keeps tabs inside the help text; a blank or tab-less line has one field
                // and is skipped.
                String[] f = line.split("\t", 3);
                if (f.length < 2 || line.startsWith("#")) {
                    continue;
                }
                String key = f[0].trim();
                // Every line, code or not, goes in TEXT; a repeated key keeps the last line.
                TEXT.put(key, f[1].trim());
                int id = dtcId(key);
                if (id >= 0) {
                    // e.g. P0133 gives id 0x0133 and "0x00,0x00,0x00,0x00,0x01,0x33"; the letter
                    // sits in the high byte, so U0100 gives 0xC1,0x00.
                    String sixByteKey = String.format("0x00,0x00,0x00,0x00,0x%02X,0x%02X", id >> 8, id & 0xFF);
                    // Shifting by 14 keeps only the letter bits: P to table 0, C 1, B 2, U 3.
                    DTC.get(id >> 14).put(sixByteKey, key + "," + f[1].trim());
                    if (f.length == 3 && !f[2].trim().isEmpty()) {
                        HELP.put(sixByteKey, f[2].trim());
                    }
                }
            }
        } finally {
            reader.close();
        }
    }

    /** The 16-bit id of a code such as "P0133" (0x0133) or "U0100" (0xC100); -1 if key is no code. */
    private static int dtcId(String key) {
        // Upper-case hex only, first digit 0-3: that digit needs two bits and the letter takes the
        // top two, e.g. U0100 is 3 << 14 | 0x0100 = 0xC100.
        if (!key.matches("[PCBU][0-3][0-9A-F]{3}")) {
            return -1;
        }
        return (LETTERS.indexOf(key.charAt(0)) << 14) | Integer.parseInt(key.substring(1), 16);
    }

    /**
     * Read-only views: callers cannot change the shared tables.
     */
    public static Map<String, String> databaseForDTC0() {
        return Collections.unmodifiableMap(DTC.get(0));
    }

    public static Map<String, String> databaseForDTC1() {
        return Collections.unmodifiableMap(DTC.get(1));
    }

    public static Map<String, String> databaseForDTC2() {
        return Collections.unmodifiableMap(DTC.get(2));
    }

    public static Map<String, String> databaseForDTC3() {
        return Collections.unmodifiableMap(DTC.get(3));
    }

    public static Map<String, String> databaseForDTC4() {
        return Collections.unmodifiableMap(DTC.get(4));
    }

    /** Help texts by six-byte key, for the codes whose line has one. */
    public static Map<String, String> helpForDTC() {
        return Collections.unmodifiableMap(HELP);
    }

    /** Every text of the file by its KEY as written there. */
    public static Map<String, String> textForKey() {
        return Collections.unmodifiableMap(TEXT);
    }
}
