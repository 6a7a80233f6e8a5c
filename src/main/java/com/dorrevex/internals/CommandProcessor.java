/*
 * Loops on its own thread, taking the single pending command from the push service, clearing it,
 * and running the matching service action until a QUIT command arrives. After each pass it waits
 * on "COMMAND_LOCKER" for CommandDispatcher to signal a new command.
 */
package com.dorrevex.internals;

import android.util.Log;

import com.dorrevex.push.PushService;

/**
 * A blocking processor to sequentially consume received commands.
 *
 */
public final class CommandProcessor implements Runnable {
    private PushService service;

    public CommandProcessor(PushService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        boolean stop = false;
        while (!stop) {
            PushCommand command = null;
            synchronized ("COMMAND_LOCK") {
                // Reading and resetting inside the same lock means a command is run once at most;
                // when the slot holds NONE, command stays null and the switch is skipped.
                if (PushService.pendingCommand(service) != PushCommand.NONE) {
                    command = PushService.pendingCommand(service);
                    PushService.setPendingCommand(service, PushCommand.NONE);
                }
            }
            if (command != null) {
                switch (command) {
                    case STOP:
                        PushService.stop(service);
                        // Stops the connection, then stops the Android service, but the loop keeps
                        // running, because STOP alone does not end this thread.
                        service.stopSelf();
                    break;

                    case START:
                        PushService.start(service);
                    break;

                    case KEEPALIVE:
                        // KEEPALIVE and RECONNECT are dropped when not connected rather than kept
                        // for later.
                        if (PushService.isConnected(service)) {
                            PushService.keepAlive(service);
                        }
                    break;

                    case RESTART:
                        PushService.restart(service);
                    break;

                    case RECONNECT:
                        if (PushService.isConnected(service)) {
                            PushService.reconnect(service);
                        }
                    break;

                    case CHECK_START:
                        // Acts only when the service is not running: it sets the checking flag,
                        // then starts if a start is pending, otherwise stops the Android service.
                        if (!PushService.isRunning(service)) {
                            PushService.setChecking(service, true);
                            if (PushService.hasPendingStart(service)) {
                                PushService.start(service);
                            } else {
                                service.stopSelf();
                            }
                        }
                    break;

                    case CONNECTIVITY_CHANGED:
                        PushService.handleConnectivityChange(service);
                    break;

                    case QUIT:
                        // Only QUIT sets stop, which ends the loop at the next condition check.
                        stop = true;
                    break;

                    default:
                    break;
                }
            }

            // Sleeps only when nothing is queued, checked under the lock CommandDispatcher takes for
            // its notifyAll on the same interned literal, so a command set meanwhile is not missed.
            try {
                synchronized ("COMMAND_LOCKER") {
                    if (PushService.pendingCommand(service) == PushCommand.NONE) {
                        Log.d(PushService.LOG_TAG, "Push connection thread into wait state...");
                        "COMMAND_LOCKER".wait();
                        Log.d(PushService.LOG_TAG, "Push connection thread into running state...");
                    }
                }
            } catch (InterruptedException ex) {
                // An interrupt ends the wait early; the trace is printed and the loop checks the
                // slot again.
                ex.printStackTrace();
            }
        }
        Log.d(PushService.LOG_TAG, "Push connection thread stopped!");
    }
}
