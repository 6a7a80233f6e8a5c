/*
 * A plain mutable pair of host and port; lookupRegistration fills it and PushService reads it to
 * open the push socket.
 */
package com.dorrevex.internals;

/**
 * Where a client's connection goes: host and port, as the server hands them out. The type
 * parameters only name what host and port are; the fields are typed for raw use.
 */
public class ServerEndpoint<H, P> {
    public String host;
    public int port;

    public ServerEndpoint(String host, int port) {
        this.host = host;
        this.port = port;
    }
}
