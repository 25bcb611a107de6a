package draronex.protocol;

import com.jalrerio.autologPro.text.search.StringHash;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import draronex.com.DS_File;
import draronex.com.DTC_File;
import draronex.com.DataArray;
import draronex.com.TextAndHelp_File;

/**
 * Look-ups in the app's text data file (see StringHash). A key the file lacks gives an object whose
 * isSearch() is false and whose strings are empty, never null.
 */
public class DataBaseBin {

    /** key6 holds the 16-bit trouble code in its last two values, e.g. [0,0,0,0,0x01,0x33] for P0133. */
    public static DTC_File searchDTC(DataArray key6) throws UnsupportedEncodingException {
        DTC_File file = new DTC_File();
        String key = sixByteKey(key6);
        // The key is set before the look-up, so a miss still reports what was searched.
        file.setSearchID(key);
        // Groups are searched in order 0 to 4 and the first hit wins. Any group above 3 reads
        // group 4's table.
        for (int group = 0; group < 5; group++) {
            String value = table(group).get(key);
            if (value != null) {
                // value is "P0133,description"
                int comma = value.indexOf(',');
                file.setDtcID(value.substring(0, comma));
                file.setDtcDescription(value.substring(comma + 1));
                file.setIsSearch(true);
                break;
            }
        }
        return file;
    }

    public static TextAndHelp_File searchHelp(DataArray key6) throws UnsupportedEncodingException {
        String key = sixByteKey(key6);
        return textAndHelp(key, StringHash.helpForDTC().get(key));
    }

    /** key as written in the data file, e.g. "0x00,0x00,0x00,0x00,0x00,0x9A". */
    public static TextAndHelp_File searchText(String key) throws UnsupportedEncodingException {
        return textAndHelp(key, StringHash.textForKey().get(key));
    }

    public static DS_File searchDS(String key) throws UnsupportedEncodingException {
        String name = StringHash.textForKey().get(key);
        // A miss becomes "" to keep the never-null promise made for these objects.
        return new DS_File(name == null ? "" : name);
    }

    private static Map<String, String> table(int group) {
        switch (group) {
            case 0: return StringHash.databaseForDTC0();
            case 1: return StringHash.databaseForDTC1();
            case 2: return StringHash.databaseForDTC2();
            case 3: return StringHash.databaseForDTC3();
            default: return StringHash.databaseForDTC4();
        }
    }

    private static TextAndHelp_File textAndHelp(String key, String text) {
        TextAndHelp_File file = new TextAndHelp_File();
        file.setSearchID(key);
        if (text != null) {
            file.setTextOrHelp(text);
            file.setIsSearch(true);
        }
        return file;
    }

    private static String sixByteKey(DataArray key6) {
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < key6.length(); i++) {
            // Each value is written as its low byte in upper-case two-digit hex with 0x, joined by
            // commas, e.g. 0x9A. This must match the data file's keys exactly. Every value is
            // joined, not just six.
            key.append(i == 0 ? "" : ",").append(String.format("0x%02X", key6.get(i) & 0xFF));
        }
        return key.toString();
    }
}
