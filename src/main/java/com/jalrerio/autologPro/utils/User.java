/*
 * Keeps the signed-in user's details in one shared object that is loaded from a private
 * preferences file when it is first requested. Callers get it through getInstance, change it with
 * the setters and call save() to persist the changes. A new instance made before save() runs sees
 * only the values that were last saved.
 */
package com.jalrerio.autologPro.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in user, kept in SharedPreferences. Setters change the shared instance only; save()
 * writes it.
 */
public class User {

    /**
     * Renaming this file starts from empty defaults, because the values saved under the old name
     * are no longer read.
     */
    private static final String PREFS_NAME = "autolog_user";
    private static User instance;

    private final Context context;
    private final SharedPreferences prefs;

    private String username;
    private String password;
    private String email;
    private String dongle;
    private String bluetoothAddress;
    private boolean isRegistered;
    private int creditsAvailable;
    private int creditsUsed;
    private boolean haveConnectedWifi;
    private boolean haveConnectedMobile;

    /**
     * Each stored field is read with a default: "" for the text fields, false for the flag and 0
     * for the counters. bluetoothAddress defaults to null, so a caller can tell that no dongle has
     * been found yet.
     */
    private User(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        username = prefs.getString("username", "");
        password = prefs.getString("password", "");
        email = prefs.getString("email", "");
        dongle = prefs.getString("dongle", "");
        bluetoothAddress = prefs.getString("bluetoothAddress", null);
        isRegistered = prefs.getBoolean("isRegistered", false);
        creditsAvailable = prefs.getInt("creditsAvailable", 0);
        creditsUsed = prefs.getInt("creditsUsed", 0);
    }

    /**
     * The one instance of the application (a new application, as in tests, loads a new one).
     */
    public static synchronized User getInstance(Context context) {
        // Comparing against the application context means calls from any Activity get the same
        // instance. Holding that context, rather than the caller's, does not keep a finished
        // screen in memory.
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app)
            instance = new User(app);
        return instance;
    }

    /**
     * Writes all eight stored fields at once. commit() blocks until the write finishes, and a null
     * bluetoothAddress removes the key, so it is read back as null.
     */
    public synchronized void save() {
        prefs.edit()
                .putString("username", username)
                .putString("password", password)
                .putString("email", email)
                .putString("dongle", dongle)
                .putString("bluetoothAddress", bluetoothAddress)
                .putBoolean("isRegistered", isRegistered)
                .putInt("creditsAvailable", creditsAvailable)
                .putInt("creditsUsed", creditsUsed)
                .commit();
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDongle() {
        return dongle;
    }

    public void setDongle(String dongle) {
        this.dongle = dongle;
    }

    public boolean isRegistered() {
        return isRegistered;
    }

    public void setIsRegistered(boolean isRegistered) {
        this.isRegistered = isRegistered;
    }

    public int getCreditsAvailable() {
        return creditsAvailable;
    }

    public void setCreditsAvailable(int creditsAvailable) {
        this.creditsAvailable = creditsAvailable;
    }

    public void setCreditsUsed(int creditsUsed) {
        this.creditsUsed = creditsUsed;
    }

    public void setHaveConnectedWifi(boolean haveConnectedWifi) {
        this.haveConnectedWifi = haveConnectedWifi;
    }

    public void setHaveConnectedMobile(boolean haveConnectedMobile) {
        this.haveConnectedMobile = haveConnectedMobile;
    }

    public String getBluetoothAddress() {
        return bluetoothAddress;
    }

    /**
     * BluetoothActivity sets this and then calls save() before it finishes; without that save the
     * address would not outlive the instance.
     */
    public void setBluetoothAddress(String bluetoothAddress) {
        this.bluetoothAddress = bluetoothAddress;
    }
}
