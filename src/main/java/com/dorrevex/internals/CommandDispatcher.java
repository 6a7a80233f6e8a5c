/*
 * Turns an action string into a PushCommand, stores it as the service's pending command, then
 * wakes the processing thread waiting on "COMMAND_LOCKER". The service holds one pending-command
 * slot, so a new action replaces any command not yet taken, while an unrecognised action leaves
 * the slot as it was. The work runs under "COMMAND_LOCK", the interned literal that
 * CommandProcessor also locks when it takes the command, so the two never touch the slot at the
 * same time.
 */
package com.dorrevex.internals;

import com.dorrevex.push.PushService;

/**
 * An asynchronous runner to redirect and enqueue received commands.
 *
 */
public final class CommandDispatcher implements Runnable {
    private PushService service;
    private String action;

    public CommandDispatcher(PushService service, String action) {
        this.service = service;
        this.action = action;
    }

    @Override
    public final void run() {
        synchronized ("COMMAND_LOCK") {
            if ("AN.STOP".equals(action)) {
                PushService.setPendingCommand(service, PushCommand.STOP);
            } else if ("AN.START".equals(action)) {
                PushService.setPendingCommand(service, PushCommand.START);
            } else if ("AN.KEEP_ALIVE".equals(action)) {
                PushService.setPendingCommand(service, PushCommand.KEEPALIVE);
            } else if ("AN.RECONNECT".equals(action)) {
                PushService.setPendingCommand(service, PushCommand.RECONNECT);
            } else if ("AN.RESTART".equals(action)) {
                PushService.setPendingCommand(service, PushCommand.RESTART);
            } else if ("AN.CHECK_START".equals(action)) {
                PushService.setPendingCommand(service, PushCommand.CHECK_START);
            } else if ("AN.CONNECTIVITY_CHANGED".equals(action)) {
                PushService.setPendingCommand(service, PushCommand.CONNECTIVITY_CHANGED);
            }

            // Notifies only when a command is pending and a connection thread is set; with no
            // thread the command simply stays in the slot until the processor next checks it.
            if (PushService.pendingCommand(service) != PushCommand.NONE && PushService.connectionThread(service) != null) {
                synchronized ("COMMAND_LOCKER") {
                    "COMMAND_LOCKER".notifyAll();
                }
            }
        }
    }
}
