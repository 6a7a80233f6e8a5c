/*
 * Values held in PushService's single pending-command slot, where a newer value replaces one not
 * yet taken.
 */
package com.dorrevex.internals;

/**
 * What the push connection thread does next; NONE means nothing is pending, QUIT ends the thread.
 */
public enum PushCommand {
    NONE,
    STOP,
    START,
    KEEPALIVE,
    RECONNECT,
    RESTART,
    CHECK_START,
    CONNECTIVITY_CHANGED,
    QUIT
}
