/*
 * Runs MyTimer on Robolectric's main looper, whose clock only moves when idleFor advances it. The
 * handler records each message: what 1 as a tick carrying the remaining time in obj, anything else
 * as finish. The tests check tick order, running without a handler, and cancel followed by a
 * restart.
 */
package com.obnovan.mouse.widget.timer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyTimerTest {
    private final List<String> got = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            got.add(msg.what == 1 ? "tick " + msg.obj : "finish");
        }
    };

    private void idle(long ms) {
        // Advances the paused main-looper clock by ms and runs everything due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void ticksEachIntervalThenFinishesOnce() {
        new MyTimer(3000, 1000, handler).start();
        idle(5000);
        // 3000 ms at 1000 ms steps ticks at 3000, 2000 and 1000 remaining, then finishes once.
        assertEquals("[tick 3000, tick 2000, tick 1000, finish]", got.toString());
    }

    @Test
    public void aTimerWithoutHandlerRunsToItsEnd() {
        // There is no handler to observe, so this test passes as long as the full run throws
        // nothing.
        new MyTimer(2000, 1000).start();
        idle(3000);
    }

    @Test
    public void cancelStopsTicksAndFinish_restartBeginsAgain() {
        MyTimer timer = new MyTimer(3000, 1000, handler);
        timer.start();
        // After 1000 ms two ticks have fired: one at start and one a second later.
        idle(1000);
        timer.cancel();
        // After cancel, neither more ticks nor the finish arrive, however long the clock runs.
        idle(5000);
        assertEquals("[tick 3000, tick 2000]", got.toString());
        got.clear();
        timer.start();
        // idle(0) runs only work that is due now: the first tick of the restarted timer.
        idle(0);
        assertEquals("[tick 3000]", got.toString());
    }
}
