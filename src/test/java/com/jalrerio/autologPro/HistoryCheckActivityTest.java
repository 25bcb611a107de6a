/*
 * Drives HistoryCheckActivity under Robolectric against ServerStub, which is started before each
 * test and stopped after it. Setup stores a registered user, makes Wi-Fi look connected and builds
 * the visible activity. Each test then picks year, make, model and variant in the spinners, types
 * a registration and presses the check button. The first test confirms the pre-check and reads the
 * filled results, badge and remaining credits. The second covers the double-back exit, a too-short
 * registration, a reply with no data, a refusal with no credit, a server that stops before
 * confirming, a car shown from storage and an unreachable server.
 */
package com.jalrerio.autologPro;

import static com.jalrerio.autologPro.Ui.idle;
import static com.jalrerio.autologPro.Ui.message;
import static com.jalrerio.autologPro.Ui.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalrerio.autologPro.utils.User;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import autolog.stub.ServerStub;

/** J3, the vehicle history check, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class HistoryCheckActivityTest {

    private Activity a;

    /**
     * Order matters here: the server, the saved user and the network shadows all exist before the
     * activity is built, and idle() runs once more before any test step.
     */
    @Before
    public void signedIn() throws Exception {
        ServerStub.start();
        User user = User.getInstance(RuntimeEnvironment.getApplication());
        user.setUsername("racer");
        user.setPassword("pit&stop+1%"); // sent form-encoded, as typed
        user.setIsRegistered(true);
        user.save();
        network();
        // visible() attaches the window, so view clicks and dialogs behave as they would on
        // screen.
        a = Robolectric.buildActivity(HistoryCheckActivity.class).setup().visible().get();
        idle();
    }

    @After
    public void stop() {
        ServerStub.stop();
    }

    @Test
    public void paidCheckFillsTheResults() throws Exception {
        // Two credits go in, so after one paid check the credits line must read 1 (see the last
        // assertion).
        ServerStub.giveCredits("racer", 2);
        pick(R.id.yearSpinner, "2012");
        pick(R.id.makedd, "Ford");
        pick(R.id.modeldd, "Focus");
        // The variant must match a spinner item exactly, because pick() compares with equals and
        // then asserts the selection.
        pick(R.id.variantdd, "1.6 Zetec,Petrol,Injection,Manual,Hatchback");
        check("AB12 CDE");
        // With null there is no earlier dialog to skip, so the first showing non-progress alert is
        // taken.
        AlertDialog confirm = dialog(null);
        String msg = message(confirm);
        // The registration was typed as "AB12 CDE" but the message shows AB12CDE, and the make and
        // model appear upper-cased.
        assertTrue(msg, msg.contains("Is this the correct vehicle?") && msg.contains("AB12CDE")
                && msg.contains("FORD") && msg.contains("FOCUS") && msg.contains("2012"));
        // Yes starts the paid check, which completes asynchronously, so the test polls until the
        // make view has text.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> text(R.id.txtHSMake).length() > 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.hpiCheckResults).getVisibility());
        // The expected line is every result view joined by spaces, except that body and body class
        // are joined by "/".
        assertEquals("FORD FOCUS ZETEC PETROL HATCHBACK/5 DOOR HATCHBACK 5 139 MANUAL 35.3 58.9 47.1 119 12.3",
                text(R.id.txtHSMake) + " " + text(R.id.txtHSModel) + " " + text(R.id.txtHSModelVariantName) + " "
                        + text(R.id.txtHSFuel) + " " + text(R.id.txtHSBody) + "/" + text(R.id.txtHSBodyClass) + " "
                        + text(R.id.txtHSDoorCount) + " "
                        + text(R.id.txtHSCo2) + " " + text(R.id.txtHSGearBoxType) + " "
                        + text(R.id.txtHSUrbanColdMpg) + " " + text(R.id.txtHSExtraUrbanMpg) + " "
                        + text(R.id.txtHSCombined) + " " + text(R.id.txtHSMaxSpeed) + " " + text(R.id.txtHSAccMph));
        assertEquals(R.raw.ford, badge());
        assertEquals("You currently have 1 credits available.", text(R.id.txtCredits));
    }

    @Test
    public void backTwiceShortNotFoundRefusedStoredAndNoServer() throws Exception {
        // Once this time has passed, the first back press below only shows the exit toast and
        // leaves the activity running.
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS); // past any earlier back press
        back();
        assertEquals(a.getString(R.string.app_exit_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        // A second press inside that window opens the exit dialog instead.
        back();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit AutoLOG", shadowOf(exit).getTitle().toString().trim());
        // The dismissed dialog is kept as a reference so that later dialog() waits skip past it.
        exit.dismiss();

        pick(R.id.yearSpinner, "2012");
        pick(R.id.makedd, "Ford");
        pick(R.id.modeldd, "Focus");
        pick(R.id.variantdd, "1.6 Zetec,Petrol,Injection,Manual,Hatchback");
        // A one-character registration is refused before any request: only a toast appears, and
        // the latest dialog is still the exit dialog.
        check("A");
        assertEquals(a.getString(R.string.please_enter_valid_reg), ShadowToast.getTextOfLatestToast());
        assertSame(exit, ShadowAlertDialog.getLatestAlertDialog());

        check("ZZ99ZZZ");
        // No data is stored for ZZ99ZZZ, so the pre-check ends in this message rather than in a
        // confirm dialog.
        AlertDialog notFound = dialog(exit);
        assertEquals("Unfortunately that search request returned no valid data, can you check and try again.",
                message(notFound));

        // no credit: the stand-in refuses the full check and charges nothing; the app says so
        check("AB12CDE");
        AlertDialog confirm = dialog(notFound);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog refused = dialog(confirm);
        assertEquals("nocredits", message(refused));
        assertEquals(View.GONE, a.findViewById(R.id.hpiCheckResults).getVisibility());
        // The -1 default would show up if the key were missing; 0 means the key is present and
        // nothing was charged.
        assertEquals(0, a.getSharedPreferences("autolog_user", Context.MODE_PRIVATE).getInt("creditsUsed", -1));

        // the server goes away before "Yes": the full check says so
        check("EF18GHJ");
        confirm = dialog(refused);
        // Stopping here lets the pre-check succeed while the confirmed full check cannot reach the
        // server.
        ServerStub.stop();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("Could not connect to Autolog server. Please try again.", message(dialog(confirm)));
        assertEquals(View.GONE, a.findViewById(R.id.hpiCheckResults).getVisibility());

        // the pre-check stored the car: checking it again shows it without a request
        a.findViewById(R.id.btnBack).performClick();
        // The latest dialog is noted so the check below can prove that showing a stored car opens
        // no dialog at all.
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        // The server is still stopped, so filled results here can only come from what the earlier
        // pre-check stored.
        check("AB12CDE");
        until(() -> text(R.id.txtHSMake).length() > 0);
        assertEquals("FORD FOCUS", text(R.id.txtHSMake) + " " + text(R.id.txtHSModel));
        assertEquals(R.raw.ford, badge());
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());

        a.findViewById(R.id.btnBack).performClick();
        check("CD65EFG");
        // CD65EFG was never stored and the server is down, so this message differs from the one
        // after the earlier stop.
        assertEquals("Did not get a response from Autolog server. Please try again.", message(dialog(last)));
    }

    /** Waits for an alert dialog other than the given one and the progress dialogs to show. */
    private static AlertDialog dialog(AlertDialog before) throws Exception {
        // ProgressDialog extends AlertDialog, so it is skipped while a request runs; isShowing()
        // rules out dialogs that were already dismissed.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Wi-Fi connected, mobile not; named as a phone names them (Robolectric leaves the names null). */
    private static void network() {
        ShadowConnectivityManager cm = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE));
        for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE }) {
            boolean on = type == ConnectivityManager.TYPE_WIFI;
            // The arguments are state, type, subtype 0, available, and connected only for Wi-Fi.
            NetworkInfo ni = ShadowNetworkInfo.newInstance(on ? DetailedState.CONNECTED : DetailedState.DISCONNECTED,
                    type, 0, true, on);
            ReflectionHelpers.setField(ni, "mTypeName", on ? "WIFI" : "MOBILE");
            cm.setNetworkInfo(type, ni);
        }
    }

    /**
     * Every item is scanned and the last equal one is selected; if none matches, the assertion
     * after idle() fails here.
     */
    private void pick(int id, String item) {
        Spinner s = (Spinner) a.findViewById(id);
        for (int i = 0; i < s.getCount(); i++)
            if (item.equals(s.getItemAtPosition(i)))
                s.setSelection(i);
        idle();
        assertEquals(item, s.getSelectedItem());
    }

    /**
     * Both events are sent because Activity acts on back when the key comes up, after the press
     * has been tracked.
     */
    private void back() {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /**
     * The text is replaced, not appended, so each call checks exactly the given registration.
     */
    private void check(String reg) {
        ((EditText) a.findViewById(R.id.carReg)).setText(reg);
        a.findViewById(R.id.btnVehicleCheck).performClick();
        idle();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The drawable's source resource id is compared with R.raw ids to tell which badge is shown.
     */
    private int badge() {
        return shadowOf(((ImageView) a.findViewById(R.id.carBadge)).getDrawable()).getCreatedFromResId();
    }
}
