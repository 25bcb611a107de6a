/*
 * Opens the local SQLite file through SQLiteOpenHelper and creates its single vehicle report
 * table, with text columns for the registration and the history and diagnostic JSON and an integer
 * sync flag. GarageManager gets its readable and writable handles from this helper.
 */
package com.jalrerio.autologPro.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import static com.jalrerio.autologPro.db.AutologContract.DIAGNOSTIC_JSON_DATA;
import static com.jalrerio.autologPro.db.AutologContract.HISTORY_JSON_DATA;
import static com.jalrerio.autologPro.db.AutologContract.SYNCED;
import static com.jalrerio.autologPro.db.AutologContract.TABLE_NAME;
import static com.jalrerio.autologPro.db.AutologContract.VEHICLE_REG;

public class AutologDbHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "autolog.db";//database name
    private static final int DATABASE_VERSION = 1;//database version
    //to create autolog table
    private static final String CREATE_AUTOLOG_CHECK_TABLE = "CREATE TABLE " + TABLE_NAME +
            "(" + VEHICLE_REG + " TEXT, " + HISTORY_JSON_DATA + " TEXT, " + DIAGNOSTIC_JSON_DATA +
            " TEXT, " + SYNCED + " INTEGER);";
    SQLiteDatabase db;
    private Context context;

    public AutologDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        if (db.isReadOnly())
            db = getWritableDatabase();
        // Runs only when the database file does not exist yet; since onUpgrade is empty, an
        // existing file keeps whatever schema it was created with.
        db.execSQL(CREATE_AUTOLOG_CHECK_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
