/*
 * Drives HealthCheckActivity and MyService end to end under Robolectric, using ServerStub and the
 * Dongle car model. The tests cover a full health check, a run on a car that is running and has no
 * codes, leaving a run, the registration checks before a run, the OBD port page look-up, and the
 * service's own error and client handling. Every test starts from the signed-in user that signedIn
 * saves. The helpers act out the user's part: open goes through the steps up to a bound and
 * started service; drive runs the main looper and answers prompts and dialogs; stopped waits for
 * the run's threads to end.
 */
package com.jalrerio.autologPro;

import static com.jalrerio.autologPro.Ui.idle;
import static com.jalrerio.autologPro.Ui.message;
import static com.jalrerio.autologPro.Ui.title;
import static com.jalrerio.autologPro.Ui.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrerio.autologPro.db.GarageManager;
import com.jalrerio.autologPro.utils.User;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import autolog.stub.ServerStub;
import autolog.stub.dongle.Dongle;
import draronex.com.Commbox;

/** J4-J6, the health check over the dongle and server stand-ins, and the OBD port page. */
@RunWith(RobolectricTestRunner.class)
public class HealthCheckActivityTest {

    private static final String REG = "AB12CDE";
    private Dongle dongle;
    private HealthCheckActivity a;
    private ServiceController<MyService> service;
    /**
     * Each new instruction or data text that drive saw, in order; a text equal to one of the
     * previous poll's texts is not added again.
     */
    private final List<String> seen = new ArrayList<>();
    /**
     * The text of each dialog drive answered, in the order it pressed them.
     */
    private final List<String> popups = new ArrayList<>();
    /**
     * Set once drive sees the RPM gauge shown on any poll.
     */
    private boolean gaugeShown;

    @Before
    public void signedIn() throws Exception {
        ServerStub.start();
        User user = User.getInstance(RuntimeEnvironment.getApplication());
        user.setUsername("driver");
        user.setPassword("secret1");
        user.setEmail("driver@mail.example");
        user.setIsRegistered(true);
        // No address is saved, so open has to go through BluetoothActivity, which saves
        // Dongle.ADDRESS.
        user.setBluetoothAddress(null);
        user.save();
        // Granted so that the Bluetooth calls behind the dongle connection are allowed in
        // Robolectric.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        dongle = Dongle.install();
        MyService._firsttime = true; // a fresh app process
        Commbox.initCurrentProtocol(null);
    }

    @After
    public void stop() {
        ServerStub.stop();
    }

    @Test
    public void healthCheckEndsWithTheReportAndYesClearsTheCodes() throws Exception {
        storeHistory(REG, "FOCUS", "01/03/2012");
        dongle.car.stored.addAll(Arrays.asList("P0301", "P0171"));
        dongle.car.pending.add("P0420");
        open(REG);
        // Done when the activity starts its next screen, which here is the report list.
        drive(() -> shadowOf(a).peekNextStartedActivity() != null);
        // inOrder needs these texts only as a subsequence of seen, so other texts may appear
        // between them.
        inOrder(seen, "Software downloading...", "Trying standard CAN 500k", "Checking VIN number...",
                "Testing vehicle AB12CDE with VIN WVWZZZ1JZXW000001", "Checking battery with the engine running...",
                "Please increase engine RPM above 1200 and hold until instructed otherwise.", "Let the engine idle",
                "Checking fuel trim at idle...", "Checking vehicle's idle control...", "2 DTC(s) found",
                "Generating health check report. Please wait...");
        // The first three dialogs in the order answered. drive presses the positive button on each
        // one, so the clear-codes question is answered YES.
        assertEquals(Arrays.asList("Please start the engine",
                "During testing we found 2 fault codes logged. Would you like to clear them?",
                "Health check complete"), popups.subList(0, 3));
        assertTrue(gaugeShown);
        assertEquals("100%", ((TextView) a.findViewById(R.id.progressText)).getText().toString());
        assertTrue(dongle.car.stored.isEmpty() && dongle.car.pending.isEmpty()); // J5: YES cleared them in the car

        // The report is stored under the registration. Its rows are flattened to name=value
        // strings so the check ignores their order.
        JSONObject stored = new GarageManager(a).getDiagnosticCheck(REG);
        assertEquals("driver@mail.example", stored.getString("email"));
        JSONArray tests = stored.getJSONArray("diagnostic_tests");
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < tests.length(); i++)
            rows.add(tests.getJSONObject(i).getString("name") + "=" + tests.getJSONObject(i).getString("value"));
        // Two stored codes give MIL Light=2, and the pending code appears with a PTC prefix
        // instead of DTC.
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("VIN Check=WVWZZZ1JZXW000001", "Battery Test=100%",
                "MIL Light=2", "DTC: P0301=P0301", "DTC: P0171=P0171", "PTC: P0420=P0420")));
        Intent list = shadowOf(a).getNextStartedActivity();
        assertEquals(ReportListActivity.class.getName(), list.getComponent().getClassName());
        ReportListActivity report = Robolectric.buildActivity(ReportListActivity.class, list).setup().get();
        // The report list shows one row for each stored test.
        assertEquals(tests.length(), ((ListView) report.findViewById(R.id.faultList)).getAdapter().getCount());
        // The activity finishes once it has handed over to the report list.
        assertTrue(a.isFinishing());
        // The service has to be stopped and every run thread gone before the test ends.
        stopped();
    }

    @Test
    public void carWithoutCodesAndRunningFromTheStart() throws Exception {
        storeHistory(REG, "FOCUS", "01/03/2012");
        // The engine is already running when the run begins.
        dongle.car.startEngine();
        dongle.car.mapKpa = 0; // its MAP reads nothing
        open(REG);
        drive(() -> shadowOf(a).peekNextStartedActivity() != null);
        // With no stored codes the run reports that instead of a count.
        assertTrue(seen.toString(), seen.contains("No error codes stored"));
        JSONArray tests = new GarageManager(a).getDiagnosticCheck(REG).getJSONArray("diagnostic_tests");
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < tests.length(); i++)
            rows.add(tests.getJSONObject(i).getString("name") + "=" + tests.getJSONObject(i).getString("value") + "="
                    + tests.getJSONObject(i).getInt("result"));
        // 3.5 g/s at idle is below the MAF test's 6 g/s; a MAP of 0 is no sensor, not a low reading
        assertTrue(rows.toString(), rows.containsAll(Arrays.asList("MAF @ Idle=3 G/s=2", "MAP Sensor=0 kPa=3")));
        // The run's threads must also end when the report is reached without a clear-codes
        // question.
        stopped();
    }

    @Test
    public void leavingTheRunAsksFirstThenStopsIt() throws Exception {
        storeHistory(REG, "FOCUS", "01/03/2012");
        open(REG);
        // Stops at the first dialog, the start-engine prompt, and leaves it unanswered.
        drive(() -> dialog() != null);
        assertEquals("Please start the engine", ((TextView) dialog().findViewById(R.id.healthCheckDialogPopup)).getText().toString());
        dialog().onBackPressed(); // not now
        // The garage button asks before leaving. The negative button keeps the run, so no screen
        // is started.
        a.findViewById(R.id.btnGarage).performClick();
        press(AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(a).getNextStartedActivity());
        // While a run is going, Back shows a toast and a stop confirmation instead of leaving.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("A health check is running. Press OK to stop it.", ShadowToast.getTextOfLatestToast());
        assertTrue(title(dialog()).contains("Stop the health check?"));
        long pressed = System.currentTimeMillis();
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(System.currentTimeMillis() - pressed < 3000); // the box's six-second quit runs off the main thread
        assertEquals("Health check stopped", ShadowToast.getTextOfLatestToast());
        // Stopping returns to the history check screen and finishes this one.
        assertEquals(HistoryCheckActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
        stopped();
        // A stopped run leaves no diagnostics report stored for the car.
        assertFalse(new GarageManager(a).hasDiagnosticsCheck(REG));
    }

    @Test
    public void vehicleCheckBranches() throws Exception {
        // start builds the screen with this registration; each check below types another one into
        // the same field.
        start("km14 xyz");
        // A one-character entry is rejected with a toast before any look-up.
        check(R.id.btnVehicleCheck2, "A");
        assertEquals("Please enter a valid registration number.", ShadowToast.getTextOfLatestToast());
        // A registration with no stored history gets a not-found dialog, and the step views stay
        // hidden.
        check(R.id.btnVehicleCheck2, "km14 xyz");
        assertTrue(title(dialog()).contains("Vehicle history not found"));
        assertFalse(a.findViewById(R.id.healthCheckResults).isShown());

        storeHistory(REG, "FOCUS", "01/03/2012");
        check(R.id.btnVehicleCheck2, "ab12 cde"); // a history check, no health check yet: the car is shown
        assertTrue(a.findViewById(R.id.healthCheckResults).isShown());
        // The typed 'ab12 cde' matched the history stored as AB12CDE.
        assertEquals(REG + "\nFORD\nFOCUS", ((TextView) a.findViewById(R.id.step2CarDetails)).getText().toString());
        assertEquals(REG, HealthCheckActivity.regCar); // the registration the service looks the car up by
        assertEquals(BluetoothActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // With a diagnostics report stored for the car, the same press now offers a choice.
        new GarageManager(a).addDiagnosticCheck(REG, "{\"diagnostic_tests\":[{\"name\":\"VIN Check\",\"result\":1}]}");
        check(R.id.btnVehicleCheck2, "ab12 cde");
        assertTrue(title(dialog()).contains("Health check report already exists"));
        assertNull(shadowOf(a).getNextStartedActivity()); // the dialog's choice comes first
        // The negative button opens the stored report; its tests go to the list screen as a JSON
        // string extra named list.
        press(AlertDialog.BUTTON_NEGATIVE);
        Intent old = shadowOf(a).getNextStartedActivity();
        assertEquals(ReportListActivity.class.getName(), old.getComponent().getClassName());
        assertEquals("VIN Check", new JSONArray(old.getStringExtra("list")).getJSONObject(0).getString("name"));
        check(R.id.btnVehicleCheck2, "ab12 cde");
        press(AlertDialog.BUTTON_POSITIVE); // a new health check
        assertEquals(BluetoothActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void obdPortPageBranches() throws Exception {
        storeHistory(REG, "FOCUS", "01/03/2012");
        storeHistory("GH59JKL", "FIESTA", "01/09/2009");
        start(REG);
        // The page look-up is asynchronous, so until waits for the web page screen to start.
        a.findViewById(R.id.btnFindOBD).performClick();
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent page = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://obd.vehicle-portal.example/ford/focus.html", page.getStringExtra(WebViewActivity.URL_INTENT_ID));
        assertEquals("OBD Port", page.getStringExtra(WebViewActivity.TITLE_INTENT_ID));

        // The second stored car is answered with the not-found message instead of a page.
        check(R.id.btnFindOBD, "GH59 JKL");
        assertEquals("The location of the OBD port for this vehicle could not be found.", message(dialog()));
        // A registration with no stored history gets its own dialog, not the not-found message.
        check(R.id.btnFindOBD, "ZZ99ZZZ");
        assertTrue(title(dialog()).contains("No vehicle history"));
        check(R.id.btnFindOBD, "A");
        assertEquals("Please enter a valid registration number.", ShadowToast.getTextOfLatestToast());

        storeHistory("EF18GHJ", "FOCUS", "12"); // a date without a full year: asked by make and model
        check(R.id.btnFindOBD, "EF18GHJ");
        assertEquals("http://obd.vehicle-portal.example/ford/focus.html",
                shadowOf(a).getNextStartedActivity().getStringExtra(WebViewActivity.URL_INTENT_ID));
        new GarageManager(a).addHpiCheck("CD65EFG", "{\"MAKE\":\"FORD\",\"MODEL\":\"FOCUS\"}"); // no date
        check(R.id.btnFindOBD, "CD65EFG");
        assertEquals("The location of the OBD port for this vehicle could not be found.", message(dialog()));
        // With the server stopped, a car that had a page gets the same not-found message, so a
        // failed request shows no separate error.
        ServerStub.stop();
        check(R.id.btnFindOBD, REG);
        assertEquals("The location of the OBD port for this vehicle could not be found.", message(dialog()));
    }

    @Test
    public void aStartTheServiceCannotCarryOutStopsItAndSaysWhy() throws Exception {
        HealthCheckActivity.regCar = "ZZ99ZZZ"; // typed after a check that found another car: no stored history
        // Started without the screen, the service shows its failure as a toast and stops itself.
        ServiceController<MyService> noHistory = Robolectric.buildService(MyService.class).create().startCommand(0, 1);
        assertEquals("Please run a vehicle history check for this registration before running a health check.",
                ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(noHistory.get()).isStoppedBySelf());
        noHistory.destroy();

        storeHistory(REG, "FOCUS", "01/03/2012");
        HealthCheckActivity.regCar = REG; // and no dongle address saved
        // With a stored history but no saved address, the service shows an error toast and opens
        // the Bluetooth settings.
        ServiceController<MyService> noDongle = Robolectric.buildService(MyService.class).create().startCommand(0, 1);
        assertEquals("Error communicating with your AutoLOG dongle", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        new Messenger(noDongle.get().onBind(null)).send(Message.obtain(null, 2)); // the screen leaves: a second stop
        // Runs the stop message; the test fails if handling that second stop throws.
        idle();
        noDongle.destroy();
    }

    @Test
    public void clientsThatAreGoneAreDroppedAndTheOthersStillHearTheService() throws Exception {
        class Gone extends Binder { // a client whose process has died
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws DeadObjectException {
                // Every transaction to this binder fails the way a dead process would.
                throw new DeadObjectException();
            }
        }
        ServiceController<MyService> s = Robolectric.buildService(MyService.class).create();
        List<String> heard = new ArrayList<>();
        // Records what:arg1 for each message the service sends to the live client.
        Messenger screen = new Messenger(new Handler(Looper.getMainLooper(), m -> heard.add(m.what + ":" + m.arg1)));
        // Two dead clients register before the live one; a message with what 1 and a replyTo
        // registers that replyTo as a client.
        for (Messenger client : new Messenger[] {new Messenger(new Gone()), new Messenger(new Gone()), screen}) {
            Message hello = Message.obtain(null, 1);
            hello.replyTo = client;
            new Messenger(s.get().onBind(null)).send(hello);
            idle(); // each dead client stops the service once more
        }
        Method progress = MyService.class.getDeclaredMethod("sendProgressIntervalToActivity", int.class);
        progress.setAccessible(true);
        // Calls the private progress sender by reflection with 3.
        progress.invoke(s.get(), 3);
        idle();
        // The live client heard 12:0 before the progress call, then 8:3 from it.
        assertEquals(Arrays.asList("12:0", "8:3"), heard);
        Field clients = MyService.class.getDeclaredField("mClients");
        clients.setAccessible(true);
        // Both dead clients have been removed from mClients, and only the live one is left.
        assertEquals(Arrays.asList(screen), clients.get(s.get()));
        s.destroy();
    }

    /** A stored history check, shaped as ws/VehiclePreCheck stores the server's reply. */
    private static void storeHistory(String reg, String model, String manufDate) throws Exception {
        // badge_img_file holds a raw resource id, which step 2 shows as the car badge.
        new GarageManager(RuntimeEnvironment.getApplication()).addHpiCheck(reg, new JSONObject().put("MAKE", "FORD")
                .put("MODEL", model).put("MODEL_VARIANT_NAME", "ZETEC").put("MANUF_DATE", manufDate).put("FUEL", "PETROL")
                .put("vehicle_reg", reg).put("badge_img_file", R.raw.ford).toString());
    }

    /** The screen as the history screen leaves it, with that registration. */
    private void start(String reg) {
        // regCar is static and the activity reads it when it is created, so it is set before the
        // build.
        HealthCheckActivity.regCar = reg;
        a = Robolectric.buildActivity(HealthCheckActivity.class).setup().visible().get();
        assertEquals(reg, ((TextView) a.findViewById(R.id.carReg)).getText().toString());
    }

    private void check(int button, String reg) throws Exception {
        // Clears the latest-dialog record so that dialog() only sees a dialog raised by this
        // press.
        ShadowAlertDialog.reset();
        ((EditText) a.findViewById(R.id.carReg)).setText(reg);
        a.findViewById(button).performClick();
        // Entries shorter than two characters are rejected with a toast and start nothing, so
        // there is nothing to wait for.
        if (reg.length() >= 2) until(() -> dialog() != null || shadowOf(a).peekNextStartedActivity() != null);
    }

    /** "Vehicle check", the dongle found, steps 1 and 2: the service is started and bound, as the system does it. */
    private void open(String reg) throws Exception {
        start(reg);
        a.findViewById(R.id.btnVehicleCheck2).performClick();
        // The steps appear only after the asynchronous history check, so until waits for them.
        until(() -> a.findViewById(R.id.healthCheckResults).isShown());
        Intent bt = shadowOf(a).getNextStartedActivity();
        assertEquals(BluetoothActivity.class.getName(), bt.getComponent().getClassName());
        // BluetoothActivity finds Dongle, saves its address and finishes straight away.
        assertTrue(Robolectric.buildActivity(BluetoothActivity.class, bt).setup().get().isFinishing());
        assertEquals(Dongle.ADDRESS, User.getInstance(a).getBluetoothAddress());
        a.findViewById(R.id.btnHealthCheckStep1Continue).performClick();
        assertTrue(a.findViewById(R.id.healthCheckStep2).isShown());
        assertEquals(REG + "\nFORD\nFOCUS", ((TextView) a.findViewById(R.id.step2CarDetails)).getText().toString());
        assertEquals(R.raw.ford, shadowOf(((ImageView) a.findViewById(R.id.step2CarBadge)).getDrawable()).getCreatedFromResId());
        // The service is only built here; registering its binder lets the screen's bindService
        // connect to this same instance.
        service = Robolectric.buildService(MyService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(a, MyService.class), service.get().onBind(null));
        a.findViewById(R.id.btnHealthCheckStep2Continue).performClick();
        // Then the service is created and started with the intent the screen sent, as the system
        // would do it.
        service.withIntent(shadowOf(a).getNextStartedService()).create().startCommand(0, 1);
    }

    /**
     * Keeps the main looper going and does what the person at the car does when the screen says so, until done.
     */
    private void drive(Callable<Boolean> done) throws Exception {
        // The two texts of the previous poll, used to skip repeats.
        String[] last = {"", ""};
        // Polls every 20 ms for up to ten minutes of wall time; the loop ends only through done or
        // fail.
        for (long end = System.currentTimeMillis() + 600000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            String say = ((TextView) a.findViewById(R.id.instructionBox)).getText().toString();
            String data = ((TextView) a.findViewById(R.id.dataBox)).getText().toString();
            for (String t : new String[] {say, data})
                if (!t.isEmpty() && !t.equals(last[0]) && !t.equals(last[1])) seen.add(t);
            last = new String[] {say, data};
            gaugeShown |= a.findViewById(R.id.rpmView).isShown();
            if (done.call()) return;
            // Revs the car to 2500 when asked for more than 1200, and idles it when the screen
            // says idle while RPM is still above 1000.
            if (say.contains("increase engine RPM above 1200") && dongle.car.rpm < 1200) dongle.car.rev(2500);
            if (say.contains("idle") && dongle.car.rpm > 1000) dongle.car.idle();
            AlertDialog d = dialog();
            if (d != null) {
                TextView pop = (TextView) d.findViewById(R.id.healthCheckDialogPopup);
                TextView codes = (TextView) d.findViewById(R.id.faultcodepopup);
                // Records the popup text if there is one, else the fault-code text, else the
                // dialog title.
                popups.add(pop != null ? pop.getText().toString() : codes != null ? codes.getText().toString() : title(d));
                // The engine is started before OK is pressed, so the run finds it running.
                if (pop != null && pop.getText().toString().contains("start the engine")) dongle.car.startEngine();
                press(AlertDialog.BUTTON_POSITIVE); // OK, YES
            }
        }
        // On timeout the failure message lists every text seen so far.
        fail(seen.toString());
    }

    /** The system's part once the screen has unbound and stopped the service; then the run's threads (and the box's quit) end. */
    private void stopped() throws Exception {
        idle();
        // The screen must have asked the system to stop the service.
        assertEquals(MyService.class.getName(), shadowOf(a).getNextStoppedService().getComponent().getClassName());
        // Destroying the service that the test built plays the system's part.
        service.destroy();
        long end = System.currentTimeMillis() + 120000;
        while (runThreads() > 0 && System.currentTimeMillis() < end) Thread.sleep(100);
        // After up to two minutes, no live thread may be of a class nested in MyService or
        // HealthCheckActivity.
        assertEquals(0, runThreads());
    }

    private static long runThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getClass().getName().startsWith(MyService.class.getName() + "$")
                        || t.getClass().getName().startsWith(HealthCheckActivity.class.getName() + "$")).count();
    }

    private static void inOrder(List<String> seen, String... expected) {
        // at counts the expected texts found in order; a seen text that is not the next one
        // expected is passed over.
        int at = 0;
        for (String s : seen)
            if (at < expected.length && s.equals(expected[at])) at++;
        assertEquals(seen.toString(), expected.length, at);
    }

    private static AlertDialog dialog() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // A progress dialog or a dismissed dialog does not count as the dialog on screen.
        return d != null && d.isShowing() && !(d instanceof ProgressDialog) ? d : null;
    }

    private static void press(int button) {
        // Clicks the button, then runs the main looper so its handler's effects can be seen.
        dialog().getButton(button).performClick();
        idle();
    }
}
