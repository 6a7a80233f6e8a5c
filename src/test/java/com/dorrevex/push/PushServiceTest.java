/*
 * Tests PushService against PushServer. After registration, starting the service connects the
 * device, sends client info and delivers a push as a broadcast that the server sees acknowledged.
 * The stop action then disconnects the device and stops the service. The other tests drive
 * CommandDispatcher and CommandProcessor directly: one checks that only the latest known command
 * stays pending, the other that a command set just before the processor waits is still handled.
 */
package com.dorrevex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.dorrevex.Answer;
import com.dorrevex.internals.ClientInfoTask;
import com.dorrevex.internals.CommandDispatcher;
import com.dorrevex.internals.CommandProcessor;
import com.dorrevex.internals.PushCommand;
import com.dorrevex.internals.PushManager;
import com.obnovan.host.push.PushServer;
import com.obnovan.host.server.BackendServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PushServiceTest {
    private Application app;

    @Before
    public void setUp() {
        BackendServer.start();
        BackendServer.reset();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Polls up to 500 times with 20 ms sleeps, idling the main looper each round so posted work
     * runs, then asserts the condition; about ten seconds in all.
     */
    private static void until(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    @Test
    public void connectionSendsClientInfoAndReceivesPushes() throws Exception {
        Answer registered = new Answer();
        new PushManager(app).registerDeviceCallback("mouse_social_key", "pixel", registered, false, "android-arrownock", null);
        final PushServer.Device device = PushServer.device((String) registered.await());

        PushService service = Robolectric.buildService(PushService.class, new Intent("AN.START")).create().startCommand(0, 1).get();
        until(device::connected);
        new ClientInfoTask("mouse/1.0").run();
        // The server records the client info with "AN/" added in front of the string given.
        until(() -> "AN/mouse/1.0".equals(device.clientInfo));

        final String id = PushServer.push(device.anId, "{\"alert\":\"你好\"}");
        // Waiting for both the acknowledgement and a broadcast ensures the intents are not read
        // before delivery.
        until(() -> device.acked.contains(id) && !shadowOf(app).getBroadcastIntents().isEmpty());
        Intent got = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(PushService.ACTION_MESSAGE, got.getAction());
        assertEquals("{\"alert\":\"你好\"}", got.getStringExtra(PushService.EXTRA_PAYLOAD));
        // The default of true makes this check fail if the extra is missing.
        assertFalse(got.getBooleanExtra(PushService.EXTRA_SILENT, true));

        service.onStartCommand(new Intent("AN.STOP"), 0, 2);
        until(() -> !device.connected());
        assertFalse(PushService.hasPendingStart(service));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void dispatcherKeepsOnlyTheLatestKnownCommand() throws Exception {
        final PushService service = Robolectric.buildService(PushService.class).create().get();
        new CommandDispatcher(service, "AN.START").run();
        new CommandDispatcher(service, "AN.KEEP_ALIVE").run();
        // A later known command replaces the pending one, while an unknown action leaves it
        // unchanged.
        assertEquals(PushCommand.KEEPALIVE, PushService.pendingCommand(service));
        new CommandDispatcher(service, "AN.SOMETHING_ELSE").run();
        assertEquals(PushCommand.KEEPALIVE, PushService.pendingCommand(service));

        // Unconnected, KEEPALIVE is skipped; CHECK_START with no start asked for stops the service.
        new CommandDispatcher(service, "AN.CHECK_START").run();
        // A daemon thread ensures that a processor left waiting cannot keep the test JVM alive.
        Thread processor = new Thread(new CommandProcessor(service));
        processor.setDaemon(true);
        processor.start();
        until(() -> shadowOf(service).isStoppedBySelf());
        assertEquals(PushCommand.NONE, PushService.pendingCommand(service));
        assertFalse(PushService.isConnected(service));
        PushService.release();
    }

    @Test
    public void commandSetJustBeforeTheProcessorWaitsIsNotMissed() throws Exception {
        final PushService service = Robolectric.buildService(PushService.class).create().get();
        final Thread processor = new Thread(new CommandProcessor(service));
        processor.setDaemon(true);
        // The processor finds no command and stops at the wait lock; the command comes meanwhile.
        synchronized ("COMMAND_LOCKER") {
            processor.start();
            until(() -> processor.getState() == Thread.State.BLOCKED);
            new CommandDispatcher(service, "AN.CHECK_START").run();
        }
        // Leaving the block lets the processor take the lock and still find CHECK_START, which
        // stops the service.
        until(() -> shadowOf(service).isStoppedBySelf());
        PushService.release();
    }
}
