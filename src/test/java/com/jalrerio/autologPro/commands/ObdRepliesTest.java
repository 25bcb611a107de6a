package com.jalrerio.autologPro.commands;

import static org.junit.Assert.assertEquals;

import com.jalrerio.autologPro.commands.control.DtcNumberObdCommand;
import com.jalrerio.autologPro.commands.control.TroubleCodesObdCommand;
import com.jalrerio.autologPro.obd.readiness.ReadinessResult_DataType_STD;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import draronex.com.Commbox;
import draronex.com.DataArray;

/** Replies the dongle stand-in does not give, parsed as the OBD layer (J4) parses them. */
@RunWith(RobolectricTestRunner.class)
public class ObdRepliesTest {

    @Test
    public void troubleCodeRepliesAreParsed() throws Exception {
        DtcNumberObdCommand count = new DtcNumberObdCommand();
        count.buffer2 = new DataArray("0x41,0x01,0x82,0x07,0x65,0x41"); // last byte: catalyst and O2 heater incomplete
        assertEquals("MIL is ON, 2 codes", count.getFormattedResult());

        Commbox.initCurrentProtocol(null); // no link: the command's own requests go unanswered
        TroubleCodesObdCommand codes = new TroubleCodesObdCommand(new TroubleCodesObdCommand(2));
        codes.rawData = "0:4301030420";
        codes.buffer2 = new DataArray("0x43,0x01,0x03,0x04,0x20");
        assertEquals("P0103,P0420,", codes.getFormattedResult());
        TroubleCodesObdCommand none = new TroubleCodesObdCommand(2);
        none.rawData = "NODATA";
        assertEquals("", none.getFormattedResult());
    }

    @Test
    public void readinessResultsKeepTheirOwnStatuses() {
        ReadinessResult_DataType_STD monitors = new ReadinessResult_DataType_STD();
        monitors.setResult(new short[] {4, 1, 2});
        new ReadinessResult_DataType_STD().setResult(new short[] {3, 0, 0});
        assertEquals(4, monitors.get(0).getItemResult());
        assertEquals(2, monitors.get(2).getItemResult());
    }
}
