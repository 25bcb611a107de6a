package com.jalrerio.autologPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import com.jalrerio.autologPro.db.GarageManager;
import com.jalrerio.autologPro.utils.User;

import java.util.concurrent.Callable;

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
import org.robolectric.shadows.ShadowLooper;

import autolog.stub.ServerStub;
import autolog.stub.dongle.Dongle;

/** J4-J6, the health check over the dongle stand-in, and the OBD port page. */
@RunWith(RobolectricTestRunner.class)
public class HealthCheckActivityTest {

    private static final String REG = "AB12CDE";
    private Dongle dongle;
    private HealthCheckActivity a;

    @Before
    public void signedIn() throws Exception {
        ServerStub.start();
        User user = User.getInstance(RuntimeEnvironment.getApplication());
        user.setUsername("driver");
        user.setPassword("secret1");
        user.setIsRegistered(true);
        user.save();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        dongle = Dongle.install();
    }

    @After
    public void stop() {
        ServerStub.stop();
    }

    @Test
    public void healthCheckEndsWithTheReport() throws Exception {
        storeHistory();
        dongle.car.stored.add("P0301");
        dongle.car.stored.add("P0171");
        dongle.car.pending.add("P0420");
        open(REG);
        long t0 = System.currentTimeMillis();
        String lastI = "", lastD = "";
        Intent report = null;
        while (report == null && System.currentTimeMillis() - t0 < 30 * 60000) {
            idle();
            String i = text(R.id.instructionBox), d = text(R.id.dataBox);
            if (!i.equals(lastI) || !d.equals(lastD)) {
                System.out.println((System.currentTimeMillis() - t0) / 1000.0 + "s I=" + i + " | D=" + d + " | rpm="
                        + dongle.car.rpm);
                lastI = i;
                lastD = d;
            }
            if (i.contains("increase engine RPM above 1200") && dongle.car.rpm < 1200) dongle.car.rev(2500);
            if (i.toLowerCase().contains("idle") && dongle.car.rpm > 1000) dongle.car.idle();
            AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
            if (dlg != null && dlg.isShowing()) {
                TextView pop = (TextView) dlg.findViewById(R.id.healthCheckDialogPopup);
                TextView codes = (TextView) dlg.findViewById(R.id.faultcodepopup);
                System.out.println((System.currentTimeMillis() - t0) / 1000.0 + "s DIALOG "
                        + (pop != null ? pop.getText() : codes != null ? codes.getText() : shadowOf(dlg).getTitle()));
                if (pop != null && pop.getText().toString().contains("start the engine")) dongle.car.startEngine();
                dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                idle();
            }
            Intent next = shadowOf(a).getNextStartedActivity();
            if (next != null) report = next;
            Thread.sleep(20);
        }
        System.out.println("END " + (System.currentTimeMillis() - t0) / 1000.0 + "s " + report);
        assertEquals(ReportListActivity.class.getName(), report.getComponent().getClassName());
        JSONObject stored = new GarageManager(a).getDiagnosticCheck(REG);
        System.out.println(stored.toString(2));
        System.out.println("car codes " + dongle.car.stored + dongle.car.pending);
    }

    private void storeHistory() throws Exception {
        new GarageManager(RuntimeEnvironment.getApplication()).addHpiCheck(REG, new JSONObject().put("MAKE", "FORD")
                .put("MODEL", "FOCUS").put("MODEL_VARIANT_NAME", "ZETEC").put("MANUF_DATE", "01/03/2012")
                .put("FUEL", "PETROL").put("vehicle_reg", REG).put("badge_img_file", R.raw.ford).toString());
    }

    /** The history screen leaves the registration; "Vehicle check", the dongle, steps 1 and 2: the run starts. */
    private void open(String reg) throws Exception {
        HealthCheckActivity.regCar = reg;
        a = Robolectric.buildActivity(HealthCheckActivity.class).setup().visible().get();
        assertEquals(reg, text(R.id.carReg));
        a.findViewById(R.id.btnVehicleCheck2).performClick();
        until(() -> a.findViewById(R.id.healthCheckResults).isShown());
        Intent bt = shadowOf(a).getNextStartedActivity();
        assertEquals(BluetoothActivity.class.getName(), bt.getComponent().getClassName());
        Robolectric.buildActivity(BluetoothActivity.class, bt).setup();
        assertEquals(Dongle.ADDRESS, User.getInstance(a).getBluetoothAddress());
        a.findViewById(R.id.btnHealthCheckStep1Continue).performClick();
        assertTrue(a.findViewById(R.id.healthCheckStep2).isShown());
        ServiceController<MyService> service = Robolectric.buildService(MyService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(a, MyService.class), service.get().onBind(null));
        a.findViewById(R.id.btnHealthCheckStep2Continue).performClick();
        Intent started = shadowOf(a).getNextStartedService();
        assertEquals(MyService.class.getName(), started.getComponent().getClassName());
        service.withIntent(started).create().startCommand(0, 1);
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void idle() {
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
    }

    private static void until(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertTrue(done.call());
    }
}
