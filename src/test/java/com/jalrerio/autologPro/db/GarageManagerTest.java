package com.jalrerio.autologPro.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GarageManagerTest {

    private final GarageManager garage = new GarageManager(RuntimeEnvironment.getApplication());

    @Test
    public void historyThenDiagnosticRecordIsStoredUnsyncedThenSynced() throws Exception {
        garage.addHpiCheck("AB12CDE", "{\"MAKE\":\"FORD\"}");
        assertEquals("AB12CDE", garage.getHpiCheck("AB12CDE").getString("vehicle_reg"));
        assertEquals("FORD", garage.getGarage()[0].getString("MAKE"));
        assertFalse(garage.hasDiagnosticsCheck("AB12CDE"));
        assertNull(garage.getDiagnosticReportsToSync());
        assertEquals(0, garage.getHealthSyncBit("AB12CDE"));

        garage.addDiagnosticCheck("AB12CDE", "{\"vin\":\"WF0X\"}");
        assertTrue(garage.hasDiagnosticsCheck("AB12CDE"));
        JSONObject[] toSync = garage.getDiagnosticReportsToSync();
        assertEquals(1, toSync.length);
        assertEquals("WF0X", toSync[0].getString("vin"));
        assertEquals("FORD", garage.getHpiCheck("AB12CDE").getString("MAKE"));

        garage.sync("AB12CDE");
        assertNull(garage.getDiagnosticReportsToSync());
        assertEquals(1, garage.getHealthSyncBit("AB12CDE"));
    }

    @Test
    public void updateReplacesTheHistoryKeepsTheDiagnosticsAndDeleteRemovesIt() throws Exception {
        garage.addHpiCheck("XY99ZZZ", "{\"MAKE\":\"VAUXHALL\"}");
        garage.addDiagnosticCheck("XY99ZZZ", "{\"vin\":\"W0L\"}");
        garage.sync("XY99ZZZ");
        garage.updateHistoryReport("XY99ZZZ", "{\"MAKE\":\"OPEL\"}");
        assertEquals(1, garage.getCount());
        assertEquals("OPEL", garage.getHpiCheck("XY99ZZZ").getString("MAKE"));
        assertEquals("W0L", garage.getDiagnosticCheck("XY99ZZZ").getString("vin"));
        assertEquals(1, garage.getHealthSyncBit("XY99ZZZ"));

        garage.deleteVehicleReports("XY99ZZZ");
        assertFalse(garage.hasHpiCheck("XY99ZZZ"));
        assertEquals(0, garage.getCount());
    }
}
