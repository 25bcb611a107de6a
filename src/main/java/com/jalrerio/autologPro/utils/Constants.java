/*
 * Holds global settings and shared values as public static fields that any class can read or
 * overwrite. The service URLs are joined once, when the class loads, from a host read from the
 * autolog.host system property (with a fixed default) and the port in LIVEport. The string fields
 * near the end start empty.
 */
package com.jalrerio.autologPro.utils;

public class Constants
{

    public static boolean dev = false;

    public static String VERSION = "Production PRO (PRO BASE: 2.0.8) : 1.0.6";
    public static String DEVICE_SERIAL_NUM = "";

    private static String LIVEport = "7001";
    private static String TESTport = "7001";

    /**
     * Read only once, at class load, so the property must be set before Constants is first used;
     * setting it later leaves every URL unchanged.
     */
    private static String HOST = System.getProperty("autolog.host", "app.vehicle-portal.example");

    // Hosts
    public static String HPI_CHECK_URL = "http://" + HOST + ":" + LIVEport + "/vic";

    public static String HISTORY_CHECK_URL = "http://" + HOST + ":" + LIVEport + "/history";

    public static String HEALTH_BASE_URL = "http://" + HOST + ":" + LIVEport + "/";

    public static String BASE_URL = "http://" + HOST + ":" + LIVEport + "/";

    public static String BILL_ME = "http://" + HOST + ":" + LIVEport + "/billme";

    /**
     * Each parameter is a name=name pair with the same text on both sides of the equals sign.
     */
    public static String ODB_PORT_URL_PARAM = "OBDLocation=OBDLocation";

    public static String ICON_URL_PARAM = "icon=icon";

    public static String REGISTRATION_PARAM = "reg=reg";

    public static String CREDITS_PARAM = "creditCount=creditCount";

    public static String PID_SEARCH_STRING = "";

    public static int OBDProto = 0;

    // Report end points
    public static String REPORT_SYNC_URL = "report=report";
    public static String REPORT_CRASH_URL = "crash=crash";
    public static String IS_ALIVE = "isAlive=isAlive";
    /**
     * HIST_GO and HIST_CHECK hold identical text, so code that compares against one of them
     * matches the other as well.
     */
    public static String HIST_GO = "goq=goq";
    public static String HIST_CHECK = "goq=goq";

    public static int screen = 0;

    public static boolean BTPair = true;

    public static String timesincedata = "";
    public static String distancesincedata = "";
    public static String fuelstatusstring = "";
    public static String milpids = "";
    public static String fueltrimvalues = "";
    public static String initialtempvalues = "";
    public static String egrstoredvalus = "";
    public static String respdtc = "";

    public static String mafvalues = "";
    public static String mapvalues = "";
    public static int SplashScreenCounter = 5000;
}
