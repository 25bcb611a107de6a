package com.jalrerio.autologPro.db;

/**
 * Column names used by the database helper and the garage manager; the helper keeps its own copy
 * of the name and version, so both must change together.
 */
public class AutologContract {
    public static final int DATABASE_VERSION = 1;//database version
    public static final String DATABASE_NAME = "autolog.db";//database name
    public static String TABLE_NAME = "autolog_check";//table name
    public static String VEHICLE_REG = "vehicle_reg";//table column
    public static String BADGE_IMG_FILE = "badge_img_file";//table column
    public static String HISTORY_JSON_DATA = "hpi_json_data";//table column
    public static String DIAGNOSTIC_JSON_DATA = "diagnostic_json_data";//table column
    public static String SYNCED = "synced";//table column

    private AutologContract() {
    }
}
