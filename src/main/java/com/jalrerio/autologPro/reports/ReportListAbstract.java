/*
 * Serves as the base for key/value report lists: each object owns a HashMap of string pairs that
 * add fills and getList exposes as the live map. reset empties that map before clearing the static
 * instance field.
 */
package com.jalrerio.autologPro.reports;

import java.util.HashMap;

public abstract class ReportListAbstract
{
    /**
     * A subclass may declare its own static instance field, as DTCFaultCodeList does, and
     * getInstance here returns only this class's field.
     */
    protected static ReportListAbstract instance;

    protected HashMap<String, String> list;

    protected ReportListAbstract()
    {
        this.list = new HashMap<>();
    }

    public static ReportListAbstract getInstance()
    {
        return instance;
    }

    public HashMap<String, String> getList()
    {
        return list;
    }

    public void add(String key, String value)
    {
        this.list.put(key, value);
    }

    /**
     * Reset, clearing all the existing items ready for next list
     */
    public void reset()
    {
        this.list.clear();
        instance = null;
        ReportListAbstract.getInstance();
    }
}
