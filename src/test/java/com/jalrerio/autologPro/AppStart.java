/*
 * Runs the app under Robolectric with native graphics. It starts ServerStub, installs Dongle,
 * finds the launcher activity in the package manifest and takes it to the visible state. It then
 * prints the text of every visible TextView in the window. Finally it renders the decor view at
 * 480x800 into a PNG under target/, named after the activity. The finally block stops ServerStub
 * even when launching or drawing fails.
 */
package com.jalrerio.autologPro;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.List;

import autolog.stub.ServerStub;
import autolog.stub.dongle.Dongle;

/**
 * The host's part of starting the app (not a test; run as the README says): starts the server and dongle stand-ins,
 * launches the manifest's launcher activity, prints the texts of the visible views and writes a PNG of the screen to
 * target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        ServerStub.start();
        Dongle.install();
        try {
            // The launcher entry is found with a MAIN plus LAUNCHER intent limited to this
            // package; the first match is used, and an empty list makes get(0) throw.
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager()
                    .queryIntentActivities(main, 0);
            Class<? extends Activity> launcher = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher).setup().visible().get();
            // Runs main-looper work posted during setup before the screen is read.
            ShadowLooper.idleMainLooper();
            View root = activity.getWindow().getDecorView();
            System.out.println("== " + launcher.getSimpleName());
            printTexts(root);
            // Exact 480 by 800 measure and layout make the picture independent of Robolectric's
            // default display size.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The target directory must already exist, because FileOutputStream does not create
            // it.
            try (FileOutputStream png = new FileOutputStream("target/" + launcher.getSimpleName() + ".png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            }
            System.out.println("screen written to target/" + launcher.getSimpleName() + ".png");
        } finally {
            ServerStub.stop();
        }
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with all its children, so only what is on
        // screen gets printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
