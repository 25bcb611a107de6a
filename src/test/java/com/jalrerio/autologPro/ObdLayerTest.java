/*
 * Runs the service's OBD steps against a simulated car reached through the installed Dongle. Each
 * test sets values on dongle.car, then runs a service method or queues one of its job fields, and
 * checks both the command classes' static results and the service's private fields. The call,
 * field and queue helpers reach private members by reflection; screen records what the service
 * sends to a bound client; results and lastOutcome read the rows kept in eachDiagTestResult.
 * Commbox, Constants and MyService keep static state between tests, so setup clears the protocol
 * before every scan.
 */
package com.jalrerio.autologPro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.jalrerio.autologPro.commands.control.DtcNumberObdCommand;
import com.jalrerio.autologPro.commands.control.TroubleCodesObdCommand;
import com.jalrerio.autologPro.commands.engine.DistSinceClearedObdCommand;
import com.jalrerio.autologPro.commands.engine.EngineRPMObdCommand;
import com.jalrerio.autologPro.commands.engine.MapSensorObdCommand;
import com.jalrerio.autologPro.commands.engine.TimeSinceClearedObdCommand;
import com.jalrerio.autologPro.commands.fuel.FindFuelTypeObdCommand;
import com.jalrerio.autologPro.commands.temperature.BatteryVoltage;
import com.jalrerio.autologPro.commands.temperature.EngineCoolantTemperatureObdCommand;
import com.jalrerio.autologPro.obd.reader.dtc.DTCList_DataType_STD;
import com.jalrerio.autologPro.obd.reader.dtc.DiagnosticTroubleCode_STD;
import com.jalrerio.autologPro.obd.reader.io.ObdCommandJob;
import com.jalrerio.autologPro.obd.reader.io.ObdCommandJob.ObdCommandJobState;
import com.jalrerio.autologPro.reports.DTCFaultCodeList;
import com.jalrerio.autologPro.utils.Constants;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import autolog.stub.dongle.Dongle;
import draronex.OBDReadAllData;
import draronex.com.Commbox;
import draronex.com.CommboxControl;
import draronex.com.Device;
import draronex.com.Frame;
import draronex.protocol.CANSTD;

/** The OBD layer under MyService (J4), over the dongle stand-in, driven through MyService's own (private) steps. */
@RunWith(RobolectricTestRunner.class)
public class ObdLayerTest {

    private Dongle dongle;
    private MyService service;
    /**
     * Holds what initOBDProtocol returned; the tests assert on it instead of repeating the scan.
     */
    private boolean connected;

    /** As startOBDThread: initOBDProtocol on its own thread (connect, firmware, scan), the main looper delivering the ACL broadcast. */
    @Before
    public void connect() throws Exception {
        dongle = Dongle.install();
        service = Robolectric.buildService(MyService.class).create().get();
        Commbox.initCurrentProtocol(null); // statics outlive a test: each scan must set it anew
        // The FutureTask carries the method's result, or its exception wrapped in
        // ExecutionException, back to the test thread through get.
        FutureTask<Object> init = new FutureTask<>(() -> call("initOBDProtocol"));
        Thread t = new Thread(init);
        // A daemon thread cannot keep the JVM alive if the init call never returns.
        t.setDaemon(true);
        t.start();
        // Pumps the main looper every 20 ms while the init thread works, for at most 6000 rounds
        // (about two minutes), and stops as soon as the task is done.
        for (int i = 0; i < 6000 && !init.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The one-second timeout turns an init that is still running after the loop into a
        // TimeoutException, which fails setup.
        connected = (Boolean) init.get(1, TimeUnit.SECONDS);
        // The static flag outlives the test like the other statics, so every setup rewrites it
        // from this run's result.
        MyService.connectionstatus = connected;
    }

    @Test
    public void scanFindsTheCanEcu() {
        assertTrue(connected);
        // Constants.OBDProto is expected to read 1 after a scan that picked the CANSTD protocol.
        assertEquals(1, Constants.OBDProto);
        assertTrue(Commbox.getCurrentProtocol() instanceof CANSTD);
    }

    @Test
    public void jobsReadWhatTheCarHolds() throws Exception {
        dongle.car.startEngine();
        dongle.car.rev(2480);
        dongle.car.coolantC = 87;
        dongle.car.batteryVolts = 14.35;
        queue("mJobRPM");
        queue("mJobEngCoolant");
        queue("mJobBattV");
        // Each reading lands twice: in the command's static field and in a service field, some
        // scaled by 100, e.g. 87 °C gives engTemp 8700 and 14.35 V gives battVal 1435.
        assertEquals(2480, EngineRPMObdCommand._rpm);
        assertEquals(2480, field("rpmval"));
        assertEquals(87, EngineCoolantTemperatureObdCommand.EngCoolVal);
        assertEquals(8700, ((Number) field("engTemp")).intValue());
        assertEquals(14.35, BatteryVoltage._batV, 0.001);
        assertEquals(1435, ((Number) field("battVal")).doubleValue(), 0.01);

        dongle.car.mapKpa = 65; // 0x41, the byte that starts a reply, as the last byte
        dongle.car.minutesSinceClear = 65;
        dongle.car.kmSinceClear = 65;
        queue("mJobMap");
        queue("mJobTimeSince");
        queue("mJobDistSince");
        assertEquals(65, MapSensorObdCommand.map, 0);
        assertEquals(65, ((Number) field("map")).intValue());
        // 65 minutes since clearing reads as 1 hour, while the distance keeps its 65.
        assertEquals(1, TimeSinceClearedObdCommand.TimeSince, 0); // in hours
        assertEquals(65, DistSinceClearedObdCommand.DistSince, 0);
    }

    @Test
    public void codesAreReadWithDescriptionsAndCleared() throws Exception {
        // Two stored and two pending codes; the check must report all four.
        dongle.car.stored.add("P0300");
        dongle.car.stored.add("P0420");
        dongle.car.pending.add("P0171");
        dongle.car.pending.add("P0128");
        DTCFaultCodeList.getInstance().add("P0101 - from the last report", ""); // dtcCheck resets the list first
        assertEquals(1, call("dtcCheck", false));
        assertEquals("MIL is ON, ", DtcNumberObdCommand.res);
        // Stored codes come first, then pending ones, each in the order added, joined by
        // semicolons.
        assertEquals("P0300;P0420;P0171;P0128", field("ACTUAL_CODES"));
        Set<String> shown = DTCFaultCodeList.getInstance().getList().keySet();
        // Each shown entry is "code - description"; the message names the whole set if one is
        // missing.
        assertTrue(shown.toString(), shown.contains("P0300 - Random/Multiple Cylinder Misfire Detected"));
        assertTrue(shown.contains("P0420 - Catalyst System Efficiency Below Threshold (Bank 1)"));
        assertTrue(shown.contains("P0171 - System too Lean (Bank 1)"));
        assertFalse(shown.contains("P0101 - from the last report"));
        dongle.car.unanswered = 2; // a busy ECU: the status request is answered the third time
        // Even with two requests left unanswered, dump's first list still holds two codes, so the
        // command keeps asking until the ECU replies.
        assertEquals(2, new TroubleCodesObdCommand(0).dump().get(0).getDtcList().size());
        dongle.car.unanswered = 2;
        assertEquals(2, new DiagnosticTroubleCode_STD().readDtcCAN((short) 0x7E8).get(0).getDtcList().size());

        // The clear job must finish, and the car must then hold no stored or pending codes.
        assertEquals(ObdCommandJobState.FINISHED, queue("mJobDTCClear").getState());
        assertTrue(dongle.car.stored.isEmpty() && dongle.car.pending.isEmpty());
        ArrayList<DTCList_DataType_STD> left = new TroubleCodesObdCommand(0).dump();
        // After clearing, both lists returned by dump are empty.
        assertTrue(left.get(0).isEmpty() && left.get(1).isEmpty());

        List<String> said = screen(); // checked once more, the car has none left
        assertEquals(1, call("dtcCheck", false));
        // The client's Handler runs on the main looper, so messages reach said only once it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", field("ACTUAL_CODES"));
        // The data text reports no codes, and no "11:2" status was sent.
        assertTrue(said.toString(), said.contains("4:No error codes stored") && !said.contains("11:2"));
    }

    @Test
    public void mafMapEgrAndTemperatureChecksJudgeWhatTheCarReads() throws Exception {
        Field size = MyService.class.getDeclaredField("engine_size");
        size.setAccessible(true);
        // onStartCommand does not run here, so the field is set directly.
        size.set(service, "1600"); // as onStartCommand sets it
        dongle.car.startEngine();
        dongle.car.rev(2500);
        dongle.car.mafGs = 5; // an intake leak
        List<String> said = screen();
        // The MAF reading at 2500 RPM is too low, so MAF_error_rpm becomes 2 and a status of 2 is
        // sent.
        call("MassAir", 2500, 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, field("MAF_error_rpm"));
        // Takes the last "11:" message, because earlier statuses may have been sent during the
        // call.
        assertEquals("11:2", said.stream().filter(m -> m.startsWith("11:")).reduce((x, y) -> y).get());

        dongle.car.idle();
        dongle.car.mapKpa = 0;
        // Refreshes the service's RPM reading at idle before MAP is judged.
        queue("mJobRPM");
        call("MAP");
        JSONArray rows = (JSONArray) field("eachDiagTestResult");
        // MAP appends its row at the end, so the last row is the one to check.
        JSONObject map = rows.getJSONObject(rows.length() - 1);
        assertEquals("MAP Sensor", map.getString("name"));
        assertEquals(3, map.getInt("result")); // a zero reading: not supported, no low-MAP fault

        dongle.car.coolantC = 90;
        dongle.car.egrErrorPct = -40;
        // A -40% EGR error at idle with a warm engine sets egr_error_idle to 2.
        call("egrTest", 800, 1);
        assertEquals(2, field("egr_error_idle"));

        dongle.car.coolantC = 100;
        queue("mJobEngCoolant");
        // diag_errors is static and keeps counts from earlier calls, so only the increase is
        // checked.
        int errors = MyService.diag_errors;
        call("tempSensorCheck", 1);
        assertEquals(errors + 1, MyService.diag_errors); // the hot engine is one error
        dongle.car.coolantC = 110;
        call("recovery");
        // testResultInt counts the filled entries, so the newest text sits at index testResultInt
        // - 1.
        String last = ((String[]) field("testResult"))[(Integer) field("testResultInt") - 1];
        assertTrue(last, last.contains("The engine is extremely hot"));
    }

    /** What the service sends a bound screen: "4:text" for its data text, "11:n" for a test status. */
    @SuppressWarnings("unchecked")
    private List<String> screen() throws Exception {
        // Messages are added on the main looper; callers idle it before reading the list.
        List<String> said = new ArrayList<>();
        ((List<Messenger>) field("mClients")).add(new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message m) {
                // Status messages (what 11) carry their value in arg1; the others carry text under
                // "str1".
                said.add(m.what + ":" + (m.what == 11 ? m.arg1 : m.getData().getCharSequence("str1")));
            }
        }));
        return said;
    }

    @Test
    public void unansweredRequestGivesNoData() throws Exception {
        ObdCommandJob job = queue("mJobFuelType"); // 01 51: this car has no fuel type PID
        assertEquals(ObdCommandJobState.FINISHED, job.getState());
        // A request the car leaves unanswered still finishes the job, with "NODATA" as its result,
        // and that value reaches the static fuel type name and the service's fueltype field.
        assertEquals("NODATA", job.getCommand().getResult());
        assertEquals("NODATA", FindFuelTypeObdCommand.getFuelTypeName());
        assertEquals("NODATA", field("fueltype"));
    }

    @Test
    public void aFailedProbeEntersTheSystemAgain() throws Exception {
        Commbox.initCurrentProtocol(null); // as after a failed first download: every request fails (-1)
        // checkOBDlive returns true only after it has scanned again and set a CANSTD protocol.
        assertEquals(true, call("checkOBDlive"));
        assertTrue(Commbox.getCurrentProtocol() instanceof CANSTD);
    }

    @Test
    public void firmwareSetupKeepsAGoodCutOffAndSendsTheWholeImage() throws Exception {
        assertTrue(CommboxControl.setRestrictVoltage(12.63)); // raw 1810: the cut-off reads 12.6 V already
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY); // decimal comma
        try {
            // The locale is restored in finally so the decimal-comma setting cannot leak into
            // later tests.
            Device.chooseLower(RuntimeEnvironment.getApplication());
        } finally {
            Locale.setDefault(locale);
        }
        // 0 is the return value of a download that completed.
        assertEquals(0, Device.downloadiOBDSoftware());
        InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.lower_new);
        // available() is used as the whole length of the raw resource; the dongle must have
        // received exactly these bytes.
        byte[] image = new byte[in.available()];
        in.read(image);
        assertArrayEquals(image, dongle.firmware());
        Frame cutOff = new Frame();
        assertTrue(CommboxControl.readRestrictVoltage(cutOff));
        // The two bytes form a big-endian value, high × 256 + low, which must still equal 1810, so
        // the setup did not rewrite the cut-off.
        assertEquals(1810, cutOff.get(0).get(0) * 256 + cutOff.get(0).get(1)); // left as it was
    }

    @Test
    public void supportedPidsShowInAPopup() throws Exception {
        // A bare Activity's decor view serves as the popup's anchor.
        View screen = Robolectric.buildActivity(Activity.class).setup().get().getWindow().getDecorView();
        assertEquals(1, OBDReadAllData.getSupportedPIDS(screen));
        // Idles the looper so the popup is shown before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        String shown = ((TextView) popup.getContentView().findViewById(R.id.pid_text)).getText().toString();
        assertTrue(shown, shown.contains("0C=supported") && shown.contains("4E=supported"));
    }

    /** A weak battery fails; an alternator check with the engine off passes nothing; one that does not charge fails. */
    @Test
    public void batteryAndAlternatorAreJudgedOnWhatTheCarReads() throws Exception {
        dongle.car.startEngine();
        dongle.car.batteryVolts = 10.0;
        call("staticBatt1");
        // 10 V prints with two decimals, and result 2 marks a failed test.
        assertEquals(Arrays.asList("Battery Test=10.00V/2"), results());
        assertEquals("The battery failed, the voltage dropped too low", lastOutcome());

        dongle.car.stopEngine();
        call("alternaterIdle");
        // With the engine off, the alternator row is the second row, with value N/A and result 3.
        assertEquals("Alternator=N/A/3", results().get(1));

        dongle.car.startEngine();
        dongle.car.batteryVolts = 12.5; // idling on the battery alone
        call("alternaterIdle");
        assertEquals("Alternator=12.50V/2", results().get(results().size() - 1));
        assertEquals("The alternator did not pass the idle tests.", lastOutcome());
    }

    /** Trims are stored at 1200+ RPM and at idle, or once as not reported; a fault in fuel system 2 is reported. */
    @Test
    public void fuelTrimsAndFuelSystemStatusAreStored() throws Exception {
        dongle.car.startEngine();
        dongle.car.ltft1 = 12; // rich: a fault above 1200 RPM, in bounds at idle
        dongle.car.rev(2500);
        call("rpmFuelTrim", 2500);
        dongle.car.idle();
        call("rpmFuelTrim", 800);
        // 11.71875% is 15 steps of 100/128 percent, the one-byte OBD trim resolution for a 12%
        // trim; above 1200 RPM it fails (2), while the idle row passes (1).
        assertEquals(Arrays.asList("Fuel Trim @ 1200+ RPM=11.71875%/2", "Fuel Trim @ Idle= Passed/1"), results());

        call("resetVars"); // as the next run's scan does
        dongle.car.fuelTrims = false;
        dongle.car.rev(2500);
        call("rpmFuelTrim", 2500);
        dongle.car.idle();
        call("rpmFuelTrim", 800);
        // resetVars leaves the earlier rows in place, so subList(2, ...) skips the first run's two
        // rows.
        assertEquals(Arrays.asList("Fuel Trim @ 1200+ RPM=N/A/3", "Fuel Trim @ Idle=N/A/3"), results().subList(2, results().size()));

        dongle.car.fuelStatus = new byte[] {0, 8}; // fuel system 2 in open loop by a fault
        call("statusCheck");
        // The value is the status byte in two hex digits, and result 2 flags the fault.
        assertEquals("System Status Check=08/2", results().get(results().size() - 1));
        assertEquals("Open loop due to system failure", lastOutcome());
    }

    /** The stored test results as "name=value/result". */
    private List<String> results() throws Exception {
        JSONArray r = (JSONArray) field("eachDiagTestResult");
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < r.length(); i++)
            rows.add(r.getJSONObject(i).getString("name") + "=" + r.getJSONObject(i).getString("value") + "/"
                    + r.getJSONObject(i).getInt("result"));
        return rows;
    }

    private String lastOutcome() throws Exception {
        JSONArray r = (JSONArray) field("eachDiagTestResult");
        return r.getJSONObject(r.length() - 1).getString("outcome");
    }

    /**
     * Returns the same job object, so a test can read its state and command after queuing it.
     */
    private ObdCommandJob queue(String job) throws Exception {
        ObdCommandJob j = (ObdCommandJob) field(job);
        call("addJobToQueue", j);
        return j;
    }

    /**
     * Matches only by name and argument count, so the arguments must suit that method's parameter
     * types; boxed numbers are unboxed by invoke, and exceptions the method throws come back
     * wrapped in InvocationTargetException.
     */
    private Object call(String name, Object... args) throws Exception {
        for (Method m : MyService.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(service, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private Object field(String name) throws Exception {
        // getDeclaredField finds only fields declared on MyService itself, not inherited ones.
        Field f = MyService.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(service);
    }
}
