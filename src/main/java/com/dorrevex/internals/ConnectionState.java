/*
 * Lifecycle states of a connection, including a separate Problematic state.
 */
package com.dorrevex.internals;

public enum ConnectionState {
    Disconnect,
    Disconnecting,
    Connecting,
    Connected,
    Problematic
}
