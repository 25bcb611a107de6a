/*
 * Keeps one shared map from test name to a display status code, created lazily by getInstance. The
 * add methods store the tick, cross or untested code, and a repeated name keeps only its latest
 * status. reset installs a new instance, so later getInstance calls see an empty map.
 */
package com.jalrerio.autologPro.reports;

import java.util.HashMap;

public class DiagnosticTestList
{

    private static DiagnosticTestList instance;

    // Display status of diagnostic test
    public static int TEST_STATUS_TICK = 1;
    /**
     * These are plain static fields that any code can reassign; the add methods read them at call
     * time.
     */
    public static int TEST_STATUS_CROSS = 2;
    public static int TEST_STATUS_UNTESTED = 3;

    private HashMap<String, Integer> testList;

    /**
     * Singleton class
     */
    private DiagnosticTestList()
    {
        this.testList = new HashMap<>();
    }

    public static DiagnosticTestList getInstance()
    {
        if( instance == null )
        {
            instance = new DiagnosticTestList();
        }

        return instance;
    }

    /**
     * Returns the live map, so edits by callers change the shared state directly.
     */
    public HashMap<String, Integer> getList()
    {
        return testList;
    }

    public void addTest(String testName, int status)
    {
        this.testList.put(testName, status);
    }

    public void addTestCross(String testName)
    {
        this.addTest(testName, TEST_STATUS_CROSS);
    }

    public void addTestTick(String testName)
    {
        this.addTest(testName, TEST_STATUS_TICK);
    }

    public void addUntested(String testName)
    {
        this.addTest(testName, TEST_STATUS_UNTESTED);
    }

    /**
     * Reset, clearing all of the existing tests ready for next diagnostic report
     */
    public void reset()
    {
        // Only the static reference is replaced; a caller that still holds the previous instance
        // keeps that object's map and its entries.
        instance = null;
        DiagnosticTestList.getInstance();
    }

}
