package com.jalrerio.autologPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalrerio.autologPro.utils.User;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import autolog.stub.ServerStub;

/** J3, the vehicle history check, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HistoryCheckActivityTest {

    private Activity a;

    @Before
    public void signedIn() throws Exception {
        ServerStub.start();
        User user = User.getInstance(RuntimeEnvironment.getApplication());
        user.setUsername("driver");
        user.setPassword("secret1");
        user.setIsRegistered(true);
        user.save();
        a = Robolectric.buildActivity(HistoryCheckActivity.class).setup().visible().get();
        idle();
    }

    @After
    public void stop() {
        ServerStub.stop();
    }

    @Test
    public void paidCheckFillsTheResults() throws Exception {
        ServerStub.giveCredits("driver", 2);
        pick(R.id.yearSpinner, "2012");
        pick(R.id.makedd, "Ford");
        pick(R.id.modeldd, "Focus");
        pick(R.id.variantdd, "1.6 Zetec,Petrol,Injection,Manual,Hatchback");
        check("AB12 CDE");
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        String msg = shadowMessage(confirm);
        assertTrue(msg, msg.contains("Is this the correct vehicle?") && msg.contains("AB12CDE")
                && msg.contains("FORD") && msg.contains("FOCUS") && msg.contains("2012"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> text(R.id.txtHSMake).length() > 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.hpiCheckResults).getVisibility());
        assertEquals("FORD FOCUS ZETEC PETROL 5 DOOR HATCHBACK 5 139 MANUAL 35.3 58.9 47.1 119 12.3",
                text(R.id.txtHSMake) + " " + text(R.id.txtHSModel) + " " + text(R.id.txtHSModelVariantName) + " "
                        + text(R.id.txtHSFuel) + " " + text(R.id.txtHSBody) + " " + text(R.id.txtHSDoorCount) + " "
                        + text(R.id.txtHSCo2) + " " + text(R.id.txtHSGearBoxType) + " "
                        + text(R.id.txtHSUrbanColdMpg) + " " + text(R.id.txtHSExtraUrbanMpg) + " "
                        + text(R.id.txtHSCombined) + " " + text(R.id.txtHSMaxSpeed) + " " + text(R.id.txtHSAccMph));
        assertEquals(R.raw.ford, org.robolectric.Shadows.shadowOf(
                ((android.widget.ImageView) a.findViewById(R.id.carBadge)).getDrawable()).getCreatedFromResId());
        assertEquals("You currently have 1 credits available.", text(R.id.txtCredits));
    }

    private void pick(int id, String item) {
        Spinner s = (Spinner) a.findViewById(id);
        for (int i = 0; i < s.getCount(); i++)
            if (item.equals(s.getItemAtPosition(i)))
                s.setSelection(i);
        idle();
        assertEquals(item, s.getSelectedItem());
    }

    private void check(String reg) {
        ((EditText) a.findViewById(R.id.carReg)).setText(reg);
        a.findViewById(R.id.btnVehicleCheck).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String shadowMessage(AlertDialog d) {
        return org.robolectric.Shadows.shadowOf(d).getMessage().toString();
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
