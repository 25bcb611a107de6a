/*
 * Reads and writes vehicle report rows keyed by registration through the shared helper. A history
 * report is stored first, with updateHistoryReport choosing insert or update. A diagnostic report
 * is then written into that same row and flagged 0, getDiagnosticReportsToSync returns the flagged
 * rows, and sync sets the flag to 1. Each query or write opens its own database handle and closes
 * it before returning, so no connection is held between calls. The table has no unique key, so
 * writes by registration touch every matching row while single-vehicle reads use the first match.
 */
package com.jalrerio.autologPro.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

import static com.jalrerio.autologPro.db.AutologContract.DIAGNOSTIC_JSON_DATA;
import static com.jalrerio.autologPro.db.AutologContract.HISTORY_JSON_DATA;
import static com.jalrerio.autologPro.db.AutologContract.SYNCED;
import static com.jalrerio.autologPro.db.AutologContract.TABLE_NAME;
import static com.jalrerio.autologPro.db.AutologContract.VEHICLE_REG;

/**
 * In this class we defined all the method on garage and db
 */
public class GarageManager extends DatabaseManager {

    public GarageManager(Context context) {
        super(context);
    }

    /**
     * Counts rows, not distinct vehicles, so a registration stored in several rows is counted more
     * than once.
     */
    public int getCount() {
        SQLiteDatabase sqLiteDatabase = autologDbHelper.getReadableDatabase();

        String SELECT_QUERY = "SELECT " + VEHICLE_REG + " FROM " + TABLE_NAME;
        Cursor cursor = sqLiteDatabase.rawQuery(SELECT_QUERY, null);

        int count = cursor.getCount();
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        sqLiteDatabase.close();
        return count;
    }

    //to getAllVehicleList from Db
    public JSONObject[] getGarage() {
        // Returns null, not an empty array, when the table has no rows. Each entry is the parsed
        // history JSON with the registration added under the vehicle_reg key; an entry that fails
        // to parse stays null while the index still advances, so the array length equals the row
        // count.
        SQLiteDatabase sqLiteDatabase = autologDbHelper.getReadableDatabase();
        String SELECT_QUERY = "SELECT " + VEHICLE_REG + ", " + HISTORY_JSON_DATA + " FROM " + TABLE_NAME;
        Cursor cursor = sqLiteDatabase.rawQuery(SELECT_QUERY, null);
        JSONObject jsonObject[] = null;
        if (cursor.moveToFirst()) {
            jsonObject = new JSONObject[cursor.getCount()];
            int count = 0;
            do {
                try {
                    jsonObject[count] = new JSONObject(cursor.getString(1));
                    jsonObject[count].put(VEHICLE_REG, cursor.getString(0));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                count++;
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        sqLiteDatabase.close();
        return jsonObject;
    }

    //check if it is on db
    public boolean hasDiagnosticsCheck(String regNumber) {
        boolean isAvailable = false;
        SQLiteDatabase sqLiteDatabase = autologDbHelper.getReadableDatabase();
        String SELECT_QUERY = "SELECT " + VEHICLE_REG + ", " + DIAGNOSTIC_JSON_DATA + " FROM " + TABLE_NAME
                + " WHERE " + VEHICLE_REG + " = ?";
        Cursor cursor = sqLiteDatabase.rawQuery(SELECT_QUERY, new String[]{regNumber});

        if (cursor.moveToFirst()) {
            String diagData = (cursor.getString(1));
            // A length of at least 2 is the shortest JSON object, "{}"; the empty string stored by
            // addHpiCheck fails this test, and only the first matching row is checked.
            if (diagData.length() >= 2)
                isAvailable = true;

        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        sqLiteDatabase.close();
        return isAvailable;
    }

    //check if it is on db
    public boolean hasHpiCheck(String regNumber) {
        // True when any row exists for the registration, whatever its history data holds;
        // updateHistoryReport relies on this to choose between update and insert.
        boolean isAvailable = false;
        SQLiteDatabase sqLiteDatabase = autologDbHelper.getReadableDatabase();
        String SELECT_QUERY = "SELECT " + VEHICLE_REG + " FROM " + TABLE_NAME + " WHERE " + VEHICLE_REG + " = ?";
        Cursor cursor = sqLiteDatabase.rawQuery(SELECT_QUERY, new String[]{regNumber});

        if (cursor.moveToFirst()) {
            isAvailable = true;
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        sqLiteDatabase.close();
        return isAvailable;
    }

    //To get the diagnostic check of a vehicle
    public JSONObject getDiagnosticCheck(String regNumber) {
        // Returns null when no row matches, and also when the diagnostic column still holds the
        // empty string set by addHpiCheck, since parsing "" throws JSONException, which is printed
        // and swallowed.
        SQLiteDatabase sqLiteDatabase = autologDbHelper.getReadableDatabase();
        String SELECT_QUERY = "SELECT " + VEHICLE_REG + ", " + DIAGNOSTIC_JSON_DATA + " FROM "
                + TABLE_NAME + " WHERE " + VEHICLE_REG + " =?";
        Cursor cursor = sqLiteDatabase.rawQuery(SELECT_QUERY, new String[]{regNumber});
        JSONObject jsonObject = null;

        if (cursor.moveToFirst()) {
            try {
                jsonObject = new JSONObject(cursor.getString(1));
                jsonObject.put(VEHICLE_REG, cursor.getString(0));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        sqLiteDatabase.close();
        return jsonObject;
    }

    //To get the Hpi check of a vehicle
    public JSONObject getHpiCheck(String regNumber) {
        // Same shape as getDiagnosticCheck but reads the history column; only the first matching
        // row is used.
        SQLiteDatabase sqLiteDatabase = autologDbHelper.getReadableDatabase();
        String SELECT_QUERY = "SELECT " + VEHICLE_REG + ", " + HISTORY_JSON_DATA
                + " FROM " + TABLE_NAME + " WHERE " + VEHICLE_REG + " = ?";
        Cursor cursor = sqLiteDatabase.rawQuery(SELECT_QUERY, new String[]{regNumber});
        JSONObject jsonObject = null;
        if (cursor.moveToFirst()) {
            try {
                jsonObject = new JSONObject(cursor.getString(1));
                jsonObject.put(VEHICLE_REG, cursor.getString(0));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        sqLiteDatabase.close();
        return jsonObject;
    }

    //HPi Check data in adding
    public void addHpiCheck(String regNumber, String jsonData) {
        // Always inserts, so a registration that already exists gets a second row;
        // updateHistoryReport checks hasHpiCheck first to avoid that. The diagnostic column starts
        // as an empty string and the sync flag as empty text, which getHealthSyncBit reads as 0.
        ContentValues contentValues = new ContentValues();
        contentValues.put(VEHICLE_REG, regNumber);
        contentValues.put(HISTORY_JSON_DATA, jsonData);
        contentValues.put(DIAGNOSTIC_JSON_DATA, "");
        contentValues.put(SYNCED, "");
        SQLiteDatabase sqLiteDatabase = autologDbHelper.getWritableDatabase();
        sqLiteDatabase.insert(TABLE_NAME, null, contentValues);
        sqLiteDatabase.close();
    }

    //stores the diagnostic data and marks it as not synced
    public void addDiagnosticCheck(String regNumber, String jsonData) {
        // Uses update, not insert, so nothing is stored unless a row for this registration already
        // exists from addHpiCheck or updateHistoryReport. The flag "0" marks the report for
        // getDiagnosticReportsToSync; SQLite stores it as the integer 0 because the column has
        // INTEGER affinity.
        ContentValues contentValues = new ContentValues();
        contentValues.put(VEHICLE_REG, regNumber);
        contentValues.put(DIAGNOSTIC_JSON_DATA, jsonData);
        contentValues.put(SYNCED, "0");
        SQLiteDatabase sqLiteDatabase = autologDbHelper.getWritableDatabase();
        sqLiteDatabase.update(TABLE_NAME, contentValues, VEHICLE_REG + " = ?",
                new String[]{regNumber});
        sqLiteDatabase.close();
    }

    //diagnostic reports that are not synced yet
    public JSONObject[] getDiagnosticReportsToSync() {
        // Returns null when nothing is pending; otherwise each entry is a diagnostic JSON with
        // vehicle_reg added, or null if that row's JSON failed to parse.
        SQLiteDatabase sqLiteDatabase = autologDbHelper.getReadableDatabase();
        String SELECT_QUERY = "SELECT " + VEHICLE_REG + ", " + DIAGNOSTIC_JSON_DATA + " FROM "
                + TABLE_NAME + " WHERE " + SYNCED + " = ?";
        // The bound "0" has no affinity, so SQLite compares it numerically against the INTEGER
        // column: rows flagged by addDiagnosticCheck match, while rows whose flag is still empty
        // text or 1 do not.
        Cursor cursor = sqLiteDatabase.rawQuery(SELECT_QUERY, new String[]{"0"});
        JSONObject jsonObject[] = null;

        if (cursor.moveToFirst()) {
            jsonObject = new JSONObject[cursor.getCount()];
            int count = 0;
            do {
                try {
                    jsonObject[count] = new JSONObject(cursor.getString(1));
                    jsonObject[count].put(VEHICLE_REG, cursor.getString(0));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                count++;
            } while (cursor.moveToNext());
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        sqLiteDatabase.close();
        return jsonObject;
    }

    //marks the vehicle's data as synced
    public void sync(String regNumber) {
        ContentValues contentValues = new ContentValues();
        // Setting 1 takes the registration's rows out of getDiagnosticReportsToSync; a later
        // addDiagnosticCheck sets them back to 0.
        contentValues.put(SYNCED, 1);
        SQLiteDatabase sqLiteDatabase = autologDbHelper.getWritableDatabase();
        sqLiteDatabase.update(TABLE_NAME, contentValues, VEHICLE_REG + " = ?", new String[]{regNumber});
        sqLiteDatabase.close();
    }

    public void deleteVehicleReports(String regNumber) {
        SQLiteDatabase sqLiteDatabase = autologDbHelper.getWritableDatabase();
        // Removes every row with this registration, history and diagnostic data together.
        sqLiteDatabase.delete(TABLE_NAME, VEHICLE_REG + " = ?", new String[]{regNumber});
        sqLiteDatabase.close();
    }

    //reads the sync flag of a vehicle, 0 when it is not set
    public int getHealthSyncBit(String regNumber) {

        int mSyncBit = 0;
        SQLiteDatabase sqLiteDatabase = autologDbHelper.getReadableDatabase();
        String SELECT_QUERY = "SELECT " + VEHICLE_REG + ", " + SYNCED + " FROM "
                + TABLE_NAME + " WHERE " + VEHICLE_REG + " = ?";
        Cursor cursor = sqLiteDatabase.rawQuery(SELECT_QUERY, new String[]{regNumber});

        if (cursor.moveToFirst()) {
            // getString returns the stored integer as text, so 1 becomes "1"; the empty text
            // stored by addHpiCheck has length 0 and leaves the result at 0, as does a missing
            // row.
            String syncFlag = cursor.getString(1);
            if (syncFlag.length() > 0)
                mSyncBit = Integer.parseInt(syncFlag);
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        sqLiteDatabase.close();
        return mSyncBit;
    }

    //update report if it is already available in database
    public void updateHistoryReport(String regNumber, String jsonData) {
        // hasHpiCheck opens and closes its own handle before this method opens the writable one.
        boolean isAvailable = hasHpiCheck(regNumber);
        if (isAvailable) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(HISTORY_JSON_DATA, jsonData);
            SQLiteDatabase sqLiteDatabase = autologDbHelper.getWritableDatabase();
            // Only the history column changes; the diagnostic data and sync flag are kept.
            sqLiteDatabase.update(TABLE_NAME, contentValues, VEHICLE_REG + " = ?", new String[]{regNumber});
            sqLiteDatabase.close();
        } else {
            addHpiCheck(regNumber, jsonData);
        }
    }
}
