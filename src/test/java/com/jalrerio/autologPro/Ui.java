package com.jalrerio.autologPro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowLooper;

/** What the screen tests share: running the main looper while the app's background work goes on, and dialog texts. */
final class Ui {

    private Ui() {
    }

    static void idle() {
        // Delayed tasks run too, so posted timeouts fire as well.
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
    }

    static void until(Callable<Boolean> done) throws Exception {
        // Polls for at most 500 × 20 ms = 10 s.
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(20);
            idle();
        }
        // Checked once more so that a timeout fails the test rather than returning quietly.
        assertTrue(done.call());
    }

    static String title(AlertDialog d) {
        return shadowOf(d).getTitle().toString().trim();
    }

    static String message(AlertDialog d) {
        return shadowOf(d).getMessage().toString();
    }
}
