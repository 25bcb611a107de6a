/*
 * Declares four diagnostic operations that Current combines with Protocol: readiness support per
 * sysID, readiness result per pid, trouble-code reading by type, and componetTestPID. Every one
 * may throw InterruptedException, and all except readinessIsSupport may also throw
 * UnsupportedEncodingException.
 */
package draronex.protocol;

import com.jalrerio.autologPro.obd.reader.dtc.DTCList_DataType_STD;
import com.jalrerio.autologPro.obd.readiness.ReadinessResult_DataType_STD;
import com.jalrerio.autologPro.obd.readiness.ReadinessSupport_DataType_STD;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public interface Function
{
    public abstract ReadinessSupport_DataType_STD readinessIsSupport(short sysID)
            throws InterruptedException;

    public abstract ReadinessResult_DataType_STD readinessResult(short pid)
            throws UnsupportedEncodingException, InterruptedException;


    public abstract ArrayList<DTCList_DataType_STD> readDTC(short dtcType)
            throws UnsupportedEncodingException, InterruptedException;

    public abstract String componetTestPID(short pid)
            throws UnsupportedEncodingException, InterruptedException;
}
