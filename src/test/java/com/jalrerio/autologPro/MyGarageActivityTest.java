/*
 * Tests MyGarageActivity and ReportListActivity over records written straight into GarageManager:
 * a history-check record and a health-check record for AB12CDE. ServerStub receives the uploads
 * that opening the garage sends, and open() waits until the list has rows and that car's sync bit
 * is 1. The first test walks from the car list into each report view and checks the intents they
 * start. The second builds ReportListActivity from such an intent and checks rows, icons, the
 * additional-info dialog and back. The third adds a car with no health report and covers the
 * upload, the no-report prompt and deletion. The activity field a is shared by the helpers and is
 * rebuilt in the third test.
 */
package com.jalrerio.autologPro;

import static com.jalrerio.autologPro.Ui.idle;
import static com.jalrerio.autologPro.Ui.title;
import static com.jalrerio.autologPro.Ui.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalrerio.autologPro.db.GarageManager;
import com.jalrerio.autologPro.utils.User;
import com.jalrerio.autologPro.views.DiagListArrayAdapter;
import com.jalrerio.autologPro.views.ReportListArrayAdapter;
import com.jalrerio.autologPro.views.TopBarView;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import autolog.stub.ServerStub;

/** J7 (my garage) and J8 (the report list) over records stored as the history and health checks store them. */
@RunWith(RobolectricTestRunner.class)
public class MyGarageActivityTest {

    /**
     * The manager is built on the same application context as the activity, and the records added
     * through it are the ones the garage list shows in these tests.
     */
    private final GarageManager garage = new GarageManager(RuntimeEnvironment.getApplication());
    private Activity a;

    @Before
    public void storedCar() throws Exception {
        ServerStub.start();
        User user = User.getInstance(RuntimeEnvironment.getApplication());
        user.setUsername("driver");
        user.setPassword("secret1");
        user.save();
        // Robolectric's network infos have no type name; a phone's say WIFI or MOBILE (isNetworkAvailable reads it)
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Every network info gets a type name: WIFI for the Wi-Fi type and MOBILE for any other.
        for (NetworkInfo ni : cm.getAllNetworkInfo())
            ReflectionHelpers.setField(ni, "mTypeName", ni.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        // as VehiclePreCheck stores the goq reply of AB12CDE
        garage.addHpiCheck("AB12CDE", "{\"MAKE\":\"FORD\",\"MODEL\":\"FOCUS\",\"MODEL_VARIANT_NAME\":\"ZETEC\","
                + "\"MANUF_DATE\":\"01/03/2012\",\"FUEL\":\"PETROL\",\"BODY_DESC\":\"5 DOOR HATCHBACK\",\"DOOR_COUNT\":\"5\","
                + "\"COMBINED_MPG\":\"47.1\",\"CO2\":\"139\",\"vehicle_reg\":\"AB12CDE\",\"badge_img_file\":" + R.raw.ford + "}");
        // as MyService.generateHCReport builds it (keys abridged)
        garage.addDiagnosticCheck("AB12CDE", "{\"version\":\"1.0.6\",\"id\":12345678,\"email\":\"secret1\","
                + "\"regNumber\":\"AB12CDE\",\"make\":\"ford\",\"model\":\"focus\",\"protocol\":6,\"faultcodesnum\":1,"
                + "\"SYS_ID\":0,\"diagnostic_tests\":["
                + "{\"name\":\"MIL Light\",\"value\":\"1\",\"outcome\":\"The MIL light is on, fault codes are stored.\","
                + "\"result\":2,\"additional_info\":\"When the MIL light is on the vehicle has stored fault codes.\"},"
                + "{\"name\":\"Battery Test\",\"value\":\"12.6 V\",\"outcome\":\"Battery OK\",\"result\":1},"
                + "{\"name\":\"DTC: P0300\",\"value\":\"P0300\",\"outcome\":\"Random misfire\",\"result\":3}]}");
    }

    @After
    public void stop() {
        ServerStub.stop();
    }

    @Test
    public void garageOpensEachReportOfAStoredCar() throws Exception {
        open();
        View row = list().getChildAt(0);
        // A list row shows make, a dash and model, followed by the registration in its own view.
        assertEquals("FORD - FOCUS AB12CDE", text(row, R.id.vehicleNameList) + " " + text(row, R.id.carRegList));
        tapCar(0);
        assertEquals("FORD - FOCUS AB12CDE", text(a, R.id.vehicleNameListItem) + " " + text(a, R.id.carRegItemList));

        a.findViewById(R.id.btnViewHistory).performClick();
        until(() -> a.findViewById(R.id.historyView).getVisibility() == View.VISIBLE);
        // carDetails holds registration, make and variant on separate lines; the fuel view adds
        // PETROL.
        assertEquals("AB12CDE\nFORD\nZETEC PETROL", text(a, R.id.carDetails) + " " + text(a, R.id.txtHSFuel));
        back(R.id.garageItem);

        a.findViewById(R.id.btnViewVehicle).performClick();
        until(() -> a.findViewById(R.id.vehicleView).getVisibility() == View.VISIBLE);
        assertEquals("AB12CDE\nFORD\nZETEC 5 DOOR HATCHBACK", text(a, R.id.carDetailsc) + " " + text(a, R.id.txtHS03BodyClass));
        ListView diag = (ListView) a.findViewById(R.id.DiagList);
        int[] icons = { R.drawable.cross_32x32, R.drawable.tick_32x32, R.drawable.question_32x32 };
        // The MIL row is expected under a different label from its stored name, while the other
        // two rows show their names.
        String[] names = { "The MIL light is on", "Battery Test", "DTC: P0300" };
        for (int i = 0; i < 3; i++) {
            // Passing a null convertView builds each row fresh from the adapter, whatever the
            // ListView has laid out.
            View r = diag.getAdapter().getView(i, null, diag);
            assertEquals(names[i], text(r, R.id.summaryTestName));
            assertEquals(icons[i], icon(r, R.id.summaryTestResult));
        }
        // The first entry is a failed test (result 2); the second has no result key at all.
        JSONObject[] noResult = { new JSONObject("{\"name\":\"EGR\",\"outcome\":\"Fail\",\"value\":\"-\",\"result\":2}"),
                new JSONObject("{\"name\":\"VIN Check\",\"outcome\":\"-\",\"value\":\"-\"}") };
        DiagListArrayAdapter d = new DiagListArrayAdapter(a, noResult);
        ReportListArrayAdapter l = new ReportListArrayAdapter(a, noResult);
        // the row of a failed test, recycled for one without a result, shows no icon
        for (View v : new View[] { d.getView(1, d.getView(0, null, diag), diag).findViewById(R.id.summaryTestResult),
                l.getView(1, l.getView(0, null, diag), diag).findViewById(R.id.testResult) }) {
            assertNull(((ImageView) v).getDrawable());
            assertFalse(v.isClickable());
        }
        back(R.id.garageItem);

        a.findViewById(R.id.btnViewSummary).performClick();
        until(() -> a.findViewById(R.id.summaryView).getVisibility() == View.VISIBLE);
        // The summary mixes both records: the fault count 1 and the MIL text come from the health
        // record, and 47.1 MPG comes from COMBINED_MPG in the history record.
        assertEquals("AB12CDE\nFORD\nFOCUS 1 The MIL light is on 47.1 MPG", text(a, R.id.sumCarDetails) + " "
                + text(a, R.id.faultCodesResult_01) + " " + text(a, R.id.milCodesResult_01) + " " + text(a, R.id.SummpgResult));
        // Both the check-report result and the fault-codes result open the report list; only the
        // fault-codes intent is flagged and titled as such.
        a.findViewById(R.id.sumCheckReportResult).performClick();
        assertReportList(shadowOf(a).getNextStartedActivity());
        a.findViewById(R.id.faultCodesResult_01).performClick();
        Intent faults = shadowOf(a).getNextStartedActivity();
        assertReportList(faults);
        assertTrue(faults.getBooleanExtra("isFaultCode", false));
        assertEquals("Fault codes", faults.getStringExtra("list_title"));
        back(R.id.garageItem);

        a.findViewById(R.id.btnViewDiag).performClick();
        // Opening diagnostics starts the list asynchronously; peek leaves the intent in place, so
        // the get below still returns it.
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent reports = shadowOf(a).getNextStartedActivity();
        assertReportList(reports);
        assertEquals(R.raw.ford, reports.getIntExtra("carBedge", 0));
        // From the list, system back starts HistoryCheckActivity.
        back(R.id.garageList);
        a.onBackPressed();
        assertEquals(HistoryCheckActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void reportListShowsTheTestsAndTheirAdditionalInfo() throws Exception {
        open();
        tapCar(0);
        a.findViewById(R.id.btnViewDiag).performClick();
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
        // The intent the garage produced is used as is, so this also checks that its extras are
        // enough to build the screen.
        Activity r = Robolectric.buildActivity(ReportListActivity.class, shadowOf(a).getNextStartedActivity())
                .setup().visible().get();
        idle();
        // The header repeats registration, make and variant on separate lines, then the title
        // passed in the intent.
        assertEquals("AB12CDE\nFORD\nZETEC Diagnostic tests", text(r, R.id.reportListCarReg) + " " + text(r, R.id.reportListName));
        assertEquals(R.raw.ford, icon(r.getWindow().getDecorView(), R.id.reportListCarBadge));
        ListView faults = (ListView) r.findViewById(R.id.faultList);
        View row = faults.getChildAt(0);
        // The outcome view joins the test's outcome and value with " = ".
        assertEquals("MIL Light: The MIL light is on, fault codes are stored. = 1",
                text(row, R.id.testName) + ": " + text(row, R.id.testOutcome));
        assertEquals(R.drawable.cross_32x32, icon(row, R.id.testResult));
        assertEquals(R.drawable.question_32x32, icon(faults.getChildAt(2), R.id.testResult));
        // The title TextView is reached by the child path 0, 0, 2, which depends on TopBarView's
        // layout.
        TopBarView bar = new TopBarView(r); // declared without a title, as on the main screens
        bar.setTitleText("Fault codes");
        TextView barTitle = (TextView) ((ViewGroup) ((ViewGroup) bar.getChildAt(0)).getChildAt(0)).getChildAt(2);
        assertEquals("Fault codes", barTitle.getText().toString());
        assertEquals(View.VISIBLE, barTitle.getVisibility());

        // Tapping a row that has additional_info shows it in a dialog; reset() then clears the
        // latest dialog, so the null below proves the second row opens none.
        faults.performItemClick(row, 0, 0);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("When the MIL light is on the vehicle has stored fault codes.", shadowOf(info).getMessage().toString());
        info.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowAlertDialog.reset();
        faults.performItemClick(faults.getChildAt(1), 1, 1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Opened from the garage, the top-bar back only finishes and starts nothing.
        r.findViewById(R.id.btnBack).performClick();
        assertTrue(r.isFinishing());
        assertNull(shadowOf(r).getNextStartedActivity());
        // An empty list and a title are enough to build the screen; its system back starts
        // MyGarageActivity.
        Intent fromHealthCheck = new Intent().putExtra("list", "[]").putExtra("list_title", "Diagnostic tests");
        Activity h = Robolectric.buildActivity(ReportListActivity.class, fromHealthCheck).setup().get();
        h.onBackPressed();
        assertEquals(MyGarageActivity.class.getName(), shadowOf(h).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void uploadMarksSyncedAndDeleteAndMissingReportAsk() throws Exception {
        // The second car has a history record but no health report and no badge.
        garage.addHpiCheck("CD65EFG", "{\"MAKE\":\"VAUXHALL\",\"MODEL\":\"ASTRA\",\"MODEL_VARIANT_NAME\":\"SRI\","
                + "\"vehicle_reg\":\"CD65EFG\"}"); // no badge stored
        User.getInstance(RuntimeEnvironment.getApplication()).setPassword("50% off");
        User.getInstance(RuntimeEnvironment.getApplication()).save(); // the upload sends it encoded
        open();
        // Only AB12CDE has a health report, so exactly one upload arrives and CD65EFG's sync bit
        // stays 0.
        List<String> sent = ServerStub.reports();
        assertEquals(1, sent.size());
        assertEquals("AB12CDE", new JSONObject(sent.get(0)).getString("vehicle_reg"));
        assertEquals(0, garage.getHealthSyncBit("CD65EFG"));

        tapCar(1);
        // Each report button on a car without a health report raises the same prompt. reset()
        // before each click makes sure the title read comes from that click.
        for (int button : new int[] { R.id.btnViewSummary, R.id.btnViewVehicle, R.id.btnViewDiag }) {
            ShadowAlertDialog.reset();
            a.findViewById(button).performClick();
            idle();
            assertEquals("No health check report", title(ShadowAlertDialog.getLatestAlertDialog()));
        }
        // The prompt leaves the car's registration in the static HealthCheckActivity.regCar, and
        // Yes starts HealthCheckActivity.
        assertEquals("CD65EFG", HealthCheckActivity.regCar);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(HealthCheckActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // The activity is rebuilt because the previous one has already started another screen; the
        // wait is for both rows.
        a = Robolectric.buildActivity(MyGarageActivity.class).setup().visible().get();
        until(() -> list().getChildCount() == 2);
        tapCar(1);
        a.findViewById(R.id.btnDelete).performClick();
        // Deleting a car whose report was not uploaded warns first; No cancels the deletion.
        assertTrue(title(ShadowAlertDialog.getLatestAlertDialog()).contains("not been uploaded"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        back(R.id.garageList);
        tapCar(0);
        a.findViewById(R.id.btnDelete).performClick();
        assertEquals("Delete this vehicle and its reports?", title(ShadowAlertDialog.getLatestAlertDialog()));
        // The uploaded car gets a plain confirmation; Yes removes it, leaving one row, and the
        // history record is gone.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> list().getCount() == 1 && a.findViewById(R.id.garageList).getVisibility() == View.VISIBLE);
        assertFalse(garage.hasHpiCheck("AB12CDE"));
        // Giving the remaining car a health report lets diagnostics open. Without a stored badge,
        // carBedge is 0; the -1 default tells that apart from an absent extra.
        garage.addDiagnosticCheck("CD65EFG", "{\"diagnostic_tests\":[]}");
        tapCar(0);
        a.findViewById(R.id.btnViewDiag).performClick();
        until(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(0, shadowOf(a).getNextStartedActivity().getIntExtra("carBedge", -1));

        a.findViewById(R.id.btnHealth).performClick();
        assertEquals(HealthCheckActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    private void open() throws Exception {
        a = Robolectric.buildActivity(MyGarageActivity.class).setup().visible().get();
        // The wait covers the upload too, which sets the sync bit of AB12CDE to 1.
        until(() -> list().getChildCount() > 0 && garage.getHealthSyncBit("AB12CDE") == 1);
    }

    private ListView list() {
        return (ListView) a.findViewById(R.id.garageList);
    }

    private void tapCar(int pos) {
        // The item is clicked with the row view at that position, and the car's detail view must
        // then be showing.
        list().performItemClick(list().getChildAt(pos), pos, pos);
        assertEquals(View.VISIBLE, a.findViewById(R.id.garageItem).getVisibility());
    }

    /** The top bar's back, then the view it must lead to. */
    private void back(int shown) {
        a.findViewById(R.id.btnBack).performClick();
        assertEquals(View.VISIBLE, a.findViewById(shown).getVisibility());
    }

    private static void assertReportList(Intent i) throws Exception {
        assertEquals(ReportListActivity.class.getName(), i.getComponent().getClassName());
        // The health record holds three diagnostic tests, so the list extra must decode to three
        // entries.
        assertEquals(3, new org.json.JSONArray(i.getStringExtra("list")).length());
        // The default is true, so this passes only if the extra was actually set to false.
        assertFalse(i.getBooleanExtra("isFromHealthCheck", true));
        assertEquals("AB12CDE FORD ZETEC", i.getStringExtra("regNo") + " " + i.getStringExtra("make") + " " + i.getStringExtra("model"));
    }

    private static String text(Object in, int id) {
        // Lookups accept either an activity or a row view, so the same helper reads screen views
        // and list rows.
        View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    private static int icon(View in, int id) {
        return shadowOf(((ImageView) in.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
