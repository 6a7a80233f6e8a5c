package com.obnovan.mouse.crash;

import android.app.Application;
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
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> system[0] = e);
        try {
            CustomActivityOnCrash.install(app);
            Thread.getDefaultUncaughtExceptionHandler()
                    .uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));

            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(DefaultErrorActivity.class.getName(), intent.getComponent().getClassName());
            assertNotNull(CustomActivityOnCrash.getConfigFromIntent(intent));
            assertTrue(CustomActivityOnCrash.getAllErrorDetailsFromIntent(app, intent)
                    .contains("java.lang.IllegalStateException: boom"));
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
            assertNull(system[0]);

            RuntimeException again = new RuntimeException("again");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), again);
            assertNull(shadowOf(app).getNextStartedActivity());
            assertSame(again, system[0]);
            assertFalse(Robolectric.buildActivity(DefaultErrorActivity.class, intent).setup().get().isFinishing());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
