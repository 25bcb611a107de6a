/*
 * Base for data managers: wraps the given context in one AutologDbHelper that subclasses such as
 * GarageManager use for every query.
 */
package com.jalrerio.autologPro.db;

import android.content.Context;

public class DatabaseManager {
    protected Context context;
    protected AutologDbHelper autologDbHelper;

    public DatabaseManager(Context context) {
        this.context = context;
        autologDbHelper = new AutologDbHelper(this.context);
    }
}
