/*
 * Tests the crash handler that CustomActivityOnCrash installs as the default uncaught-exception
 * handler. A first crash starts DefaultErrorActivity with the config and the error details in the
 * intent, and kills the process instead of passing the crash on. A second crash right after goes
 * to the previous handler. The second test opens the error screen from such an intent and checks
 * the details dialog, the copy to the clipboard and the restart to SplashAct. It also checks that
 * CustomErrorActivity restarts on its own after a delay. Both tests restore the previous default
 * handler in finally.
 */
package com.obnovan.mouse.crash;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import com.obnovan.mouse.R;
import com.obnovan.mouse.page.SplashAct;

import java.time.Duration;

import org.robolectric.shadows.ShadowDialog;
import android.content.Intent;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CustomActivityOnCrashTest {

    @Test
    public void crashOpensErrorScreenWithDetailsAndASecondQuickCrashGoesToSystem() {
        Application app = RuntimeEnvironment.getApplication();
        final Throwable[] system = new Throwable[1];
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        // The previous handler only records what it receives, so the test can tell whether a crash
        // was passed on.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> system[0] = e);
        try {
            CustomActivityOnCrash.install(app);
            // The installed handler is invoked directly on the current thread with a fresh
            // exception.
            Thread.getDefaultUncaughtExceptionHandler()
                    .uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));

            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(DefaultErrorActivity.class.getName(), intent.getComponent().getClassName());
            assertNotNull(CustomActivityOnCrash.getConfigFromIntent(intent));
            assertTrue(CustomActivityOnCrash.getAllErrorDetailsFromIntent(app, intent)
                    .contains("java.lang.IllegalStateException: boom"));
            // Under Robolectric the kill is only recorded by ShadowProcess, so the test keeps
            // running.
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
            assertNull(system[0]);

            RuntimeException again = new RuntimeException("again");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), again);
            // The second crash, coming soon after the first, starts no activity and reaches the
            // previous handler as the same object.
            assertNull(shadowOf(app).getNextStartedActivity());
            assertSame(again, system[0]);
            // The error screen built from the first intent stays open after setup.
            assertFalse(Robolectric.buildActivity(DefaultErrorActivity.class, intent).setup().get().isFinishing());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    @Test
    public void theErrorScreenShowsCopiesAndRestartsFromTheLauncher() {
        Application app = RuntimeEnvironment.getApplication();
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        Intent intent;
        try {
            CustomActivityOnCrash.install(app);
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            intent = shadowOf(app).getNextStartedActivity();
        } finally {
            // The handler is restored before any activity is built, so later code runs with the
            // previous handler.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
        DefaultErrorActivity screen = Robolectric.buildActivity(DefaultErrorActivity.class, intent).setup().get();
        screen.findViewById(R.id.customactivityoncrash_error_activity_more_info_button).performClick();
        android.support.v7.app.AlertDialog details = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) details.findViewById(android.R.id.message)).getText().toString().contains("boom"));
        // The neutral button copies the details; idling the main looper runs any posted work
        // before the clipboard is read.
        details.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("boom"));

        screen.findViewById(R.id.customactivityoncrash_error_activity_restart_button).performClick();
        // Restart finishes the error screen and starts SplashAct.
        assertTrue(screen.isFinishing());
        assertEquals(SplashAct.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        CustomErrorActivity custom = Robolectric.buildActivity(CustomErrorActivity.class, intent).setup().get();
        // CustomErrorActivity starts nothing at once; after one second of looper time it has
        // started SplashAct.
        assertNull(shadowOf(custom).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(SplashAct.class.getName(), shadowOf(custom).getNextStartedActivity().getComponent().getClassName());
    }
}
