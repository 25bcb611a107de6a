/*
 * Lazily creates one shared key/value report list for fault codes; its static field hides the one
 * in ReportListAbstract.
 */
package com.jalrerio.autologPro.reports;

public class DTCFaultCodeList extends ReportListAbstract
{

    protected static DTCFaultCodeList instance;

    public static DTCFaultCodeList getInstance()
    {
        if( instance == null )
        {
            instance = new DTCFaultCodeList();
        }

        return instance;
    }
}
