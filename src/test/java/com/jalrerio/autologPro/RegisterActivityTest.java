/*
 * Runs RegisterActivity's register and sign-in form against a ServerStub that is started before
 * each test and stopped after it. fill sets the four form fields, click presses the first view
 * whose text matches a label, and submit presses Submit, pumps the main looper until the request's
 * progress dialog closes, then returns the alert that followed or null. The tests check the next
 * started activity, the saved preferences, toasts and dialog titles for registering, signing in,
 * bad input, an unreachable server and the buy link.
 */
package com.jalrerio.autologPro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import autolog.stub.ServerStub;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

    /**
     * The dongle ID is entered with spaces between its groups, as a user might type it.
     */
    private static final String DONGLE = "4155 544F 4C4F 4700 0000 0002";

    private RegisterActivity activity;

    @Before
    public void setUp() throws Exception {
        ServerStub.start();
        activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        ServerStub.stop();
    }

    @Test
    public void registerSavesTheUserAndOpensHistoryCheck() throws Exception {
        ServerStub.giveCredits("newdriver", 3);
        fill("newdriver", "pa&ss+2%", "new@driver.example", DONGLE); // & + %: kept as typed, the credit count asks with it
        // Null means no alert followed the progress dialog, so the request succeeded.
        assertNull(submit());
        assertEquals(HistoryCheckActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The saved user and the credit count from the server are read back from the
        // "autolog_user" preferences.
        SharedPreferences saved = activity.getSharedPreferences("autolog_user", Context.MODE_PRIVATE);
        assertTrue(saved.getBoolean("isRegistered", false));
        assertEquals("newdriver", saved.getString("username", null));
        assertEquals(3, saved.getInt("creditsAvailable", 0));
    }

    @Test
    public void emptyFieldTakenNameAndNoServerAreTold() throws Exception {
        // With the email left empty, Submit only shows a toast and sends no request.
        fill("newdriver", "pass2", "", DONGLE);
        click("Submit");
        assertEquals(activity.getString(R.string.please_register_details), ShadowToast.getTextOfLatestToast());

        fill("driver", "pass2", "new@driver.example", DONGLE);
        // "driver" is already known to the server, so registering that name shows the login error.
        assertTitle(R.string.login_error_header, submit());

        // With the server stopped, the request fails with the server error, and no activity is
        // started.
        ServerStub.stop();
        fill("newdriver", "pass2", "new@driver.example", DONGLE);
        assertTitle(R.string.server_error_header, submit());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void buyLinkSignInUnknownDongleAfterUncheckingAndSignIn() throws Exception {
        text(R.id.buyAutolog).performClick();
        Intent web = shadowOf(activity).getNextStartedActivity();
        // WebViewActivity is built from the intent the buy link started, so it sees exactly what
        // the link sent.
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        // The content's first child holds a title TextView at index 0 and the WebView at index 1.
        ViewGroup layout = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(activity.getString(R.string.buying_autolog_dongle), ((TextView) layout.getChildAt(0)).getText().toString());
        assertEquals("http://www.dongle-shop.example/BuyingDongle.aspx",
                shadowOf((WebView) layout.getChildAt(1)).getLastLoadedUrl());

        // The same label toggles between sign-in and registering; in sign-in mode the dongle field
        // is hidden.
        click("I am already registered");
        assertEquals(activity.getString(R.string.sign_in), text(R.id.registerTextLine).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.registerDongle).getVisibility());

        fill("driver", "wrong", "", "");
        // A wrong password on sign-in shows the login error.
        assertTitle(R.string.login_error_header, submit());
        click("I am already registered");
        assertEquals(activity.getString(R.string.please_register), text(R.id.registerTextLine).getText().toString());
        fill("newdriver", "pass2", "new@driver.example", "4155544F4C4F470000000099");
        // A dongle ID the server does not know shows the dongle error.
        assertTitle(R.string.dongle_error_header, submit());

        click("I am already registered");
        fill("driver", "secret1", "", "");
        assertNull(submit());
        assertEquals(HistoryCheckActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private void fill(String username, String password, String email, String dongle) {
        ((EditText) activity.findViewById(R.id.registerUsername)).setText(username);
        ((EditText) activity.findViewById(R.id.registerPassword)).setText(password);
        ((EditText) activity.findViewById(R.id.registerEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.registerDongle)).setText(dongle);
    }

    private TextView text(int id) {
        return (TextView) activity.findViewById(id);
    }

    private void click(String label) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains the label, ignoring case;
        // get(0) throws if nothing matches.
        found.get(0).performClick();
    }

    /** Submits the form, waits until the request's progress dialog is gone; returns the dialog shown after it. */
    private AlertDialog submit() throws Exception {
        click("Submit");
        // Taken right after the click, this is expected to be the request's progress dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        for (long end = System.currentTimeMillis() + 20000; progress.isShowing(); Thread.sleep(20)) {
            // The test fails if the progress dialog is still showing after 20 seconds.
            assertTrue("no answer", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // If the latest alert is still the progress dialog itself, no other alert was shown, so
        // null is returned.
        return shown == progress ? null : shown;
    }

    private void assertTitle(int header, AlertDialog dialog) {
        assertEquals(activity.getString(header), shadowOf(dialog).getTitle().toString().trim());
    }
}
