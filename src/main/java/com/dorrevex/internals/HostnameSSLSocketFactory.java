/*
 * Socket factory that forwards every call to a delegate factory. For the two variants that take a
 * host string plus port, or an existing socket, it first writes that host string into the address
 * object's hostName field by reflection. The address handed to the delegate therefore carries the
 * requested name. The variant that takes a host string plus a local address, and both address-only
 * variants, pass through unchanged.
 */
package com.dorrevex.internals;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

public final class HostnameSSLSocketFactory extends SSLSocketFactory {
    private SSLSocketFactory delegate;

    public HostnameSSLSocketFactory(SSLSocketFactory delegate) {
        super();
        this.delegate = delegate;
    }

    /**
     * If the field is absent or not accessible, or the address is null, the exception is swallowed
     * and the address keeps whatever name it had.
     */
    private static void setHostName(InetAddress inetAddress, String hostName) {
        // Set host name of the given {@link InetAddress} using reflection.
        try {
            Field field = InetAddress.class.getDeclaredField("hostName");
            field.setAccessible(true);
            field.set(inetAddress, hostName);
        } catch (Exception ex) {
            // Nothing much we can do here
        }
    }

    // Create an {@link InetAddress} with the desired hostname
    @Override
    public final Socket createSocket(String host, int port) throws IOException {
        // Lookup fails with an IOException before any socket is made; afterwards the looked-up
        // address is tagged with the exact host string the caller passed.
        InetAddress inetAddress = InetAddress.getByName(host);
        setHostName(inetAddress, host);
        return delegate.createSocket(inetAddress, port);
    }

    @Override
    public final Socket createSocket(String host, int port, InetAddress localHost, int localPort)
            throws IOException {
        // No host-name rewrite here; the host string goes straight to the delegate.
        return delegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public final Socket createSocket(InetAddress host, int port) throws IOException {
        return delegate.createSocket(host, port);
    }

    @Override
    public final Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
            throws IOException {
        return delegate.createSocket(address, port, localAddress, localPort);
    }

    // Rewrite hostname of the address of the given {@link Socket}
    @Override
    public final Socket createSocket(Socket socket, String host, int port, boolean autoClose)
            throws IOException {
        // An unconnected socket returns null from getInetAddress, so the rewrite quietly does
        // nothing and the delegate still wraps the socket.
        setHostName(socket.getInetAddress(), host);
        return delegate.createSocket(socket, host, port, autoClose);
    }

    @Override
    public final String[] getDefaultCipherSuites() {
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public final String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

}
